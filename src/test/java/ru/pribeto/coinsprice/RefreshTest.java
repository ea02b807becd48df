/*
 * Runs the refresh pipeline end to end against the test server: FetcherService fetches the app,
 * pricelist and news documents and fills the database; RefreshService schedules the repeating
 * alarm; the boot and push receivers start refreshes; and registration and the version notice are
 * checked from stored preferences. listen() records every status broadcast in order, so it must be
 * registered before the fetcher runs. setDataDir swaps what the server returns on the next fetch,
 * which lets one test chain a first load and a later update.
 */
package ru.pribeto.coinsprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.pribeto.coinsprice.receiver.BootCompletedBroadcastReceiver;
import ru.pribeto.coinsprice.service.FetcherService;
import ru.pribeto.coinsprice.service.RefreshService;
import ru.pribeto.coinsprice.utils.PrefUtils;

/** Refresh, auto refresh, push refresh and the update notice. */
public class RefreshTest extends AppTestBase {
    /**
     * Filled in broadcast order; -1 would mean a broadcast without a status extra.
     */
    final List<Integer> statuses = new ArrayList<>();
    final List<String> messages = new ArrayList<>();

    void listen() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter(FetcherService.ACTION_BROADCAST_UPDATED));
    }

    static String sample(String name) throws Exception {
        // Read as UTF-8 so that tests can edit the sample text with plain string replacements
        // before serving it.
        return new String(Files.readAllBytes(new File(SAMPLE_DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    long count(DB db, String sql) {
        // Returns the first column of the first row as a long, so it serves for counts and for
        // single ids.
        return DatabaseUtils.longForQuery(db.getWritableDatabase(), sql, null);
    }

    Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // null when nothing has been posted.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void refreshFetchesParsesAndSavesAllDocuments() throws Exception {
        listen();
        runFetcher(refreshIntent(false));
        // Each run broadcasts 3 first and then one closing status; a successful user refresh
        // closes with 1.
        assertEquals(List.of(3, 1), statuses);
        // The documents are fetched in this order. No ?change= parameter is sent on the first run.
        assertEquals(List.of("/ui/mobile_app_xml/?version=1.0", "/ui/get_pricelist_xml/", "/ui/get_news_xml/"), server.requests);
        assertFalse(PrefUtils.getBoolean("IS_REFRESHING", true));

        DB db = new DB(app);
        db.open();
        assertEquals(7, count(db, "select count(*) from categories"));
        // Section 111 is stored under parent 11, so nested categories keep their parent.
        assertEquals(11, count(db, "select parent_id from categories where section_id=111"));
        assertEquals(111, count(db, "select section_id from items where coin_id=103"));
        assertEquals(6, count(db, "select count(*) from items_fts"));
        assertEquals(3, count(db, "select count(*) from fotos where item_type=0 and item_id=101"));
        assertEquals("10", DatabaseUtils.stringForQuery(db.getWritableDatabase(), "select price1_1 from items where coin_id=101", null));
        assertEquals(6, count(db, "select count(*) from news"));
        assertEquals(3, count(db, "select count(*) from fotos where item_type=1"));

        // 4 new common news: one notification with the plural, tapping it opens the news screen
        Notification notification = lastNotification();
        // Four new common news rows give one notification whose text starts with the count.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("4 "));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra(FetcherService.EXTRA_SHOW_NEWS, false));
        ActivityController<MyActivity> controller = launch();
        controller.newIntent(tap);
        idle();
        assertTrue(screen(controller.get()) instanceof NewsFragment);
        // the menu's Refresh starts a user refresh
        while (shadowOf(app).getNextStartedService() != null) { }
        shadowOf(controller.get()).clickMenuItem(R.id.menu_refresh_main);
        Intent menuRefresh = shadowOf(app).getNextStartedService();
        assertEquals(FetcherService.ACTION_REFRESH_FEEDS, menuRefresh.getAction());
        // A menu refresh is a user refresh, so from_auto_refresh is false.
        assertFalse(menuRefresh.getBooleanExtra("from_auto_refresh", false));

        // a later document updates, deletes and replaces; the change date is sent back
        server.requests.clear();
        // The later change date makes the update apply. The edits also change a year, drop one
        // photo of coin 101, replace section 12 with a deleted marker and mark coin 102 as
        // deleted.
        String prices = sample("pricelist.xml").replace("change=\"2026-12-01T10:00:00+0300\"", "change=\"2026-12-02T10:00:00+0300\"")
                .replace("year=\"1997\" sort=\"1\"", "year=\"1996\" sort=\"1\"")
                .replace("<foto url=\"http://coins.example/media/101_2.jpg\"/>", "")
                .replaceAll("(?s)<category section_id=\"12\".*?</category>", "<category deleted=\"true\" section_id=\"12\"/>")
                .replace("<item coin_id=\"102\"", "<item deleted=\"true\" coin_id=\"102\"");
        // The news document deletes row 4 and updates row 2 with a later change date.
        String news = "<news version=\"2.0\"><item id=\"4\" deleted=\"true\"/><item id=\"2\"><pubDate>2026-12-02T10:00:00+0300</pubDate>"
                + "<chgDate>2026-12-07T10:00:00+0300</chgDate><title>Рубль Петра снова подорожал</title></item></news>";
        server.setDataDir(dataDir(sample("app.xml"), prices, news));
        runFetcher(refreshIntent(false));
        // Now that change dates are stored, both data requests send them back as ?change=.
        assertTrue(server.requests.get(1).startsWith("/ui/get_pricelist_xml/?change="));
        assertTrue(server.requests.get(2).startsWith("/ui/get_news_xml/?change="));
        assertEquals("1996", DatabaseUtils.stringForQuery(db.getWritableDatabase(), "select year from items where coin_id=101", null));
        // Coin 101 had three photos; removing one from the document leaves two.
        assertEquals(2, count(db, "select count(*) from fotos where item_type=0 and item_id=101"));
        assertEquals(0, count(db, "select count(*) from categories where section_id=12"));
        // Coin 201 goes away with section 12, and so do its photos.
        assertEquals(0, count(db, "select count(*) from items where coin_id in (102, 201)"));
        assertEquals(0, count(db, "select count(*) from fotos where item_type=0 and item_id=201"));
        // Six search rows minus those of 102 and 201 leaves four.
        assertEquals(4, count(db, "select count(*) from items_fts"));
        assertEquals(0, count(db, "select count(*) from news where _id=4"));
        assertEquals("Рубль Петра снова подорожал", DatabaseUtils.stringForQuery(db.getWritableDatabase(), "select title from news where _id=2", null));
        db.close();
    }

    @Test
    public void noNetworkIsAnErrorOnlyForAUserRefresh() {
        listen();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runFetcher(refreshIntent(false));
        // A user refresh without a network closes with 2 and the message.
        assertEquals(List.of(3, 2), statuses);
        assertEquals("Нет соединения с сетью", messages.get(1));
        runFetcher(refreshIntent(true));
        // An automatic refresh closes with 0 and no message, and neither run sends a request.
        assertEquals(List.of(3, 2, 3, 0), statuses);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void malformedOrUnsupportedDocumentsAreAnErrorAndLeaveNoRefreshRunning() throws Exception {
        listen();
        // The pricelist declares version 3.0; the next run serves news with an empty title. Both
        // runs fail.
        server.setDataDir(dataDir(sample("app.xml"), "<coins version=\"3.0\"></coins>", sample("news.xml")));
        runFetcher(refreshIntent(false));
        server.setDataDir(dataDir(sample("app.xml"), sample("pricelist.xml"), "<news version=\"2.0\"><item id=\"1\"><title></title></item></news>"));
        runFetcher(refreshIntent(false));
        assertEquals(List.of(3, 2, 3, 2), statuses);
        assertEquals("Ошибка обновления данных", messages.get(3));
        // IS_REFRESHING is cleared even after a failed run.
        assertFalse(PrefUtils.getBoolean("IS_REFRESHING", true));
        // an automatic refresh keeps quiet about it
        runFetcher(refreshIntent(true));
        // Index 5 is the closing status of the third run, since each run adds two entries.
        assertEquals(0, (int) statuses.get(5));
    }

    @Test
    public void autoRefreshSchedulesTheAlarmFollowsTheIntervalAndPauses() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The newest scheduled alarm is the one in force.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 3600000 ms is the interval when none is set.
        assertEquals(3600000, alarm.getIntervalMs());
        PrefUtils.putString("refresh.interval", "900000");
        // Writing the preference reschedules at once, with no restart needed.
        alarm = alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1);
        assertEquals(900000, alarm.getIntervalMs());
        PrefUtils.putString("refresh.interval", "10");
        // An interval of 10 comes out as a 5000 ms alarm.
        assertEquals(5000, alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1).getIntervalMs());

        // the alarm starts an automatic refresh, except while MyActivity is in front
        ActivityController<MyActivity> controller = launch();
        runStartedServices();
        // Once the services the launch started have run, refresh is paused while MyActivity is in
        // front.
        assertTrue(PrefUtils.getBoolean("IS_REFRESH_PAUSED", false));
        new RefreshService.RefreshAlarmReceiver().onReceive(app, new Intent());
        // While paused, the alarm starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        controller.pause();
        assertFalse(PrefUtils.getBoolean("IS_REFRESH_PAUSED", true));
        new RefreshService.RefreshAlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FetcherService.ACTION_REFRESH_FEEDS, started.getAction());
        // With the activity paused the flag is cleared, and the alarm starts an automatic refresh.
        assertTrue(started.getBooleanExtra("from_auto_refresh", false));

        PrefUtils.putLong("lastscheduledrefresh", 12345L);
        new BootCompletedBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot resets the last scheduled time to 0 and starts RefreshService, which schedules the
        // alarm again.
        assertEquals(0L, PrefUtils.getLong("lastscheduledrefresh", -1));
        assertEquals(RefreshService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushIntentStartsAnAutomaticRefreshAndReleasesTheWakeLock() {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("message", "prices"));
        idle();
        // The push first starts GcmIntentService, which then starts FetcherService.
        assertEquals(List.of("GcmIntentService", "FetcherService"), runStartedServices());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock taken for the push has been released by the time the services finish.
        assertTrue(lock != null && !lock.isHeld());
        // Six news rows in a newly opened DB show that the push refresh completed.
        assertEquals(6, new DB(app) {{ open(); }}.getNews(null, null, null, null).getCount());
    }

    @Test
    public void registrationSendsTheOldIdOnlyWhenAnotherIdWasStored() throws Exception {
        PrefUtils.putString("gcm.registration_id", "OLD");
        PrefUtils.putInt("appVersion", 0); // stored under another versionCode: counts as none
        launch();
        // The test waits for the flag rather than asserting right after launch.
        waitFor(() -> PrefUtils.getBoolean("gcm.isregistered", false));
        String newId = server.registrations.get(0).get("reg_id");
        assertFalse(newId.equals("OLD"));
        // The old id stored under another version is sent as old_id next to the new id, and the
        // new id replaces it.
        assertEquals("OLD", server.registrations.get(0).get("old_id"));
        assertEquals(newId, PrefUtils.getString("gcm.registration_id", ""));

        PrefUtils.putBoolean("gcm.isregistered", false);
        // Clearing the flag forces registration again; the stored id now matches, so no old_id is
        // sent.
        launch();
        waitFor(() -> server.registrations.size() == 2);
        assertEquals(newId, server.registrations.get(1).get("reg_id"));
        assertNull(server.registrations.get(1).get("old_id"));
    }

    @Test
    public void newerMinorVersionShowsTheUpdateDialogOnce() throws Exception {
        server.setDataDir(dataDir("<application version=\"1.3\"><description>Исправления</description></application>",
                sample("pricelist.xml"), sample("news.xml")));
        MyActivity activity = launch().get();
        runStartedServices();
        // A newer minor version stores the flag, the version and the description for the dialog.
        assertTrue(PrefUtils.getBoolean("update.minor_version", false));
        assertEquals("1.3", PrefUtils.getString("update.version", ""));
        assertEquals("Исправления", PrefUtils.getString("update.description_dialog", ""));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialogVersion");
        String caption = ((TextView) dialog.getView().findViewById(R.id.tvCaption)).getText().toString();
        // The caption names both the installed version and the offered one.
        assertTrue(caption, caption.contains("1.0") && caption.contains("1.3"));
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.cbNoShow).getVisibility());
        // A minor update can be hidden with the checkbox and shows no warning.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.tvWarning).getVisibility());
        dialog.getView().findViewById(R.id.btnOk).performClick();
        idle();
        runFetcher(refreshIntent(true)); // shown less than 24 h ago: not again
        assertFalse(dialog.isAdded());

        // an equal version clears the update state
        server.setDataDir(SAMPLE_DATA);
        runFetcher(refreshIntent(true));
        // Serving the sample app document again clears the flag and removes the stored version.
        assertFalse(PrefUtils.getBoolean("update.minor_version", false));
        assertNull(PrefUtils.getString("update.version", null));
    }

    @Test
    public void newerMajorVersionStopsTheRefreshAndKeepsTheBanner() throws Exception {
        listen();
        server.setDataDir(dataDir("<application version=\"2.0\"><description>Новый формат</description></application>",
                sample("pricelist.xml"), sample("news.xml")));
        ActivityController<MyActivity> controller = launch();
        runStartedServices();
        // A newer major version closes the run with 4.
        assertEquals(List.of(3, 4), statuses);
        // Only the app document is fetched; the pricelist and news are never requested.
        assertEquals(1, server.requests.stream().filter(r -> r.contains("xml")).count());
        MyActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateMsg).getVisibility());
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialogVersion");
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.tvWarning).getVisibility());
        // A major update shows the warning, and the dialog cannot be hidden.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.cbNoShow).getVisibility());

        activity = controller.recreate().get();
        idle();
        // The banner survives recreation, so its state is not held only in the old views.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateMsg).getVisibility());
        // the dialog is not restored on its own; the next notice shows it once
        assertNull(activity.getFragmentManager().findFragmentByTag("dialogVersion"));
        status(4, null);
        // Exactly one DialogVersionFragment is added, so the notice does not stack dialogs.
        assertEquals(1, activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof DialogVersionFragment).count());
    }
}
