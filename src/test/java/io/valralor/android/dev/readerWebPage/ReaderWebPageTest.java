/*
 * Checks that ActReaderWebPage, started with a string article id, loads that article's HTML into
 * its WebView, and that a pull to refresh loads it again. The test overwrites the page with other
 * content first, so the second wait can only pass on a fresh load.
 */
package io.valralor.android.dev.readerWebPage;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.App;
import io.valralor.android.dev.Wait;
import io.valralor.android.mwDev.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderWebPageTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    private static String html(ActReaderWebPage a) {
        return shadowOf((WebView) a.findViewById(R.id.webViewReaderWebPage)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void articleLoadsAndPullToRefreshLoadsItAgain() throws Exception {
        // the intent JSInterfaceStorefront.openWebPage sends
        Intent intent = new Intent(App.getContext(), ActReaderWebPage.class).putExtra("id", "3002");
        ActReaderWebPage a = Robolectric.buildActivity(ActReaderWebPage.class, intent).setup().get();
        // The progress view turning GONE marks the first load as finished, and only then is the
        // HTML checked.
        Wait.until(() -> a.findViewById(R.id.progressReaderWebPage).getVisibility() == View.GONE);
        assertTrue(html(a).contains("<h1>Interview with the harbour master</h1>"));

        WebView web = (WebView) a.findViewById(R.id.webViewReaderWebPage);
        // Replacing the content with "old" makes the later check for "harbour master" fail unless
        // the refresh loaded the article again.
        web.loadDataWithBaseURL(null, "old", "text/html", "UTF-8", null);
        // a pull sets the layout refreshing and its animation then calls the listener, which
        // Robolectric doesn't run: call it as the animation's end would
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipeReaderWebPage);
        swipe.setRefreshing(true);
        Wait.pullToRefresh(swipe);
        // The wait also needs isRefreshing to turn false, so the activity must stop the refresh
        // indicator once the reload ends.
        Wait.until(() -> html(a).contains("harbour master") && !swipe.isRefreshing());
    }
}
