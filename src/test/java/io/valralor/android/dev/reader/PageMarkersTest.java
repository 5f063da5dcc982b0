/*
 * Robolectric tests of the markers inside reader pages and the actions they call through the
 * reader's WAI JavaScript interface. setUp opens issue 101 with ReaderTest's helpers and takes the
 * interface from the WebView of the first page. The tests call the interface directly and check
 * the started intents, the pager position, the subtitle, the gallery captions and, when no app can
 * handle an intent, the toasts.
 */
package io.valralor.android.dev.reader;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.Wait;
import io.valralor.android.dev.gallery.ActGallery;
import io.valralor.android.mwDev.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageMarkersTest {

    private ActReader reader;
    private JSInterfaceReader wai;

    @Before
    public void setUp() {
        Backend.start();
        reader = ReaderTest.open(ReaderTest.intent(101, false)).get();
        // The interface is taken from the first page's WebView; all calls below go through it.
        WebView page = (WebView) ((AdapterReaderPages) ReaderTest.pager(reader).getAdapter()).getItem(0).getView();
        wai = (JSInterfaceReader) shadowOf(page).getJavascriptInterface("WAI");
    }

    /** Opens the gallery the reader started and swipes through it, collecting the captions shown. */
    private String captions(Intent intent) {
        assertEquals(ActGallery.class.getName(), intent.getComponent().getClassName());
        ActGallery gallery = Robolectric.buildActivity(ActGallery.class, intent).setup().get();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
        String all = "";
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Set without smooth scrolling, so the page is in place after a short idle.
            pager.setCurrentItem(i, false);
            Wait.idle(50);
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                // The pager also keeps neighbouring pages as children, so only the child whose
                // left edge equals the scroll position is the one on screen.
                if (page.getLeft() == pager.getScrollX()) { // the page on screen
                    // Each caption is followed by a bar, so two images give "A|B|".
                    all += ((TextView) page.findViewById(R.id.gallery_caption)).getText() + "|";
                }
            }
        }
        return all;
    }

    @Test
    public void markersOpenLinkMailVideoPageAndGalleries() {
        // Page 0 carries a gallery marker and page 1 a jump marker, the same calls the test then
        // makes directly.
        assertTrue(ReaderTest.html(reader, 0).contains("onClick=\"WAI.gallery(0,0);\""));
        assertTrue(ReaderTest.html(reader, 1).contains("onClick=\"WAI.jumpToPage(4);\""));
        ShadowActivity shadow = shadowOf(reader);

        wai.url(Backend.ROOT + "site/about");
        assertEquals(Backend.ROOT + "site/about", shadow.getNextStartedActivity().getDataString());
        wai.email("editor@example.com");
        Intent mail = shadow.getNextStartedActivity();
        // The mail intent has type message/rfc822 and the address in an EXTRA_EMAIL array.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"editor@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        wai.video("youtube", "dQw4w9WgXcQ");
        assertEquals("vnd.youtube:dQw4w9WgXcQ", shadow.getNextStartedActivity().getDataString());

        wai.jumpToPage(4);
        // jumpToPage(4) lands on pager index 3.
        assertEquals(3, ReaderTest.pager(reader).getCurrentItem());
        assertEquals("S (3/4)", reader.getSupportActionBar().getSubtitle());

        wai.gallery("0", "0");
        assertEquals("The new pier at dawn|The first ship, the Aurora|", captions(shadow.getNextStartedActivity()));
        // gallery2 with these arguments opens a gallery with one more image than gallery("0",
        // "0").
        wai.gallery2(1, 0);
        assertEquals("The new pier at dawn|The first ship, the Aurora|Crowds on the quay|",
                captions(shadow.getNextStartedActivity()));
    }

    /** Without an app for vnd.youtube the video opens on youtu.be; with no app at all, a toast. */
    @Test
    public void videoFallsBackToTheWebAndMissingAppsGiveToasts() {
        // Registers an activity that only handles http views in the default category, so a view
        // intent for the vnd.youtube scheme finds no app.
        ComponentName browser = new ComponentName("web", "Browser");
        IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
        http.addDataScheme("http");
        http.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(reader.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(reader.getPackageManager()).addIntentFilterForActivity(browser, http);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, so the fallback paths run.
        shadowOf(reader.getApplication()).checkActivities(true);

        wai.video("youtube", "abc");
        // With no app for vnd.youtube, the video opens as an http link on youtu.be with the same
        // id.
        assertEquals("http://youtu.be/abc", shadowOf(reader).getNextStartedActivity().getDataString());

        wai.video("vimeo", "vimeo:clip");
        // Vimeo is not answered by the registered http activity, so a toast shows the
        // error_opening_email string.
        assertEquals(reader.getString(R.string.error_opening_email), ShadowToast.getTextOfLatestToast());
        wai.url("mailto:x");
        // No activity handles mailto, so the url action shows its own error toast.
        assertEquals("Error opening URL!", ShadowToast.getTextOfLatestToast());
    }
}
