/*
 * Turns network failures into user-facing messages from string resources. volleyErrorToString
 * picks a message by the Volley error's class and logs it; errorCodeToString maps a numeric code
 * (401 and a fixed set of 8xx codes) to the resource of the same number. Each unmatched input gets
 * a generic message, and both methods read resources through App.getContext(), so the application
 * context must already be set.
 */
package io.valralor.android.dev.workers;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import io.valralor.android.dev.App;
import io.valralor.android.mwDev.R;

public class CommError {
    final private static String TAG = "CommError";

    public static String volleyErrorToString(VolleyError error)
    {
        Context context = App.getContext().getApplicationContext();
        String errorString;

        // NoConnectionError extends NetworkError in Volley, so it has to be tested first or a
        // missing connection would be reported as a general network error.
        if (error instanceof NoConnectionError) {
            errorString = context.getString(R.string.error_no_connection);
        } else if (error instanceof NetworkError) {
            errorString = context.getString(R.string.error_network);
        } else if (error instanceof AuthFailureError) {
            errorString = context.getString(R.string.error_auth);
        } else if (error instanceof ServerError) {
            errorString = context.getString(R.string.error_server);

        } else if (error instanceof TimeoutError) {
            errorString = context.getString(R.string.error_timeout);

        }else if (error instanceof ParseError) {
            errorString = context.getString(R.string.error_parse);

        } else {
            // Any other VolleyError subtype lands here. A null error also passes every instanceof
            // check to this branch and then throws at the log call's toString.
            errorString = context.getString(R.string.error_downloading);
        }
        // Logs both the chosen message and Volley's own description of the error.
        Log.e(TAG, "volley error: "+errorString+" / "+error.toString());
        return errorString;
    }

    /**
     * Codes must match exactly: 830 gives error_login_830, while 0, 800 or 834 fall to
     * R.string.error.
     */
    public static String errorCodeToString(int errorCode) {
        Context context = App.getContext().getApplicationContext();
        String errorString;
        // Unlike LoginStringRequest.getErrorString, this table also covers 401 and 833.
        switch (errorCode) {
            case 401:
                errorString = context.getString(R.string.error_login_401);
                break;
            case 801:
                errorString = context.getString(R.string.error_login_801);
                break;
            case 804:
                errorString = context.getString(R.string.error_login_804);
                break;
            case 811:
                errorString = context.getString(R.string.error_login_811);
                break;
            case 812:
                errorString = context.getString(R.string.error_login_812);
                break;
            case 813:
                errorString = context.getString(R.string.error_login_813);
                break;
            case 814:
                errorString = context.getString(R.string.error_login_814);
                break;
            case 815:
                errorString = context.getString(R.string.error_login_815);
                break;
            case 820:
                errorString = context.getString(R.string.error_login_820);
                break;
            case 821:
                errorString = context.getString(R.string.error_login_821);
                break;
            case 822:
                errorString = context.getString(R.string.error_login_822);
                break;
            case 823:
                errorString = context.getString(R.string.error_login_823);
                break;
            case 824:
                errorString = context.getString(R.string.error_login_824);
                break;
            case 825:
                errorString = context.getString(R.string.error_login_825);
                break;
            case 826:
                errorString = context.getString(R.string.error_login_826);
                break;
            case 830:
                errorString = context.getString(R.string.error_login_830);
                break;
            case 831:
                errorString = context.getString(R.string.error_login_831);
                break;
            case 832:
                errorString = context.getString(R.string.error_login_832);
                break;
            case 833:
                errorString = context.getString(R.string.error_login_833);
                break;
            default:
                errorString = context.getString(R.string.error);
        }
        return errorString;
    }
}
