/*
 * String POST to the login endpoint. It sends the stored email and decrypted password, saves the
 * returned Token header as a classic-login token, and on failure shows a toast chosen by HTTP
 * status code before passing the error on. ProtectedStringRequest uses it to log in again after
 * its token is refused. The constructor's context is used for preferences, resources and the
 * toast.
 */
package io.valralor.android.dev.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.user.UserPasswordEncryption;
import io.valralor.android.mwDev.R;

import java.util.HashMap;
import java.util.Map;

public class LoginStringRequest extends StringRequest {

    final private static String TAG = "LoginStringRequest";

    final private Context context;

    public LoginStringRequest(Context context, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.context = context;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        // Saved before the body is decoded; a missing header passes null to saveToken.
        String token = response.headers.get("Token");
        Log.e(TAG, "token received: "+(null != token));
        // auth method 1: email and password
        UserAuth.saveToken(context, token, UserAuth.TYPE_CLASSIC);

        // StringRequest decodes the body with the charset from the response headers.
        return super.parseNetworkResponse(response);
    }

    @Override
    protected Map<String, String> getParams() {
        // Builds the same parameters as LoginRequest's TYPE_CLASSIC branch.
        Map<String, String>  params = new HashMap();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String email = settings.getString("email", "");
        String password = settings.getString("password", "");
        password = UserPasswordEncryption.decryptPassword(context, password);

        params.put("email", email);
        params.put("password", password);

        return params;
    }

    /**
     * Codes must match exactly: 804 gives error_login_804, while 401, 833 and every unlisted code,
     * including 0, give R.string.error.
     */
    private static String getErrorString(Context context, int errorCode) {

        String errorString;

        switch (errorCode) {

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
            default:
                errorString = context.getString(R.string.error);
        }
        return errorString;
    }

    @Override
    public void deliverError(VolleyError error) {
        // no network response (e.g. no connection): show the generic error
        int errorCode = null != error.networkResponse ? error.networkResponse.statusCode : 0;
        String errorString = getErrorString(context, errorCode);
        // Volley calls deliverError on the main thread, so the toast is made on the UI thread,
        // before any listener runs.
        Toast.makeText(context, errorString, Toast.LENGTH_LONG).show();

        // Passes the error to the caller's listener; inside ProtectedStringRequest that listener
        // forwards it to the original request's error listener.
        super.deliverError(error);
    }
}
