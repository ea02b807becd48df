/*
 * Checks the app's start screens through AppTestBase: each test launches MyActivity, runs the
 * services it started, then checks the fragment shown, the action bar title, the list rows and the
 * stored preferences. Drawer rows are reached by position (0 news, 3 dealer news, 4 contacts, 5
 * settings). Preferences written through PrefUtils before launch() steer what happens on opening,
 * and status() injects status broadcasts.
 */
package ru.pribeto.coinsprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.pribeto.coinsprice.utils.PrefUtils;

/** Opening the app, contacts, settings, the drawer and the status bar. */
public class StartupTest extends AppTestBase {

    @Test
    public void openingTheAppRefreshesAndShowsTheStartScreen() throws Exception {
        MyActivity activity = launch().get();
        assertTrue(screen(activity) instanceof CategoryFragment);
        // Opening the app must start both the refresh and the fetch; runStartedServices() reports
        // them by short class name.
        List<String> started = runStartedServices();
        assertTrue(started.contains("RefreshService"));
        assertTrue(started.contains("FetcherService"));

        // Row 0 is the news header and rows 1 to 3 hold news items, so the categories begin at
        // index 4 and run to the end, with Контакты last.
        List<String> rows = rows((ListView) activity.findViewById(R.id.listCategory));
        assertEquals("Новости", rows.get(0));
        assertTrue(rows.get(1).contains("Часы работы в праздники"));
        assertTrue(rows.get(3).contains("Рубль Петра подорожал"));
        assertEquals(List.of("Все новости", "Прайс-лист", "Монеты России", "Монеты СССР", "Наборы", "Контакты"),
                rows.subList(4, rows.size()));
        assertEquals("Прайс-лист", activity.getActionBar().getTitle());

        // Registration finishes asynchronously; once gcm.isregistered is set, exactly one
        // gcm_monitor call must have reached the server, carrying the id the app stored.
        waitFor(() -> PrefUtils.getBoolean("gcm.isregistered", false));
        assertEquals(1, server.registrations.size());
        assertEquals(PrefUtils.getString("gcm.registration_id", ""), server.registrations.get(0).get("reg_id"));
    }

    @Test
    public void refreshOnOpenIsSkippedWhileARefreshRuns() {
        // With a refresh marked as running and periodic refresh off, opening must not start
        // FetcherService.
        PrefUtils.putBoolean("IS_REFRESHING", true);
        PrefUtils.putBoolean("refresh.enabled", false);
        launch();
        assertFalse(runStartedServices().contains("FetcherService"));
    }

    @Test
    public void drawerContactsRowOpensContacts() {
        MyActivity activity = launch().get();
        tapDrawerRow(activity, 4);
        assertTrue(screen(activity) instanceof ContactsFragment);
        assertEquals("Контакты", activity.getActionBar().getTitle());
        assertTrue(text(screen(activity).getView()).contains("Контакты"));
    }

    @Test
    public void drawerSettingsRowListsPreferencesAndStoresTheChosenInterval() {
        MyActivity activity = launch().get();
        tapDrawerRow(activity, 5);
        PreferenceFragment settings = (PreferenceFragment) screen(activity);
        assertEquals("Настройки", activity.getActionBar().getTitle());
        for (String key : new String[]{"refresh.enabled", "refresh.interval", "refreshonopen.enabled", "refreshwifionly.enabled",
                "notifications.enabled", "notifications.ringtone", "notifications.vibrate", "notifications.light"}) {
            // The key doubles as the assertion message, so a failure names the missing preference.
            assertTrue(key, settings.findPreference(key) != null);
        }
        ListPreference interval = (ListPreference) settings.findPreference("refresh.interval");
        assertEquals("3600000", interval.getValue());

        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        int position = 0;
        while (list.getAdapter().getItem(position) != interval) position++;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Lets the click open its dialog before the latest alert dialog is read.
        idle();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Picking the first entry must replace the stored "3600000" with "900000".
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        idle();
        assertEquals("900000", PrefUtils.getString("refresh.interval", null));
    }

    @Test
    public void drawerRowsSwitchScreensAndStatusBroadcastsShowInTheStatusBar() {
        MyActivity activity = launch().get();
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The home item opens the drawer, and a row tap must close it again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(drawerFragment.isDrawerOpen());
        tapDrawerRow(activity, 0);
        assertFalse(drawerFragment.isDrawerOpen());
        assertTrue(screen(activity) instanceof NewsFragment);
        assertEquals(0, drawer(activity).getCheckedItemPosition());
        tapDrawerRow(activity, 3);
        assertTrue(screen(activity) instanceof DealerNewsFragment);
        assertEquals(3, drawer(activity).getCheckedItemPosition());
        // Going back undoes the switch to dealer news, and the drawer's checked row must follow
        // the restored screen, from 3 back to 0.
        activity.getFragmentManager().popBackStackImmediate();
        idle();
        assertTrue(screen(activity) instanceof NewsFragment);
        assertEquals(0, drawer(activity).getCheckedItemPosition());

        // status(3) shows the top progress bar; status(2, message) hides it and shows the error
        // box with that message; tapping ic_error hides the box; status(1) ends with the "Данные
        // обновлены" toast.
        status(3, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarTop).getVisibility());
        status(2, "Нет связи");
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarTop).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorMsg).getVisibility());
        assertEquals("Нет связи", ((TextView) activity.findViewById(R.id.tvError)).getText().toString());
        activity.findViewById(R.id.ic_error).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.errorMsg).getVisibility());
        status(1, null);
        assertEquals("Данные обновлены", ShadowToast.getTextOfLatestToast());
    }

}
