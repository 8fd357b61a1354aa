package com.quavatix.usagemonitor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quavatix.usagemonitor.android.localservice.LocalService;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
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
        assertNotNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_UPDATE_STATE"));

        editor = PassiveSettings.getInstance().getEditor();
        editor.setBoolean("deactivateDevice", true);
        editor.commitChanges();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LocalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Collections.singletonList("ACTION_UPDATE_STATE"), broadcasts);
    }
}
