/*
 * Registers through UMSDK against a local panel server and checks what registration brings in: app
 * strings, settings and install-referrer data, plus the error reported when no server answers.
 * TestSupport.register is handed the registration call to make.
 */
package com.quavatix.usagemonitor.android.network;

import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMNetworkError;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.appstrings.AppStringsManager;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app against the server stand-in (stubs/server) on a free localhost port.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelServerTest {
    @Rule
    public final TestSupport.Server store = new TestSupport.Server();

    @Test
    public void appStringsNamedByTheSettingsAreDownloadedAndServed() throws Exception {
        store.start();
        TestSupport.register(() -> UMSDK.registerWithProvId("PRV-ANNA-0001"));

        // checkForUpdates is expected to report a download, and the string is then served from it.
        assertTrue(AppStringsManager.getInstance().checkForUpdates());
        assertEquals("Signing you in to the panel...", UMSDK.getAppString("register_progress_message"));
    }

    @Test
    public void settingBeyondTheIntRangeArrivesWhole() throws Exception {
        // A jitter threshold of 30 days in milliseconds.
        store.start(store.copyData("\"jitterThreshold\": 2592000000"));
        TestSupport.register(() -> UMSDK.registerWithProvId("PRV-ANNA-0001"));

        assertEquals(2592000000L, (long) PassiveSettings.getInstance().getLong("jitterThreshold"));
    }

    @Test
    public void installReferrerWithAParameterWithoutValueStillRegisters() throws Exception {
        store.start();
        // The referrer broadcast is sent before registering so it is already stored; its last
        // parameter has no equals sign, and registration must still succeed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=panel&utm_medium=zeroconfig&utm_content=PRV-ANNA-0001&nopromo"));
        TestSupport.register(UMSDK::registerWithZeroConfigFromReferrer);

        assertTrue(UMSDK.isUserRegistered());
    }

    @Test
    public void noServerGivesNetworkUnavailable() throws Exception {
        // Starting and then stopping leaves the app with a server address where nothing is
        // listening.
        store.start().stop();
        // The collector is registered before the call so that a failure broadcast sent early is
        // not missed.
        List<Intent> failed = TestSupport.broadcasts("ACTION_REGISTRATION_FAILED");
        UMSDK.registerWithEmail("anna@example.com", "anna-pass-1");
        waitFor(() -> !failed.isEmpty());
        // -9 is only the default for a missing extra, so a missing reason fails the comparison.
        assertEquals(UMNetworkError.NETWORK_UNAVAILABLE, failed.get(0).getIntExtra("EXTRA_REGISTRATION_FAILURE_REASON", -9));
    }
}
