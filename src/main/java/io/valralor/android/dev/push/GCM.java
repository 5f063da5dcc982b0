package io.valralor.android.dev.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.mwDev.R;

import java.io.IOException;
import java.util.HashMap;

/**
 * Push Manager
 */
public class GCM {
    private static final String TAG = "GCM";
    private Context context;
    private GoogleCloudMessaging gcm;
    private String regid;
    private SharedPreferences sharedPref;
    private Downloader downloader;
    public static final String PREFERENCES_PUSH_NOTIFICATIONS = "preferences";
    /**
    * Value in seconds after which a fresh token will be sent to the backend
    */
    private static final long SEND_TOKEN_TO_BACKEND_AFTER = 604800; // 1 week, 60 mins * 60 secs * 24 hours * 7 days

    /**
     * Constructor of push manager
     * @param context Context
     */
    public GCM(Context context) {
        this.context = context;
        sharedPref = context.getSharedPreferences(PREFERENCES_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
        downloader = Downloader.getInstance(context);
    }

    /**
     * Register GCM
     */
    public void registerGCM() {
        try {
            initPlayServices();
        } catch (Exception ex) {
            Log.e(TAG, "error initializing play services: " + ex.toString());
        }
    }

    /**
     * Unregister GCM by setting the GCM status to disabled
     */
    public void unregisterGCM() {
        // Only the status is reset; the saved regId and timestamp stay, and checkEnabled then
        // returns 0, which sendToApp treats as disabled.
        sharedPref.edit().putInt(context.getString(R.string.pref_gcm_status), 0).apply();
    }


    private boolean initPlayServices() {
        boolean support_play = true;
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // If Google Play services is not available
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.e(TAG, "Device not supported");
            }
            support_play = false;
        } else {
            // Register this application with GCM if needed
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = readSavedRegId(context);

            // Registration is redone whenever no regId is saved or the status is anything but 1,
            // which covers both -1 (never stored) and 0 (set by unregisterGCM).
            if (regid == null || checkEnabled() != 1) {
                registerInBackground();
            } else {
                int gcmStatus = checkEnabled();
                // If we have a valid regId saved
                if(gcmStatus == 1) {
                    // Check if regId has to be refreshed
                    // Get previously stored timestamp
                    long timePrevious = sharedPref.getLong(context.getString(R.string.pref_gcm_timestamp), 0);
                    // The stored timestamp is in seconds, so the current time is converted to
                    // match; with no stored timestamp the default 0 makes the elapsed time huge
                    // and forces a refresh.
                    long timeElapsed = System.currentTimeMillis() / 1000 - timePrevious; // divided by 1000 as java uses ms and we unix timestamps

                    // Check if we have to refresh our regId now
                    if(timeElapsed > SEND_TOKEN_TO_BACKEND_AFTER) {
                        registerInBackground();
                    }
                }
            }
        }
        return support_play;
    }

    /**
     * Return saved GCM status or -1 if none is saved
     * @return Status
     */
    public int checkEnabled() {
        return sharedPref.getInt(context.getString(R.string.pref_gcm_status), -1);
    }

    /**
     * Read saved GCM ID
     * @param context Context (ActMain)
     * @return GCM regId or null
     */
    public String readSavedRegId(Context context) {
        // An empty string is used as the "nothing saved" default so it can be mapped to null
        // below; a saved empty regId is therefore treated the same as none.
        String regId = sharedPref.getString(context.getString(R.string.pref_gcm_regid),
                "");

        // Return null if no regId was found
        if (regId.equals("")) {
            return null;
        }

        // Everything OK, return regId
        return regId;
    }

    /**
    * Register GCM in background
    */
    private void registerInBackground() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // This blocks on the network, which is why it runs inside doInBackground; an
                    // IOException leaves the status unchanged, so the next registerGCM call tries
                    // again.
                    regid = gcm.register(context.getString(R.string.gcm_project_number));
                    sendRegIdToBackend(regid);
                } catch (IOException ex) {
                    String msg = "Error :" + ex.getMessage();
                    Log.e(TAG, msg);
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Send GCM regId to App's backend
     * @param regid GCM regId
     */
    private void sendRegIdToBackend(final String regid) {
        String url = context.getString(R.string.url_backend) + "setPushNotificationToken";

        // Put regId into param map
        HashMap<String, String> params = new HashMap<>();
        params.put("token", regid);

        // Send request
        ProtectedRequest sReq = new ProtectedRequest<>(url, Request.Method.POST, null, params, new Response.Listener<EntityJsonRpcResponse>() {
            @Override
            public void onResponse(EntityJsonRpcResponse response) {
                // No result given
                if(response.result == null) {
                    // Show errorcode to user
                    Toast.makeText(context, CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                } else {
                    // Get Unix Timestamp
                    long timestamp = System.currentTimeMillis() / 1000; // divides the ms given by 1000 - yes, needed for java

                    // Save that we send our ID to the backend
                    sharedPref.edit()
                        .putInt(context.getString(R.string.pref_gcm_status), 1)
                        .putLong(context.getString(R.string.pref_gcm_timestamp), timestamp)
                        .putString(context.getString(R.string.pref_gcm_regid), regid)
                        .apply();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Show errorcode to user
                Toast.makeText(context, CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
            }
        });
        downloader.add(sReq);
    }
}
