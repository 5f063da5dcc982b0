/*
 * Robolectric tests of the comments screen for a user who has just registered and logged in. setUp
 * stores the new credentials in the default preferences, clears any token, sends a registration
 * request and then a login request, and waits for a token. Each test opens ActComments and waits
 * for the comment HTML that the activity loads into its WebView. The page's actions are called
 * through the same JavaScript interface object the page uses, and reload waits until the HTML
 * written to the WebView changes.
 */
package io.valralor.android.dev.comments;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.Wait;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.user.UserAuth;
import io.valralor.android.dev.user.UserPasswordEncryption;
import io.valralor.android.dev.workers.Downloader;
import io.valralor.android.dev.workers.LoginRequest;
import io.valralor.android.mwDev.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: comments of an article, as a freshly registered and logged-in user sees them. */
@RunWith(RobolectricTestRunner.class)
public class ActCommentsTest {

    /**
     * Set once in setUp; the other fields are filled by open.
     */
    private Context context;
    private ActComments activity;
    private WebView webView;
    private ViewFlipper flipper;

    @Before
    public void setUp() {
        Backend.start();
        context = RuntimeEnvironment.getApplication();
        // a new user: credentials stored as FragUser stores them, registered, then logged in as FragUser does
        String email = "comments-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // A random part in the address gives each run a new account, so registration does not meet
        // an earlier user.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("email", email)
                .putString("password", UserPasswordEncryption.encryptPassword(context, "secret-comments")).commit();
        // Cleared first, so the wait after login only passes once this login has stored a new
        // token.
        UserAuth.deleteToken(context);
        // Registration must come before login, because login needs the account to exist.
        send("registration");
        send("login");
        Wait.until(() -> !UserAuth.getToken(context).isEmpty());
    }

    private void send(String method) {
        // A one-element array, so the callbacks can set the flag from a lambda.
        final boolean[] done = {false};
        Downloader.getInstance(context).add(new LoginRequest<>(context.getString(R.string.url_backend) + method,
                UserAuth.TYPE_CLASSIC, null, response -> done[0] = true, error -> done[0] = true));
        Wait.until(() -> done[0]);
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(ActComments.class, intent).setup().get();
        webView = activity.findViewById(R.id.comments_webview);
        flipper = activity.findViewById(R.id.flipper);
        // Waits until the loaded HTML contains at least one comment block.
        Wait.until(() -> html().contains("class=\"comment\""));
    }

    private String html() {
        // Returns an empty string until the WebView has been loaded, so html() and reload can
        // compare before the first load.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private ActComments.JsInterfaceComments wai() {
        // The object registered under the name WAI, which the page's own markup calls.
        return (ActComments.JsInterfaceComments) shadowOf(webView).getJavascriptInterface("WAI");
    }

    /** Runs a page action and waits for the page to be written again. */
    private void reload(Runnable action) {
        String before = html();
        action.run();
        // The action must change the HTML; otherwise Wait.until fails after its 15 seconds.
        Wait.until(() -> !html().equals(before));
    }

    private int votes(String kind, int commentId) {
        // Reads the count shown in the vote link: in markup like WAI.votePlus(3)">7<, the result
        // is 7.
        Matcher m = Pattern.compile("WAI\\.vote" + kind + "\\(" + commentId + "\\)\">(\\d+)<").matcher(html());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void clickSend() {
        activity.findViewById(R.id.comment_send).performClick();
        // A fixed pause rather than a wait, because a refused send leaves the page unchanged.
        Wait.idle(300);
    }

    @Test
    public void readSortVoteAndReplyFromTheReadersMenu() throws Exception {
        ActReader reader = Robolectric.buildActivity(ActReader.class,
                new Intent(context, ActReader.class).putExtra("id", 101L)).setup().get();
        // The menu is only used once the reader has loaded its issue.
        Wait.until(() -> reader.issue != null);
        shadowOf(reader).clickMenuItem(R.id.ic_comments);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        // The comments screen is started for article 1011 of issue 101.
        assertEquals(1011L, intent.getLongExtra("id", 0));
        open(intent);

        // read: author, subject, date, body and votes; newest first with the date button selected
        String page = html();
        assertTrue(page.contains("file:///android_asset/css_comments.css"));
        assertTrue(page.contains("<div class=\"author\">Marko Writer</div>"));
        assertTrue(page.contains("<div class=\"subject\">Missing the map</div>"));
        assertTrue(page.contains("<div class=\"date\">"));
        assertTrue(page.contains("A map would help."));
        assertEquals(5, votes("Plus", 1));
        // The selected sort button's image name ends in an underscore, as with sort_time_.png
        // here.
        assertTrue(page.contains("sort_time_.png") && page.indexOf(">Missing the map<") < page.indexOf("Great reportage"));

        // sort: each button selects its image and reorders
        reload(() -> wai().sort("plus"));
        assertTrue(html().contains("sort_plus_.png") && html().contains("sort_time.png"));
        assertTrue(html().indexOf("Great reportage") < html().indexOf(">Missing the map<"));
        reload(() -> wai().sort("minus"));
        assertTrue(html().contains("sort_minus_.png") && html().indexOf(">Missing the map<") < html().indexOf("Great reportage"));
        reload(() -> wai().sort("user"));
        // by user name: Ana Reader's comments before Marko Writer's
        assertTrue(html().contains("sort_person_.png") && html().indexOf("Great reportage") < html().indexOf(">Missing the map<"));

        // vote: plus counts, then a minus by the same user replaces it
        int plus = votes("Plus", 3), minus = votes("Minus", 3);
        reload(() -> wai().votePlus("3"));
        assertEquals(plus + 1, votes("Plus", 3));
        reload(() -> wai().voteMinus("3"));
        assertEquals(plus, votes("Plus", 3));
        assertEquals(minus + 1, votes("Minus", 3));

        // reply: the form is titled "Re: ..." and the reply lands under comment 2 of this article
        wai().reply("2");
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("Re: Missing the map", ((EditText) activity.findViewById(R.id.comment_subject)).getText().toString());
        // The random UUID makes the text unique, and the angle brackets check that the body is
        // escaped in the page.
        String text = "Behind the <old> fish market " + UUID.randomUUID();
        type(R.id.comment_text, text);
        reload(this::clickSend);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(html().contains("Behind the &lt;old&gt; fish market"));
        boolean underParent = false;
        // The private comments list is read by reflection to check the parent and article ids of
        // the stored reply.
        Field comments = ActComments.class.getDeclaredField("comments");
        comments.setAccessible(true);
        for (EntityComment c : ((EntityComments) comments.get(activity)).comments) {
            underParent |= c.body.contains(text) && c.parentCommentId == 2 && c.articleId == 1011;
        }
        assertTrue(underParent);
        assertEquals("", ((EditText) activity.findViewById(R.id.comment_text)).getText().toString());
    }

    @Test
    public void writeRefusesEmptySubjectOrTextAndBackLeavesTheForm() {
        open(new Intent(context, ActComments.class).putExtra("id", 1011L));

        // a reply to a reply keeps a single "Re: "
        wai().reply("3");
        assertEquals("Re: Missing the map", ((EditText) activity.findViewById(R.id.comment_subject)).getText().toString());
        // Back from the form returns to the list, the next Back leaves
        activity.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());

        // a new comment starts with an empty subject
        shadowOf(activity).clickMenuItem(R.id.ic_comment_form);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("", ((EditText) activity.findViewById(R.id.comment_subject)).getText().toString());
        // Snapshot used to prove that the refused sends below do not rewrite the page.
        String page = html();
        type(R.id.comment_text, "No subject");
        clickSend();
        assertEquals(context.getString(R.string.comment_empty_subject), ShadowToast.getTextOfLatestToast());
        type(R.id.comment_subject, "A subject");
        type(R.id.comment_text, "");
        clickSend();
        assertEquals(context.getString(R.string.comment_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(page, html());

        // write: subject and text are sent and the new comment is listed
        String text = "A new comment " + UUID.randomUUID();
        type(R.id.comment_text, text);
        reload(this::clickSend);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(html().contains(text) && html().contains("A subject"));

        // Back from the list, with the form closed, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
