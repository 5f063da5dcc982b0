/*
 * Shows one catalog issue as swipeable pages. onCreate reads the issue id and labels from saved
 * state or the intent, then loadIssueData asks the backend through the shared Downloader.
 * parseIssueData turns the JSON result into an EntityIssue, fills the ViewPager with one fragment
 * per page and fills the contents list. The reading position is kept in the "reader" preferences
 * under a per-issue key: it is written in onPause and read back once the issue has loaded. Size
 * and color choices are stored in the same preferences, and the activity then finishes with a
 * result that carries restart and the issue id.
 */
package io.valralor.android.dev.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.valralor.android.dev.App;
import io.valralor.android.dev.CustomActivity;
import io.valralor.android.dev.comments.ActComments;
import io.valralor.android.dev.reader.Entities.EntityIssue;
import io.valralor.android.dev.reader.Entities.EntityIssuePage;
import io.valralor.android.dev.workers.CommError;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.EntityJsonRpcResponse;
import io.valralor.android.dev.workers.ProtectedRequest;
import io.valralor.android.mwDev.R;

public class ActReader extends CustomActivity implements FragReaderPage.OnFragmentInteractionListener {

    /**
     * Name of the SharedPreferences file that holds reading positions, the size variation and the
     * color theme.
     */
    public static final String PREFERENCES_READER = "reader";

    // logging tag
    private static final String TAG = "ActReader";

    /**
     * Caps for the ViewPager offscreen limit. onPageSelected raises that limit by one on each page
     * change, starting from 1, up to 2 for reflow issues and up to 5 for all others.
     */
    private static final int CACHE_PAGE_LIMIT = 5;
    private static final int REFLOW_CACHE_PAGE_LIMIT = 2;

    // methods names
    private static final String GET_ISSUE_METHOD = "getIssue";
    /**
     * Backend method used when the activity was opened with preview set; getIssue is used
     * otherwise.
     */
    private static final String GET_PREVIEW_METHOD = "getTeaserIssue";

    private AdapterReaderPages pageAdapter = null;
    private ViewPager pager = null;

    private ActionBar actionBar;
    /**
     * Null until a backend result has been parsed; onOptionsItemSelected and onPrepareOptionsMenu
     * check it before doing anything that reads pages.
     */
    public EntityIssue issue;
    private long catalogID;
    private boolean preview;
    private String title;
    private String subtitle;
    /**
     * Pager index restored from a saved instance state, or -1 when there is none; it is applied
     * only after the adapter is attached.
     */
    private int savedPage;
    /**
     * Total shown in the subtitle: the issue's numberOfPages when that is positive, otherwise the
     * number of loaded pages.
     */
    public int pagesCnt;
    public int isBook;
    public int isReflow;
    /**
     * Color theme name, read from preferences in setMenuVisibility; it is white until then.
     */
    public String color = "white";

    private Downloader downloader;
    private SharedPreferences sharedPref;

    private ListAdapter contentAdapter;
    private AbsListView contentListView;
    private LinearLayout contentHolder;

    private int previousSelectedArticle;

    private MenuItem menuItemContents;
    private MenuItem menuItemSize;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys as the launching intent's extras, so onCreate reads either bundle the
        // same way; the current pager item is stored as savedPage.
        outState.putLong("id", catalogID);
        outState.putBoolean("preview", preview);
        outState.putString("title", title);
        outState.putString("subtitle", subtitle);
        outState.putInt("savedPage", pager.getCurrentItem());
    }

    /**
     * Any exception in here is caught and closes the activity with an error toast. That includes
     * an empty page list, because setSubtitle(1) reads page index 0.
     */
    private void parseIssueData(final JsonElement resultElement) {
        try {
            // convert response to entity
            Gson gson = new Gson();
            issue = gson.fromJson(resultElement, EntityIssue.class);

            if (issue != null) {
                    isReflow = issue.isReflow;
                    isBook = issue.isBook;
                    // create pages
                    for (int i = 0; i < issue.pages.size(); i++) {
                        // One fragment per entry in issue.pages, each carrying its 0-based index.
                        pageAdapter.addPage(i);
                    }
                    if (issue.numberOfPages > 0) {
                        pagesCnt = issue.numberOfPages;
                    } else {
                        pagesCnt = issue.pages.size();
                    }

                    // set title
                    setSubtitle(1);

                    // set adapter
                    pager.setAdapter(pageAdapter);

                    // fill the TOC
                    contentAdapter = new AdapterReaderContent(this, issue.articles);
                    // The pager adapter is attached only after every page has been added, because
                    // getCount reads the size of the fragment list.
                    contentListView.setAdapter(contentAdapter);

                    // Runs before createToc has computed articlePosition and articlePage, which
                    // sendScreenView reads.
                    sendScreenView(0);
                    setMenuVisibility();

                    // scroll to page
                    if (savedPage != -1) {
                        // A restored savedPage is applied first, but a stored reading position, if
                        // there is one, overrides it just below.
                        pager.setCurrentItem(savedPage);
                    }

                    // read saved position and jump
                    String positionKey = "pos_" + catalogID;
                    // The key is per catalog id, e.g. pos_42. A value of -1 means nothing was
                    // saved for this issue.
                    long position = sharedPref.getLong(positionKey, -1);

                    // For books the stored position is a word ordinal paired with an article id;
                    // otherwise it is a 1-based page index, hence the minus one.
                    if (position != -1) {
                        if (isBook == 1) {
                            // savePosition stores the article id under the same key with an _a
                            // suffix.
                            long article = sharedPref.getLong(positionKey + "_a", -1);
                            scrollToWord(position, article);
                        } else {
                            try {
                                // The stored value is 1-based, so a saved 7 selects pager item 6.
                                pager.setCurrentItem((int) position - 1);
                            } catch (Exception e) {
                                Log.e(TAG, "error scrolling to page");
                            }
                        }
                    }


                    // The spinner is hidden only on success; on failure the activity finishes
                    // instead.
                    ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress);
                    progressBar.hide();

                    // create the TOC
                    createToc();
                } else {
                    closeWithErrorLoading();
                }
            }
        catch (Exception e) {
            Log.e(TAG, "error parsing data: " + e.toString());
            closeWithErrorLoading();
        }
    }

    /**
     * Selects the first page of the given article whose half-open range [ordWordStart, ordWordEnd)
     * contains the position. For example, word 150 lands on a page spanning 100 to 200. If no page
     * matches, the pager stays where it is.
     */
    private void scrollToWord(long position, long article) {
        int pageCnt = issue.pages.size();

        for (int i = 0; i < pageCnt; i++) {
            if (article == issue.pages.get(i).articleID) {
                if ((position >= issue.pages.get(i).ordWordStart) && (position < issue.pages.get(i).ordWordEnd)) {
                    try {
                        pager.setCurrentItem(i);
                    } catch (Exception e) {
                        Log.e(TAG, "error scrolling to page");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Needs the menu items taken in onPrepareOptionsMenu; if the menu is not ready yet,
     * onPrepareOptionsMenu runs it again once the issue is there.
     */
    private void setMenuVisibility() {
        try {
            // This only hides the contents item; nothing here makes it visible again.
            if (issue.articles.size() < 1) {
                menuItemContents.setVisible(false);
            }

            // The size and color submenu appears only for books.
            if (issue.isBook == 1) {
                menuItemSize.setVisible(true);

                // Any value other than small or large marks medium, which is also the default that
                // loadIssueData sends.
                String variation = sharedPref.getString("variation", "medium");
                int markID = R.id.ic_sizeMedium;
                if (variation.equals("small")) {
                    markID = R.id.ic_sizeSmall;
                } else if (variation.equals("large")) {
                    markID = R.id.ic_sizeLarge;
                }

                // mark selected size
                int[] attrs = new int[] { R.attr.ic_done };
                // The done icon comes from the current theme's attribute and is put on both the
                // chosen size item and the chosen color item.
                TypedArray ta = obtainStyledAttributes(attrs);
                Drawable drawableFromTheme = ta.getDrawable(0);
                ta.recycle();
                menuItemSize.getSubMenu().findItem(markID).setIcon(drawableFromTheme);

                // mark selected color
                color = sharedPref.getString("color", "white");
                // Any color other than black or sepia marks the light item.
                markID = R.id.ic_colorLight;
                if (color.equals("black")) {
                    markID = R.id.ic_colorDark;
                } else if (color.equals("sepia")){
                    markID = R.id.ic_colorSepia;
                }
                menuItemSize.getSubMenu().findItem(markID).setIcon(drawableFromTheme);
            }


        } catch (Exception e) {
            Log.e(TAG, "error setting menu visibility");
        }
    }

    // Dynamically change the width of TOC
    private void setWidthOfTOC() {
        try {
            // Issues navigated by page get a fixed 180dp contents panel, converted to pixels for
            // the display density; other issues keep the layout's width.
            if (issue.navByPage == 1) {
                ViewGroup.LayoutParams params = contentHolder.getLayoutParams();
                params.width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics()));
                contentHolder.setLayoutParams(params);
            }
        } catch (Exception e) {
            Log.e(TAG, "error set TOC width: " + e.getMessage());
        }
    }

    private void createToc() {
        setWidthOfTOC();

        // Fills each page's articlePosition (its index into issue.articles) and articlePage (its
        // 1-based page number within that article) on a background thread, changing issue.pages in
        // place.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // [pag1, pag2, pag3, ...]
                // [art1, art1, art2, ...]

                int articleCnt = issue.articles.size();
                // For each page, the search starts at the last matched article, so pages are taken
                // to follow article order. Example: pages of articles [A, A, B] against articles
                // [A, B] give positions 0, 0, 1 and articlePage values 1, 2, 1. A page whose
                // article is not found from startFrom onward keeps its values.
                int previousArticle = -1;
                int articlePosition;
                int articlePage = 1;
                int startFrom = 0;

                for (int i = 0; i < issue.pages.size(); i++) {
                    articlePosition = startFrom;

                    for (int j = startFrom; j < articleCnt; j++) {
                        if (issue.pages.get(i).articleID == issue.articles.get(j).articleID)  {
                            issue.pages.get(i).articlePosition = articlePosition;

                            // Consecutive pages of the same article count up; a new article resets
                            // the count to 1 and moves the search start forward to it.
                            if (articlePosition == previousArticle) {
                                ++articlePage;
                            } else {
                                previousArticle = articlePosition;
                                articlePage = 1;
                                startFrom = articlePosition;
                            }

                            issue.pages.get(i).articlePage = articlePage;

                            break;
                        }
                        ++articlePosition;
                    }
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * The page is a 1-based page number; it is posted to the UI thread because callers such as page
     * fragments may run off it.
     */
    public void jumpToPage(final int page) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // without animation
                pager.setCurrentItem(page - 1, false);
            }
        });
    }

    /**
     * The toast uses the application context because the activity finishes right afterwards.
     */
    private void closeWithErrorLoading() {
        //The issue data is not valid so we exit
        Context context = getApplicationContext();
        String errInfo = getString(R.string.error_loading_issue);
        Toast.makeText(context, errInfo, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * The URL is built from the backend base, the method name, a slash and the catalog id,
     * followed by App.screenURLparams, the stored variation and the locale as query parameters.
     */
    private void loadIssueData() {
        String url = getResources().getString(R.string.url_backend);
        if (preview) {
            url += GET_PREVIEW_METHOD;
        } else {
            url += GET_ISSUE_METHOD;
        }

        url += "/" + catalogID;
        url += "?" + App.screenURLparams;

        // This is the same preference the size menu writes, so a new size only takes effect on a
        // fresh load.
        String variation = sharedPref.getString("variation", "medium");
        url += "&variation=" + variation + "&lang=" + App.getLocale();

        // Get data from web
        ProtectedRequest<EntityJsonRpcResponse> sReq = new ProtectedRequest<>(url,
                Request.Method.GET,
                null,
                null,
                new Response.Listener<EntityJsonRpcResponse>() {

                    @Override
                    public void onResponse(EntityJsonRpcResponse response) {
                        // Process the JSON
                        if (response.result == null) {
                            // A reply without a result shows the text for its error code and
                            // closes the reader.
                            Toast.makeText(getApplicationContext(), CommError.errorCodeToString(response.error.code), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            saveToCache(response.result.toString());
                            parseIssueData(response.result);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        Toast.makeText(getApplicationContext(), CommError.volleyErrorToString(error), Toast.LENGTH_LONG).show();
                        if (!readFromCache()) {
                            finish();
                        }
                    }
                });
        // add the request object to the queue to be executed
        downloader.add(sReq);
    }

    private String getKey() {
        return "reader-" + catalogID;
    }

    private boolean readFromCache() {
        boolean result = false;
        return result;
    }

    private boolean saveToCache(String data) {
        boolean result = false;
        return result;
    }

    /**
     * Takes a 1-based pager position and shows the page's printed pageNumber rather than its
     * index, out of pagesCnt. For example, position 1 with pageNumber 3 and pagesCnt 64 appends
     * "(3/64)".
     */
    private void setSubtitle(int page) {
        int pageNo = issue.pages.get(page - 1).pageNumber;
        actionBar.setSubtitle(subtitle + " (" + pageNo + "/" + pagesCnt + ")");
    }

    private void initArticles() {
        contentHolder = (LinearLayout) findViewById(R.id.articles_holder);
        contentListView = (AbsListView) findViewById(R.id.articles_list);

        // Matches the clicked row's adapter item id against the pages' article ids and opens the
        // first page of that article, converting it to 1-based for jumpToPage. The panel closes
        // whether or not a page was found.
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.setSelected(true);

                int firstPageOfArticle = -1;
                int pageCnt = issue.pages.size();
                EntityIssuePage page = null;

                //look at pages and find the first one with the same id
                for (int i = 0; i < pageCnt; i++) {
                    page = issue.pages.get(i);
                    if (page.articleID == id) {
                        firstPageOfArticle = i;
                        break;
                    }
                }

                if (firstPageOfArticle != -1) {
                    jumpToPage(firstPageOfArticle + 1);
                }
                hideContent();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);

        actionBar = getSupportActionBar();
        sharedPref = getSharedPreferences(PREFERENCES_READER, Context.MODE_PRIVATE);

        // set up the table of contents
        initArticles();

        // read the data from the intent
        catalogID = -1;
        final Bundle extras;
        // Saved state takes precedence over the intent, because onSaveInstanceState writes the
        // same keys.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            if (getIntent().getExtras() != null) {
                extras = getIntent().getExtras();
            } else {
                extras = null;
            }
        }

        if (extras != null) {
            catalogID = extras.getLong("id");
            preview = extras.getBoolean("preview");
            title = extras.getString("title");
            subtitle = extras.getString("subtitle");
            // Becomes -1 when the bundle has no savedPage key, which parseIssueData reads as no
            // page to restore.
            savedPage = extras.getInt("savedPage", -1);

            // Null labels become empty strings, since setSubtitle concatenates subtitle and would
            // otherwise show the text null.
            if (title == null) {
                title = "";
            }
            if (subtitle == null) {
                subtitle = "";
            }
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }

        downloader = Downloader.getInstance(this);
        pageAdapter = new AdapterReaderPages(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.pager);

        // Pager state saving is turned off, so the position is restored only through savedPage and
        // the stored reading position.
        pager.setSaveEnabled(false);
        pager.setSaveFromParentEnabled(false);

        // subtitle will be set when pages are loaded

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The pager position is 0-based, while setSubtitle takes a 1-based page.
                setSubtitle(position + 1);

                // increase cache if necessary
                int cachePages = pager.getOffscreenPageLimit();
                // Starting from 1, a regular issue reaches its cap of 5 after four page changes,
                // and a reflow issue reaches 2 after one.
                if (isReflow != 0) {
                    if (cachePages < REFLOW_CACHE_PAGE_LIMIT) {
                        pager.setOffscreenPageLimit(cachePages + 1);
                    }
                } else {
                    if (cachePages < CACHE_PAGE_LIMIT) {
                        pager.setOffscreenPageLimit(cachePages + 1);
                    }
                }

                highlightArticle();
                sendScreenView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // start with 1 page cached
        pager.setOffscreenPageLimit(1);

        // load data and generate holders and pages
        loadIssueData();
    }

    /**
     * Acts only while the contents panel is visible; it selects the list row of the first article
     * whose id matches the current page's article.
     */
    private void highlightArticle() {

        if (contentHolder.getVisibility() == View.VISIBLE) {
            int pageIndex = pager.getCurrentItem();
            int articleID = issue.pages.get(pageIndex).articleID;

            int cntArticles = issue.articles.size();

            for (int i = 0; i < cntArticles; i++) {
                int articleFromList = issue.articles.get(i).articleID;

                if (articleFromList == articleID) {
                    contentListView.requestFocusFromTouch();
                    contentListView.setSelection(i);
                    previousSelectedArticle = articleID;
                    break;
                }

            }
        }
    }
    // -----------------------------------------------------menu---------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        try {
            // When the comments_allowed resource is false, the comments item is hidden.
            if (!getResources().getBoolean(R.bool.comments_allowed)) {
                menu.findItem(R.id.ic_comments).setVisible(false);
            }

            // get menu items for later use
            menuItemContents = menu.findItem(R.id.ic_content);
            menuItemSize = menu.findItem(R.id.ic_size);
            if (issue != null) {
                setMenuVisibility();
            }

        } catch (Exception e) {
            Log.e(TAG, "error preparing menu");
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reader, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        intent.putExtra(Intent.EXTRA_TEXT, "URL + SOMETHING");
        return intent;
    }

    private void showContent() {
        contentHolder.setVisibility(View.VISIBLE);
        highlightArticle();
    }

    private void hideContent() {
        contentHolder.setVisibility(View.GONE);
    }

    /**
     * Stores the choice and finishes with restart set, because the variation is a request
     * parameter and needs a new load.
     */
    private void changeVariation(String variation) {
        sharedPref.edit().putString("variation", variation).apply();
        finishWithResult(true);
    }

    /**
     * Same flow as changeVariation, but for the color theme.
     */
    private void changeColor(String color) {
        sharedPref.edit().putString("color", color).apply();
        finishWithResult(true);
    }

    /**
     * Saves a word ordinal for books and a 1-based page index otherwise, which matches how parseIssueData
     * reads the value back; previews are never saved.
     */
    private void savePosition() {
        if (!preview) {
            try {
                if ((pager != null) && (issue != null) && (issue.pages.size() != 0)) {
                    int page = pager.getCurrentItem();
                    long pos;

                    if (issue.isBook == 1) {
                        pos = issue.pages.get(page).ordWordStart;
                    } else {
                        pos = page + 1;
                    }

                    String positionKey = "pos_" + catalogID;
                    // The article id is saved for every issue, but parseIssueData reads it back
                    // only for books.
                    sharedPref.edit().putLong(positionKey, pos).
                            putLong(positionKey + "_a",issue.pages.get(page).articleID).apply();
                }

            } catch (Exception e) {
                    Log.e(TAG, "error saving position");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here records the position whenever the reader leaves the foreground, including
        // the finish that follows a size or color change.
        savePosition();
    }

    /**
     * Returns RESULT_OK with restart and the catalog id in the extras, then closes the reader.
     */
    private void finishWithResult(boolean restart) {
        Bundle conData = new Bundle();
        conData.putBoolean("restart", restart);
        conData.putLong("id", catalogID);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the issue loads, every item, home included, goes to the default handling, because
        // the branches below read issue pages.
        if (issue == null) {
            return super.onOptionsItemSelected(item);
        }

        int id = item.getItemId();

        if (id == R.id.ic_content) {

            if (contentHolder.getVisibility() == View.GONE) {
                showContent();
            } else {
                hideContent();
            }
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;

        } else if (id == R.id.ic_comments) {
            // Comments open for the article of the current page.
            long articleId = issue.pages.get(pager.getCurrentItem()).articleID;
            Intent intent = new Intent(this, ActComments.class);
            intent.putExtra("id", articleId);
            startActivity(intent);

        } else if (id == R.id.ic_sizeSmall) {
            changeVariation("small");
        } else if (id == R.id.ic_sizeMedium) {
            changeVariation("medium");
        } else if (id == R.id.ic_sizeLarge) {
            changeVariation("large");
        } else if (id == R.id.ic_colorLight) {
            changeColor("white");
        } else if (id == R.id.ic_colorDark) {
            changeColor("black");
        } else if (id == R.id.ic_colorSepia) {
            changeColor("sepia");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWebviewInteraction() {
    }

    /**
     * The screen name is the catalog id, the article name and the 1-based page within the article,
     * e.g. 42_Editorial/2. An articlePage of 0 is reported as 1.
     */
    private void sendScreenView(int page) {
        int articlePosition = issue.pages.get(page).articlePosition;
        int currentPage = issue.pages.get(page).articlePage;

        if (currentPage == 0) {
            currentPage = 1;
        }

        String screenName = catalogID + "_" + issue.articles.get(articlePosition).articleName + "/" + currentPage;
        Tracker appTracker = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        appTracker.setScreenName(screenName);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
