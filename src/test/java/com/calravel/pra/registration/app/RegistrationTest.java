/*
 * Tests the registration screen and its presenter against the test server. It covers the hand-over
 * from the initial activity, form validation, email registration, anonymous skip, third-party
 * sign-in, and the dialogs shown for a taken email or an unreachable service. Activity tests open
 * RegistrationActivity, wait until the form or an error dialog appears, drive its views, wait for
 * it to finish with RESULT_OK, and then check the stored credentials against the API. Presenter
 * tests give PresenterImpl a proxy view that records every non-getter call in calls; expect()
 * requires exactly showProgress, one outcome, then hideProgress. Setting RbmApi.config.baseUrl to
 * a closed port or an unknown path makes the service unreachable.
 */
package com.calravel.pra.registration.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calravel.AppTestBase;
import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.pra.registration.Registration;
import com.calravel.rbm.AuthenticationException;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.RbmCredentials;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.SavedValues;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends AppTestBase {

    /**
     * Method names the proxy view received, each with its first argument appended when that
     * argument is a String; cleared by expect().
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * What the proxy answers for getEmail and getPassword; any other getter answers "A".
     */
    private String email, pw;

    private static String mail() {
        // A random address, so each registration uses an email the server has not seen.
        return UUID.randomUUID() + "@example.com";
    }

    private static String closedPort() throws Exception {
        // Binding port 0 picks a free port, and the socket is closed before returning, so nothing
        // listens at the returned URL afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    /** The showing dialog other than the progress one, or null. */
    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Any other showing dialog is cast to AlertDialog.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : (AlertDialog) d;
    }

    private RegistrationActivity open() {
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The skip button appears with the form; an alert appears instead when the service cannot
        // be reached, as in the second open() of the first test.
        waitFor(() -> a.findViewById(R.id.skip) != null || alert() != null);
        return a;
    }

    private void finishedOk(RegistrationActivity a) {
        waitFor(a::isFinishing);
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void initialOpensRegistrationFormAsServerSays() throws Exception {
        // InitialActivity starts registration for a result, and the form then shows skip and
        // Google sign-in but hides Facebook.
        Intent next = shadowOf(Robolectric.buildActivity(InitialActivity.class).setup().get())
                .getNextStartedActivityForResult().intent;
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        RegistrationActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.skip).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_with_google).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.login_with_facebook).getVisibility());

        // With the base URL unreachable, the next open() ends in the service-unavailable alert.
        RbmApi.config.baseUrl = closedPort();
        open();
        assertEquals(app.getString(R.string.registration_service_unavailable), shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void submitValidatesThenRegistersAndStoresCreds() throws Exception {
        RegistrationActivity a = open();
        TextView mail = a.findViewById(R.id.email), pass = a.findViewById(R.id.password);
        mail.setText("bad");
        // One click reports both fields at once; the empty password gets its own message.
        a.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.registration__error_invalid_email), mail.getError().toString());
        assertEquals("Can't be empty", pass.getError().toString());
        String e = mail();
        mail.setText(e);
        // Cleared by hand so the assertNull below shows a valid email raises no new error.
        mail.setError(null);
        pass.setText("abc");
        // The IME done action submits like the login button; the three-character password is
        // rejected, so the progress dialog never shows and no user is authorized.
        pass.onEditorAction(IME_ACTION_DONE);
        assertNull(mail.getError());
        assertEquals("Password is too short", pass.getError().toString());
        assertFalse("nothing sent", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(app.model().isRbmUserAuthorized());

        pass.setText("abcd");
        // The Enter key also submits, and four characters pass validation.
        pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        finishedOk(a);
        assertEquals(e, SavedValues.getUserLogin());
        assertTrue(app.model().isRbmUserAuthorized());
        // checkCredentials throws when the server refuses, so returning normally proves the stored
        // login and password were registered.
        app.model().getRbmApi().checkCredentials(new RbmCredentials(e, "abcd"));
        Station s = app.model().getLiveStations().get(0);
        List<StationLayout> shown = app.model().getLiveStationLayouts(s);
        // The last layout of the first live station becomes authenticated after registration, and
        // its one segment loads.
        StationLayout members = shown.get(shown.size() - 1);
        assertEquals(StationLayout.AuthenticateMode.displayAuthenticated, members.getAuthenticateMode());
        assertEquals(1, app.model().loadSegments(s, members).size());
    }

    @Test
    public void takenEmailOffersPasswordReset() {
        RegistrationActivity a = open();
        ((TextView) a.findViewById(R.id.email)).setText("taken@example.com");
        TextView pass = a.findViewById(R.id.password);
        pass.setText("other");
        pass.onEditorAction(IME_ACTION_DONE);
        // A taken email brings an alert naming it; its positive button opens an https page with
        // ACTION_VIEW, and the form stays open.
        waitFor(() -> alert() != null);
        assertTrue(shadowOf(alert()).getMessage().toString().contains("taken@example.com"));
        alert().getButton(BUTTON_POSITIVE).performClick();
        idle();
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https", browse.getData().getScheme());
        assertFalse(a.isFinishing());
    }

    @Test
    public void skipRegistersAnonymously() throws Exception {
        RegistrationActivity a = open();
        a.findViewById(R.id.skip).performClick();
        finishedOk(a);
        // Skipping still stores credentials, and the server accepts them.
        app.model().getRbmApi().checkCredentials(app.model().registration().getCreds().get());
    }

    @Test
    public void thirdPartyUserIsRegisteredWithPasswordOtherThanEmail() throws Exception {
        RegistrationActivity a = open();
        // Null user details show the service-unavailable alert instead of registering.
        a.onUserFound(null, null, null);
        assertEquals(app.getString(R.string.registration_service_unavailable), shadowOf(alert()).getMessage().toString());
        String e = mail();
        a.onUserFound(e, "Ann", "Lee");
        finishedOk(a);
        RbmCredentials stored = app.model().registration().getCreds().get();
        assertEquals(e, stored.login);
        app.model().getRbmApi().checkCredentials(stored);
        // The stored password is not the email: logging in with the email as password is refused.
        assertThrows(AuthenticationException.class, () -> app.model().getRbmApi().checkCredentials(new RbmCredentials(e, e)));
    }

    private PresenterImpl presenter() {
        return new PresenterImpl((Registration.View) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Registration.View.class}, (p, m, args) -> {
                    String n = m.getName();
                    // Getters answer from the fields; every other call is recorded and returns
                    // null.
                    if (n.startsWith("get")) return n.equals("getEmail") ? email : n.equals("getPassword") ? pw : "A";
                    // args is null for calls without arguments, so it is checked before args[0] is
                    // read.
                    calls.add(n + (args != null && args[0] instanceof String ? args[0] : ""));
                    return null;
                }));
    }

    private void expect(Runnable action, String outcome) {
        calls.clear();
        action.run();
        // The presenter finishes off the calling thread, so the test waits for hideProgress. The
        // whole list must then match exactly, so any extra view call fails.
        waitFor(() -> calls.contains("hideProgress"));
        assertEquals(List.of("showProgress", outcome, "hideProgress"), calls);
    }

    @Test
    public void presenterRegisterOutcomes() throws Exception {
        PresenterImpl p = presenter();
        pw = "abcd";
        // Each row is a base URL, a fresh email and the expected outcome: the first URL yields the
        // reset prompt even for an unused email, while an unknown path and a closed port both
        // report the service unavailable.
        String[][] cases = {{server.root() + "/rbm/users/me?", mail(), "showResetPasswordPrompt"},
                {server.root() + "/none", mail(), "showErrorServiceUnavailable"},
                {closedPort(), mail(), "showErrorServiceUnavailable"}};
        for (String[] c : cases) {
            RbmApi.config.baseUrl = c[0];
            email = c[1];
            expect(p::onSubmitForm, c[2]);
        }
    }

    @Test
    public void presenterChecksStoredCreds() throws Exception {
        PresenterImpl p = presenter();
        SavedValues.setUserLogin("taken@example.com");
        SavedValues.setUserPassword("secret");
        // Stored credentials the server accepts skip the form; after the password is changed to a
        // wrong one, initialize shows the form instead.
        expect(p::initialize, "goSuccess");
        SavedValues.setUserPassword("wrong");
        expect(p::initialize, "displayForm");
    }
}
