/*
 * Adds the stored token as an X-Authorized header to every request. deliverError sorts failures:
 * with no response, or a status below 800 other than 401, it shows a toast and fails; otherwise it
 * queues a LoginStringRequest and, if that succeeds, calls retryDownload. The private sendResponse
 * and sendError methods let the inner listeners reach the original caller's listeners.
 */
package io.valralor.android.dev.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import io.valralor.android.dev.App;
import io.valralor.android.mwDev.R;

import java.util.HashMap;
import java.util.Map;

/**
 * String request that sends the stored auth token and, when the backend rejects it, logs in again
 * once and repeats the request with its method and body.
 */
public class ProtectedStringRequest extends StringRequest {

    /**
     * Tag for every log call here, including those in the retry and login listeners.
     */
    final private static String TAG = "CustomStringRequest";

    final private Context context;

    /**
     * Kept so the retry can target the same address.
     */
    final private String url;

    public ProtectedStringRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.context = context;
        this.url = url;
    }

    /**
     * Read from preferences on every call, so a change to auth_token between the first attempt and
     * the retry is seen; a missing value sends "".
     */
    private String getToken() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        return sharedPref.getString("auth_token", "");
    }

    @Override
    public Map<String, String> getHeaders() {

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Authorized", getToken());
        return headers;
    }

    /**
     * Calls StringRequest's deliverError directly, skipping this class's override, so a failed
     * retry or login never starts another login.
     */
    private void sendError(VolleyError error) {
        super.deliverError(error);
    }

    /**
     * Reaches the original caller's listener from inside the anonymous listeners.
     */
    private void sendResponse(String response) {
        super.deliverResponse(response);
    }

    /**
     * The caller's listener first receives a "RETRY URL" marker string and then the real body, so
     * it gets two responses. The repeat has the original method and body, and it reads the token
     * fresh from preferences so the new login token is used.
     */
    private void retryDownload() {

        sendResponse("RETRY URL: "+url);

        // A plain StringRequest, not a ProtectedStringRequest, so a second rejection goes straight
        // to sendError with no further login.
        StringRequest sReq = new StringRequest(getMethod(), url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "retry response ok");
                        sendResponse(response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "retry response error: "+error.getMessage());
                        sendError(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Authorized", getToken());
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Body and content type come from the outer request, so a POST retry sends the
                // same form data.
                return ProtectedStringRequest.this.getBody();
            }

            @Override
            public String getBodyContentType() {
                return ProtectedStringRequest.this.getBodyContentType();
            }
        };

        Downloader downloader = Downloader.getInstance(App.getContext());
        downloader.add(sReq);

    }

    @Override
    public void deliverError(VolleyError error) {

        Context context = App.getContext();
        String errorString;

        // Same subclass order as CommError.volleyErrorToString, but the fallback is
        // R.string.error.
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
            errorString = context.getString(R.string.error);
        }

        // Covers errors with no HTTP response at all, such as NoConnectionError.
        if(null == error.networkResponse) {
            Log.e(TAG, "network response null!!!");
            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
            super.deliverError(error);
        } else if (error.networkResponse.statusCode < 800 && error.networkResponse.statusCode != 401) {
            Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
            super.deliverError(error);
        } else {
            // error code >= 800 = token invalid
            // 401 = UNAUTHORIZED !!!
            Log.e(TAG, ">800, TRY LOGIN");

            // Login address is the url_backend resource plus "login".
            String login_url = context.getResources().getString(R.string.url_backend) + "login";

            // On failure, LoginStringRequest shows its own toast chosen by status code.
            LoginStringRequest sReq = new LoginStringRequest(context, login_url,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e(TAG, "TRY LOGIN OK response: " + response);
                            retryDownload();
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "TRY LOGIN error: "+error.toString());
                            // Hands the login failure to the original error listener in place of
                            // the first error.
                            sendError(error);
                        }
                    });

            Downloader downloader = Downloader.getInstance(context);
            // The original caller gets nothing more until the login and then the retry finish.
            downloader.add(sReq);
        }

    }

}
