/*
 * Screen that fetches one article's HTML from the backend and shows it in a WebView, with
 * pull-to-refresh repeating the fetch. onCreate reads the article id from the launch extras, then
 * initWebView sets up the views and starts the first download. downloadHTML queues a POST through
 * the shared Downloader. Both callbacks hide the progress bar and stop the refresh spinner. On
 * success any result goes to parseReaderData, which decodes it with Gson and loads its html field.
 */
package io.valralor.android.dev.readerWebPage;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.CustomActivity;
import io.valralor.android.dev.readerWebPage.Entities.EntityReaderWebPage;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.mwDev.R;

public class ActReaderWebPage extends CustomActivity {

    private static final String TAG = "ActReaderWebPage";

    /**
     * Name of the argument inserted to the calling intent
     * which should contain the key (as string) of the item to display.
     */
    public static final String ARG_ID = "id";

    private String id;
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_web_page);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().getExtras() != null) {
            // Without extras, id stays null and the request URL ends in /null.
            id = getIntent().getExtras().getString(ARG_ID);
        }

        initWebView();
    }

    private void initWebView() {
        webView = (WebView)findViewById(R.id.webViewReaderWebPage);
        progressBar = (ProgressBar)findViewById(R.id.progressReaderWebPage);
        // JavaScript must be on for scripts inside the returned HTML to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // refresh mechanism
        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipeReaderWebPage);
        // Each swipe starts a fresh request; the callbacks clear the spinner on success and on
        // error.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                downloadHTML();
            }
        });

        // trigger download
        downloadHTML();
    }

    private void downloadHTML() {
        // The URL takes the form backend base + getArticle/<id>?<screen params>&lang=<locale>, so
        // an id of 42 gives .../getArticle/42?...&lang=....
        String url = getResources().getString(R.string.url_backend) + "getArticle";
        url += "/" + this.id;
        url += "?" + App.screenURLparams + "&lang=" + App.getLocale();

        Log.e(TAG, "url: " + url);

        ProtectedRequest<EntityJsonRpcResponse> r = new ProtectedRequest<EntityJsonRpcResponse>(
                url, Request.Method.POST, null, null,
                new Response.Listener<EntityJsonRpcResponse>() {
                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        progressBar.setVisibility(View.GONE);
                        swipeContainer.setRefreshing(false);
                        // if we got some result
                        if (response.result != null) {
                            parseReaderData(response.result);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
                Log.e(TAG, "response error: " + error.toString());
            }
        });
        // add the newly created request to the downloader worker
        Downloader downloader = Downloader.getInstance(this);
        downloader.add(r);

    }

    /**
     * Any Gson exception is caught and logged, which also leaves the previous content showing.
     */
    private void parseReaderData(JsonElement je) {
        try {
            Gson gson = new Gson();
            EntityReaderWebPage page = gson.fromJson(je, EntityReaderWebPage.class);
            if (page != null) {
                webView.loadDataWithBaseURL("http://a", page.html, "text/html", "UTF-8", null);
            } else {
                Log.e(TAG, "page data NULL !");
            }
        } catch (Exception e) {
            Log.e(TAG, "parse error: " + e.toString());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This id is the menu item id, not the article id field.
        int id = item.getItemId();

        // The action bar's up arrow behaves like back and closes this screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
