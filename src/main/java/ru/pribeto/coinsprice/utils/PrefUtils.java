/*
 * Static wrappers over the default SharedPreferences, reached through UILApplication.getContext,
 * so they work only after the application's onCreate. Every put commits synchronously on the
 * calling thread. The set of excluded dealer sections is stored under one key as a single
 * comma-separated string of ids.
 */
package ru.pribeto.coinsprice.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;

import ru.pribeto.coinsprice.UILApplication;

/**
 * Доступ к настройкам приложения (default shared preferences)
 */
public class PrefUtils {

    private static final String EXCLUDE_SECTIONS = "dealer.exclude_sections";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(UILApplication.getContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // commit writes to disk before returning; its success flag is ignored.
        prefs().edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).commit();
    }

    public static void registerOnPrefChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds listeners only weakly, so the caller must keep its own reference
        // or the callbacks stop after garbage collection.
        prefs().registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Исключенные разделы дилера: ключ - section_id, значение true
     */
    public static SparseBooleanArray getExcludeSections() {
        SparseBooleanArray sections = new SparseBooleanArray();
        // An empty stored value splits into one empty string, which is skipped, giving an empty
        // array. An id that is not an integer throws NumberFormatException. Example: "5,9" yields
        // keys 5 and 9, both set to true.
        for (String id : prefs().getString(EXCLUDE_SECTIONS, "").split(",")) {
            if (!id.isEmpty()) sections.put(Integer.parseInt(id), true);
        }
        return sections;
    }

    public static void putExcludeSections(SparseBooleanArray sections) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < sections.size(); i++) {
            // Only true entries are kept: {5=true, 7=false, 9=true} is stored as "5,9", so a round
            // trip drops false entries.
            if (sections.valueAt(i)) {
                if (ids.length() > 0) ids.append(',');
                ids.append(sections.keyAt(i));
            }
        }
        putString(EXCLUDE_SECTIONS, ids.toString());
    }
}
