/*
 * One Robolectric test of the app start: after Backend.start it sets up ActMain, checks the
 * language, the screen parameters and the title, then waits for the storefront list and checks
 * which issues it shows.
 */
package io.valralor.android.dev;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.valralor.android.backend.Backend;
import io.valralor.android.mwDev.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The start: App sets up language and screen, ActMain shows the store with the backend's issues. */
    @Test
    public void appStartsOnTheStorefrontWithTheBackendsIssues() {
        Backend.start();
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();

        assertEquals("en", App.getLocale());
        // For example "ss=large&sd=320&sw=1080&sh=1920" matches: a word for ss and digits for the
        // other three.
        assertTrue(App.screenURLparams.matches("ss=\\w+&sd=\\d+&sw=\\d+&sh=\\d+"));
        assertEquals(App.getAppName(), act.getSupportActionBar().getTitle());

        ListView list = act.findViewById(android.R.id.list);
        // The issues come from the backend asynchronously, so the test waits for a non-empty
        // adapter.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter issues = list.getAdapter();
        // the catalogue's issue 105 needs a newer app version and is left out
        assertEquals(5, issues.getCount());
        for (int i = 0; i < issues.getCount(); i++) {
            TextView number = issues.getView(i, null, list).findViewById(R.id.txtIssueNumber);
            // Each row is inflated through the adapter with no view to recycle, because off-screen
            // rows are not children of the list.
            assertNotEquals("No. 14", number.getText().toString());
        }
    }
}
