/*
 * Dialog with one text field and a search button. A button tap passes the typed text to the
 * hosting activity's onSearchItems, unchanged and possibly empty, and then dismisses the dialog.
 */
package ru.pribeto.coinsprice;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Диалог поиска: введенный текст передается активности через onSearchItems
 */
public class DialogSearchFragment extends DialogFragment implements View.OnClickListener {

    private EditText etSearch;

    public static DialogSearchFragment newInstance() {
        return new DialogSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is non-null here only while the fragment is shown as a dialog; used as a
        // plain embedded fragment, this call would fail.
        getDialog().setTitle(R.string.dialog_search_title);
        View rootView = inflater.inflate(R.layout.fragment_dialog_search, container, false);
        etSearch = (EditText) rootView.findViewById(R.id.etSearch);
        rootView.findViewById(R.id.btnSearch).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        ((OnDialogSearchFragmentInteractionListener) getActivity()).onSearchItems(etSearch.getText().toString());
        dismiss();
    }

    public interface OnDialogSearchFragmentInteractionListener {
        void onSearchItems(String text);
    }
}
