/*
 * Registers against the local server, waits until the sync has supplied the privacy policy URL,
 * and then opens MainActivity, which must start the licence screen first. The screen is accepted
 * with OK and its result is passed back to MainActivity. The recorded acceptance, rendered as the
 * legal JSON, is then compared with the URLs the SDK holds and with hashes of the documents under
 * stubs/server/data/legal. The version checks fix what that data serves: terms version 3 and
 * privacy version 2.
 */
package com.quavatix.usagemonitorlib.android.ui;

import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.awaitStarted;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.click;
import static com.quavatix.usagemonitorlib.android.ui.UiTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.diagnostics.TermsAcceptance;
import com.quavatix.usagemonitor.android.settings.SettingsDefaults;
import com.quavatix.usagemonitor.android.utils.HashUtils;
import com.quavatix.usagemonitor.androidui.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The terms and privacy policy a registered member accepts on the licence screen are recorded
 * with the URL, hash and version of the documents the server serves, for the legal payload.
 */
@RunWith(RobolectricTestRunner.class)
public class LegalAcceptanceTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void acceptedDocumentsAreRecordedWithTheirUrlHashAndVersion() throws Exception {
        server.start();
        TestSupport.register(() -> UMSDK.registerWithEmail("anna@example.com", "anna-pass-1"));
        // Waits for the sync to supply the legal URLs the acceptance records.
        waitFor(() -> UMSDK.getPrivacyPolicyUrl() != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent licence = awaitStarted(main);
        assertEquals(LicenceScreen2Activity.class.getName(), licence.getComponent().getClassName());
        Activity screen = open(licence);
        click(screen, R.string.dialog_okay);
        // Passes the licence screen's result code back to MainActivity, as the system would.
        shadowOf(main).receiveResult(licence, shadowOf(screen).getResultCode(), null);

        SettingsDefaults settings = SettingsDefaults.getInstance();
        // The acceptance is stored in the background; polling for privacy version "2" waits until
        // it is written before it is read back.
        waitFor(() -> "2".equals(settings.getString("acceptedPrivacyVersion")));
        JSONObject legal = TermsAcceptance.acceptanceToJson();
        assertEquals(UMSDK.getTermsUrl(), legal.getString("acceptedTermsUrl"));
        assertEquals(hashOf("terms.html"), legal.getString("acceptedTermsHash"));
        assertEquals("3", legal.getString("acceptedTermsVersion"));
        assertEquals(UMSDK.getPrivacyPolicyUrl(), legal.getString("acceptedPrivacyUrl"));
        assertEquals(hashOf("privacy.html"), legal.getString("acceptedPrivacyHash"));
    }

    private static String hashOf(String document) throws Exception {
        // The expected hash is HashUtils.hash over the document's UTF-8 text, read relative to the
        // working directory, so it matches only if the server serves these same files.
        return HashUtils.hash(new String(Files.readAllBytes(Paths.get("stubs/server/data/legal", document)), StandardCharsets.UTF_8));
    }
}
