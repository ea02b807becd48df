/*
 * Preference screen built from R.xml.prices. Like the contacts screen, it tells MyActivity its
 * section on attach and again on each resume, with Config.FRAGMENT_SETTINGS.
 */
package ru.pribeto.coinsprice;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Фрагмент настроек (res/xml/prices.xml)
 */
public class SettingsFragment extends PreferenceFragment {

    private MyActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prices);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Requires MyActivity as host; otherwise the cast throws ClassCastException.
        mActivity = (MyActivity) activity;
        mActivity.onSectionAttached(Config.FRAGMENT_SETTINGS);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.OnCreateViewFragment(Config.FRAGMENT_SETTINGS);
    }
}
