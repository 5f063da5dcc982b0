/*
 * Checks the social login on the user screen: after the auth_button_fb click, the logged-in toast
 * appears, a non-empty token is saved and the storefront fragment is present.
 */
package io.valralor.android.dev.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.Wait;
import io.valralor.android.mwDev.R;

import static io.valralor.android.dev.push.PushTest.screenView;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    // jobs 13, 18
    @Test
    public void facebookLoginEndsLoggedIn() {
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        // Drawer item 11 is the user screen, which screenView confirms.
        main.onNavigationDrawerItemSelected(11);
        Wait.idle(50);
        assertTrue(screenView("User"));

        main.findViewById(R.id.auth_button_fb).performClick();
        String loggedIn = main.getString(R.string.user_you_are_logged_in);
        // The login finishes asynchronously, so the test waits for the logged-in toast before
        // reading the token.
        Wait.until(() -> loggedIn.equals(ShadowToast.getTextOfLatestToast()));
        // SNRegistration's Token header is saved, and the storefront replaces the user screen
        assertFalse(UserAuth.getToken(main).isEmpty());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("storefront"));
    }
}
