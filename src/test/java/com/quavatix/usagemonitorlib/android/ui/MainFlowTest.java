package com.quavatix.usagemonitorlib.android.ui;

import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.awaitStarted;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.click;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.onboarding.OnBoardingSetupActivity;
import com.quavatix.usagemonitorlib.android.ui.onboarding.OnBoardingWelcomeActivity;
import com.quavatix.usagemonitorlib.android.ui.onboarding.ZeroConfigGuidanceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PanelServer server;

    @Before
    public void startServer() throws Exception {
        server = UiTestSupport.startServer(folder.getRoot(), "\"licenceUrl\": \"https://legal.example.invalid/licence\","
                + " \"termsUrl\": \"https://legal.example.invalid/terms\", \"privacyPolicyUrl\": \"https://legal.example.invalid/privacy\"");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void freshInstallShowsTheSplashAndExplainsTheRegistrationPermissions() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.SplashScreenLogo).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.MainScreenCardView).getVisibility());
        // The install referrer holds no registration, so the next source needs permissions.
        assertEquals(ZeroConfigGuidanceActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
    }

    @Test
    public void signInLicencesAndOnboardingLeadToTheStatusCards() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // Automatic registration: the guidance, the permission request, then no source is left.
        Intent guidance = awaitStarted(main.get());
        Activity guidanceScreen = open(main, guidance);
        click(guidanceScreen, R.string.dialog_okay);
        back(main, guidance, guidanceScreen);
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        main.pause();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        main.resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sign-in with the panel member's e-mail and password.
        Intent signIn = awaitStarted(main.get());
        SignInActivity signInScreen = (SignInActivity) open(main, signIn);
        ((EditText) signInScreen.findViewById(R.id.EmailAddressText)).setText("anna@example.com");
        ((EditText) signInScreen.findViewById(R.id.PasswordText)).setText("anna-pass-1");
        signInScreen.findViewById(R.id.RegisterButton).performClick();
        waitFor(signInScreen::isFinishing);
        assertTrue(UMSDK.isUserRegistered());
        back(main, signIn, signInScreen);

        // Both licence screens, accepted.
        Intent licence1 = awaitStarted(main.get());
        assertEquals(LicenceScreen1Activity.class.getName(), licence1.getComponent().getClassName());
        Activity licence1Screen = open(main, licence1);
        click(licence1Screen, R.string.dialog_okay);
        back(main, licence1, licence1Screen);
        Intent licence2 = awaitStarted(main.get());
        assertEquals(LicenceScreen2Activity.class.getName(), licence2.getComponent().getClassName());
        Activity licence2Screen = open(main, licence2);
        click(licence2Screen, R.string.dialog_okay);
        back(main, licence2, licence2Screen);
        assertTrue(UMSDK.haveLegalDocumentsBeenAccepted());

        // Onboarding: welcome, then setup, which asks for the monitoring permissions.
        Intent welcome = awaitStarted(main.get());
        assertEquals(OnBoardingWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        Activity welcomeScreen = open(main, welcome);
        click(welcomeScreen, R.string.app_status_onboarding_button_label);
        back(main, welcome, welcomeScreen);
        Intent setup = awaitStarted(main.get());
        assertEquals(OnBoardingSetupActivity.class.getName(), setup.getComponent().getClassName());
        Activity setupScreen = open(main, setup);
        click(setupScreen, R.string.app_status_permissions_button_label);
        ShadowActivity.PermissionsRequest monitoring = shadowOf(setupScreen).getLastRequestedPermission();
        assertEquals(UMSDK.getAndroidPermissionsForMonitoring(), Arrays.asList(monitoring.requestedPermissions));
        shadowOf(setupScreen.getApplication()).grantPermissions(monitoring.requestedPermissions);
        setupScreen.onRequestPermissionsResult(monitoring.requestCode, monitoring.requestedPermissions,
                new int[monitoring.requestedPermissions.length]);
        back(main, setup, setupScreen);

        assertTrue(UMSDK.areTermsAgreed());
        ListView cards = (ListView) main.get().findViewById(R.id.MainScreenCardView);
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.SplashScreenLogo).getVisibility());
        assertTrue(cards.getAdapter().getCount() > 0);
    }

    /** Opens the started screen on top of main. */
    private static Activity open(ActivityController<MainActivity> main, Intent intent) {
        main.pause().stop();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    /** Hands the finished screen's result back to main, which comes to the front again. */
    private static void back(ActivityController<MainActivity> main, Intent request, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(main.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        main.restart().resume();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
