/*
 * Tests of the user screen inside ActMain: login and logout, logout with a made-up token,
 * registration, password reset, and access codes redeemed logged out or logged in. Results are
 * checked through toasts, a dialog's error text, the saved token, and whether the storefront then
 * starts the reader for the issue a code unlocked. setUp waits for the storefront fragment in the
 * container, so every test starts there and switches screens through the drawer. The form dialogs
 * share the tag "dialog", and each is submitted with its own view's button_register.
 */
package io.valralor.android.dev.user;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import io.valralor.android.backend.Backend;
import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.Wait;
import io.valralor.android.dev.reader.ActReader;
import io.valralor.android.dev.settings.FragSettings;
import io.valralor.android.dev.storefront.FragStorefront;
import io.valralor.android.mwDev.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 (login, logout) and 14 (password reset, registration, access codes) from the user screen. */
@RunWith(RobolectricTestRunner.class)
public class FragUserTest {

    private ActMain act;

    @Before
    public void setUp() {
        Backend.start();
        act = Robolectric.buildActivity(ActMain.class).setup().get();
        // The storefront is the first screen, and waiting for it gives every test a known starting
        // fragment.
        Wait.until(() -> shown() instanceof FragStorefront);
    }

    private Fragment shown() {
        // The fragment currently in the container, which the drawer replaces on each pick.
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps drawer item index (0 store 10, 1 user 11) and returns the view of the screen it shows. */
    private View pick(int index, Class<?> screen) {
        Fragment drawer = act.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) drawer.getView();
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
        // Waits until the container holds the requested class with its view created. The view is
        // returned as is, so later lookups in it see that screen's current state.
        Wait.until(() -> screen.isInstance(shown()) && shown().getView() != null);
        return shown().getView();
    }

    private DialogFragment dialog() {
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** Clicks a button of the user screen and returns the view of the dialog it opens. */
    private View open(View user, int button) {
        user.findViewById(button).performClick();
        // The dialog shows asynchronously, and the wait ends once the fragment tagged "dialog" has
        // its view.
        Wait.until(() -> dialog() != null && dialog().getView() != null);
        return dialog().getView();
    }

    private static View fill(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
        return v;
    }

    /** Fills the e-mail and password fields (and the code, if given) and clicks the form's button. */
    private static void send(View v, int button, String email, String password, String code) {
        // A null argument leaves a field as it is, while an empty string clears it, which the
        // tests use to provoke the empty-field errors.
        if (email != null) fill(v, R.id.edit_email, email);
        if (password != null) fill(v, R.id.edit_password, password);
        if (code != null) fill(v, R.id.edit_access_code, code);
        v.findViewById(button).performClick();
    }

    private void waitForError(View d, int... codes) {
        // The expected text is each code's string followed by a space, and both sides are trimmed.
        // For 813 and 815, the error view must read the two strings in that order separated by one
        // space.
        StringBuilder s = new StringBuilder();
        for (int c : codes) s.append(act.getString(c)).append(" ");
        TextView error = d.findViewById(R.id.registration_error);
        Wait.until(() -> error.getText().toString().trim().equals(s.toString().trim()));
    }

    private void waitForToast(int text) {
        Wait.until(() -> act.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void waitForSuccess() {
        Wait.until(() -> dialog() == null);
        // Success means the dialog has closed and the latest toast is user_registration_success.
        assertEquals(act.getString(R.string.user_registration_success), ShadowToast.getTextOfLatestToast());
    }

    private static String fresh() {
        // System.nanoTime makes each e-mail differ, so registrations do not meet earlier accounts.
        return "new" + System.nanoTime() + "@example.com";
    }

    /** Taps issue udid in the storefront; a downloadable issue starts the reader. */
    private void assertOpensReader(int udid) {
        AbsListView list = shown().getView().findViewById(android.R.id.list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == udid) list.performItemClick(null, i, udid);
        }
        // started is null when nothing was started, so a locked issue fails the assertion with a
        // null class name.
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(ActReader.class.getName(), started == null ? null : started.getComponent().getClassName());
    }

    @Test
    public void loginKeepsTokenLogoutForgetsIt() {
        View user = pick(1, FragUser.class);
        // Empty fields give the error_enter_email_and_password toast.
        send(user, R.id.button_login, "", "", null);
        assertEquals(act.getString(R.string.error_enter_email_and_password), ShadowToast.getTextOfLatestToast());
        send(user, R.id.button_login, "reader@example.com", "wrong1", null);
        // A wrong password gives the 804 toast and leaves the token empty.
        waitForToast(R.string.error_login_804);
        assertEquals("", UserAuth.getToken(act));

        send(user, R.id.button_login, "reader@example.com", "secret1", null);
        // A good login switches the container back to the storefront and keeps a token.
        Wait.until(() -> shown() instanceof FragStorefront);
        assertEquals(act.getString(R.string.user_you_are_logged_in), ShadowToast.getTextOfLatestToast());
        assertNotEquals("", UserAuth.getToken(act));

        View logout = pick(1, FragUser.class).findViewById(R.id.logout_overlay);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.findViewById(R.id.button_logout).performClick();
        // The overlay turning GONE marks the logout as done, and the token is cleared by then.
        Wait.until(() -> logout.getVisibility() == View.GONE);
        assertEquals("", UserAuth.getToken(act));
    }

    @Test
    public void logoutOfAStaleSessionEndingIn801CountsAsLoggedOut() {
        // With the made-up token "stale", logout still hides the overlay and clears the saved
        // token.
        UserAuth.saveToken(act, "stale", UserAuth.TYPE_CLASSIC);
        View logout = pick(1, FragUser.class).findViewById(R.id.logout_overlay);
        logout.findViewById(R.id.button_logout).performClick();
        Wait.until(() -> logout.getVisibility() == View.GONE);
        assertEquals("", UserAuth.getToken(act));
    }

    @Test
    public void registerLogInAndRedeemCodeLoggedIn() {
        String email = fresh();
        View user = pick(1, FragUser.class);
        // The register dialog's own button_register submits it, while the user screen's button of
        // the same id only opens the dialog.
        send(open(user, R.id.button_register), R.id.button_register, email, "secret9", null);
        waitForSuccess();

        send(user, R.id.button_login, email, "secret9", null);
        Wait.until(() -> shown() instanceof FragStorefront);
        // Logged in, the access-code dialog needs only the code, and BUNDLE-ALL then lets issue
        // 104 open in the reader.
        send(open(pick(1, FragUser.class), R.id.button_access_code_logged), R.id.button_register, null, null, "BUNDLE-ALL");
        waitForSuccess();
        pick(0, FragStorefront.class);
        assertOpensReader(104);
    }

    @Test
    public void accessCodeLoggedOutMakesTheAccountAndItsIssueDownloadable() {
        String email = fresh();
        View user = pick(1, FragUser.class);
        // Logged out, the access-code dialog takes e-mail, password and code together, and
        // PROMO-102 creates the account and makes issue 102 open.
        send(open(user, R.id.button_access_code), R.id.button_register, email, "secret9", "PROMO-102");
        waitForSuccess();

        send(user, R.id.button_login, email, "secret9", null);
        Wait.until(() -> shown() instanceof FragStorefront);
        assertOpensReader(102);
    }

    @Test
    public void passwordResetRefusesEmptyAndUnknownEmail() {
        View user = pick(1, FragUser.class);
        View d = open(user, R.id.button_password_reset);
        // An empty e-mail puts error_login_824 in the dialog, while an unknown e-mail gets the
        // same text as a toast.
        send(d, R.id.button_register, "", null, null);
        waitForError(d, R.string.error_login_824);
        send(d, R.id.button_register, fresh(), null, null);
        waitForToast(R.string.error_login_824);
        send(d, R.id.button_register, "reader@example.com", null, null);
        // A known e-mail closes the dialog.
        Wait.until(() -> dialog() == null);
    }

    /** Closes the dialog at once, before a reply that may already wait in the looper. */
    private void closeDialog() {
        dialog().dismiss();
        // executePendingTransactions removes the dialog at once, so a reply already queued finds
        // it gone.
        act.getSupportFragmentManager().executePendingTransactions();
    }

    /** Replies that come after the user closed the dialog or left the screen still take effect. */
    @Test
    public void repliesAfterTheDialogOrScreenClosed() {
        String email = fresh();
        View user = pick(1, FragUser.class);
        send(open(user, R.id.button_password_reset), R.id.button_register, "reader@example.com", null, null);
        closeDialog();
        // With the dialog closed, the reset's reply shows only in the log under
        // FragUserPasswordReset, as "no error".
        Wait.until(() -> ShadowLog.getLogsForTag("FragUserPasswordReset").stream().anyMatch(l -> l.msg.equals("no error")));
        send(open(user, R.id.button_access_code), R.id.button_register, email, "secret9", "PROMO-102");
        closeDialog();
        waitForToast(R.string.user_registration_success);

        send(user, R.id.button_login, email, "secret9", null);
        // Leaving for settings right after sending the login: the reply still saves the token and
        // shows its toast, and the settings screen stays in place.
        act.onNavigationDrawerItemSelected(12);
        act.getSupportFragmentManager().executePendingTransactions();
        waitForToast(R.string.user_you_are_logged_in);
        assertNotEquals("", UserAuth.getToken(act));
        assertTrue(shown() instanceof FragSettings);

        send(open(pick(1, FragUser.class), R.id.button_access_code_logged), R.id.button_register, null, null, "BUNDLE-ALL");
        closeDialog();
        waitForToast(R.string.user_registration_success);

        // Logout is clicked and the screen left at once, and the wait confirms the token is
        // cleared anyway.
        pick(1, FragUser.class).findViewById(R.id.button_logout).performClick();
        act.onNavigationDrawerItemSelected(12);
        act.getSupportFragmentManager().executePendingTransactions();
        Wait.until(() -> UserAuth.getToken(act).equals(""));
    }

    @Test
    public void dialogsShowEveryErrorCodeOfTheReply() {
        View user = pick(1, FragUser.class);
        View d = open(user, R.id.button_register);
        // An empty e-mail gives error_enter_email_and_password. A three-letter password gives 813
        // and 815 together, so every code of one reply is shown.
        send(d, R.id.button_register, "", "secret9", null);
        waitForError(d, R.string.error_enter_email_and_password);
        send(d, R.id.button_register, "reader@example.com", "abc", null);
        waitForError(d, R.string.error_login_813, R.string.error_login_815);
        dialog().dismiss();

        d = open(user, R.id.button_access_code);
        send(d, R.id.button_register, "reader@example.com", "", "PROMO-102");
        waitForError(d, R.string.error_enter_email_and_password);
        // An empty code gives error_access_code_empty. A wrong password with an unknown code gives
        // 804 and 821, and the used code USED-104 gives 822.
        send(d, R.id.button_register, "reader@example.com", "secret1", "");
        waitForError(d, R.string.error_access_code_empty);
        send(d, R.id.button_register, "reader@example.com", "wrong1", "NO-SUCH");
        waitForError(d, R.string.error_login_804, R.string.error_login_821);
        send(d, R.id.button_register, "reader@example.com", "secret1", "USED-104");
        waitForError(d, R.string.error_login_822);
    }
}
