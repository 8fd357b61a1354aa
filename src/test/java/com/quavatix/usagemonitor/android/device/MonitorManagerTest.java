/*
 * Runs complete monitoring sessions in LocalService against a local panel server and checks the
 * payloads that end up cached or uploaded. Each test prepares state through UMSDK or the settings
 * editors and starts the service. It then ends sessions through forced ends, privacy mode or
 * destroying the service, and pumps the service's queued start commands so that each end actually
 * takes place. Results are read either from the uploads the server received or from the shared
 * payload cache; waitFor polls for asynchronous uploads, while idle only runs the main looper.
 */
package com.quavatix.usagemonitor.android.device;

import static com.quavatix.usagemonitor.android.TestSupport.dgpOf;
import static com.quavatix.usagemonitor.android.TestSupport.idle;
import static com.quavatix.usagemonitor.android.TestSupport.runServiceCommands;
import static com.quavatix.usagemonitor.android.TestSupport.startService;
import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.dgp.PayloadCache;
import com.quavatix.usagemonitor.android.localservice.LocalService;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.PanelServer;

/**
 * Monitoring sessions run by LocalService, their payloads, and their upload to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorManagerTest {
    @Rule
    public final TestSupport.Server store = new TestSupport.Server();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the Environment-held cache the service writes to; its count reflects payloads that
     * have not been uploaded yet.
     */
    private final PayloadCache files = Environment.getInstance().getFilesCache();

    @Test
    public void sessionPayloadsAreUploadedAndAFailedUploadKeepsThem() throws Exception {
        PanelServer server = store.start();
        TestSupport.register(() -> UMSDK.registerWithProvId("PRV-CARL-0003"));
        UMSDK.recordLegalsAccepted();
        UMSDK.acceptedTerms();
        ServiceController<LocalService> service = startService();
        // The session start and the legal acceptance, sent once.
        assertEquals(2, files.count());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        UMSDK.forceEndDgpAndUpload();
        runServiceCommands(service);
        // Uploading does not finish on the calling thread, so the test polls until nothing is left
        // to send and an upload time has been recorded.
        waitFor(() -> !UMSDK.isDataToUpload() && UMSDK.getLastUploadTime() > 0);

        List<JSONObject> uploads = store.uploads();
        // ... plus the session ended with its screen event, and the next one started.
        assertEquals(4, uploads.size());
        // Keeps the last upload that has an endReason; payloads that only open a session lack it.
        JSONObject ended = null;
        for (JSONObject dgp : uploads) {
            if (dgp.has("endReason")) {
                ended = dgp;
            }
        }
        assertEquals("forced", ended.getString("endReason"));
        assertEquals("registration", ended.getString("startReason"));
        // The screen-on broadcast sent before the forced end is expected as the first event of the
        // ended session.
        assertEquals(431, ended.getJSONArray("events").getJSONObject(0).getInt("type"));

        long lastUpload = UMSDK.getLastUploadTime();
        server.stop();
        UMSDK.forceEndDgpAndUpload();
        runServiceCommands(service);
        // A failed upload leaves no state change to poll for, so a fixed pause gives the attempt
        // time to finish.
        Thread.sleep(500);
        // The second forced end again leaves two payloads, the ended session and the next one
        // started. With the server stopped both stay cached, and the unchanged upload time shows
        // no upload was counted as done.
        assertEquals(2, files.count());
        assertEquals(lastUpload, UMSDK.getLastUploadTime());
    }

    @Test
    public void withUsageAccessASessionRecordsTheAppsMovedToTheForegroundAndBackground() throws Exception {
        store.start();
        TestSupport.register(() -> UMSDK.registerWithProvId("PRV-CARL-0003"));
        UMSDK.recordLegalsAccepted();
        UMSDK.acceptedTerms();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Grants usage access through app ops; the second half of the test sets it back to
        // MODE_IGNORED to show the events depend on it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ServiceController<LocalService> service = startService();
        UsageStatsManager usageStats = app.getSystemService(UsageStatsManager.class);
        // The four events below are stamped with the current time, inside the session the service
        // has just started.
        long now = System.currentTimeMillis();
        shadowOf(usageStats).addEvent("com.example.video", now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usageStats).addEvent("com.example.video", now, UsageEvents.Event.MOVE_TO_BACKGROUND);
        shadowOf(usageStats).addEvent("com.example.maps", now, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usageStats).addEvent("com.example.maps", now, UsageEvents.Event.MOVE_TO_BACKGROUND);
        // Before the session: not its own.
        shadowOf(usageStats).addEvent("com.example.news", now - 60 * 60 * 1000L, UsageEvents.Event.MOVE_TO_FOREGROUND);
        UMSDK.forceEndDgpAndUpload();
        runServiceCommands(service);
        waitFor(() -> !UMSDK.isDataToUpload());
        // Only events that carry a package name are compared, so other session events do not
        // disturb the list, and the hour-old event must be absent.
        assertEquals(Arrays.asList("412 com.example.video", "411 com.example.video", "412 com.example.maps", "411 com.example.maps"),
                appEvents(uploadedSessionStartedBy("registration")));

        // Without usage access, none.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // This event falls inside the session begun by the first forced end, so with access
        // ignored the session started by forced must list no app events.
        shadowOf(usageStats).addEvent("com.example.video", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        UMSDK.forceEndDgpAndUpload();
        runServiceCommands(service);
        waitFor(() -> !UMSDK.isDataToUpload());
        assertEquals(new ArrayList<String>(), appEvents(uploadedSessionStartedBy("forced")));
    }

    /**
     * Returns the first upload that has ended and began with the given startReason; a payload that
     * only opened a session has no endReason and is skipped.
     */
    private JSONObject uploadedSessionStartedBy(String reason) throws Exception {
        for (JSONObject dgp : store.uploads()) {
            if (dgp.has("endReason") && reason.equals(dgp.getString("startReason"))) {
                return dgp;
            }
        }
        throw new AssertionError("no session started by " + reason);
    }

    /** The usage stats events of a session's payload, as type and package name. */
    private static List<String> appEvents(JSONObject dgp) throws Exception {
        List<String> events = new ArrayList<>();
        JSONArray all = dgp.getJSONArray("events");
        for (int i = 0; i < all.length(); i++) {
            // Events without a packageName are left out.
            if (all.getJSONObject(i).has("packageName")) {
                events.add(all.getJSONObject(i).getInt("type") + " " + all.getJSONObject(i).getString("packageName"));
            }
        }
        return events;
    }

    @Test
    public void withItsPermissionTheCompanionIsStartedWhileMonitoringAndItsAccountNamesRecorded() throws Exception {
        String permission = "jp.co.intage.analyzeme.headless";
        // Checks that the manifest requests the permission, so granting it below matches what the
        // app really asks for.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(permission));
        shadowOf(app).grantPermissions(permission);
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setString("clientId", "client-1");
        editor.setInteger("headlessAppTimerSeconds", 60);
        editor.commitChanges();
        UMSDK.acceptedTerms();

        // The service's commands run until the companion's service is started.
        ServiceController<LocalService> service = Robolectric.buildService(LocalService.class).create();
        // Each pass takes the next started service intent. Null means nothing is queued yet, so
        // polling goes on. An intent for the companion's package ends the wait. Any other intent
        // is delivered to LocalService, which may start more services in turn.
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null || "jp.co.intage.analyzeme.plus".equals(started.getComponent().getPackageName())) {
                return started != null;
            }
            service.withIntent(started).startCommand(0, 1);
            return false;
        });
        // The broadcast hands account names to the SDK, and idle runs its receiver on the main
        // looper before the service is destroyed.
        app.sendBroadcast(new Intent("UsageMonitorHeadless").putExtra("Names", new String[] {"anna@example.com"}));
        idle();
        // Destroying the service ends the session and writes the payload read below.
        service.destroy();
        // The second cached payload is expected to carry the account name in its first event.
        JSONObject account = dgpOf(files.read(files.ids().get(1))).getJSONArray("events").getJSONObject(0);
        assertEquals("anna@example.com", account.getString("accountName"));
    }

    @Test
    public void noSessionRunsInPrivacyMode() throws Exception {
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setString("clientId", "client-1");
        editor.setBoolean("eulaVersionAccepted", true);
        editor.commitChanges();
        // Privacy mode starts for one hour, 3 600 000 ms, before the service does, so the service
        // starts with nothing to record and no payload exists.
        UMSDK.startPrivacyMode(60 * 60 * 1000L);
        ServiceController<LocalService> service = startService();
        assertEquals(0, files.count());

        UMSDK.stopPrivacyMode();
        // Stopping privacy mode queues a service command; running it opens a session, which is the
        // one cached payload.
        runServiceCommands(service);
        assertEquals(1, files.count());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen-off broadcast becomes that session's single event.
        idle();

        // The session ends when privacy mode starts; nothing is recorded until it ends.
        UMSDK.startPrivacyMode(60 * 60 * 1000L);
        runServiceCommands(service);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The watchdog expiry queues another service start. That it adds no payload shows a
        // restart does not open a session while privacy mode is on.
        LocalService.onWatchdogExpired();
        runServiceCommands(service);
        assertEquals(2, files.count());
        JSONObject ended = dgpOf(files.read(files.ids().get(1)));
        assertEquals("endPrivacyMode", ended.getString("startReason"));
        assertEquals("startPrivacyMode", ended.getString("endReason"));
        // The one event is the screen-off from before privacy mode; the later screen-on is not in
        // it.
        assertEquals(1, ended.getJSONArray("events").length());
    }
}
