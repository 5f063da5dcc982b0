package io.valralor.android.dev.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.mwDev.R;

import java.io.IOException;

public class ReceivingService extends Service {
    private static final String TAG = "PushReceivingService";
    /**
     * GoogleCloudMessaging instance
     */
    private GoogleCloudMessaging gcm;
    /**
     * Shared Prefernces
     */
    public static SharedPreferences savedValues;

    @Override
    public void onCreate() {
        super.onCreate();

        // Save Preferences
        // MODE_MULTI_PROCESS
        // enables multiprocessor access
        // needed to make data available in Service & Widget
        String preferences = getString(R.string.pref);
        // The private preferences are replaced right away on SDK levels above 9 by the multi-process
        // handle, so both processes see the same stored values.
        savedValues = getSharedPreferences(preferences, MODE_PRIVATE);
        if (Build.VERSION.SDK_INT > 9) {
            savedValues = getSharedPreferences(preferences, MODE_MULTI_PROCESS);
        }
        gcm = GoogleCloudMessaging.getInstance(getBaseContext());
        // Get Preferences from defauld preferences -> are written in xml file if an option is changed for the first time
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Check the first launch flag, which defaults to true
        if (pref.getBoolean(getString(R.string.pref_first_launch), true)) {
            // Register the device at GCM, using an AsyncTask
            register();
            // Write to Preferences that this is no longer the first launch
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(getString(R.string.pref_first_launch), false);
            // commit() writes synchronously, so the flag is stored before onCreate continues.
            editor.commit();
        } else {
            register();
        }
    }


    /**
     * Generates an Intent and sends it to be displayed by the Notification Manager
     * @param appIntent App's Intent
     * @param context App's Context
     * @param title title of Push
     * @param text text of Push
     */
    protected static void postNotification(Intent appIntent, Context context, String title, String text) {
        // Create notification manager
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create an intent to be called on tap from the notification bar
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Some preferences to make the notification pretty
        int color = 0xffEE5929; // orange
        int notificationLEDON = 100; // 100ms LED on time
        int notificationLEDOFF = 900; // 900ms LED off time
        // Pattern is wait 0 ms then vibrate 200 ms.
        long[] notificationVibratePattern = {0, 200};
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Build notification data
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setAutoCancel(true)
                        // Do the sound stuff
                .setLights(color, notificationLEDON, notificationLEDOFF)
                .setVibrate(notificationVibratePattern)
                .setSound(notificationSound)
                        // Intentfilter called on tap from notification drawer
                .setContentIntent(pendingIntent);

        // Generate and send notification
        mNotificationManager.notify(1234, builder.build());
    }

    private void register() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // The returned id is not stored or sent anywhere; only the outcome is logged.
                    String registrationId = gcm.register(getString(R.string.gcm_project_number));
                    Log.e("registrationId", "registration successful");
                } catch (IOException error) {
                    Log.e("registration error", error.getMessage());
                }
                Log.e(TAG, "register before return");
                return true;
            }

        }.execute(null, null, null);
    }

    /**
     * Posts a notification for storefront and issue pushes if notifications are enabled.
     * @param extras data of the push
     * @param context App's Context
     */
    public static void sendToApp(Bundle extras, Context context) {
        GCM gcmClass = new GCM(App.getContext());
        // If notifications are not enabled, return immediately
        if(gcmClass.checkEnabled() != 1) {
            return;
        }
        try {
            // Check if that was a Push we can handle
            if (extras.isEmpty() || !extras.containsKey("notificationType")) {
                Log.e(TAG, "extras empty or no notification type");
                return;
            }

            // We should handle this notification
            String notificationType = extras.getString("notificationType");
            assert notificationType != null;
            // Storefront Push
            if(notificationType.equals("storefront") || notificationType.equals("issue")) {
                // Log data
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    // A null value for any key throws here, and the catch below then skips the
                    // notification for that push.
                    Log.e(TAG, String.format("%s: %s (%s)", key, value.toString(), value.getClass().getName()));
                }
                // Generate Intent, set it to our Activity and put gained data into it
                Intent myIntent = new Intent();
                myIntent.setClass(context, ActMain.class);
                myIntent.putExtras(extras);
                // NEW_TASK is needed because the activity may be started from a non-activity
                // context.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                postNotification(myIntent, context, extras.getString("title"), extras.getString("text"));
            }
        } catch (Exception e) {
            Log.e(TAG, "error decoding notification: " + e.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
