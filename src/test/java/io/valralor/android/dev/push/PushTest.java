package io.valralor.android.dev.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.Wait;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.mwDev.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /** The app start once more, now that the backend stand-in runs; waits until its registration id is recorded. */
    public static GCM startRegistered() {
        App app = (App) RuntimeEnvironment.getApplication();
        GCM gcm = new GCM(app);
        // the registration of the host's own start (maybe before the backend ran) ends first
        Wait.until(() -> gcm.checkEnabled() == 1 || ShadowToast.getLatestToast() != null);
        // status 0: the start registers anew, with the backend stand-in of this run
        gcm.unregisterGCM();
        app.onCreate();
        Wait.until(() -> gcm.checkEnabled() == 1 && gcm.readSavedRegId(app).equals(Backend.lastPushToken()));
        return gcm;
    }

    /** Delivers a push as Google Play services would and returns the notifications posted so far. */
    public static List<Notification> push(String type, String udid) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("notificationType", type).putExtra("udid", udid)
                .putExtra("title", "New issue").putExtra("text", "City Weekly"));
        Wait.idle(50);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Starts ActMain with the intent while one is open, as Android does for the manifest's launch mode. */
    public static ActMain deliver(ActivityController<ActMain> open, Intent intent) {
        Wait.idle(50);
        if (intent.resolveActivityInfo(open.get().getPackageManager(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            return open.newIntent(intent).get();
        }
        return Robolectric.buildActivity(ActMain.class, intent).setup().get();
    }

    public static boolean screenView(String name) {
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.startsWith("screenview: " + name + " "));
    }

    // jobs 1, 17, 18
    @Test
    public void startRegistersAndIssuePushOpensTheIssue() {
        App app = (App) RuntimeEnvironment.getApplication();
        startRegistered();
        assertTrue(Backend.lastPushToken().startsWith(app.getString(R.string.gcm_project_number)));
        assertEquals("en", App.getLocale());
        assertTrue(App.screenURLparams.matches("ss=\\w+&sd=\\d+&sw=\\d+&sh=\\d+"));

        assertTrue(push("other", "101").isEmpty());
        List<Notification> posted = push("issue", "101");
        assertEquals(1, posted.size());
        assertEquals(ReceivingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // tapped while the main screen is open: ActMain's storefront opens issue 101 (free) in the reader
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        ActMain main = deliver(Robolectric.buildActivity(ActMain.class).setup(), tap);
        Wait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(ActReader.class.getName(), reader.getComponent().getClassName());
        assertEquals(101L, reader.getLongExtra("id", 0));
        assertTrue(screenView("Storefront"));
    }
}
