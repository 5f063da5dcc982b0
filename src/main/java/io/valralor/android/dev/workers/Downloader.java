/*
 * Keeps one Volley RequestQueue for the whole process behind a lazily created singleton, and the
 * request classes queue their work on it. Only the Context from the first getInstance call builds
 * the queue; later arguments are ignored.
 */
package io.valralor.android.dev.workers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class Downloader {

    final private static String TAG = "Downloader";

    private static Downloader instance = null;
    private final RequestQueue requestQueue;

    private Downloader(Context context) {
        // Volley.newRequestQueue starts the queue's dispatcher threads right away.
        requestQueue = Volley.newRequestQueue(context);
    }

    public static Downloader getInstance(Context context) {
        if (null == instance) {
            instance = new Downloader(context);
        }
        return instance;
    }

    public void add(Request req) {
        // Volley runs the request on its own threads and delivers results on the main thread.
        requestQueue.add(req);
    }

}
