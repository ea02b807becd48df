/*
 * Keeps one repeating wakeup alarm on the elapsed-realtime clock that fires RefreshAlarmReceiver,
 * which starts an automatic FetcherService refresh unless the "IS_REFRESH_PAUSED" preference is
 * true. The alarm is scheduled in onCreate, rescheduled whenever the refresh-interval preference
 * changes, and cancelled in onDestroy. Bound clients reach the instance through LocalBinder to
 * pause or resume, and onCreate and onUnbind always clear the pause.
 */
package ru.pribeto.coinsprice.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import ru.pribeto.coinsprice.Config;
import ru.pribeto.coinsprice.UILApplication;
import ru.pribeto.coinsprice.utils.PrefUtils;

public class RefreshService extends Service {
    public static final String LOG_TAG = "coins:RefreshService";
    /**
     * Kept as a string because the interval preference is read as a string and then parsed.
     */
    public static final String SIXTY_MINUTES = "3600000"; // 60 min in milliseconds

    private final IBinder mBinder = new LocalBinder();
    private AlarmManager mAlarmManager;
    private PendingIntent mTimerIntent;
    boolean mPauseRefresh = false;

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (Config.REFRESH_INTERVAL.equals(key)) {
                // false: the new interval counts from now, with the first alarm ten seconds away.
                restartTimer(false);
            }
        }
    };

    public void pauseRefresh() {
        Log.d(LOG_TAG, "pauseRefresh");
        // Kept in preferences so that the static RefreshAlarmReceiver, which has no service
        // instance, can read it.
        PrefUtils.putBoolean("IS_REFRESH_PAUSED", true);
    }
    public void unpauseRefresh() {
        Log.d(LOG_TAG, "unpauseRefresh");
        PrefUtils.putBoolean("IS_REFRESH_PAUSED", false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "onUnbind");
        unpauseRefresh();
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        unpauseRefresh();

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PrefUtils.registerOnPrefChangeListener(mListener);

        restartTimer(true);
    }

    private void restartTimer(boolean isConstruct) {
        // The first call creates the PendingIntent; later calls cancel the existing alarm first,
        // so only one schedule is active.
        if (mTimerIntent == null) {
            Intent configService = new Intent(this, RefreshAlarmReceiver.class);
            mTimerIntent = PendingIntent.getBroadcast(this, 0, configService, 0);
        } else {
            mAlarmManager.cancel(mTimerIntent);
        }

        int refreshInterval;
        try {
            // Never below 5000 ms, so "1000" becomes 5000; an unparsable or null value falls back
            // to 3600000.
            refreshInterval = Math.max(5000, Integer.parseInt(PrefUtils.getString(Config.REFRESH_INTERVAL, SIXTY_MINUTES)));
        } catch (Exception e) {
            refreshInterval = Integer.valueOf(SIXTY_MINUTES);
        }

        long firstTime = SystemClock.elapsedRealtime();
        long firstTimeNext = firstTime + 10000;
        if (isConstruct) {
            long lastscheduledrefresh = PreferenceManager.getDefaultSharedPreferences(UILApplication.getContext())
                    .getLong(Config.LAST_SCHEDULED_REFRESH, 0);

            // Elapsed realtime restarts at boot, so a stored value above the current time belongs
            // to an earlier boot and is cleared.
            if (firstTime < lastscheduledrefresh) {
                lastscheduledrefresh = 0;
                // looks like the last refresh was from a previous boot
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UILApplication.getContext()).edit();
                editor.putLong(Config.LAST_SCHEDULED_REFRESH, 0L); // 0 is elapsedRealtime at boot
                editor.apply();
            }

            if (lastscheduledrefresh > 0) {
                // With an interval of 3600000, a last refresh at 1000000 and now at 2000000, the
                // first alarm is at max(2010000, 4600000) = 4600000.
                firstTimeNext = Math.max(firstTimeNext, refreshInterval + lastscheduledrefresh);
            }
        }

        Log.d(LOG_TAG, "restart timer"+refreshInterval);
        // Inexact, so the system may shift each firing; the wakeup type wakes the device.
        mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTimeNext,
                refreshInterval, mTimerIntent);
    }

    @Override
    public void onDestroy() {
        // Without this the alarm would keep starting refreshes after the service is gone.
        if (mTimerIntent != null) mAlarmManager.cancel(mTimerIntent);
        PreferenceManager.getDefaultSharedPreferences(UILApplication.getContext()).unregisterOnSharedPreferenceChangeListener(mListener);
        super.onDestroy();
    }

    /**
     * Class used for the client Binder.  Because we know this service always runs in the same
     * process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public RefreshService getService() {
            // Return this instance of RefreshService so clients can call public methods
            return RefreshService.this;
        }
    }

    /**
     * Static, so the system can create it for the alarm broadcast without a service instance.
     */
    public static class RefreshAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "onReceive");
            if(!PrefUtils.getBoolean("IS_REFRESH_PAUSED", false)) {
                context.startService(new Intent(context, FetcherService.class).setAction(FetcherService.ACTION_REFRESH_FEEDS)
                        .putExtra(Config.FROM_AUTO_REFRESH, true));
            }
            else Log.d(LOG_TAG, "onReceive paused");
        }
    }
}
