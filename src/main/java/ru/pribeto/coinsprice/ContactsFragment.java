/*
 * Shows the fixed contacts layout and reports itself to the hosting MyActivity twice with
 * Config.FRAGMENT_CONTACTS: once on attach through onSectionAttached, and again on every resume
 * through OnCreateViewFragment.
 */
package ru.pribeto.coinsprice;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Фрагмент с контактами
 */
public class ContactsFragment extends Fragment {

    private MyActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MyActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (MyActivity) activity;
        mActivity.onSectionAttached(Config.FRAGMENT_CONTACTS);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.OnCreateViewFragment(Config.FRAGMENT_CONTACTS);
    }
}
