/*
 * Process-wide application object that installs MultiDex, then at startup resolves the UI
 * language, measures the screen, and starts GCM registration. It exposes these through static
 * fields and accessors that activities read: the language through getLocale, the screen through
 * screenURLparams, and a shared Otto bus that accepts posts from any thread. The language is
 * stored in shared preferences under "lang" and mirrored in a static field that setLocale keeps in
 * step. Analytics trackers are created lazily per TrackerName and cached.
 */
package io.valralor.android.dev;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.valralor.android.dev.push.GCM;
import io.valralor.android.mwDev.R;

import java.util.HashMap;

/**
 * Custom application class
 *
 */
public class App extends MultiDexApplication {

    private static final String TAG = "App";

    // app context
    private static Context context;

    // app language
    private static String locale;

    // ------------------------------------- OTTO EVENTS -------------------------------------------------------------
    // bus event for app
    public static final Bus bus = new Bus(ThreadEnforcer.ANY);

    // ---------------------------------------- GOOGLE ANALYTICS -----------------------------------------------------
    // google analytics tracking by tracker name
    private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    // screen properties
    public static String screenSize;
    /**
     * Query fragment built in onCreate, for example "ss=NORMAL&sd=480&sw=1080&sh=1920".
     */
    public static String screenURLparams;
    public static int screenWidthPixels;
    public static int screenHeightPixels;
    /**
     * Raw densityDpi value, for example 480.
     */
    public static int screenDensity;



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes outside the main dex can
        // load from then on.
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {

        Log.e(TAG, "---------------- APP CREATE --------------------------");

        super.onCreate();

        // Must be set before checkLocale, because setLocale reads App.getContext().
        context = this;

        // check user chosen language and store it
        checkLocale();

        // get the screen size
        screenSize = getScreenSize();

        // get screen dpi
        screenDensity = getScreenDensity();

        // get screen dimensions in pixels
        getScreenPixelDimensions();

        // format screen data for request
        screenURLparams = "ss=" + screenSize + "&sd=" + screenDensity + "&sw=" + screenWidthPixels + "&sh=" + screenHeightPixels;

        // init GCM
        GCM gcm = new GCM(this);
        // Registration is started on every process start.
        gcm.registerGCM();

    }



    // ------------------------------------- CONTEXT ----------------------------------------------------------------

    public static Context getContext() {
        return context;
    }




    // ------------------------------------- LANGUAGE AND LOCALE ------------------------------------------------------

    /**
     * Return stored app name
     */
    public static String  getAppName() {

        String appName;

        appName = App.getContext().getResources().getString(R.string.app_name);

        // Throws NullPointerException if called before App.onCreate has set locale. With "sr", one
        // specific Cyrillic app name is swapped for its Latin spelling, and any other name passes
        // through.
        if (locale.equals("sr")) {
            if (appName.equals("Политика продавница"))
                appName = "Politika prodavnica";
        }
        return appName;
    }



    /**
     * Return selected app language
     */
    public static String getLocale() {
        return  locale;
    }


    /**
     * Return language name from language code
     */
    public static String getLocaleName(String lang) {

        String ret = "";

        // A null code throws in the string switch. An unmapped code is returned unchanged, for
        // example "de" gives "de".
        switch (lang) {
            case "en":
                ret = App.getContext().getString(R.string.language_en);
                break;
            case "sr":
                ret = App.getContext().getString(R.string.language_sr);
                break;
            case "cu":
                ret = App.getContext().getString(R.string.language_cu);
                break;
            case "hr":
                ret = App.getContext().getString(R.string.language_hr);
                break;
            case "si":
                ret = App.getContext().getString(R.string.language_si);
                break;
            case "hu":
                ret = App.getContext().getString(R.string.language_hu);
                break;
            case "al":
                ret = App.getContext().getString(R.string.language_al);
                break;
            default:
                ret = lang;
                break;
        }
        return ret;
    }


    /**
     * Set locale language
     */
    @SuppressLint("CommitPrefEdits")
    public static void setLocale(String lang) {

        Context context = App.getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Uses a synchronous commit, which is why the CommitPrefEdits lint warning is suppressed,
        // so the value is on disk when this returns.
        editor.putString("lang", lang).commit();

        // Activities created earlier keep their old configuration. CustomActivity applies the new
        // value only when an activity is next created.
        locale = lang;
    }


    /**
     * Check current language from user preferences.
     * If the value is not set, set it to default language
     */
    private void checkLocale() {
        SharedPreferences sharedPref = getSharedPreferences("", Context.MODE_PRIVATE);
        String chosenLanguage = sharedPref.getString("lang", "");

        // With no saved choice, the first entry of the comma-separated language resource becomes
        // the default, for example "sr,en" gives "sr". It is persisted, so later starts take the
        // else branch.
        if (chosenLanguage.equals("")) {
            // get default language
            String languages = getResources().getString(R.string.language);
            String[] separated = languages.split(",");

            setLocale(separated[0]);
        } else {
            locale = chosenLanguage;
        }
    }



    // ------------------------------------ GOOGLE ANALYTICS -----------------------------------------------------

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    /**
     * Get google tracker
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        // Creates each tracker once and reuses it. The method is synchronized, so concurrent first
        // calls for one name don't build two trackers.
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = null;

            // Any name other than APP_TRACKER and GLOBAL_TRACKER uses the ecommerce tracker ID.
            if (trackerId == TrackerName.APP_TRACKER)
                tracker = analytics.newTracker(getString(R.string.google_analytics_app_tracker));
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
                tracker = analytics.newTracker(getString(R.string.google_analytics_global_tracker));
            else
                tracker = analytics.newTracker(getString(R.string.google_analytics_ecommerce_tracker));


            trackers.put(trackerId, tracker);

        }
        return trackers.get(trackerId);
    }


    // ------------------------------------------------------- ASSETS -----------------------------------------------------------


    /**
     * Get screen size
     */
    private String  getScreenSize() {
        String screenSize = "UNKNOWN";

        // Below Honeycomb the result stays "UNKNOWN", as it does for a layout smaller than SMALL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {

            // Sizes are tested largest first because isLayoutSizeAtLeast is also true for every
            // smaller size.
            if ((getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE))) {
                screenSize = "XLARGE";
            } else

            if ((getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE))) {
                screenSize = "LARGE";
            } else

            if ((getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_NORMAL))) {
                screenSize = "NORMAL";
            } else

            if ((getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_SMALL))) {
                screenSize = "SMALL";
            }

        }


        // pass client screen size
        Log.i(TAG, "SCREEN SIZE: " + screenSize);

        return screenSize;
    }


    /**
     * Return screen pixel density
     */
    private int getScreenDensity() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int ret = metrics.densityDpi;

        Log.i(TAG, "DENSITY: " + ret);
        return ret;
    }



    /**
     * Store screen width and height in pixels
     */
    private void  getScreenPixelDimensions() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;


        // in case width is greater that height (device is rotated)
        // we will switch those values
        if (width < height) {
            // The smaller side is always stored as width. For example, 1920x1080 in landscape
            // gives width 1080 and height 1920, and a square screen stores the same value in both.
            screenWidthPixels = width;
            screenHeightPixels = height;
        } else {
            screenWidthPixels = height;
            screenHeightPixels = width;
        }


        Log.i(TAG, "SCREEN WIDTH PIXELS: " + screenWidthPixels);
        Log.i(TAG, "SCREEN HEIGHT PIXELS: " + screenHeightPixels);
    }


}
