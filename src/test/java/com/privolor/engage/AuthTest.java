/*
 * Drives AuthActivity's e-mail sign-in while no account can sign in. It checks that the screen
 * opens on its sign-in buttons and that the e-mail form appears on request. Empty fields must give
 * the fill-all-fields error without a sign-in attempt. Filled fields must lead, after the attempt,
 * to a different visible error, with the screen still open and the password field emptied.
 */
package com.privolor.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.privolor.feature.auth.AuthActivity;
import com.privolor.livewallpaperpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in (AuthActivity); with nobody signed in a sign-in fails and the screen says so. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    @Before
    public void setUp() throws Exception {
        // Started before each test and stopped after it, so every test gets a fresh host.
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void failedEmailSignInIsReportedOnTheScreen() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        TextView error = auth.findViewById(R.id.error_message);
        // The screen opens on its sign-in buttons: the e-mail form and the error line wait.
        assertEquals(View.GONE, auth.findViewById(R.id.email).getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        auth.findViewById(R.id.show_email_login).performClick();
        // The button reveals the whole e-mail form, which was hidden along with the error line.
        assertEquals(View.VISIBLE, auth.findViewById(R.id.email_login_layout).getVisibility());

        // Empty fields: asked to fill them, no sign-in tried.
        auth.findViewById(R.id.login).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        String fillAll = auth.getString(R.string.register_error_fill_all_fields);
        assertTrue(error.getText().toString().contains(fillAll));

        ((EditText) auth.findViewById(R.id.email)).setText("user@example.com");
        ((EditText) auth.findViewById(R.id.password)).setText("secret");
        auth.findViewById(R.id.login).performClick();
        // The attempt answers after the click returns, so this waits until the fill-all message is
        // replaced by a different visible one.
        Host.waitFor(() -> !error.getText().toString().contains(fillAll) && error.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(error.getText().toString().contains(fillAll));
        assertFalse("still on the sign-in screen", auth.isFinishing());
        // The password is emptied after the failure, so a retry needs it typed again.
        assertEquals("password cleared", "", ((EditText) auth.findViewById(R.id.password)).getText().toString());
    }
}
