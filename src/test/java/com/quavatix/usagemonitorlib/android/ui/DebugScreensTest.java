/*
 * Tests the debug screens of an app marked debuggable. Setup sets FLAG_DEBUGGABLE before any
 * activity is built and starts the local server whose port the first test types in. The first test
 * follows a first start from MainActivity to ConnectToDevActivity and back; the second registers
 * first and opens DebugActivity from the main screen's last card. Robolectric does not switch
 * screens, so each next activity is built from the intent awaitStarted returns, and results are
 * fed back with receiveResult.
 */
package com.quavatix.usagemonitorlib.android.ui;

import static com.quavatix.usagemonitor.android.TestSupport.idle;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.debug.ConnectToDevActivity;
import com.quavatix.usagemonitorlib.android.debug.DebugActivity;
import com.quavatix.usagemonitorlib.android.ui.onboarding.ZeroConfigGuidanceActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import server.PanelServer;

/**
 * The debug screens of a debuggable build: the server choice before registration, and the debug
 * card's screen with its language list.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {
    /**
     * This rule's start returns the PanelServer kept below.
     */
    @Rule
    public final TestSupport.Server folder = new TestSupport.Server();

    private PanelServer server;

    @Before
    public void debuggableBuild() throws Exception {
        // Set on the shared ApplicationInfo before any activity reads it, so every screen behaves
        // as in a debuggable build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        server = folder.start();
    }

    @Test
    public void firstStartAsksForTheServerThenRegistersThere() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent request = awaitStarted(main.get());
        assertEquals(ConnectToDevActivity.class.getName(), request.getComponent().getClassName());
        // MainActivity is paused and stopped, as if the connection screen covers it, and is
        // restarted once that screen returns.
        main.pause().stop();

        Activity connect = Robolectric.buildActivity(ConnectToDevActivity.class, request).setup().get();
        connect.findViewById(R.id.customServerRadioButton).performClick();
        ((EditText) connect.findViewById(R.id.analyzeMeEdit)).setText("localhost:" + server.getPort());
        UiTestSupport.findByText(connect.getWindow().getDecorView(), "OK").performClick();
        assertTrue(connect.isFinishing());
        assertEquals("http://localhost:" + server.getPort(), PassiveSettings.getInstance().getString("serverDomainUrl"));

        // Hands the connection screen's result code back to MainActivity for the same request
        // intent.
        shadowOf(main.get()).receiveResult(request, shadowOf(connect).getResultCode(), null);
        main.restart().resume();
        // Once a server is chosen, the next screen is the zero-config guidance.
        assertEquals(ZeroConfigGuidanceActivity.class.getName(), awaitStarted(main.get()).getComponent().getClassName());
    }

    @Test
    public void debugCardShowsTheSupportDataAndAllLanguages() throws Exception {
        // Registers with an empty password.
        TestSupport.register(() -> UMSDK.registerWithEmail("carl@example.com", ""));
        UMSDK.recordLegalsAccepted();
        UMSDK.acceptedTerms();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView cards = (ListView) main.findViewById(R.id.MainScreenCardView);
        // The debug card is the adapter's last item; its view is built with the list as parent and
        // clicked directly.
        cards.getAdapter().getView(cards.getAdapter().getCount() - 1, null, cards).performClick();
        Intent debugIntent = awaitStarted(main);
        assertEquals(DebugActivity.class.getName(), debugIntent.getComponent().getClassName());
        Activity debug = Robolectric.buildActivity(DebugActivity.class, debugIntent).setup().get();

        assertTrue(((TextView) debug.findViewById(R.id.debugTextView)).getText().toString().contains(UMSDK.getPassiveClientKey()));
        // Selecting the item with id android.R.id.mask opens the language dialog; idle lets the
        // fragment attach before it is looked up by its tag.
        debug.onOptionsItemSelected(new RoboMenuItem(android.R.id.mask));
        idle();
        LanguageDialogFragment dialog = (LanguageDialogFragment) ((DebugActivity) debug).getSupportFragmentManager()
                .findFragmentByTag("LANGUAGE_DIALOG");
        assertEquals(29, ((ListView) dialog.getDialog().findViewById(R.id.languageList)).getAdapter().getCount());
    }
}
