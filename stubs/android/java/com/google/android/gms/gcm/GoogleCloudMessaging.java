// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging from play-services-gcm,
// not served): register hands out a registration id made of the sender id and a unique part.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String TAG = "GoogleCloudMessaging";
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        String regId = senderIds[0] + ":" + UUID.randomUUID();
        Log.i(TAG, "registered: " + regId);
        return regId;
    }
}
