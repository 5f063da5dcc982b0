package io.valralor.android.dev;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.valralor.android.backend.Backend;
import io.valralor.android.mwDev.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchMain {
    @Test
    public void run() {
        Backend.start();
        ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
        Wait.idle(1000);
        DrawerLayout dl = (DrawerLayout) act.findViewById(R.id.drawer_layout);
        View nav = act.findViewById(R.id.navigation_drawer);
        System.out.println("== dl " + dl.getWidth() + "x" + dl.getHeight() + " nav " + nav + " " + nav.getLeft() + " w" + nav.getWidth());
        boolean r = shadowOf(act).clickMenuItem(android.R.id.home);
        System.out.println("== click " + r + " open " + dl.isDrawerOpen(Gravity.LEFT) + " visible " + dl.isDrawerVisible(Gravity.LEFT) + " left " + nav.getLeft());
        for (int i = 0; i < 30; i++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        System.out.println("== after idleFor " + dl.isDrawerOpen(Gravity.LEFT) + " visible " + dl.isDrawerVisible(Gravity.LEFT) + " left " + nav.getLeft());
        android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); act.getWindow().getDecorView().draw(c); }
        System.out.println("== after open " + dl.isDrawerOpen(Gravity.LEFT) + " visible " + dl.isDrawerVisible(Gravity.LEFT) + " left " + nav.getLeft());
    }
}
