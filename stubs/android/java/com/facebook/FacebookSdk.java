// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (a sign-in service, not rebuilt): nothing to set up.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    public static void sdkInitialize(Context applicationContext) {
        Log.i(TAG, "initialized");
    }
}
