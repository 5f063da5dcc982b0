package io.valralor.android.dev.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Push receiver
 * Receives com.google.android.c2dm.intent.RECEIVE, starts the ReceivingService and hands the data of the push to it
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "push received");
        // Start the push service
        context.startService(new Intent(context, ReceivingService.class));

        // Hand the data of the push to the app
        ReceivingService.sendToApp(intent.getExtras(), context);
    }
}
