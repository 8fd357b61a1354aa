package com.quavatix.usagemonitor.android.device;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.text.TextUtils;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.custom.HeadlessAppWrapper;
import com.quavatix.usagemonitor.android.dgp.DgpGlobalData;
import com.quavatix.usagemonitor.android.dgp.DiagnosticsCollector;
import com.quavatix.usagemonitor.android.dgp.PayloadCache;
import com.quavatix.usagemonitor.android.monitors.person.AccountRecord;
import com.quavatix.usagemonitor.android.network.HttpResponse;
import com.quavatix.usagemonitor.android.network.NetworkRequest;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.android.utils.VirtualClock;
import com.quavatix.usagemonitor.android.utils.VirtualDate;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the monitoring session (the data gathering period, DGP) for LocalService, which calls it
 * on its main thread. A session writes a payload into the files cache when it starts and another,
 * with the events recorded meanwhile, when it ends; both carry the guest mode of its start. With
 * usage access, the apps that moved to the foreground and background meanwhile are added at its
 * end. No session runs in privacy mode. Uploads send the files cache and the survey cache to
 * passive serverDomainUrl + "/upload/" + clientId.
 */
public class MonitorManager {
    private static MonitorManager instance = null;
    // One upload at a time, off the main thread, in the order requested.
    private static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

    private final Context context;
    private VirtualDate sessionStart = null;
    private String sessionStartReason = null;
    private boolean sessionGuestMode = false;
    private JSONArray sessionEvents = null;
    private ConnectivityUploadTrigger uploadTrigger = null;
    private HeadlessAppWrapper headlessApp = null;

    private MonitorManager(Context context) {
        this.context = context;
    }

    public static MonitorManager create() {
        instance = new MonitorManager(UMSDK.getApplicationContext());
        return instance;
    }

    /**
     * Adds an event of a VirtualClock.EventCounters type to the running session, if any.
     */
    static void recordEvent(int eventType) {
        if (instance != null) {
            instance.addEvent(eventType);
        }
    }

    /**
     * Starting while a session runs only ends it and starts a new one, with an upload, when the
     * upload interval has passed since the last upload.
     */
    public void startMonitoring(String startReason) {
        RMLog.logV("MonitorManager.startMonitoring " + startReason);
        if (sessionStart != null) {
            if (isUploadDue()) {
                saveDgpAndReset(startReason);
            }
            return;
        }
        if (PrivacyModeManager.isPrivacyModeEnabled()) {
            RMLog.logV("MonitorManager - privacy mode, no session started");
            return;
        }

        sessionStart = VirtualClock.getInstance().createRealtimeTimestamp(VirtualClock.EventCounters.DGP_START);
        sessionStartReason = startReason;
        sessionGuestMode = GuestModeManager.isGuestModeActive();
        sessionEvents = new JSONArray();
        savePayload(null, null);
        DiagnosticsCollector.instance.collect();

        uploadTrigger = ConnectivityUploadTrigger.start(context);
        headlessApp = new HeadlessAppWrapper();
        headlessApp.start(PassiveSettings.getInstance().getInteger("headlessAppTimerSeconds"));
    }

    public void stopMonitoring(String endReason) {
        RMLog.logV("MonitorManager.stopMonitoring " + endReason);
        if (sessionStart == null) {
            return;
        }

        uploadTrigger.stop();
        headlessApp.stop();
        for (AccountRecord account : headlessApp.getAccounts()) {
            addEvent(VirtualClock.EventCounters.USER_ACCOUNT, VirtualClock.getInstance().createRealtimeTimestamp(VirtualClock.EventCounters.USER_ACCOUNT),
                    "accountName", account.getName(), "accountType", account.getType());
        }

        VirtualDate endTime = VirtualClock.getInstance().createRealtimeTimestamp(VirtualClock.EventCounters.DGP_END);
        if (UMSDK.getUsageStatsPermissionStatus() == UMSDK.PermissionStatus.PERMISSION_GRANTED) {
            addAppUsageEvents(endTime);
        }
        savePayload(endTime, endReason);
        sessionStart = null;
        sessionStartReason = null;
        sessionEvents = null;
        uploadTrigger = null;
        headlessApp = null;
    }

    public void restartMonitors(String startReason, String endReason) {
        stopMonitoring(endReason);
        startMonitoring(startReason);
    }

    public void saveDgpAndReset(String reason) {
        if (sessionStart != null) {
            restartMonitors(reason, reason);
        }
        uploadDgpFiles();
    }

    public void uploadDgpFiles() {
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    private boolean isUploadDue() {
        int interval = UMSDK.getDgpUploadInterval();
        long lastUpload = InternalSettings.getInstance().getLong("lastDgpUploadVirtualTime");
        return interval > 0 && VirtualClock.getInstance().getCurrentVirtualTime() - lastUpload >= interval * 1000L;
    }

    private void addEvent(int eventType) {
        if (sessionEvents != null && !PrivacyModeManager.isPrivacyModeEnabled()) {
            addEvent(eventType, VirtualClock.getInstance().createRealtimeTimestamp(eventType));
        }
    }

    /** Adds an event of the given time, with the given details as name and value pairs. */
    private void addEvent(int eventType, VirtualDate time, String... details) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", eventType);
            for (int i = 0; i < details.length; i += 2) {
                event.put(details[i], details[i + 1]);
            }
            time.appendToJson(event, "time");
            sessionEvents.put(event);
        } catch (JSONException e) {
            RMLog.logE("MonitorManager addEvent exception " + e.getMessage());
        }
    }

    /**
     * Adds each app's moves to the foreground and background from the session's start to its end
     * (included), in the order they happened, timed when they happened.
     */
    private void addAppUsageEvents(VirtualDate endTime) {
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents usageEvents = usageStats.queryEvents(sessionStart.getDeviceTime().getTime(), endTime.getDeviceTime().getTime() + 1);
        UsageEvents.Event usageEvent = new UsageEvents.Event();
        while (usageEvents.getNextEvent(usageEvent)) {
            int eventType = usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND ? VirtualClock.EventCounters.USAGE_STATS_FOREGROUND
                    : usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND ? VirtualClock.EventCounters.USAGE_STATS_BACKGROUND : 0;
            if (eventType != 0) {
                addEvent(eventType, VirtualClock.getInstance().createQueriedEventTimestamp(new Date(usageEvent.getTimeStamp()), eventType),
                        "packageName", usageEvent.getPackageName());
            }
        }
    }

    /**
     * The start payload (endTime null) holds the session start; the end payload holds the whole
     * session with its events.
     */
    private void savePayload(VirtualDate endTime, String endReason) {
        try {
            JSONObject dgp = new JSONObject();
            sessionStart.appendToJson(dgp, "startTime");
            dgp.put("startReason", sessionStartReason);
            dgp.put("guestMode", sessionGuestMode);
            if (endTime != null) {
                dgp.put("events", sessionEvents);
                endTime.appendToJson(dgp, "endTime");
                dgp.put("endReason", endReason);
            }
            DgpGlobalData.savePayload(dgp);
        } catch (JSONException e) {
            RMLog.logE("MonitorManager savePayload exception " + e.getMessage());
        }
    }

    /**
     * Sends the payloads oldest first, the files cache before the survey cache, and deletes each
     * one the server accepted. The first failure stops the upload; the rest stay for next time.
     * internal lastDgpUploadVirtualTime records any upload that delivered something.
     */
    private static void upload() {
        PassiveSettings settings = PassiveSettings.getInstance();
        String clientId = settings.getString("clientId");
        if (TextUtils.isEmpty(clientId)) {
            return;
        }
        String url = settings.getString("serverDomainUrl") + "/upload/" + clientId;

        int delivered = 0;
        Environment env = Environment.getInstance();
        uploading:
        for (PayloadCache cache : new PayloadCache[] {env.getFilesCache(), env.getSurveyCache()}) {
            for (String id : cache.ids()) {
                String payload = cache.read(id);
                if (payload == null || !new UploadRequest(url, id, payload).run()) {
                    break uploading;
                }
                cache.delete(id);
                delivered++;
            }
        }
        RMLog.logV("MonitorManager uploaded " + delivered + " payloads");

        if (delivered > 0) {
            SettingsBatchEditor editor = InternalSettings.getInstance().getEditor();
            editor.setLong("lastDgpUploadVirtualTime", VirtualClock.getInstance().getCurrentVirtualTime());
            editor.commitChanges();
        }
    }

    private static class UploadRequest extends NetworkRequest<Boolean> {
        UploadRequest(String url, String name, String payload) {
            super(HttpMethod.POST, url, params(name, payload));
        }

        private static Map<String, String> params(String name, String payload) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("name", name);
            params.put("payload", payload);
            return params;
        }

        @Override
        public Boolean run(HttpResponse result) {
            return result.getStatusCode() == 200;
        }
    }
}
