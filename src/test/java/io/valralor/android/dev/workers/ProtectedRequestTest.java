/*
 * Checks how protected requests recover when the backend refuses them, using the stored e-mail and
 * password. A token the backend never issued gets HTTP 401; the client then logs in again and
 * repeats the request, both for loading an issue and for a POST that must carry its form body a
 * second time. Two more cases cover a JSON-RPC error reply, which ends in a toast with the app's
 * text for its code, and a refused re-login, which ends in the error_auth toast.
 */
package io.valralor.android.dev.workers;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.android.volley.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.Wait;
import io.valralor.android.dev.comments.ActComments;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.user.UserPasswordEncryption;
import io.valralor.android.mwDev.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProtectedRequestTest {

    private Context context;

    @Before
    public void setUp() {
        Backend.start();
        // storeLogin writes to this context's default preferences, so the activities built later
        // read the same login.
        context = RuntimeEnvironment.getApplication();
    }

    /** Stores the login the way FragUser does: e-mail and encrypted password. */
    private void storeLogin(String email, String password) {
        // commit() writes synchronously, so the login is in place before any request needs it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("email", email)
                .putString("password", UserPasswordEncryption.encryptPassword(context, password)).commit();
    }

    /** Opens an issue in the reader as the storefront does. */
    private ActReader openIssue(long id) {
        Intent intent = new Intent(context, ActReader.class).putExtra("id", id);
        return Robolectric.buildActivity(ActReader.class, intent).setup().get();
    }

    @Test
    public void staleTokenLogsInAgainAndRepeatsTheRequest() {
        storeLogin("reader@example.com", "secret1");
        // tokens only holds ids handed out by loggedIn, so api() answers this token with
        // error(401) and forces the re-login.
        UserAuth.saveToken(context, "stale-token", UserAuth.TYPE_CLASSIC);

        // issue 104 is priced and granted to reader@example.com only
        ActReader reader = openIssue(104);
        // issue stays null until a getIssue reply has been parsed, so this waits through the 401,
        // the re-login and the repeated request.
        Wait.until(() -> reader.issue != null);

        assertEquals(2, reader.issue.pages.size());
        // A changed, non-empty token shows that the re-login saved the token from the login reply.
        assertNotEquals("stale-token", UserAuth.getToken(context));
        assertNotEquals("", UserAuth.getToken(context));
    }

    @Test
    public void staleTokenRepeatsAStringPostWithItsBody() {
        storeLogin("reader@example.com", "secret1");
        UserAuth.saveToken(context, "stale-token", UserAuth.TYPE_CLASSIC);
        List<String> replies = new ArrayList<>();
        // Comments stay in the backend's memory for the whole JVM, so a random text makes sure a
        // match can only come from this run.
        String text = "Posted once " + UUID.randomUUID();
        // The queued request runs asynchronously. replies::add keeps each success body, and the
        // empty error listener means a failure only shows as the wait below never being met.
        Downloader.getInstance(context).add(new ProtectedStringRequest(context, Request.Method.POST,
                context.getString(R.string.url_backend) + "createComment", replies::add, error -> { }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends getParams as the POST form body, so the repeat must call it again
                // for createComment to receive the subject and text.
                Map<String, String> params = new HashMap<>();
                params.put("article_id", "1011");
                params.put("subject", "Pier");
                params.put("text", text);
                return params;
            }
        });

        // the marker of the repeat, then the reply to the repeated post
        Wait.until(() -> replies.size() == 2);
        // createComment stores the trimmed text as the comment's body and returns it, so the
        // second reply containing the text proves the body went out again.
        assertTrue(replies.get(1).contains(text));
    }

    @Test
    public void errorReplyIsShownAsItsMessage() {
        // issue 102 is priced and not granted: the backend answers error 830
        ActReader reader = openIssue(102);
        // The reader finishes when getIssue answers 830, so this waits until that reply has been
        // handled.
        Wait.until(reader::isFinishing);

        // The expected text is the app's resource for code 830, which ties the toast to the error
        // code the backend sent.
        assertEquals(context.getString(R.string.error_login_830), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoginEndsAtTheErrorListenerAfterOneRepeat() {
        // checkLogin answers 804 for this password, so every re-login fails.
        storeLogin("reader@example.com", "wrong-password");
        ActComments comments = Robolectric.buildActivity(ActComments.class,
                new Intent(context, ActComments.class).putExtra("id", 1011L)).setup().get();
        WebView webView = comments.findViewById(R.id.comments_webview);
        // Once the comments page has been loaded through loadDataWithBaseURL, the WAI interface
        // can be called.
        Wait.until(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);

        // voting needs a user: 401, login refused, one repeat without token, 401 again
        ((ActComments.JsInterfaceComments) shadowOf(webView).getJavascriptInterface("WAI")).votePlus("1");

        // rateComment needs a user, so the vote ends in the error listener, which shows the
        // error_auth string as the latest toast.
        Wait.until(() -> context.getString(R.string.error_auth).equals(ShadowToast.getTextOfLatestToast()));
    }
}
