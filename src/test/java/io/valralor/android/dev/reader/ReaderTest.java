/*
 * Robolectric tests of ActReader, run after starting the backend. They cover a magazine's pages,
 * its contents list and the page it remembers, a preview and an unknown issue. They also cover a
 * book whose colour and size picks make the reader finish so that the storefront reopens it. The
 * helpers open, intent, pager, menu and html build the launching intent, start the reader until it
 * has an issue or is closing, and read the pager, the toolbar menu and the HTML each page's
 * WebView received. Each test drives the activity through them and then inspects the same views.
 */
package io.valralor.android.dev.reader;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.Wait;
import io.valralor.android.mwDev.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void setUp() {
        // Runs before each test, ahead of any activity the test builds.
        Backend.start();
    }

    /** Starts the reader with the intent the storefront sends and waits for its pages. */
    static ActivityController<ActReader> open(Intent intent) {
        ActivityController<ActReader> c = Robolectric.buildActivity(ActReader.class, intent).setup();
        // setup() can return before the issue arrives, so this waits until the issue field is set
        // or the activity is finishing. An unknown id such as 999 takes the second route, and
        // waiting for issue alone would not end there.
        Wait.until(() -> c.get().issue != null || c.get().isFinishing());
        return c;
    }

    static Intent intent(long id, boolean preview) {
        // Carries the four extras the reader reads: the long issue id, the preview flag, and the
        // fixed title "T" and subtitle "S". With these, the subtitles asserted below read as "S
        // (page/count)".
        return new Intent(App.getContext(), ActReader.class).putExtra("id", id)
                .putExtra("preview", preview).putExtra("title", "T").putExtra("subtitle", "S");
    }

    static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
    }

    /** The HTML page i of the pager was given. */
    static String html(ActReader a, int i) {
        // Each pager item is a fragment whose view is a WebView. The shadow keeps the last
        // loadDataWithBaseURL call, and its data is that page's HTML, for example the page of
        // issue 101 at index 0 that names img/page-1.png.
        WebView web = (WebView) ((AdapterReaderPages) pager(a).getAdapter()).getItem(i).getView();
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void magazineShowsPagesJumpsFromContentsAndReopensAtSavedPage() {
        ActivityController<ActReader> c = open(intent(101, false));
        ActReader a = c.get();
        assertEquals(4, pager(a).getAdapter().getCount());
        assertEquals("S (0/4)", a.getSupportActionBar().getSubtitle()); // the cover has no number
        assertTrue(html(a, 0).contains("img/page-1.png"));
        // A full magazine shows the contents and comments actions and hides the size action,
        // unlike the book below.
        Menu menu = menu(a);
        assertTrue(menu.findItem(R.id.ic_content).isVisible() && menu.findItem(R.id.ic_comments).isVisible());
        assertFalse(menu.findItem(R.id.ic_size).isVisible());

        // Opening the contents shows the articles holder. Its list fills asynchronously, so the
        // test waits for all four rows before clicking position 2. That click must move the pager
        // to item 2, update the subtitle and hide the holder again.
        shadowOf(a).clickMenuItem(R.id.ic_content);
        View holder = a.findViewById(R.id.articles_holder);
        assertEquals(View.VISIBLE, holder.getVisibility());
        ListView list = (ListView) a.findViewById(R.id.articles_list);
        Wait.until(() -> list.getChildCount() == 4);
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        assertEquals(2, pager(a).getCurrentItem());
        assertEquals("S (2/4)", a.getSupportActionBar().getSubtitle());
        assertEquals(View.GONE, holder.getVisibility());

        c.recreate(); // the pages come back from the saved state before the issue loads again
        // After recreate, c.get() is the new instance, whose issue is null until it loads again.
        Wait.until(() -> c.get().issue != null);
        assertEquals(2, pager(c.get()).getCurrentItem());
        c.pause().stop().destroy();
        // A fresh launch after destroy also lands on item 2, so the page is kept beyond the saved
        // instance state.
        assertEquals(2, pager(open(intent(101, false)).get()).getCurrentItem());
    }

    @Test
    public void previewOpensTheTeaserAndUnknownIssueCloses() {
        // The preview of issue 102 holds two pages, yet its subtitle still counts out of four.
        ActReader a = open(intent(102, true)).get();
        assertEquals(2, pager(a).getAdapter().getCount());
        assertEquals("S (1/4)", a.getSupportActionBar().getSubtitle());

        // Id 999 makes the reader finish and show the error_login_831 text as a toast. open()
        // stops waiting through isFinishing.
        a = open(intent(999, false)).get();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.error_login_831), ShadowToast.getTextOfLatestToast());
    }

    /** Picks a size or colour: the reader finishes for a restart and the storefront reopens it. */
    private static ActivityController<ActReader> pick(ActMain main, ActivityController<ActReader> c, int item) {
        // The menu click sets a result intent with restart=true and finishes.
        // getNextStartedActivity first consumes the intent that started this reader. The peek
        // after receiveResult therefore reads the reader the storefront starts in response.
        shadowOf(c.get()).clickMenuItem(item);
        Intent result = shadowOf(c.get()).getResultIntent();
        assertTrue(c.get().isFinishing() && result.getBooleanExtra("restart", false));
        c.pause().stop().destroy();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, result);
        return open(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void bookChangesColourAndSizeAndStorefrontReopensItAtTheSameWord() {
        // The book is opened by clicking issue 103 in the storefront list, so the storefront is
        // the activity that later receives the restart results.
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        Wait.until(() -> list.getChildCount() > 3);
        int pos = 0;
        while (list.getItemIdAtPosition(pos) != 103) pos++;
        list.performItemClick(list.getChildAt(pos), pos, 103);

        ActivityController<ActReader> c = open(shadowOf(main).peekNextStartedActivity());
        assertEquals(6, pager(c.get()).getAdapter().getCount());
        // At first the book uses 18px text and the white body class, the two values the picks
        // below change.
        assertTrue(html(c.get(), 0).contains("18px") && html(c.get(), 0).contains("<body class=\"white\">"));

        c = pick(main, c, R.id.ic_colorSepia);
        assertTrue(html(c.get(), 0).contains("<body class=\"sepia\">"));
        pager(c.get()).setCurrentItem(3); // chapter 2, words 100..160

        // Large text needs 9 pages instead of 6. The reopened reader lands on item 4 rather than 3
        // because it keeps the position by word: item 3 at the old size started at word 100, and
        // item 4 at the new size covers words 60..119, which contains it.
        c = pick(main, c, R.id.ic_sizeLarge);
        assertEquals(9, pager(c.get()).getAdapter().getCount());
        assertEquals(4, pager(c.get()).getCurrentItem()); // chapter 2, words 60..119
        assertTrue(html(c.get(), 4).contains("24px"));

        // the issue arrives before the menu is prepared: the size and colour menu still shows, marked
        ActivityController<ActReader> late = Robolectric.buildActivity(ActReader.class, intent(103, false)).create().start().postCreate(null).resume();
        Wait.until(() -> late.get().issue != null);
        Menu size = menu(late.visible().get()).findItem(R.id.ic_size).getSubMenu();
        Wait.idle(50);
        assertTrue(menu(late.get()).findItem(R.id.ic_size).isVisible());
        // The picked entries, large and sepia, carry a marking icon and the unpicked medium entry
        // has none, so the reopened book kept both picks.
        assertTrue(size.findItem(R.id.ic_sizeLarge).getIcon() != null && size.findItem(R.id.ic_colorSepia).getIcon() != null);
        assertNull(size.findItem(R.id.ic_sizeMedium).getIcon());
    }
}
