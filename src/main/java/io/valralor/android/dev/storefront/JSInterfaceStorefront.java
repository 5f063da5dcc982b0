/*
 * Exposes methods that script in the storefront WebView calls to act on the app: setting the
 * storefront filter, opening links outside the app, and launching the issue reader or the web-page
 * reader. On API 17 and above only the @JavascriptInterface methods are callable from script, and
 * they run on the WebView's bridge thread, not the main thread, so Toasts are posted to the main
 * thread. The stored context must be an Activity, and filter needs it to be an ActMain.
 */
package io.valralor.android.dev.storefront;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.events.EventStorefront;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.readerWebPage.ActReaderWebPage;

public class JSInterfaceStorefront {
    final private static String TAG = "JSInterfaceStorefront";

    private final Context context;

    public JSInterfaceStorefront(Context c) {
        this.context = c;
    }


    /**
     * Stores the filter on the hosting ActMain, an empty string clearing it to null, then posts
     * EventStorefront on the app bus so that subscribers can read the new filterJSON.
     */
    @JavascriptInterface
    public void filter(String filter) {

        ActMain sfAct = (ActMain) context;
        if (filter.equals("")) {
            sfAct.filterJSON = null;
        } else {
            sfAct.filterJSON = filter;
        }

        App.bus.post(new EventStorefront());

    }



    /**
     * Hands the URL to whichever app handles it through an implicit ACTION_VIEW intent; clearing
     * component and selector keeps the intent implicit, and if no handler exists the user sees a
     * Toast instead of a crash.
     */
    @JavascriptInterface
    public void url(String url){

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            toast("Error opening URL!");
        }

    }





    /**
     * Starts ActReader with the issue id as a long extra under id, plus the preview flag, title
     * and subtitle.
     */
    @JavascriptInterface
    public void openIssue(long issueID, boolean isPreview, String title, String subtitle){

        Intent intent = new Intent(context, ActReader.class);
        intent.putExtra("id", issueID);
        intent.putExtra("preview", isPreview);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);

        context.startActivity(intent);

    }



    /**
     * Unlike openIssue, this passes the id extra as a String.
     */
    @JavascriptInterface
    public void openWebPage(String webpageID){

        Intent intent = new Intent(context, ActReaderWebPage.class);
        intent.putExtra("id", webpageID);

        context.startActivity(intent);

    }






    @JavascriptInterface
    public void ok(){

        Log.e(TAG, "OK clicked");

        toast("OK clicked");

    }



    /**
     * The page calls in on the JavaBridge thread, which has no Looper for a Toast: it shows on the
     * main thread.
     */
    private void toast(final String text) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }






}
