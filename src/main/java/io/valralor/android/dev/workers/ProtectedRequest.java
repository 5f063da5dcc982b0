package io.valralor.android.dev.workers;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.valralor.android.dev.App;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.mwDev.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON-RPC request that sends the stored auth token with the given headers and parameters and
 * parses the reply as EntityJsonRpcResponse. When the backend rejects the token (401 or a status of
 * 800 and above) it logs in again once with the stored email and password and repeats the same
 * request once; a failure of either goes to the caller's error listener.
 */
public class ProtectedRequest<T> extends Request<T> {

    final private static String TAG = "ProtectedRequest";

    private final Gson gson;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;

    /**
     * True for the repeated request, whose failure is not followed by another login.
     */
    private final boolean retry;

    public ProtectedRequest(String url, int method, Map<String, String> headers, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(url, method, headers, params, listener, errorListener, false);
    }

    private ProtectedRequest(String url, int method, Map<String, String> headers, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener, boolean retry) {
        super(method, url, errorListener);
        gson = new Gson();
        this.headers = headers;
        this.params = params;
        this.listener = listener;
        this.errorListener = errorListener;
        this.retry = retry;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> allHeaders = new HashMap<String, String>();
        if (null != headers) {
            allHeaders.putAll(headers);
        }
        // The token is read when the request is sent, so the repeat uses the one saved by the login.
        allHeaders.put("X-Authorized", UserAuth.getToken(App.getContext()));
        return allHeaders;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response res = null;
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Class<T> clazz = (Class<T>) EntityJsonRpcResponse.class;
            res = Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            res = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            res = Response.error(new ParseError(e));
        }
        return res;
    }

    private void sendError(VolleyError error) {
        super.deliverError(error);
    }

    @Override
    public void deliverError(VolleyError error) {

        int statusCode = null != error.networkResponse ? error.networkResponse.statusCode : 0;

        if (retry || (statusCode < 800 && statusCode != 401)) {
            sendError(error);
            return;
        }

        // error code >= 800 = token invalid, 401 = unauthorized: log in again, then repeat once
        Log.e(TAG, "token rejected (" + statusCode + "), try login");
        Context context = App.getContext();
        String login_url = context.getResources().getString(R.string.url_backend) + "login";

        LoginStringRequest sReq = new LoginStringRequest(context, login_url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Downloader.getInstance(App.getContext()).add(
                                new ProtectedRequest<T>(getUrl(), getMethod(), headers, params, listener, errorListener, true));
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "login error: " + error.toString());
                        sendError(error);
                    }
                });

        Downloader.getInstance(context).add(sReq);
    }
}
