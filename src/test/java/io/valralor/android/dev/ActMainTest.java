/*
 * Robolectric tests of the main activity's navigation: the drawer items and the screens or browser
 * pages they open, the home button and Back, and the sectioned storefront with its tabs, page
 * fetches and clean-up. setUp starts the backend and sets up a fresh ActMain for each test. The
 * static helpers slide and pick take the activity as an argument and drive the drawer. Results
 * that arrive later are awaited with Wait, and section fetches are counted from log lines tagged
 * FragSectionMoments.
 */
package io.valralor.android.dev;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.drawer.FragNavigationDrawer;
import io.valralor.android.dev.help.FragHelp;
import io.valralor.android.dev.sectionMoments.FragSectionMoments;
import io.valralor.android.dev.settings.FragSettings;
import io.valralor.android.dev.storefront.AdapterStorefrontMoments;
import io.valralor.android.dev.storefront.FragStorefront;
import io.valralor.android.dev.storefront.FragStorefrontMoments;
import io.valralor.android.dev.user.FragUser;
import io.valralor.android.dev.webBrowser.ActWebBrowser;
import io.valralor.android.mwDev.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest {

    /**
     * Kept next to the activity so a test can later drive its lifecycle through pause, stop,
     * restart and resume.
     */
    private ActivityController<ActMain> controller;
    private ActMain act;

    @Before
    public void setUp() {
        // Started before the activity is built, so the requests made while ActMain sets up have a
        // backend to answer them.
        Backend.start();
        controller = Robolectric.buildActivity(ActMain.class).setup();
        act = controller.get();
    }

    /**
     * The fragment now in the content container; it is null until one is attached, so the
     * instanceof waits simply keep polling.
     */
    private Fragment shown() {
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Robolectric neither draws nor moves its clock by itself: the drawer's slide needs both. */
    public static void slide(ActMain act, boolean open) {
        // The drawer fragment is looked up on each call, so the helper works on any ActMain passed
        // in.
        FragNavigationDrawer drawer = (FragNavigationDrawer) act.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        View decor = act.getWindow().getDecorView();
        // A bitmap the size of the decor view to draw into; each draw lets the drawer advance its
        // slide by the time the looper was moved on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 100 steps of 20 ms, which is two seconds of looper time, stopping as soon as the
        // drawer reaches the wanted state.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(Gravity.LEFT) != open; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
        assertEquals(open, drawer.isDrawerOpen(Gravity.LEFT));
    }

    /** Opens the drawer with the action bar's home button and taps the item at index. */
    public static void pick(ActMain act, int index) {
        shadowOf(act).clickMenuItem(android.R.id.home);
        slide(act, true);
        FragNavigationDrawer drawer = (FragNavigationDrawer) act.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) drawer.getView();
        // getChildAt only returns rows that are on screen, so index must be a visible row;
        // position and id are both passed as index.
        list.performItemClick(list.getChildAt(index), index, index);
        // Waits for the drawer to close again, so pick expects a tapped item to close it.
        slide(act, false);
    }

    private void pick(int index) {
        pick(act, index);
    }

    /**
     * Consumes the next started activity, so each check must follow exactly one tap that opens the
     * browser; the url extra is the resource string with the app locale appended as lang.
     */
    private void assertBrowserOpened(int urlRes) {
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(ActWebBrowser.class.getName(), intent.getComponent().getClassName());
        assertEquals(act.getString(urlRes) + "?lang=" + App.getLocale(), intent.getStringExtra("url"));
    }

    @Test
    public void drawerItemsShowTheirScreensAndBackClosesDrawerThenStoreThenLeaves() {
        Wait.until(() -> shown() instanceof FragStorefront);

        pick(1);
        Wait.until(() -> shown() instanceof FragUser);
        pick(2);
        Wait.until(() -> shown() instanceof FragSettings);
        pick(3);
        Wait.until(() -> shown() instanceof FragHelp);
        assertEquals(act.getString(R.string.drawer_help), act.getSupportActionBar().getTitle());
        // Items 4 and 5 start the browser activity and leave the shown fragment alone, which is
        // why Help is still shown afterwards.
        pick(4);
        assertBrowserOpened(R.string.drawer_terms_url);
        pick(5);
        assertBrowserOpened(R.string.drawer_about_url);
        assertTrue(shown() instanceof FragHelp);

        // the home button opens and closes the drawer; Back closes it first
        shadowOf(act).clickMenuItem(android.R.id.home);
        slide(act, true);
        shadowOf(act).clickMenuItem(android.R.id.home);
        slide(act, false);
        shadowOf(act).clickMenuItem(android.R.id.home);
        slide(act, true);
        // With the drawer open, Back only closes it: Help remains shown.
        act.onBackPressed();
        slide(act, false);
        assertTrue(shown() instanceof FragHelp);

        act.onBackPressed();
        Wait.until(() -> shown() instanceof FragStorefront);
        assertEquals(act.getString(R.string.drawer_store), act.getSupportActionBar().getTitle());
        assertFalse(act.isFinishing());

        // Back on the storefront finishes the activity instead of going anywhere.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void sectionedStorefrontTabsChangePagesButSwipesDont() throws Exception {
        // Set before picking item 0, so the storefront is built as the sectioned variant.
        act.storefrontType = 3;
        pick(0);
        // The tabs only fill once the sections have arrived, so the wait also requires more than
        // one tab.
        Wait.until(() -> shown() instanceof FragStorefrontMoments
                && ((TabLayout) shown().getView().findViewById(R.id.tabs)).getTabCount() > 1);
        TabLayout tabs = (TabLayout) shown().getView().findViewById(R.id.tabs);
        LockableViewPager pager = (LockableViewPager) shown().getView().findViewById(R.id.page_container);

        // drag from right to left over most of the page
        long t = SystemClock.uptimeMillis();
        // The drag starts at 90 percent of the width and moves 8 percent left every 20 ms; after
        // ten moves it is at 0.9 - 0.8 = 0.1, where it is released at 220 ms.
        float y = pager.getHeight() / 2f, w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        Wait.idle(200);
        // Page 0 is still current after the drag, so the pager ignored the swipe.
        assertEquals(0, pager.getCurrentItem());

        tabs.getTabAt(1).select();
        Wait.idle(200);
        assertEquals(1, pager.getCurrentItem());

        // each section page is fetched once when shown, not again on a return within the hour, and on pull to refresh
        FragSectionMoments section = (FragSectionMoments) shown().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragSectionMoments).findFirst().get();
        // The trailing ampersand makes the match exact: for category 1 the text does not also
        // match a request for category 12.
        String page = "getHomePage?categoryId=" + section.getID() + "&";
        assertEquals(1, requests(page));
        // A full round trip through the lifecycle, shortly after the first fetch, must not fetch
        // the page again.
        controller.pause().stop().restart().start().resume();
        Wait.idle(200);
        assertEquals(1, requests(page));
        SwipeRefreshLayout swipe = section.getView().findViewById(R.id.swipeContainer);
        Wait.pullToRefresh(swipe);
        assertEquals(2, requests(page));

        // the sections fetched again: the pager shows the new pages
        AdapterStorefrontMoments adapter = (AdapterStorefrontMoments) pager.getAdapter();
        // The old first page is kept so its replacement can be compared by identity.
        Fragment first = adapter.getItem(0);
        ((FragStorefrontMoments) shown()).getSections();
        // After getSections the adapter must hand out a new fragment for index 0, and that
        // fragment must be attached.
        Wait.until(() -> adapter.getItem(0) != first && adapter.getItem(0).isAdded());
        assertFalse(first.isAdded());

        // on another screen no page of the sectioned store is left behind
        pick(2);
        Wait.until(() -> shown() instanceof FragSettings);
        // Only the activity's top-level fragments are checked.
        assertFalse(act.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragSectionMoments));
    }

    /**
     * This relies on the fragment logging each request it sends under its own tag.
     */
    private static long requests(String page) {
        return ShadowLog.getLogsForTag("FragSectionMoments").stream().filter(l -> l.msg.contains(page)).count();
    }
}
