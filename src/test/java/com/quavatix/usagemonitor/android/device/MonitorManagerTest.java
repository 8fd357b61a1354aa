package com.quavatix.usagemonitor.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.dgp.PayloadCache;
import com.quavatix.usagemonitor.android.localservice.LocalService;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.PanelServer;

/**
 * Monitoring sessions run by LocalService, their payloads, and their upload to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorManagerTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final PayloadCache files = Environment2.getInstance().getFilesCache();
    private ServiceController<LocalService> service;

    @Test
    public void sessionPayloadsAreUploadedAndAFailedUploadKeepsThem() throws Exception {
        PanelServer server = PanelServer.start(0, new File("stubs/server/data"), store.getRoot());
        UMSDK.updateUrls("localhost:" + server.getPort());
        final List<Intent> registered = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registered.add(intent);
            }
        }, new IntentFilter("ACTION_REGISTRATION_SUCCEEDED"));
        UMSDK.registerWithProvId("PRV-CARL-0003");
        waitFor(() -> !registered.isEmpty());
        UMSDK.recordLegalsAccepted();
        UMSDK.acceptedTerms();
        startService();
        // The session start and the legal acceptance, sent once.
        assertEquals(2, files.count());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        UMSDK.forceEndDgpAndUpload();
        runServiceCommands();
        waitFor(() -> !UMSDK.isDataToUpload() && UMSDK.getLastUploadTime() > 0);

        File[] uploads = new File(store.getRoot(), "uploads/" + UMSDK.getPassiveClientKey()).listFiles();
        // ... plus the session ended with its screen event, and the next one started.
        assertEquals(4, uploads.length);
        JSONObject ended = null;
        for (File upload : uploads) {
            JSONObject dgp = new JSONObject(new JSONObject(new String(Files.readAllBytes(upload.toPath()),
                    StandardCharsets.UTF_8)).getString("payload")).getJSONObject("dgp");
            if (dgp.has("endReason")) {
                ended = dgp;
            }
        }
        assertEquals("forced", ended.getString("endReason"));
        assertEquals("registration", ended.getString("startReason"));
        assertEquals(431, ended.getJSONArray("events").getJSONObject(0).getInt("type"));

        long lastUpload = UMSDK.getLastUploadTime();
        server.stop();
        UMSDK.forceEndDgpAndUpload();
        runServiceCommands();
        Thread.sleep(500);
        assertEquals(2, files.count());
        assertEquals(lastUpload, UMSDK.getLastUploadTime());
    }

    @Test
    public void noSessionRunsInPrivacyMode() throws Exception {
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setString("clientId", "client-1");
        editor.setBoolean("eulaVersionAccepted", true);
        editor.commitChanges();
        UMSDK.startPrivacyMode(60 * 60 * 1000L);
        startService();
        assertEquals(0, files.count());

        UMSDK.stopPrivacyMode();
        runServiceCommands();
        assertEquals(1, files.count());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        // The session ends when privacy mode starts; nothing is recorded until it ends.
        UMSDK.startPrivacyMode(60 * 60 * 1000L);
        runServiceCommands();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        LocalService.onWatchdogExpired();
        runServiceCommands();
        assertEquals(2, files.count());
        JSONObject ended = new JSONObject(new JSONObject(files.read(files.ids().get(1))).getString("payload")).getJSONObject("dgp");
        assertEquals("endPrivacyMode", ended.getString("startReason"));
        assertEquals("startPrivacyMode", ended.getString("endReason"));
        assertEquals(1, ended.getJSONArray("events").length());
    }

    /** Creates LocalService with the first command sent to it, then runs the others. */
    private void startService() {
        service = Robolectric.buildService(LocalService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        runServiceCommands();
    }

    private void runServiceCommands() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
