/*
 * Robolectric tests of ActMain's storefront against the backend at Backend.ROOT. They cover the
 * native issue list and its details dialog, the filter menu, buying logged out and logged in, and
 * the web storefront that calls back through its WAI JavaScript interface. Helpers obtain login
 * tokens by posting straight to the backend's API. Others wait for a list adapter or dialog that
 * differs from the one seen before, tap list items by item id, and check the next started
 * activity. act is created fresh in setUp, and dialog remembers the last details dialog so that
 * details() waits for a newer one.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.Wait;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.readerWebPage.ActReaderWebPage;
import io.valralor.android.dev.user.FragUser;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.webBrowser.ActWebBrowser;
import io.valralor.android.mwDev.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorefrontTest {

    private ActMain act;
    /**
     * The last details fragment details() returned, null before the first. It is compared by
     * identity, so tapping the same issue again still waits for a new fragment.
     */
    private Fragment dialog;

    @Before
    public void setUp() {
        Backend.start();
        act = Robolectric.buildActivity(ActMain.class).setup().get();
    }

    /** Logs in at the backend stand-in (registering the e-mail first if asked): the token. */
    private static String token(String email, String password, boolean register) throws Exception {
        String token = null;
        // With register set, the e-mail is first posted to api/registration and then to api/login.
        // The token kept is the Token header of the last reply, the login, so the result is null
        // if that reply lacks the header.
        for (String method : register ? new String[]{"registration", "login"} : new String[]{"login"}) {
            HttpURLConnection c = (HttpURLConnection) new URL(Backend.ROOT + "api/" + method).openConnection();
            c.setDoOutput(true);
            // E-mail and password go unescaped into the form body, so the values used here need no
            // URL encoding.
            c.getOutputStream().write(("email=" + email + "&password=" + password).getBytes("UTF-8"));
            // Reading the response completes the request, and only then are the reply headers
            // read.
            c.getInputStream().close();
            token = c.getHeaderField("Token");
        }
        return token;
    }

    private Fragment frag(String tag) {
        return act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The storefront list once it shows an adapter other than the given one. */
    private AbsListView list(ListAdapter old) {
        // Identity comparison lets callers wait for a reload. Passing the current adapter returns
        // only once a different one is set and has rows, while null accepts the first list showing
        // rows.
        Wait.until(() -> act.findViewById(android.R.id.list) != null
                && ((AbsListView) act.findViewById(android.R.id.list)).getAdapter() != old
                && ((AbsListView) act.findViewById(android.R.id.list)).getChildCount() > 0);
        return act.findViewById(android.R.id.list);
    }

    private static List<Long> ids(AbsListView list) {
        List<Long> ids = new ArrayList<>();
        // Reads ids from the adapter rather than the visible children, so rows scrolled out of
        // view are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(list.getAdapter().getItemId(i));
        return ids;
    }

    private static void tap(AbsListView list, long id) {
        int i = ids(list).indexOf(id);
        // The row view comes from the adapter at index i, so an item that is not currently laid
        // out can still be tapped.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
    }

    /** The activity started last, of the given class (null: a view intent for another app). */
    private Intent started(Class<?> activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the following
        // start. An intent without a component, such as a plain view intent, matches a null class.
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(activity == null ? null : activity.getName(),
                intent.getComponent() == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** The view of the details dialog once a new one shows. */
    private View details() {
        Fragment old = dialog;
        // Waits for a fragment tagged "dialog" that is not the one seen before and already has a
        // view, then records it for the next call.
        Wait.until(() -> frag("dialog") != null && frag("dialog") != old && frag("dialog").getView() != null);
        dialog = frag("dialog");
        return dialog.getView();
    }

    /** Job 3: supported issues in item style 1, header banner, tap / long press, pull to refresh. */
    @Test
    public void nativeStorefrontListsIssuesAndOpensThem() throws Exception {
        AbsListView list = list(null);
        // 105 needs app version 999, beyond app_version_max
        assertEquals(new TreeSet<>(Arrays.asList(101L, 102L, 103L, 104L, 106L)), new TreeSet<>(ids(list)));
        // For book 103, txtTitle holds the author and txtIssueNumber the book title.
        View book = list.getAdapter().getView(ids(list).indexOf(103L), null, list);
        assertEquals("Mira Stone", ((TextView) book.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("The Quiet Harbour", ((TextView) book.findViewById(R.id.txtIssueNumber)).getText().toString());

        // the stand-in's header opens issue 101 (free) in the reader
        act.findViewById(R.id.storefrontHeader).performClick();
        Intent reader = started(ActReader.class);
        assertEquals(101L, reader.getLongExtra("id", -1));
        assertEquals("City Weekly", reader.getStringExtra("title"));
        assertEquals("No. 12", reader.getStringExtra("subtitle"));

        // long press shows details even for an issue that can be opened
        int free = ids(list).indexOf(101L);
        // getChildAt counts from the first visible row, so the adapter index is offset by
        // getFirstVisiblePosition.
        list.getChildAt(free - list.getFirstVisiblePosition()).performLongClick();
        assertEquals(View.VISIBLE, details().findViewById(R.id.button_open).getVisibility());

        // 104 is priced: a tap shows its details; once its buyer is logged in, a refresh lets it open
        tap(list, 104L);
        // While logged out, the priced issue 104 keeps its open button hidden.
        assertEquals(View.GONE, details().findViewById(R.id.button_open).getVisibility());
        // Saving the token logs the app in without going through the user screen, before the
        // refresh.
        UserAuth.saveToken(act, token("reader@example.com", "secret1", false), UserAuth.TYPE_CLASSIC);
        // The current adapter is kept so that list(before) waits until the refresh has set a new
        // one.
        ListAdapter before = list.getAdapter();
        SwipeRefreshLayout swipe = act.findViewById(R.id.swipe);
        Wait.pullToRefresh(swipe);
        // The refresh is still running right after the pull and must be off once the new adapter
        // shows.
        assertTrue(swipe.isRefreshing());
        list = list(before);
        assertFalse(swipe.isRefreshing());
        tap(list, 104L);
        // Logged in, the tap on 104 starts the reader directly instead of showing details.
        assertEquals(104L, started(ActReader.class).getLongExtra("id", -1));
    }

    /** Job 4: multiIssue shows the filter menu; the chosen filter goes as POST filter and the list reloads. */
    @Test
    public void filtersNarrowTheStorefront() {
        AbsListView list = list(null);
        // filters is set once the filter data has loaded, and the menu item becomes visible after
        // that.
        Wait.until(() -> act.filters != null);
        Menu menu = ((Toolbar) act.findViewById(R.id.action_bar)).getMenu();
        Wait.until(menu.findItem(R.id.action_filter)::isVisible);
        menu.performIdentifierAction(R.id.action_filter, 0);
        Wait.until(() -> frag("filters") != null && frag("filters").getView() != null);

        // The filter fragment's spinner has view id 0, and its entry at index 3 is "Books".
        Spinner category = frag("filters").getView().findViewById(0);
        assertEquals("Books", category.getAdapter().getItem(3));
        category.setSelection(3);
        frag("filters").getView().findViewById(R.id.button_filter_ok).performClick();
        // Selecting entry 3 yields filterJSON [{"ident":"category","value":"3"}], so the spinner's
        // index goes out as the value.
        assertEquals("[{\"ident\":\"category\",\"value\":\"3\"}]", act.filterJSON);
        list = list(list.getAdapter());
        // Only the two books remain, 106 before 103.
        assertEquals(Arrays.asList(106L, 103L), ids(list));
    }

    /** Job 5: details of a priced issue; preview, info, buy logged out (login) and logged in (cart). */
    @Test
    public void issueDetailsOfferPreviewInfoAndBuy() throws Exception {
        AbsListView list = list(null);
        tap(list, 102L);
        View v = details();
        // The dialog title joins the issue number "No. 13" and the publication "City Weekly".
        assertEquals("No. 13 City Weekly", shadowOf(((DialogFragment) frag("dialog")).getDialog()).getTitle());
        assertEquals("Issue: No. 13", ((TextView) v.findViewById(R.id.issue)).getText().toString());
        assertEquals("Price: 2.99 EUR", ((TextView) v.findViewById(R.id.issue_price)).getText().toString());
        assertEquals(act.getString(R.string.storefront_details_message), ((TextView) v.findViewById(R.id.issue_message)).getText());
        // Issue 102 is priced and the user is logged out, so the open button is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.button_open).getVisibility());

        v.findViewById(R.id.button_preview).performClick();
        Intent preview = started(ActReader.class);
        assertEquals(102L, preview.getLongExtra("id", -1));
        assertTrue(preview.getBooleanExtra("preview", false));
        // the reader reads its action bar title and subtitle under these names
        assertEquals("City Weekly", preview.getStringExtra("title"));
        assertEquals("No. 13", preview.getStringExtra("subtitle"));
        v.findViewById(R.id.button_info).performClick();
        // Info opens site/issue?id=102 under Backend.ROOT as a view intent for another app, hence
        // started(null).
        assertEquals(Backend.ROOT + "site/issue?id=102", started(null).getDataString());

        v.findViewById(R.id.button_buy).performClick();
        // Buying logged out shows the login_to_buy toast, then the details close and the fragment
        // tagged "user" shows.
        assertEquals(act.getString(R.string.login_to_buy), ShadowToast.getTextOfLatestToast());
        Wait.until(() -> frag("dialog") == null && frag("user") instanceof FragUser);

        // System.nanoTime makes each run register an e-mail not used before.
        String token = token("buyer" + System.nanoTime() + "@example.com", "secret9", true);
        UserAuth.saveToken(act, token, UserAuth.TYPE_CLASSIC);
        act.loadStorefront();
        // list(null) accepts any list with rows, here the one shown after loadStorefront.
        tap(list(null), 102L);
        details().findViewById(R.id.button_buy).performClick();
        // The cart is started for a result, so it is read with getNextStartedActivityForResult.
        // Its url extra carries the issue id, the language en and the saved token.
        Intent cart = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(ActWebBrowser.class.getName(), cart.getComponent().getClassName());
        assertEquals(Backend.ROOT + "site/cart?id=102&lang=en&token=" + token, cart.getStringExtra("url"));
        // the billing stand-in never confirms: leaving the cart page closes the dialog
        shadowOf(act).receiveResult(cart, Activity.RESULT_CANCELED, null);
        Wait.until(() -> frag("dialog") == null);
    }

    /** Job 6: the web storefront page and its WAI calls; filter shows the native storefront on the back stack. */
    @Test
    public void webStorefrontCallsWai() {
        list(null);
        // Setting storefrontType to 2 before tapping drawer item 0 makes the storefront show as a
        // web page in the fragment tagged storefrontWebview.
        act.storefrontType = 2;
        ListView drawer = (ListView) act.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        Wait.until(() -> frag("storefrontWebview") != null && frag("storefrontWebview").getView() != null
                && shadowOf((WebView) frag("storefrontWebview").getView()).getLastLoadDataWithBaseURL() != null);
        WebView web = (WebView) frag("storefrontWebview").getView();
        // The page writes quotes as &quot; and &#39;. Turning those two back lets the pattern and
        // contains checks match the JavaScript calls as written.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data.replace("&quot;", "\"").replace("&#39;", "'");
        // The WebView shadow keeps the object registered under "WAI", so the test calls the page's
        // interface methods directly.
        JSInterfaceStorefront wai = (JSInterfaceStorefront) shadowOf(web).getJavascriptInterface("WAI");

        // Captures whatever argument the Books link passes to WAI.filter, so the test sends
        // exactly what the page would.
        Matcher books = Pattern.compile("WAI\\.filter\\('([^']*)'\\)\">Books<").matcher(html);
        assertTrue(books.find());
        wai.filter(books.group(1));
        AbsListView list = list(null);
        assertEquals(Arrays.asList(106L, 103L), ids(list));
        // The filter puts the native list above the web page on the back stack, so back returns to
        // the resumed web storefront.
        act.onBackPressed();
        Wait.until(() -> frag("storefrontWebview") != null && frag("storefrontWebview").isResumed());

        // the calls the page makes
        assertTrue(html.contains("WAI.url('" + Backend.ROOT + "site/about')")
                && html.contains("WAI.openIssue(102,true,'City Weekly','No. 13')") && html.contains("WAI.openWebPage('3001')"));
        wai.url(Backend.ROOT + "site/about");
        assertEquals(Backend.ROOT + "site/about", started(null).getDataString());
        // a plain link leaves the storefront for the browser too
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Backend.ROOT + "site/terms"));
        assertEquals(Backend.ROOT + "site/terms", started(null).getDataString());
        wai.openIssue(102, true, "City Weekly", "No. 13");
        Intent reader = started(ActReader.class);
        assertEquals(102L, reader.getLongExtra("id", -1));
        assertTrue(reader.getBooleanExtra("preview", false));
        wai.openWebPage("3001");
        assertEquals("3001", started(ActReaderWebPage.class).getStringExtra("id"));
        wai.ok();
        // ok() answers with the toast "OK clicked".
        assertEquals("OK clicked", ShadowToast.getTextOfLatestToast());
    }
}
