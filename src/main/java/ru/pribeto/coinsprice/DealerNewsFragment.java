/*
 * Shows the dealer news stored in the local database as a list, with a switch that shows or hides
 * that list and is saved under the "dealernewsenabled" preference. onAttach must run first: it
 * stores the host activity, which onCreate then uses to open NewsDS, and it registers a receiver
 * for FetcherService update broadcasts. On an OK or REFRESH status that receiver calls refresh,
 * which re-queries the news into the shared objects list and notifies the adapter. Tapping a news
 * row opens its item or category in the activity. The settings button opens
 * DialogDealerCategoryFragment, whose Close button sends the REFRESH broadcast heard here.
 */
package ru.pribeto.coinsprice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pribeto.coinsprice.DS.CategoryDS;
import ru.pribeto.coinsprice.DS.ItemDS;
import ru.pribeto.coinsprice.DS.NewsDS;
import ru.pribeto.coinsprice.models.Category;
import ru.pribeto.coinsprice.models.Item;
import ru.pribeto.coinsprice.models.News;
import ru.pribeto.coinsprice.service.FetcherService;
import ru.pribeto.coinsprice.utils.PrefUtils;

public class DealerNewsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {

    final static private String LOG_TAG = "coins:DealerNews";
    private MyActivity mActivity;
    private NewsDS mNewsDS;
    private UpdateBroadcastReceiver mUpdateBroadcastReceiver;
    /**
     * Shared backing list for mAdapter; onCreateView and refresh clear and refill this same
     * instance rather than replacing it, so notifyDataSetChanged in refresh acts on the list the
     * adapter was built with.
     */
    ArrayList<Object> objects;
    CommonAdapter mAdapter;
    private static final int LOADER_ID = 1;
    DialogDealerCategoryFragment dialogDealerCategory;

    public DealerNewsFragment() {
        Log.d(LOG_TAG, "constructor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");

        // Created once per fragment and reused on every settings click; showDialogOnce gets it
        // with a fixed tag.
        dialogDealerCategory = DialogDealerCategoryFragment.newInstance();

        // mActivity is already set here because onAttach runs before onCreate in the fragment
        // lifecycle.
        mNewsDS = new NewsDS(mActivity.getDB());

        objects = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_dealer_news, container, false);
        Switch switchDealer = (Switch)rootView.findViewById(R.id.switch_dealer);
        TextView tvMsgDealer = (TextView)rootView.findViewById(R.id.tvDealerMsg);
        ListView lvData = (ListView) rootView.findViewById(R.id.lvNews);

        // The initial view state follows the saved switch value; when nothing is saved the default
        // false shows the message and hides the list.
        if (PrefUtils.getBoolean("dealernewsenabled", false)) {
            switchDealer.setChecked(true);
            tvMsgDealer.setVisibility(View.GONE);
            lvData.setVisibility(View.VISIBLE);
        }
        else {
            switchDealer.setChecked(false);
            tvMsgDealer.setVisibility(View.VISIBLE);
            lvData.setVisibility(View.GONE);
        }

        // The listener is attached only after setChecked above, so restoring the saved state does
        // not fire onCheckedChanged and rewrite the notification preferences.
        switchDealer.setOnCheckedChangeListener(this);

        Button btnDealerSettings = (Button) rootView.findViewById(R.id.btnDealerSettings);
        btnDealerSettings.setOnClickListener(this);

        // onCreateView can run again on the same fragment instance when its view is recreated, so
        // the list is cleared first to avoid duplicate rows.
        objects.clear();
        ArrayList<News> news = mNewsDS.getNews(0, DB.NEWS_DEALER_TYPE);
        if (news.size() > 0) objects.addAll(news);
        mAdapter = new CommonAdapter(mActivity, objects);

        // присваиваем адаптер списку
        lvData.setAdapter(mAdapter);
        lvData.setOnItemClickListener(this);
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state, including the start of a scroll, hides the
                // activity's error message.
                mActivity.hideErrorMsg();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });


        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(LOG_TAG, "onAttach");
        // The host must be a MyActivity, or this cast throws ClassCastException.
        mActivity = (MyActivity) activity;
        mActivity.onSectionAttached(Config.FRAGMENT_DEALER);

        mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
        // The filter needs both the action and the default category; DialogDealerCategoryFragment
        // adds both to the broadcast it sends.
        IntentFilter intentFilter = new IntentFilter(FetcherService.ACTION_BROADCAST_UPDATED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        mActivity
                .registerReceiver(mUpdateBroadcastReceiver, intentFilter);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d(LOG_TAG, "onDetach");
        // This undoes the registration made in onAttach, so no broadcasts reach this fragment
        // after it is detached.
        mActivity.unregisterReceiver(mUpdateBroadcastReceiver);
        mActivity = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.OnCreateViewFragment(Config.FRAGMENT_DEALER);
        mActivity.isShowNews = true;

        Log.d(LOG_TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause");
    }

    /**
     * Runs the same query as onCreateView and is called from UpdateBroadcastReceiver after a fetch
     * or a category change.
     */
    public void refresh(){
        objects.clear();
        ArrayList<News> news = mNewsDS.getNews(0, DB.NEWS_DEALER_TYPE);
        if (news.size() > 0) objects.addAll(news);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Log.d(Config.LOG_TAG, "News onItemclick pos="+pos+", view="+view);
        // pos is used as a direct index into objects, which holds the adapter's rows in the same
        // order.
        News news = (News)objects.get(pos);

        // A row only navigates when its section id is positive: with a positive coin id it opens
        // that item, otherwise the section as a category. For example, sectionId 5 with coinId 0
        // opens category 5. A null lookup result does nothing.
        if (news.getSectionId() > 0) {
            if (news.getCoinId() > 0) {
                ItemDS iDS = new ItemDS(mActivity.getDB());
                Item item = iDS.getItemByCoin(news.getCoinId(), news.getSectionId());
                if (item != null) {
                    mActivity.OnSelectItems(item.getCoinId(), item.getSectionId());
                }
            }
            else {

                CategoryDS cDS = new CategoryDS(mActivity.getDB());
                Category cat = cDS.getCategory(news.getSectionId());
                if (cat != null) {
                    // The child flag tells the activity whether the category has subcategories.
                    mActivity.OnSelectCategory(cat.getSectionId(), cDS.hasChildren(cat));
                }
            }
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The views are found through the activity because this callback is not given the
        // fragment's root view.
        TextView tvMsgDealer = (TextView) mActivity.findViewById(R.id.tvDealerMsg);
        ListView lvData = (ListView) mActivity.findViewById(R.id.lvNews);

        // Saved first, so the next onCreateView restores the same switch state.
        PrefUtils.putBoolean("dealernewsenabled", isChecked);

        if (isChecked) {
            tvMsgDealer.setVisibility(View.GONE);
            lvData.setVisibility(View.VISIBLE);

            // Turning the switch on shows a dialog that cannot be cancelled. Only its OK button
            // writes the notification settings and sets the refresh interval to "900000", half the
            // "1800000" written when the switch is turned off.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_dealer_msg).setTitle(R.string.dialog_dealer_title);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PrefUtils.putBoolean("notifications.enabled", true);
                        PrefUtils.putBoolean("notifications.vibrate", true);
                        PrefUtils.putBoolean("notifications.light", true);
                        // The default notification ringtone URI is stored as a string.
                        PrefUtils.putString("notifications.ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                        PrefUtils.putString(Config.REFRESH_INTERVAL, "900000");
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            tvMsgDealer.setVisibility(View.VISIBLE);
            lvData.setVisibility(View.GONE);

            // Turning the switch off applies at once, with no dialog: notifications stay enabled,
            // but vibration, light and ringtone are cleared.
            PrefUtils.putBoolean("notifications.enabled", true);
            PrefUtils.putBoolean("notifications.vibrate", false);
            PrefUtils.putBoolean("notifications.light", false);
            PrefUtils.putString("notifications.ringtone", "");
            PrefUtils.putString(Config.REFRESH_INTERVAL, "1800000");
        }


    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnDealerSettings){
            mActivity.showDialogOnce(dialogDealerCategory, "dialogDealerCategory");

        }
    }

    public class UpdateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra reads as 0. Any status other than the two constants handled below is
            // only logged.
            int status = intent.getIntExtra(FetcherService.EXTRA_BROADCAST_STATUS, 0);

            Log.d(LOG_TAG, "receive BROADCAST="+status);

            switch (status) {
                case FetcherService.BROADCAST_STATUS_OK:
                    Log.d(LOG_TAG, "receive BROADCAST ok");
                    refresh();
                    break;
                case FetcherService.BROADCAST_STATUS_REFRESH:
                    Log.d(LOG_TAG, "receive BROADCAST refresh");
                    refresh();
                    break;


            }
        }
    }
}
