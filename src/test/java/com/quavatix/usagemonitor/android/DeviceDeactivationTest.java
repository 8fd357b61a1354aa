/*
 * Robolectric test that a deactivation flag written into PassiveSettings after the monitoring
 * service has started stops LocalService. The screens must still receive exactly one state-update
 * broadcast.
 */
package com.quavatix.usagemonitor.android;

import static com.quavatix.usagemonitor.android.TestSupport.broadcasts;
import static com.quavatix.usagemonitor.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quavatix.usagemonitor.android.localservice.LocalService;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDeactivationTest {

    @Test
    public void serverDeactivatingTheDeviceStopsTheMonitoringServiceAndStillTellsTheScreens() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setString("clientId", "client-1");
        editor.commitChanges();
        UMSDK.acceptedTerms();
        // With a clientId stored, acceptedTerms starts the service; this check confirms that
        // precondition.
        assertNotNull(shadowOf(app).getNextStartedService());
        idle();
        // The receiver is registered only after idle() has delivered the start's broadcasts, so
        // the list counts only what the deactivation sends.
        List<Intent> broadcasts = broadcasts("ACTION_UPDATE_STATE");

        editor = PassiveSettings.getInstance().getEditor();
        editor.setBoolean("deactivateDevice", true);
        editor.commitChanges();
        // Lets the main looper run the reaction to the settings change before the checks.
        idle();

        assertEquals(LocalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, broadcasts.size());
        assertEquals("ACTION_UPDATE_STATE", broadcasts.get(0).getAction());
    }
}
