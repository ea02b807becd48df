/*
 * Dialog that shows the current and the new app version, a link to Config.APP_URL, and an HTML
 * update description. The new version, description and major-update flag are read from
 * preferences. When the update is not major, the dialog offers a checkbox for
 * "update.no_show_dialog"; when it is major, a warning shows instead. onResume records when the
 * dialog was shown, and either button dismisses it, with Update first opening the app URL.
 */
package ru.pribeto.coinsprice;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pribeto.coinsprice.utils.PrefUtils;
import ru.pribeto.coinsprice.view.ExpandableText;

public class DialogVersionFragment extends DialogFragment implements View.OnClickListener {

    private MyActivity mActivity;


    public static DialogVersionFragment newInstance() {

        return new DialogVersionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Empty when no new version has been stored.
        String new_version = PrefUtils.getString("update.version", "") ;

        getDialog().setTitle(R.string.dialog_version_title);
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_dialog_version, container, false);

        TextView tvCaption = (TextView)rootView.findViewById(R.id.tvCaption);

        // Built as HTML: the <br> tags split the lines, and the anchor becomes a link that
        // LinkMovementMethod makes clickable.
        String caption =  getString(R.string.current_version) + ": " + UILApplication.getVersion() + "<br>" +
                getString(R.string.new_version) + ": " + new_version + "<br>" +
                 "<a href=\"" + Config.APP_URL + "\">" + getString(R.string.update_application) + "</a>";

        tvCaption.setText(Html.fromHtml(caption));
        tvCaption.setMovementMethod(LinkMovementMethod.getInstance());

        ExpandableText tvDesc = (ExpandableText) rootView.findViewById(R.id.tvDesc);

        // The stored description is treated as HTML, so its links are clickable too.
        String desc = PrefUtils.getString("update.description_dialog", "");

        tvDesc.setText(Html.fromHtml(desc));
        tvDesc.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tvWarning = (TextView)rootView.findViewById(R.id.tvWarning);

        Button btnOk = (Button) rootView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

        Button btnUpdate = (Button) rootView.findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(this);

        // For a major update the user cannot suppress the dialog: the checkbox is hidden and the
        // warning is shown.
        boolean major_updated = PrefUtils.getBoolean("update.major_version", false);

        CheckBox cbNoShow = (CheckBox) rootView.findViewById(R.id.cbNoShow);

        if (!major_updated) {
            // The checkbox starts from the saved value, and each toggle writes it back at once.
            boolean noShowDlg = PrefUtils.getBoolean("update.no_show_dialog", false);
            cbNoShow.setChecked(noShowDlg);
            cbNoShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    PrefUtils.putBoolean("update.no_show_dialog", b);
                }
            });
            cbNoShow.setVisibility(View.VISIBLE);
            tvWarning.setVisibility(View.GONE);
        }
        else {
            cbNoShow.setVisibility(View.GONE);
            tvWarning.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        long curr = System.currentTimeMillis();
        // Milliseconds since the epoch, stored under the same key DialogDealerCategoryFragment
        // writes.
        PrefUtils.putLong("update.showed_time_dialog", curr);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MyActivity) activity;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View view) {
        // Update first launches a view intent for the app URL; both buttons then fall through to
        // dismiss.
        if (view.getId() == R.id.btnUpdate) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Config.APP_URL));
            startActivity(intent);
        }

        this.dismiss();
    }



}
