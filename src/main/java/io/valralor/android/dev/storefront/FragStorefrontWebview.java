/*
 * Shows the storefront as server-rendered HTML inside a WebView and lets the page's script call
 * back into the app. onCreate gets the shared Downloader; onCreateView finds the WebView, and
 * initWebView configures it, registers a JSInterfaceStorefront and only then requests the page, so
 * settings and bridge are in place before any HTML loads. The POST reply's result is mapped by
 * Gson onto EntityWebStorefront and its html string is loaded directly. A null result, a JSON null
 * or a parse failure leaves the WebView as it was.
 */
package io.valralor.android.dev.storefront;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.storefront.Entities.EntityWebStorefront;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.mwDev.R;

public class FragStorefrontWebview extends Fragment {


    private static final String TAG = "FragStorefrontWeb";

    private static final String STOREFRONT_WEB_METHOD = "getWebStorefront";




    private Downloader downloader;
    /**
     * Assigned in onCreateView before the request is issued, so the response handler can use it.
     */
    private WebView webView;



    /**
     * Sets no arguments; the fragment takes no input.
     */
    public static FragStorefrontWebview newInstance() {
        FragStorefrontWebview fragment = new FragStorefrontWebview();
        return fragment;
    }



    public FragStorefrontWebview() {
        // Required empty public constructor
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get references to stuff:
        downloader = Downloader.getInstance(getActivity().getApplicationContext());

    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.storefront_webview, container, false);

        webView = (WebView) view.findViewById(R.id.storefront_webview);

        initWebView();

        return view;

    }




    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        // One bridge object serves two roles: page script calls it as WAI, and the WebViewClient
        // below routes clicked links through its url method. It gets the activity as its context,
        // which its methods use to start activities and post Toasts.
        final JSInterfaceStorefront wai = new JSInterfaceStorefront(getActivity());

        // links leave for the browser: only the storefront's own page gets the interface
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                wai.url(url);
                // Returning true marks the load as handled, so the WebView never navigates away
                // from the loaded HTML.
                return true;
            }
        });

        // enable Javascript inside the WebView:
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page script open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // webViewSettings:
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setLoadWithOverviewMode(true); // works together with the wide viewport to zoom out to fit screen width

        // pass a JS command interface to the WebView:
        webView.addJavascriptInterface(wai, "WAI");

        // activate chrome://inspect in Chrome browser on debug builds:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The API level check guards setWebContentsDebuggingEnabled, which exists from KitKat
            // on; the flag test reads the debuggable bit of the app's flags.
            if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // now load the storefront data:
        loadWebStorefrontData();

    }




    /**
     * Builds the URL as url_backend, then getWebStorefront, then ?, the screen parameters, &lang=
     * and the locale. App.screenURLparams is inserted as it is, so it must already be a query
     * fragment with no leading ? or &. A reply with a null result is dropped silently, and
     * transport errors only reach the log.
     */
    public void loadWebStorefrontData(){

        String url = getResources().getString(R.string.url_backend);
        url += STOREFRONT_WEB_METHOD;

        url += "?" + App.screenURLparams + "&lang=" + App.getLocale();

        ProtectedRequest req = new ProtectedRequest<>(url, Request.Method.POST, null, null,
                new Response.Listener<EntityJsonRpcResponse>()
                {
                    @Override
                    public void onResponse(EntityJsonRpcResponse jsonRpcResponse) {

                        if(null != jsonRpcResponse.result){

                            // parse json:
                            parseStorefrontData(jsonRpcResponse.result);

                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "response error: " + error.toString());
                    }
                });

        downloader.add(req);

    }




    /**
     * A JSON null result makes Gson return null, which is logged. A result whose shape does not
     * match EntityWebStorefront throws; the exception is caught and logged, and the WebView keeps
     * what it showed.
     */
    private void parseStorefrontData(JsonElement je){

        try {
            Gson gson = new Gson();

            EntityWebStorefront sf = gson.fromJson(je, EntityWebStorefront.class);

            if (sf != null) {

                // Loads the HTML string in place rather than fetching a page; relative URLs inside
                // it resolve against the given base URL.
                webView.loadDataWithBaseURL("http://a", sf.html, "text/html", "UTF-8", null);

            } else {
                Log.e(TAG, "webstorefront data IS NULL !");
            }

        } catch(Exception e){
            Log.e(TAG, "parse error: " + e.toString());
        }

    }


}
