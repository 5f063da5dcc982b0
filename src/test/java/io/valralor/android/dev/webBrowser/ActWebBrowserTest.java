/*
 * Drives ActWebBrowser under Robolectric against the local backend, which is started before each
 * test. The first test follows a purchase from start to finish: log in, open the storefront, open
 * an issue's details dialog, tap buy, get the cart intent, show the cart page, finish the payment,
 * and reach the reader. The backend's cart page only changes its status text and never calls
 * WAI.done(), so the test makes that call itself through the registered JavaScript interface. The
 * second test checks both ways out without a purchase.
 */
package io.valralor.android.dev.webBrowser;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.ActMainTest;
import io.valralor.android.dev.Wait;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.mwDev.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActWebBrowserTest {

    @Before
    public void setUp() {
        // After the first call in the JVM, start returns at once, so every test shares one server
        // and its in-memory tokens, grants and comments.
        Backend.start();
    }

    private static ActWebBrowser open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the views and the
        // WebView's first load are in place before the test reads them.
        return Robolectric.buildActivity(ActWebBrowser.class, intent).setup().get();
    }

    /** A logged-in reader buys an issue on the cart page; the page's WAI.done() opens the issue. */
    @Test
    public void finishedPurchaseOpensTheIssue() {
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        // Entry 1 must bring up the login form, because the wait below needs button_login to
        // appear.
        ActMainTest.pick(act, 1);
        Wait.until(() -> act.findViewById(R.id.button_login) != null);
        ((EditText) act.findViewById(R.id.edit_email)).setText("writer@example.com");
        ((EditText) act.findViewById(R.id.edit_password)).setText("secret2");
        act.findViewById(R.id.button_login).performClick();
        // The login reply comes back asynchronously, and an empty token means the login has not
        // landed yet.
        Wait.until(() -> !UserAuth.getToken(act).equals(""));

        ActMainTest.pick(act, 0);
        Wait.until(() -> act.findViewById(android.R.id.list) != null
                && ((AbsListView) act.findViewById(android.R.id.list)).getCount() > 0);
        // issue 102 is priced and granted to nobody
        AbsListView list = (AbsListView) act.findViewById(android.R.id.list);
        // The storefront sorts issues featured first, then newest, so the position of item id 102
        // depends on the catalogue and has to be searched for.
        int position = 0;
        while (list.getItemIdAtPosition(position) != 102) position++;
        // The third argument, 102, reaches the list's click listener as the row id.
        list.performItemClick(list.getChildAt(position), position, 102);
        Wait.until(() -> act.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment details = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog");
        details.getView().findViewById(R.id.button_buy).performClick();

        // The buy button starts the browser for a result. The test reads that intent from the
        // shadow's queue and then opens the browser by hand.
        ShadowActivity.IntentForResult cart = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ActWebBrowser.class.getName(), cart.intent.getComponent().getClassName());
        assertTrue(cart.intent.getStringExtra("url").contains("site/cart?id=102"));
        ActWebBrowser browser = open(cart.intent);
        WebView web = (WebView) browser.findViewById(R.id.webView);
        assertEquals(cart.intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        ((ActWebBrowser.JSInterfaceWebBrowser) shadowOf(web).getJavascriptInterface("WAI")).done();
        assertTrue(browser.isFinishing());
        // Only with RESULT_OK does ActMain go on to open the reader below.
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());

        // The adapter in use before the result arrives. A different adapter later shows that the
        // storefront list was rebuilt.
        ListAdapter before = list.getAdapter();
        // Robolectric does not deliver the result by itself. This hands the browser's code and
        // data to ActMain's onActivityResult, matched to the request that started the cart.
        shadowOf(act).receiveResult(cart.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        Intent reader = shadowOf(act).getNextStartedActivity();
        assertEquals(ActReader.class.getName(), reader.getComponent().getClassName());
        // -1 is only the default for a missing extra, so 102 proves that ActMain passed the bought
        // issue's id.
        assertEquals(102, reader.getLongExtra("id", -1));
        Wait.until(() -> list.getAdapter() != before);
        assertNull(act.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /** The up arrow and Back leave without a purchase. */
    @Test
    public void upAndBackLeaveCanceled() {
        // The terms page needs neither a token nor an issue id, so both activities reuse this
        // intent.
        Intent intent = new Intent().putExtra("url", "http://localhost:18080/site/terms");
        ActWebBrowser up = open(intent);
        // android.R.id.home is the id the action bar gives its up arrow.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());

        ActWebBrowser back = open(intent);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }
}
