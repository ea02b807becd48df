/*
 * Runs one refresh per intent on the IntentService worker thread and reports it through two
 * ACTION_BROADCAST_UPDATED broadcasts: START first, then a final status and message from the
 * finally block. For ACTION_REFRESH_FEEDS it checks the network and queries the app-version
 * endpoint. If no major change is reported, it downloads the price and news XML into parsers,
 * saves both in one database transaction, and may post a notification about added news. The
 * "IS_REFRESHING" preference is set while the refresh action runs and is cleared on every exit.
 * Automatic runs, marked by the FROM_AUTO_REFRESH extra, never report errors.
 */
package ru.pribeto.coinsprice.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.pribeto.coinsprice.Config;
import ru.pribeto.coinsprice.DB;
import ru.pribeto.coinsprice.DS.NewsDS;
import ru.pribeto.coinsprice.MyActivity;
import ru.pribeto.coinsprice.R;
import ru.pribeto.coinsprice.UILApplication;
import ru.pribeto.coinsprice.models.News;
import ru.pribeto.coinsprice.parsers.AppVersionParser;
import ru.pribeto.coinsprice.parsers.NewsParser;
import ru.pribeto.coinsprice.parsers.PricesParser;
import ru.pribeto.coinsprice.utils.NetworkUtils;
import ru.pribeto.coinsprice.utils.PrefUtils;

public class FetcherService extends IntentService {
    private static final String SERVICENAME = "CoinsFetcherService";
    public static final String LOG_TAG = "coins:FetcherService";
    public static final String ACTION_REFRESH_FEEDS = "ru.pribeto.coinsprice.REFRESH";
    public static final String ACTION_BROADCAST_UPDATED = "ru.pribeto.coinsprice.action.update";
    public static final String EXTRA_BROADCAST_STATUS = "status";
    public static final String EXTRA_BROADCAST_MESSAGE = "message";
    /**
     * Values for EXTRA_BROADCAST_STATUS; the final broadcast carries IGNORE unless an error, a
     * major app change (UPDATE) or saved data (OK) replaced it.
     */
    public static final int BROADCAST_STATUS_IGNORE = 0;
    public static final int BROADCAST_STATUS_OK = 1;
    public static final int BROADCAST_STATUS_ERROR = 2;
    public static final int BROADCAST_STATUS_START = 3;
    public static final int BROADCAST_STATUS_UPDATE = 4;
    public static final int BROADCAST_STATUS_REFRESH = 5;

    /**
     * Keys of the boolean extras that showNotification sets true on the MyActivity intent: the
     * first for common news, the second for dealer news.
     */
    public static final String EXTRA_SHOW_NEWS = "pribeto.show.news";
    public static final String EXTRA_SHOW_DNEWS = "pribeto.show.dnews";

    public FetcherService() {
        super(SERVICENAME);
        // setFollowRedirects is static, so it applies to every HttpURLConnection in the process,
        // and each new service instance sets it again.
        HttpURLConnection.setFollowRedirects(true);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, "onHandleIntent start");
        // START goes out before any check, so receivers see it even for runs that are then
        // skipped; the finally block always sends a second, final broadcast.
        Intent actionIntent = new Intent();
        actionIntent.setAction(ACTION_BROADCAST_UPDATED);
        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        actionIntent.putExtra(EXTRA_BROADCAST_STATUS, BROADCAST_STATUS_START);
        sendBroadcast(actionIntent);

        Intent intentResponse = new Intent();
        intentResponse.setAction(ACTION_BROADCAST_UPDATED);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        // Defaults kept for skipped runs and for runs that saved nothing; only the error, update
        // and count branches below replace them.
        int status = BROADCAST_STATUS_IGNORE;
        String message = getString(R.string.fs_message_empty);

        int cnt_news = 0;
        int cnt_items = 0;
        HttpURLConnection connection = null;
        // Created before the try so that finally can close it; it is opened only after the
        // null-intent check.
        DB db = new DB();
        // Computed outside the try because the catch blocks use it to stay silent on automatic
        // runs.
        boolean isFromAutoRefresh = intent != null && intent.getBooleanExtra(Config.FROM_AUTO_REFRESH, false);
        try {
            // A null intent returns at once, and finally still broadcasts IGNORE with the empty
            // message.
            if (intent == null) {
                Log.d(LOG_TAG, "Ignore refresh on intent.");
                return;
            }
            db.open();
            final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();

            boolean isConnected = ((ni != null) && (ni.getState() == NetworkInfo.State.CONNECTED));

            // Automatic runs are dropped silently when offline, or when the Wi-Fi-only preference
            // is on and the active network is not Wi-Fi; ni is non-null in that type check because
            // !isConnected short-circuits first.
            if (isFromAutoRefresh && (!isConnected || (PrefUtils.getBoolean("refreshwifionly.enabled", false) && (ni.getType() != ConnectivityManager.TYPE_WIFI)))) {
                Log.d(LOG_TAG, "Ignore refresh.");
                return;
            }
            // A manual run without a network ends with ERROR and the connection_error message.
            if (!isConnected) {
                Log.d(LOG_TAG, "There is no network connection.");
                if (!isFromAutoRefresh) {
                    status = BROADCAST_STATUS_ERROR;
                    message=getString(R.string.connection_error);
                }
                return;
            }
            // Any other action fetches nothing, so both counts stay zero and the status stays
            // IGNORE.
            if (ACTION_REFRESH_FEEDS.equals(intent.getAction())) {
                PrefUtils.putBoolean("IS_REFRESHING", true);

                // Stores the elapsed-realtime start of an automatic run;
                // RefreshService.restartTimer reads it to place its first alarm one interval after
                // this run.
                if (isFromAutoRefresh) PrefUtils.putLong(Config.LAST_SCHEDULED_REFRESH, SystemClock.elapsedRealtime());

                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                String app_url = "http://coins.example/ui/mobile_app_xml/";
                boolean isChangedMajor = false;
                // Sends the app version; if the connection is null, isChangedMajor stays false and
                // prices and news are still fetched.
                connection = NetworkUtils.getConnection(app_url + "?version=" + UILApplication.getVersion());
                if (connection != null) {
                    InputStream in_s = NetworkUtils.getInputStream(connection);
                    InputStreamReader reader = new InputStreamReader(in_s);
                    AppVersionParser avp = new AppVersionParser(db);
                    XmlPullParser parser = parserFactory.newPullParser();
                    parser.setInput(reader);
                    avp.parse(parser);
                    isChangedMajor=avp.isChangedMajor();
                }

                if (!isChangedMajor) {
                    // update price
                    String prices_url = "http://coins.example/ui/get_pricelist_xml/";
                    // chgDate is in milliseconds and the server gets whole seconds, so 1500000123
                    // becomes change=1500000; with no date (0) the full price list is requested.
                    long chgDate = db.getLastChangedPriceList();
                    if (chgDate > 0) prices_url = prices_url + "?change=" + (chgDate / 1000);
                    Log.d(LOG_TAG, "Start prices update url=" + prices_url);

                    connection = NetworkUtils.getConnection(prices_url);
                    // Created outside the null check because save() is called in the transaction
                    // below even when nothing was downloaded.
                    PricesParser pp = new PricesParser(db);
                    if (connection != null) {
                        InputStream in_s = NetworkUtils.getInputStream(connection);
                        InputStreamReader reader = new InputStreamReader(in_s);
                        XmlPullParser parser = parserFactory.newPullParser();
                        parser.setInput(reader);
                        pp.parse(parser);
                        Log.d(LOG_TAG, "Price is saved");
                    }

                    // update news
                    String news_url = "http://coins.example/ui/get_news_xml/";
                    // News reuses the price-list change date, and only when a news row with a
                    // change date exists; otherwise the full news list is requested.
                    if (chgDate > 0 && new NewsDS(db).getLastChangedNews() != null) {
                        news_url = news_url + "?change=" + (chgDate / 1000);
                    }
                    Log.d(LOG_TAG, "Start news update url=" + news_url);

                    connection = NetworkUtils.getConnection(news_url);
                    NewsParser np = new NewsParser(db);
                    if (connection != null) {
                        InputStream in_s = NetworkUtils.getInputStream(connection);
                        InputStreamReader reader = new InputStreamReader(in_s);
                        XmlPullParser parser = parserFactory.newPullParser();
                        parser.setInput(reader);
                        np.parse(parser);
                        Log.d(LOG_TAG, "News is saved");
                        connection.disconnect();
                    }

                    // The save calls run in one transaction; if any of them throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls back all of
                    // them.
                    db.getWritableDatabase().beginTransaction();
                    db.getWritableDatabase().setLockingEnabled(false);
                    int cnt_added_news = 0;
                    int cnt_added_dnews = 0;
                    try {
                        // cnt_items and cnt_news decide the OK status after the branch.
                        cnt_items += pp.save();
                        np.saveNews();
                        cnt_news = np.getNewsCnt();
                        // Common news are counted with an empty exclusion set, dealer news with
                        // the sections excluded in preferences.
                        cnt_added_news = np.getAddedNewsCnt(DB.NEWS_COMMON_TYPE, new SparseBooleanArray());
                        cnt_added_dnews = np.getAddedNewsCnt(DB.NEWS_DEALER_TYPE, PrefUtils.getExcludeSections());
                        db.getWritableDatabase().setTransactionSuccessful();
                    } finally {
                        db.getWritableDatabase().endTransaction();
                    }
                    Log.d(LOG_TAG, "News is saved " + cnt_added_news+ "-" + cnt_added_dnews);
                    // A notification needs at least one added item and the notifications
                    // preference, which defaults to on.
                    if ( (cnt_added_news > 0 || cnt_added_dnews > 0) && PrefUtils.getBoolean("notifications.enabled", true) ) {
                        // Only one kind is announced: with dealer news enabled, 3 added common
                        // items and 0 dealer items give no notification.
                        if (PrefUtils.getBoolean("dealernewsenabled", false)) {
                            if (cnt_added_dnews > 0) {
                                // Plural text with the count; for exactly one item it is replaced
                                // by the latest news title when one is found.
                                String text = getResources().getQuantityString(R.plurals.number_of_new_entries, cnt_added_dnews, cnt_added_dnews);
                                if (cnt_added_dnews == 1) {
                                    News onenews = new NewsDS(db).getLastPublicDealerNews();
                                    if (onenews != null) text = onenews.getTitle();
                                }
                                showNotification(text, EXTRA_SHOW_DNEWS);
                            }
                        }
                        else {
                            if (cnt_added_news > 0) {
                                String text = getResources().getQuantityString(R.plurals.number_of_new_entries, cnt_added_news, cnt_added_news);
                                if (cnt_added_news == 1) {
                                    News onenews = new NewsDS(db).getLastPublicNews();
                                    if (onenews != null) text = onenews.getTitle();
                                }
                                showNotification(text, EXTRA_SHOW_NEWS);
                            }
                        }
                    }
                }
                else {
                    // Major change: nothing is fetched, and with both counts at zero the check
                    // below keeps UPDATE.
                    status = BROADCAST_STATUS_UPDATE;
                }
            }
            Log.d(LOG_TAG,"cnt_news="+cnt_news+ ", cnt_items=" + cnt_items);
            // OK when any news were counted or the price save returned a positive count; the empty
            // branch keeps the earlier status.
            if (cnt_news == 0 && cnt_items <= 0) {
            }
            else {
                status = BROADCAST_STATUS_OK;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            if (!isFromAutoRefresh) {
                status = BROADCAST_STATUS_ERROR;
                message = getString(R.string.fs_message_error);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (!isFromAutoRefresh) {
                status = BROADCAST_STATUS_ERROR;
                message = getString(R.string.fs_message_error);
            }
        }
        finally {
            // Runs on every path, including the early returns: it clears the refreshing flag,
            // disconnects the last connection, closes the database and sends the final status.
            PrefUtils.putBoolean("IS_REFRESHING", false);
            if (connection != null) connection.disconnect();
            db.close();
            Log.d(LOG_TAG, "onHandleIntent finally");
            intentResponse.putExtra(EXTRA_BROADCAST_STATUS, status);
            intentResponse.putExtra(EXTRA_BROADCAST_MESSAGE, message);
            sendBroadcast(intentResponse);
        }

    }

    /**
     * Posts the new-news notification; go names the extra that the MyActivity intent receives as
     * true.
     */
    private void showNotification(String message, String go) {
        NotificationManager notificationManager = (NotificationManager) UILApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MyActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(go, true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap follows only the latest notification's extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Lights default to 0 ms on and 0 ms off; the light preference below replaces this with
        // 300 ms on and 1000 ms off.
        NotificationCompat.Builder notificationBuilder= new NotificationCompat.Builder(UILApplication.getContext())
                .setContentIntent(pendingIntent).setSmallIcon(R.drawable.coinicon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setTicker(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.coinsprice_news))
                .setContentText(message)
                .setLights(Color.WHITE, 0, 0);

        if (PrefUtils.getBoolean("notifications.vibrate", false)) {
            // No delay, then 1000 ms of vibration.
            notificationBuilder.setVibrate(new long[] { 0, 1000 });
        }
        String ringtone = PrefUtils.getString("notifications.ringtone", null);
        Log.d(LOG_TAG, "ringtone="+ringtone);
        // A null or empty ringtone preference leaves the notification without sound.
        if (ringtone != null && ringtone.length() > 0) {
            notificationBuilder.setSound(Uri.parse(ringtone));
        }
        if (PrefUtils.getBoolean("notifications.light", false)) {
            notificationBuilder.setLights(Color.WHITE, 300, 1000);
        }
        // Fixed id 0, so each new notification replaces the previous one.
        if (notificationManager != null) notificationManager.notify(0, notificationBuilder.getNotification());
    }
}
