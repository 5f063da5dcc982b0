/*
 * Bridge object whose @JavascriptInterface methods page scripts call to show toasts, open URLs,
 * email, video and galleries, and jump to a page. Each action becomes an Intent started from the
 * context given at construction. When startActivity throws ActivityNotFoundException, a toast is
 * shown on the UI thread instead. The gallery methods and jumpToPage go through the ActReader cast
 * from that context, so the context must be an ActReader or the constructor throws
 * ClassCastException.
 */
package io.valralor.android.dev.reader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import io.valralor.android.dev.gallery.ActGallery;
import io.valralor.android.dev.reader.Entities.EntityIssueGalleries;
import io.valralor.android.dev.reader.Entities.EntityIssuePageMarker;
import io.valralor.android.dev.reader.Entities.EntityIssuePageMarkersGalleryImage;
import io.valralor.android.mwDev.R;

import java.util.ArrayList;

class JSInterfaceReader {
    private static final String TAG = "JSInterfaceReader";
    private final Context context;
    private final ActReader activity;

    JSInterfaceReader(Context c) {
        context = c;
        activity = (ActReader)context;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        toast(toast);
    }

    /**
     * The page calls in on the JavaBridge thread, which has no Looper for a Toast: it shows on the
     * main thread.
     */
    private void toast(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void url(String url) {
        // Uri.parse accepts any string. If no app handles ACTION_VIEW for it, the catch turns the
        // failure into a toast.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            toast("Error opening URL!");
        }
    }

    @JavascriptInterface
    public void email(String emailAddr) {
        // Only the recipient is filled in; subject, body and cc stay null.
        boolean success = this.sendEMail(emailAddr, null, null, null);
        if (!success) toast(context.getString(R.string.error_opening_email));
    }

    @JavascriptInterface
    public void video(String videoPortal, String videoID) {
        Boolean success;
        // A portal of youtube goes to the YouTube app scheme with a web fallback. Any other portal
        // treats videoID as a full URL. Calling equals on videoPortal requires it to be non-null.
        if (videoPortal.equals("youtube")) {
            success = this.playYouTubeVideo(videoID);
        } else {
            success = this.playVideo(videoID);
        }
        if (!success) {
            toast(context.getString(R.string.error_opening_email));
        }
    }

    @JavascriptInterface
    public void gallery(String galPageNum, String markerArrPos) {
        // Both arguments are parsed to indexes into issue.pages and then that page's markers. They
        // must be numeric and in range, because parsing and lookup run before the try block.
        ArrayList<EntityIssuePageMarker> markers = activity.issue.pages.get(Integer.parseInt(galPageNum)).markers;
        ArrayList<EntityIssuePageMarkersGalleryImage> images = markers.get(Integer.parseInt(markerArrPos)).images;

        try {
            Intent intent = new Intent(context, ActGallery.class);
            intent.putExtra("images", images);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    @JavascriptInterface
    public void gallery2(int galleryID, int arrPos) {
        activity.issue.galleries.size();
        ArrayList<EntityIssueGalleries> galleries = activity.issue.galleries;
        // Opens only the first gallery whose id matches; with no match nothing is started.
        for (EntityIssueGalleries g: galleries) {
            if (galleryID == g.id) {
                Log.e(TAG, "FOUND gallery2 " + g.id);
                try {
                    Intent intent = new Intent(context, ActGallery.class);
                    intent.putExtra("images", g.images);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
                break;
            }
        }
    }

    @JavascriptInterface
    public void jumpToPage(int page) {
        // Passes the page number to the activity unchanged.
        activity.jumpToPage(page);
    }


    /**
     * Views the given string as a URI. Returns true only when startActivity succeeds.
     */
    private boolean playVideo(String videoID) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(videoID));
        try {
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    private boolean playYouTubeVideo(String videoID) {
        Boolean success = true;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            String videoUrl = "http://youtu.be/" + videoID;
            success = this.playVideo(videoUrl);
        }
        return success;
    }

    /**
     * Sends ACTION_SEND with type message/rfc822, so it resolves to apps that handle that type.
     * Returns false only when no activity can take it.
     */
    private boolean sendEMail(String to, String subject, String message, String cc) {
        boolean success = true;
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_TEXT, message);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_CC, cc);
        email.setType("message/rfc822");
        try {
            context.startActivity(email);
        } catch (ActivityNotFoundException e) {
            success = false;
        }
        return success;
    }

}
