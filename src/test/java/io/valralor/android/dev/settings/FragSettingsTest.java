/*
 * Drives the settings screen inside ActMain. Switching the push checkbox off and on must disable
 * GCM, stop pushes and register a new token. Choosing the second language must store "sr", set
 * App's locale and relaunch ActMain in that language. PushTest's helpers supply a registered GCM,
 * send pushes, check screen views and deliver the relaunch intent to the open activity controller.
 */
package io.valralor.android.dev.settings;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.Wait;
import io.valralor.android.dev.push.GCM;
import io.valralor.android.mwDev.R;

import static io.valralor.android.dev.push.PushTest.deliver;
import static io.valralor.android.dev.push.PushTest.push;
import static io.valralor.android.dev.push.PushTest.screenView;
import static io.valralor.android.dev.push.PushTest.startRegistered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragSettingsTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    // jobs 16, 17 (disabled), 18
    @Test
    public void pushBoxTurnsPushOffAndOnAndLanguageRelaunches() {
        GCM gcm = startRegistered();
        ActivityController<ActMain> open = Robolectric.buildActivity(ActMain.class).setup();
        ActMain main = open.get();
        // Drawer item 12 is the settings screen, which the screenView check confirms.
        main.onNavigationDrawerItemSelected(12);
        Wait.idle(50);
        assertTrue(screenView("Settings"));

        CheckBox box = main.findViewById(R.id.settingsPushNotifications);
        assertTrue(box.isChecked());
        // Unticking turns push off: checkEnabled reports 0 and a push for issue 101 reaches no
        // one.
        box.performClick();
        assertEquals(0, gcm.checkEnabled());
        assertTrue(push("issue", "101").isEmpty());

        // The token is read before ticking again so the wait can tell a new registration from the
        // old one.
        String before = Backend.lastPushToken();
        box.performClick();
        Wait.until(() -> gcm.checkEnabled() == 1 && !before.equals(Backend.lastPushToken()));
        assertEquals(1, push("issue", "101").size());

        RadioGroup languages = main.findViewById(R.id.settingsLanguageChoices);
        assertEquals(2, languages.getChildCount());
        languages.getChildAt(1).performClick();
        assertEquals("sr", App.getLocale());
        // The choice is kept both in App's locale and in the shared preferences under "lang".
        assertEquals("sr", main.getSharedPreferences("", Context.MODE_PRIVATE).getString("lang", ""));
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), relaunch.getComponent().getClassName());
        // deliver hands the relaunch intent to the open controller, and the resulting activity's
        // configuration locale must be "sr".
        assertEquals("sr", deliver(open, relaunch).getResources().getConfiguration().locale.getLanguage());
    }
}
