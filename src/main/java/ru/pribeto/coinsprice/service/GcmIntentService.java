/*
 * Handles intents carrying Google Cloud Messaging deliveries. It logs send errors, deleted-message
 * notices and ordinary messages by type. Then, whatever the type or content, it queues an
 * automatic FetcherService refresh and releases the wake lock that arrived with the intent.
 */
package ru.pribeto.coinsprice.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.pribeto.coinsprice.Config;
import ru.pribeto.coinsprice.UILApplication;

public class GcmIntentService extends IntentService {
    public static final String LOG_TAG = "coins:RefreshService";

    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Extras are only logged; nothing from the message is passed on to the refresh.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; message types not handled here
             * are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(LOG_TAG,"Send error: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(LOG_TAG,"Deleted messages on server: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(LOG_TAG, "Received: " + extras.toString());
            }
        }
        Log.i(LOG_TAG, "Received1: " + messageType);
        Log.e(LOG_TAG, "ofiget Received1: " + messageType);
        Context context = UILApplication.getContext();
        // Marked as automatic, so FetcherService applies the Wi-Fi-only rule and reports no
        // errors; the wake lock is released right after, once the refresh is queued, not when it
        // finishes.
        context.startService(new Intent(context, FetcherService.class).setAction(FetcherService.ACTION_REFRESH_FEEDS).putExtra(Config.FROM_AUTO_REFRESH, true));
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
