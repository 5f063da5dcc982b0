// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served in a version
// that fits this support library): only the constant the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
