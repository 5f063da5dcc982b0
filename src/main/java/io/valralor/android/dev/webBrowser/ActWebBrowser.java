package io.valralor.android.dev.webBrowser;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.valralor.android.dev.CustomActivity;
import io.valralor.android.mwDev.R;

/**
 * Shows the page given in the "url" extra. The up arrow and Back leave with RESULT_CANCELED; the
 * page's WAI.done() (for example a finished purchase) leaves with RESULT_OK.
 */
public class ActWebBrowser extends CustomActivity {

    private static final String TAG = "ActWebBrowser";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String url = getIntent().getStringExtra("url");
        Log.e(TAG, "url: " + url);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // a WebViewClient keeps the links inside this web view
        webView.setWebViewClient(new WebViewClient());
        // The second parameter will create a variable accessible from JS
        webView.addJavascriptInterface(new JSInterfaceWebBrowser(), "WAI");
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class JSInterfaceWebBrowser {

        @JavascriptInterface
        public void done() {
            Log.e(TAG, "done");
            setResult(RESULT_OK);
            finish();
        }
    }
}
