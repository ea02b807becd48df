/*
 * Resets the stored last scheduled refresh time and, unless the "refresh.enabled" preference is
 * false (default true), starts RefreshService.
 */
package ru.pribeto.coinsprice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pribeto.coinsprice.Config;
import ru.pribeto.coinsprice.service.RefreshService;
import ru.pribeto.coinsprice.utils.PrefUtils;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Zero makes RefreshService.restartTimer schedule its first alarm about ten seconds after
        // it starts.
        PrefUtils.putLong(Config.LAST_SCHEDULED_REFRESH, 0L);

        if (PrefUtils.getBoolean("refresh.enabled", true)) context.startService(new Intent(context, RefreshService.class));
    }
}
