package io.valralor.android.dev;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import io.valralor.android.backend.Backend;

/**
 * The app's start: Robolectric plays Android's part. It starts the backend stand-in, launches the
 * launcher activity with its Application, drives the main looper for a while, prints what the
 * screen shows and writes target/screen.png. Run with `mvn -q test -Dtest=RunApp`; the class name
 * keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Backend.start();
        AppCompatActivity activity = Robolectric.buildActivity(ActMain.class).setup().get();
        Wait.idle(Long.getLong("run.millis", 5000));

        System.out.println("== title: " + activity.getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView(), "");

        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png");
    }

    /** Prints the texts of the visible views, list rows included. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("== " + indent + ((TextView) view).getText());
        }
        if (view instanceof AbsListView) System.out.println("== " + indent + "list:");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), view instanceof AbsListView ? indent + "  " : indent);
            }
        }
    }
}
