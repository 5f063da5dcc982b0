// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not served in a
// version that fits this support library): the device always reports Play services present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
