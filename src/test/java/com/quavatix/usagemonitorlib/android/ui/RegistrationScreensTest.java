/*
 * Tests the sign-in screen opened from an explicit intent, as the home screen opens it, against a
 * server started with its default data. submit fills in the form and clicks register without
 * waiting. Each test then follows what the screen does: it may start device selection, whose
 * result the test hands back; show an error dialog; or open a help screen that composes an e-mail.
 * The last test drives the progress dialog helper directly on the sign-in screen.
 */
package com.quavatix.usagemonitorlib.android.ui;

import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.androidui.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sign-in screen as the home screen opens it, with the screens it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationScreensTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private ActivityController<SignInActivity> signIn;

    @Before
    public void openSignIn() throws Exception {
        // No extra data: the server's default data holds the accounts these tests sign in with.
        server.start();
        signIn = Robolectric.buildActivity(SignInActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)).setup();
    }

    @Test
    public void memberWithSeveralDevicesChoosesThisOneAndIsRegistered() throws Exception {
        // The server data lists several devices for this account, so sign-in must ask which one
        // this is.
        submit("ben@example.com", "ben-pass-2");
        Intent request = awaitStarted(signIn.get());
        assertEquals(SelectDeviceActivity.class.getName(), request.getComponent().getClassName());
        // Sign-in is paused and stopped, as it would be while the selection screen covers it.
        signIn.pause().stop();

        Activity select = Robolectric.buildActivity(SelectDeviceActivity.class, request).setup().get();
        assertEquals("Which of your devices is this?", ((TextView) select.findViewById(R.id.titleText)).getText().toString());
        ((RadioGroup) select.findViewById(R.id.radioGroup)).check(1);
        select.findViewById(R.id.button).performClick();
        // The choice comes back in the result intent under EXTRA_SELECTED_OPTION, as the option's
        // label text.
        assertEquals("Ben's tablet", shadowOf(select).getResultIntent().getStringExtra("EXTRA_SELECTED_OPTION"));

        // The selection result goes back to sign-in for the request that started it, then sign-in
        // restarts and resumes to complete registration.
        shadowOf(signIn.get()).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        signIn.restart().resume();
        waitFor(signIn.get()::isFinishing);
        // A successful registration through device selection ends with RESULT_FIRST_USER as the
        // screen's result code.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(signIn.get()).getResultCode());
        assertTrue(UMSDK.isUserRegistered());
    }

    @Test
    public void wrongPasswordIsExplainedAndTheFormCanBeSentAgain() throws Exception {
        submit("anna@example.com", "not-her-password");
        // The button is disabled while the request runs, so its being enabled again means the
        // failure has been handled.
        waitFor(() -> signIn.get().findViewById(R.id.RegisterButton).isEnabled());

        assertEquals(ResourceStrings.getString(R.string.register_errormessage_invalidcredentials),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(signIn.get().isFinishing());
        assertFalse(UMSDK.isUserRegistered());
    }

    @Test
    public void invalidEmailIsNotSent() {
        // The address has no '@', so the form is rejected locally and the dialog shows without
        // waiting for any request.
        submit("anna.example.com", "anna-pass-1");

        assertEquals(ResourceStrings.getString(R.string.register_email_address_not_valid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Unlike a valid submit, a rejected form leaves the button enabled.
        assertTrue(signIn.get().findViewById(R.id.RegisterButton).isEnabled());
    }

    @Test
    public void helpBeforeRegistrationWritesToSupport() throws Exception {
        signIn.get().findViewById(R.id.RegisterHelpButton).performClick();
        Intent request = shadowOf(signIn.get()).getNextStartedActivity();
        assertEquals(RegistrationHelpActivity.class.getName(), request.getComponent().getClassName());

        Activity help = Robolectric.buildActivity(RegistrationHelpActivity.class, request).setup().get();
        help.findViewById(R.id.RegHelpSupportEmailButton).performClick();
        Intent email = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The address must be the pre-registration support address from resources, followed by '?'
        // and a query part.
        assertTrue(email.getDataString().startsWith("mailto:" + help.getString(R.string.pre_registration_support_email) + "?"));
    }

    @Test
    public void progressDismissedRightAfterItIsShownDoesNotStay() {
        // Show and dismiss are called back to back before the looper runs, so both are still
        // pending when it idles.
        ProgressDialogFragment.Companion.showProgress(signIn.get(), "Setting up", "zc_progress_dialog");
        ProgressDialogFragment.Companion.dismissProgress(signIn.get(), "zc_progress_dialog");
        shadowOf(Looper.getMainLooper()).idle();

        // After idling, no fragment may remain under the tag, so the dismissal must win over the
        // show that was still pending.
        assertNull(signIn.get().getSupportFragmentManager().findFragmentByTag("zc_progress_dialog"));
    }

    /**
     * Fills both fields and clicks register, then returns without waiting for the outcome.
     */
    private void submit(String email, String password) {
        ((EditText) signIn.get().findViewById(R.id.EmailAddressText)).setText(email);
        ((EditText) signIn.get().findViewById(R.id.PasswordText)).setText(password);
        signIn.get().findViewById(R.id.RegisterButton).performClick();
    }
}
