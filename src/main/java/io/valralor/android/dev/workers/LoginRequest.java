/*
 * Volley POST that logs in either with the stored email and password as form parameters or with
 * headers supplied by the caller, chosen by auth_method. When the response arrives it first stores
 * the Token header through UserAuth for that method, then parses the body with Gson into
 * EntityJsonRpcResponse and passes it to the listener. T must be EntityJsonRpcResponse or a
 * supertype of it, because the parse always builds that class.
 */
package io.valralor.android.dev.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.valralor.android.dev.App;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.user.UserPasswordEncryption;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class LoginRequest<T> extends Request<T> {

    final private static String TAG = "LoginRequest";

    /**
     * Checked against UserAuth.TYPE_CLASSIC and TYPE_FACEBOOK; any other value sends neither
     * params nor headers.
     */
    private int auth_method;
    private final Gson gson;
    private final Context context;
    private final Map<String,String> headers;
    private final Response.Listener<T> listener;

    public LoginRequest(String url, int auth_method, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        gson = new Gson();
        context = App.getContext();
        this.listener = listener;
        this.headers = headers;
        this.auth_method = auth_method;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley calls this while building the POST body and form-encodes the map.
        Map<String, String>  params = new HashMap();

        // auth method 1: login with email and password
        if(UserAuth.TYPE_CLASSIC == auth_method) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String email = settings.getString("email", "");
            String password = settings.getString("password", "");
            // The stored password is decrypted only here, just before sending; a missing
            // preference passes "" to decryptPassword.
            password = UserPasswordEncryption.decryptPassword(context, password);
            Log.e(TAG, "send email: " + email);
            params.put("email", email);
            params.put("password", password);
        }

        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // The caller's map is copied into a new one, so it is never changed; for TYPE_CLASSIC an
        // empty map is returned.
        HashMap<String, String> allHeaders = new HashMap<String, String>();
        // auth method 2: login with the given headers
        if(UserAuth.TYPE_FACEBOOK == auth_method) {
            // add old headers
            if (null != headers) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    Log.e(TAG, "header: " + entry.getKey());
                    allHeaders.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return allHeaders;
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this on the main thread with the value that parseNetworkResponse built.
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response res = null;

        // Runs on a network thread. The token is stored before the body is parsed, so it is saved
        // even when parsing fails; a missing header passes null to saveToken.
        String token = response.headers.get("Token");
        Log.e(TAG, "backend token received: " + (null != token));
        UserAuth.saveToken(context, token, auth_method);

        try {
            // Charset comes from the Content-Type header; Volley falls back to ISO-8859-1 when
            // none is given.
            String json = new String( response.data, HttpHeaderParser.parseCharset(response.headers));
            Class<T> clazz = (Class<T>) EntityJsonRpcResponse.class;
            res = Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failures become a ParseError, which Volley hands to the error listener.
            res = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            res = Response.error(new ParseError(e));
        }
        return res;
    }
}
