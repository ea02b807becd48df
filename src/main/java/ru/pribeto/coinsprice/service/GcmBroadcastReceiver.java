/*
 * Sends every received intent to this package's GcmIntentService by rewriting its component.
 * startWakefulService keeps the device awake until the service releases the wake lock through
 * completeWakefulIntent.
 */
package ru.pribeto.coinsprice.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Принимает push-сообщение и передает его GcmIntentService, удерживая wake lock
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
    }
}
