/*
 * Drives MainActivity through a Robolectric ActivityController as a fresh install would, against a
 * panel server that the TestSupport.Server rule runs for each test. main starts a screen,
 * awaitStarted reads it off main's shadow, and open pauses and stops main before building it. The
 * test clicks through the screen, then back hands its result to main and restarts and resumes it
 * so main picks its next step. The first test follows the whole first-run path to the home cards.
 * The second stops the panel after a device is chosen and checks that the failed registration
 * leaves no progress dialog behind.
 */
package com.quavatix.usagemonitorlib.android.ui;

import static com.quavatix.usagemonitor.android.TestSupport.idle;
import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.awaitStarted;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.onboarding.OnBoardingSetupActivity;
import com.quavatix.usagemonitorlib.android.ui.onboarding.OnBoardingWelcomeActivity;
import com.quavatix.usagemonitorlib.android.ui.onboarding.ZeroConfigGuidanceActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import server.PanelServer;

/**
 * The launcher screen on a fresh install, and the first-run flow it drives: automatic
 * registration, sign-in, the licence screens and onboarding, up to the home screen's cards.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {
    /**
     * The rule owns the server around each test; startServer only chooses the data it starts with.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    /**
     * Kept in a field so a test can stop the panel part way through a flow, as the
     * failed-registration test does.
     */
    private PanelServer panel;

    @Before
    public void startServer() throws Exception {
        // The fragment passed to copyData adds licence, terms and privacy-policy link members to
        // the copied server data before the server starts on it.
        panel = server.start(server.copyData("\"licenceUrl\": \"https://legal.example.invalid/licence\","
                + " \"termsUrl\": \"https://legal.example.invalid/terms\", \"privacyPolicyUrl\": \"https://legal.example.invalid/privacy\""));
    }

    @Test
    public void freshInstallShowsTheSplashThenSignInLicencesAndOnboardingLeadToTheStatusCards() throws Exception {
        // setup() runs create, start, post-create, resume and visible, so main is already in the
        // foreground when the first assertion runs.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Before registration only the splash logo shows, and the card list is INVISIBLE rather
        // than GONE; at the end of the flow the two swap.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.SplashScreenLogo).getVisibility());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.MainScreenCardView).getVisibility());

        // Automatic registration: the install referrer holds no registration, so the next source
        // needs permissions: the guidance explains them, they are refused, then no source is left.
        tapThrough(main, ZeroConfigGuidanceActivity.class, R.string.dialog_okay);
        // This is the request main made for the next source's permissions; its request code and
        // names are echoed back in the result below.
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        // Main is paused around the result, as it would be while the system permission prompt
        // covers it.
        main.pause();
        // One PERMISSION_DENIED entry per requested permission, so the result array lines up with
        // the names; for a request of 2 permissions this gives {DENIED, DENIED}.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        main.resume();
        // The dialog appears only after the refusal has been processed, so the test polls until it
        // both exists and is showing before pressing its button.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // After this button, the screen main starts is the sign-in screen awaited next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sign-in with the panel member's e-mail and password.
        Intent signIn = awaitStarted(main.get());
        // open pauses and stops main first, so main sits in the background the way an activity
        // covered by the sign-in screen would.
        SignInActivity signInScreen = (SignInActivity) open(main, signIn);
        ((EditText) signInScreen.findViewById(R.id.EmailAddressText)).setText("anna@example.com");
        ((EditText) signInScreen.findViewById(R.id.PasswordText)).setText("anna-pass-1");
        // Registration does not complete within the click, so the test waits for the screen to
        // finish itself instead of asserting at once.
        signInScreen.findViewById(R.id.RegisterButton).performClick();
        waitFor(signInScreen::isFinishing);
        assertTrue(UMSDK.isUserRegistered());
        // The sign-in screen's result code and data go back to main as the answer to the signIn
        // request, and main resumes to choose the licence screens.
        back(main, signIn, signInScreen);

        // Both licence screens, accepted.
        tapThrough(main, LicenceScreen1Activity.class, R.string.dialog_okay);
        // Only after both licence screens are tapped through does the SDK report the legal
        // documents as accepted.
        tapThrough(main, LicenceScreen2Activity.class, R.string.dialog_okay);
        assertTrue(UMSDK.haveLegalDocumentsBeenAccepted());

        // Onboarding: welcome, then setup, which asks for the monitoring permissions.
        tapThrough(main, OnBoardingWelcomeActivity.class, R.string.app_status_onboarding_button_label);
        // The setup screen is not tapped through like the welcome screen, because its permission
        // request has to be answered before it finishes.
        Intent setup = awaitStarted(main.get());
        assertEquals(OnBoardingSetupActivity.class.getName(), setup.getComponent().getClassName());
        Activity setupScreen = open(main, setup);
        // Clicks whichever shown view in the setup window carries this label text.
        click(setupScreen, R.string.app_status_permissions_button_label);
        ShadowActivity.PermissionsRequest monitoring = shadowOf(setupScreen).getLastRequestedPermission();
        // List equality compares element by element, so the setup screen must ask for exactly the
        // SDK's monitoring permissions in the same order.
        assertEquals(UMSDK.getAndroidPermissionsForMonitoring(), Arrays.asList(monitoring.requestedPermissions));
        // Granting in the shadow application makes later permission checks by the app succeed, not
        // only this one callback.
        shadowOf(setupScreen.getApplication()).grantPermissions(monitoring.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so this result reports every
        // permission as granted.
        setupScreen.onRequestPermissionsResult(monitoring.requestCode, monitoring.requestedPermissions,
                new int[monitoring.requestedPermissions.length]);
        back(main, setup, setupScreen);

        // Once setup's result is delivered, the terms count as agreed and main shows its cards in
        // place of the splash logo.
        assertTrue(UMSDK.areTermsAgreed());
        ListView cards = (ListView) main.get().findViewById(R.id.MainScreenCardView);
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.SplashScreenLogo).getVisibility());
        // At least one status card must be listed, not just an empty visible list.
        assertTrue(cards.getAdapter().getCount() > 0);
    }

    @Test
    public void failedRegistrationOfTheDeviceChosenDuringAutomaticRegistrationLeavesNoProgressShown() throws Exception {
        // The install-referrer broadcast is sent before main is built, so main finds a
        // registration in the referrer, and that leads to the device selection screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_medium=zeroconfig&utm_content=PRV-BEN-0002"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent select = awaitStarted(main.get());
        assertEquals(SelectDeviceActivity.class.getName(), select.getComponent().getClassName());
        Activity selectScreen = open(main, select);
        ((RadioGroup) selectScreen.findViewById(R.id.radioGroup)).check(1);
        selectScreen.findViewById(R.id.button).performClick();
        // The panel stops right after the choice, so the registration request for the chosen
        // device fails.
        panel.stop();
        back(main, select, selectScreen);

        // The failure moves automatic registration on to its next source.
        assertEquals(ZeroConfigGuidanceActivity.class.getName(), awaitStarted(main.get()).getComponent().getClassName());
        // Drains queued work so that any pending dismissal of the progress dialog has run before
        // the fragment lookup.
        idle();
        // The tag must be the one the registration code shows its progress dialog under; a
        // fragment still found here would mean the indicator stayed on screen.
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("registration_progress_dialog"));
        assertFalse(UMSDK.isUserRegistered());
    }

    /** Opens the started screen on top of main. */
    private static Activity open(ActivityController<MainActivity> main, Intent intent) throws Exception {
        // Pausing and then stopping main matches an activity being covered by another; back
        // reverses this with restart and resume.
        main.pause().stop();
        return UiTestSupport.open(intent);
    }

    /** Opens the next screen main starts, of the given class, and taps through it back to main. */
    private static void tapThrough(ActivityController<MainActivity> main, Class<? extends Activity> expected, int buttonTextId)
            throws Exception {
        // Waits until main has started something; the intent is consumed from main's shadow, so
        // each call sees the next screen in turn.
        Intent intent = awaitStarted(main.get());
        // Comparing class names makes the test fail at the step where the flow took a different
        // branch.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = open(main, intent);
        click(screen, buttonTextId);
        back(main, intent, screen);
    }

    /** Hands the finished screen's result back to main, which comes to the front again. */
    private static void back(ActivityController<MainActivity> main, Intent request, Activity screen) {
        // The screen must have finished itself after the click, so that its result code and data
        // are final before they are delivered.
        assertTrue(screen.isFinishing());
        // Delivers the screen's result to main's onActivityResult for the intent that started it.
        shadowOf(main.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // restart() runs onRestart and onStart, and resume() then runs onResume, undoing the pause
        // and stop done by open.
        main.restart().resume();
    }
}
