/*
 * Robolectric tests that drive LoginActivity the way a user would: type a user name and password,
 * click login, then check the outcome. The two helpers carry every test; signIn returns the
 * activity so a test can wait on its reply, and nextActivity reads which screen it opened.
 * session() and waitFor are not declared here or statically imported, so they come from AppTest.
 * The checks cover the next screen, the toasts and dialogs shown, and the values kept in the
 * session preferences.
 */
package com.melretia;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.melretia.activity.HomeActivity;
import com.melretia.activity.LoginActivity;
import com.melretia.activity.R;
import com.melretia.utility.LogoutUtils;
import com.melretia.webservice.WebConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {

    /**
     * setup() runs the activity through its create, start and resume steps, so the views exist
     * before the fields are filled and the button is clicked.
     */
    private LoginActivity signIn(String userName, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_username)).setText(userName);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    /**
     * Robolectric removes the intent it returns, so a second call gives the next one; it gives
     * null when no activity was started.
     */
    private static Intent nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void goodCredentialsReachHomeAndKeepTheSession() throws Exception {
        final LoginActivity activity = signIn("retailer1", "secret2");
        // The login reply comes back asynchronously, so the checks below run only after the
        // activity has finished.
        waitFor(() -> activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        assertTrue(LogoutUtils.isRetailer(session()));
        assertEquals("retailer1", session().getString("sp_username", ""));
        assertEquals("101", session().getString("sp_outlet_id", ""));
        assertTrue(session().getString("sp_userlogin_response", "").contains("Asha"));

        // A fresh LoginActivity with the stored session finishes at once and opens Home without
        // showing the form.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextActivity(again).getComponent().getClassName());
    }

    @Test
    public void emptyFieldIsRefused() {
        // The password is blank, so the refusal toast is shown and no activity is started, which
        // is why nextActivity gives null.
        LoginActivity activity = signIn("employee1", "");
        assertEquals(activity.getString(R.string.login_blank_message), ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextActivity(activity));
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        final LoginActivity activity = signIn("employee1", "wrong");
        // Waits for the error dialog, because the server's reply arrives asynchronously.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Invalid user name or password", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(!activity.isFinishing());
        assertTrue(!LogoutUtils.isLogin(session()));
    }

    @Test
    public void invalidTokenReplySignsOut() throws Exception {
        final LoginActivity activity = signIn("employee1", "secret1");
        waitFor(() -> activity.isFinishing());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // Given the not-valid-token code, isTokenInvaild returns true and leaves a dialog behind;
        // its positive button carries out the sign-out.
        assertTrue(LogoutUtils.isTokenInvaild(home, WebConfig.TOKEN_NOT_VALID));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the session and the finishing
        // state are checked only after it has happened.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(!LogoutUtils.isLogin(session()));
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextActivity(home).getComponent().getClassName());
    }
}
