/*
 * Every test starts from a registered member on the home screen. The server starts with a
 * user-selectable language list, a member registers by e-mail, legals and terms are recorded as
 * accepted, and only then is MainActivity built. Screens are reached the way the app links to
 * them: fromDrawer clicks a drawer row by its label and returns the intent main starts, and open
 * builds the named activity. Tests then act on the screen's views and check the SDK's state, the
 * intents the screen starts or the views it updates. Some tests change panel settings through
 * PassiveSettings and check that a screen reflects them on its next resume.
 */
package com.quavatix.usagemonitorlib.android.ui;

import static com.quavatix.usagemonitor.android.TestSupport.idle;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.awaitStarted;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.clickCard;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.device.GuestModeManager;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.status.StatusCard;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

import ru.tns.a_2;

/**
 * The screens a registered panel member reaches from the home screen, each opened the way the app
 * links to it, doing its job.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    /**
     * The rule owns the server's lifetime; registerAndOpenHome only chooses the data it starts
     * with.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * The controller drives the home screen's lifecycle; main is the same activity, kept for view
     * lookups and as the start point of drawer clicks.
     */
    private ActivityController<MainActivity> home;
    private MainActivity main;

    @Before
    public void registerAndOpenHome() throws Exception {
        // Two languages are offered, so the language dialog has a second row to pick.
        server.start(server.copyData("\"userSelectableLanguages\": \"en,fr\""));
        // Registration happens before any screen is built, so every screen opened below sees a
        // registered member.
        TestSupport.register(() -> UMSDK.registerWithEmail("anna@example.com", "anna-pass-1"));
        // Both acceptances are recorded before main is created, so main starts past the licence
        // and onboarding steps that MainFlowTest walks through.
        UMSDK.recordLegalsAccepted();
        UMSDK.acceptedTerms();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
    }

    @Test
    public void settingsStartsPrivacyModeForTheChosenTime() throws Exception {
        Activity settings = open(fromDrawer(R.string.nav_drawer_item_settings));

        ((ToggleButton) settings.findViewById(R.id.SettingsPrivacyToggleButton)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.SettingsPrivacySpinner)).setSelection(1);
        settings.findViewById(R.id.SettingsPrivacySetButton).performClick();

        // The remaining time is read a little after the click, so the range allows for elapsed
        // time: more than 1,740,000 ms and at most 1,800,000 ms.
        long remaining = UMSDK.getRemainingDurationInPrivacyMode();
        assertTrue(remaining > 29 * 60000 && remaining <= 30 * 60000);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.SettingsPrivacyLayoutShowTime).getVisibility());
        // The expected label is built from the same reading using integer division; for example,
        // 1,799,500 ms / 60000 gives 29, so the label must read 29 minutes.
        assertEquals(ResourceStrings.getFormattedString(R.string.minutes_plural, (int) (remaining / 60000)),
                ((TextView) settings.findViewById(R.id.SettingsPrivacyTimeRemainingText)).getText().toString());
    }

    @Test
    public void languageDialogOfSettingsSwitchesTheAppLanguage() throws Exception {
        Activity settings = open(fromDrawer(R.string.nav_drawer_item_settings));

        settings.findViewById(R.id.userSelectableLanguageLayout).performClick();
        // The dialog fragment is added by a transaction that runs only when the looper idles, so
        // it cannot be looked up before this.
        idle();
        LanguageDialogFragment dialog = (LanguageDialogFragment) ((SettingsActivity) settings).getSupportFragmentManager()
                .findFragmentByTag("LANGUAGE_DIALOG");
        ListView languages = (ListView) dialog.getDialog().findViewById(R.id.languageList);
        // The row view comes from the adapter for position 1, which is the second offered
        // language, "fr", and is then passed to performItemClick as a real tap would.
        languages.performItemClick(languages.getAdapter().getView(1, null, languages), 1, 0);
        idle();

        // Both the default Locale and the application's resource configuration must switch, since
        // text is looked up through the latter.
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", settings.getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // A new process starts in the device's language; the app's start applies the chosen one.
        RuntimeEnvironment.setQualifiers("en");
        assertEquals("en", Locale.getDefault().getLanguage());
        ((UsageMonitorApplication) settings.getApplication()).onCreate();
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", settings.getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void syncCountersLinkSyncsTheCounterWithTheClientId() throws Exception {
        // A VIEW intent carrying this link is given to a new MainActivity, and setup runs its
        // handling of the link.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tnsapp://synccounters"))).setup();
        idle();
        // The field is read by reflection; setAccessible lets this work even when the field is not
        // visible from here.
        Field syncedId = a_2.class.getDeclaredField("syncedId");
        syncedId.setAccessible(true);
        // The value synced must be the clientId held in PassiveSettings, read from the object
        // a_2.a() returns.
        assertEquals(PassiveSettings.getInstance().getString("clientId"), syncedId.get(a_2.a()));
    }

    @Test
    public void helpCallsSupportAndOpensTheSupportDataWithThePasscode() throws Exception {
        Activity help = open(fromDrawer(R.string.nav_drawer_item_help));

        help.findViewById(R.id.MainHelpCallButton).performClick();
        // getNextStartedActivity consumes the intent it returns, so the later call on help sees
        // only what was started after this dial intent.
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + UMSDK.getSupportPhoneNumber(), dial.getDataString());

        help.findViewById(R.id.MainHelpSupportInfoButton).performClick();
        Activity passcode = open(shadowOf(help).getNextStartedActivity());
        // One field per passcode digit, in order.
        int[] boxes = {R.id.SupportPasscodeEditText1, R.id.SupportPasscodeEditText2, R.id.SupportPasscodeEditText3, R.id.SupportPasscodeEditText4};
        // Each box gets one character of the code; nothing is clicked afterwards.
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) passcode.findViewById(boxes[i])).setText("2468".substring(i, i + 1));
        }
        // Typing the fourth digit alone makes the passcode screen finish itself.
        assertTrue(passcode.isFinishing());

        // The passcode screen started the support data screen as it finished, so its next started
        // intent is that screen.
        Activity supportData = open(shadowOf(passcode).getNextStartedActivity());
        assertEquals(String.valueOf(UMSDK.getPassiveSettingsRevision()),
                ((TextView) supportData.findViewById(R.id.SupportDataPassiveSettingsRevision)).getText().toString());
        supportData.findViewById(R.id.SettingsDataSendDataButton).performClick();
        // The intent actually started carries the e-mail intent as its EXTRA_INTENT extra, and the
        // check reads that inner intent.
        Intent email = shadowOf(supportData).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the part before '?' is compared, so the query part is ignored; the data string must
        // contain '?', since indexOf would otherwise give -1 and substring would throw.
        assertEquals("mailto:" + UMSDK.getSupportEmail(), email.getDataString().substring(0, email.getDataString().indexOf('?')));
    }

    @Test
    public void aboutShowsWhoTheAppIsRegisteredTo() throws Exception {
        Activity about = open(fromDrawer(R.string.nav_drawer_item_about));

        // The expected text is the app_status_registered format filled with the member's first
        // name from the server data.
        assertEquals(ResourceStrings.getFormattedString(R.string.app_status_registered, "Anna"),
                ((TextView) about.findViewById(R.id.registeredToText)).getText().toString());
    }

    @Test
    public void faqOfTheDrawerShowsTheFaqPage() throws Exception {
        Activity faq = open(fromDrawer(R.string.nav_drawer_item_faqs));

        // Class equality requires the FAQ screen itself, not just any browser activity.
        assertEquals(FaqBrowserActivity.class, faq.getClass());
        assertEquals(ResourceStrings.getString(R.string.title_faqs), faq.getTitle().toString());
        WebView page = (WebView) faq.findViewById(R.id.browserFragmentWebView);
        assertEquals(UMSDK.getFaqUrl(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void dashboardCardOpensTheDashboardPage() throws Exception {
        // The monitoring permissions are granted and main is paused and resumed, so main goes
        // through a resume pass with them granted before its cards are searched for the VIEW_DATA
        // card.
        shadowOf(main.getApplication()).grantPermissions(UMSDK.getAndroidPermissionsForMonitoring().toArray(new String[0]));
        home.pause().resume();
        clickCard((ListView) main.findViewById(R.id.MainScreenCardView), c -> c.getAction() == StatusCard.Action.VIEW_DATA);

        // The card click makes main start the dashboard screen, which is awaited here and built.
        Activity dashboard = open(awaitStarted(main));
        assertEquals(BrowserActivity.class, dashboard.getClass());
        assertEquals(UMSDK.getDashboardLabel(), dashboard.getTitle().toString());
        assertEquals(UMSDK.getDashboardUrl(), shadowOf((WebView) dashboard.findViewById(R.id.browserFragmentWebView)).getLastLoadedUrl());
    }

    @Test
    public void guestModeClosesTheScreensNotMeantForGuests() throws Exception {
        // Settings is built as a controller from the drawer's intent, so the test can drive its
        // lifecycle across the switch to guest mode.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                fromDrawer(R.string.nav_drawer_item_settings)).setup();
        // Both screens are paused before guest mode starts, so each sees the change only on its
        // next resume.
        settings.pause();
        home.pause();

        GuestModeManager.startGuestMode(main);
        settings.resume();
        home.resume();

        // On resume, settings finishes itself, while main stays open but locks its drawer closed
        // and shows the guest-mode subtitle on its first card.
        assertTrue(settings.get().isFinishing());
        assertFalse(main.isFinishing());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        ListView cards = (ListView) main.findViewById(R.id.MainScreenCardView);
        assertEquals(ResourceStrings.getString(R.string.main_screen_guest_mode_subtitle), ((StatusCard) cards.getAdapter().getItem(0)).getSubtitle());
    }

    @Test
    public void privacySectionAppearsOnceThePanelOffersPrivacyMode() throws Exception {
        // Privacy mode is turned off before settings is created, so the first layout must hide the
        // section.
        setPrivacyModeOffered(false);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                fromDrawer(R.string.nav_drawer_item_settings)).setup();
        assertEquals(View.GONE, settings.get().findViewById(R.id.SettingsPrivacyLayout).getVisibility());

        setPrivacyModeOffered(true);
        // Settings is paused and resumed, not recreated, so the section must appear on resume
        // alone.
        settings.pause().resume();

        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.SettingsPrivacyLayout).getVisibility());
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.SettingsPrivacyModeSeparator).getVisibility());
    }

    /** As a settings download from the panel would change it. */
    private static void setPrivacyModeOffered(boolean offered) {
        // Changes made through the batch editor take effect at commitChanges.
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setBoolean("privacyModeEnabled", offered);
        editor.commitChanges();
    }

    /** Taps the drawer item with the given label and returns the screen it starts. */
    private Intent fromDrawer(int labelId) throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        String label = ResourceStrings.getString(labelId);
        // Each row view is built from the adapter to read its label, so rows are found even if
        // they are not laid out on screen.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View item = drawer.getAdapter().getView(i, null, drawer);
            if (label.equals(((TextView) item.findViewById(R.id.drawerTextView)).getText().toString())) {
                // The row's position is also passed as its id.
                drawer.performItemClick(item, i, i);
                // Advances the main looper by 300 ms, so that delayed work posted by the click
                // runs before the started intent is awaited.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                return awaitStarted(main);
            }
        }
        // Fails with the label text if no drawer row carries it.
        throw new AssertionError("no drawer item " + label);
    }
}
