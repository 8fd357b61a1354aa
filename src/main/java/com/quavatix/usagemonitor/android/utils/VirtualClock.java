package com.quavatix.usagemonitor.android.utils;

import android.os.SystemClock;

import com.quavatix.usagemonitor.android.network.TimeReportRequest;
import com.quavatix.usagemonitor.android.network.TimeSyncResponse;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.settings.TimeCorrectionSettings;

import java.util.Date;

/**
 * Maintains the offset from which the "virtual" time is calculated,
 * as well as the event counters.
 */
public class VirtualClock {

    public static class EventCounters {
        public static final int WEB_URL_TIME = 20;
        public static final int CALENDAR_APPOINTMENT_START = 10;
        public static final int CALENDAR_APPOINTMENT_END = 11;

        public static final int DGP_START = 1;
        public static final int DGP_END = 2;
        public static final int DGP_SUMMARY_START = 3;
        public static final int DGP_SUMMARY_END = 4;

        public static final int APP_INSTALLED = 30;
        public static final int APP_UNINSTALLED = 31;
        public static final int APP_SESSION_START = 32;
        public static final int APP_SESSION_END = 33;
        public static final int APP_SESSION_SCREEN_START = 34;
        public static final int APP_SESSION_SCREEN_END = 35;
        public static final int APP_SESSION_EVENT = 36;
        public static final int APP_RUNNING_SNAPSHOT = 37;
        public static final int APP_STARTED_RUNNING = 38;
        public static final int APP_STOPPED_RUNNING = 39;
        public static final int APP_FORGROUND_RUNNING_SESSION_START = 110;
        public static final int APP_FORGROUND_RUNNING_SESSION_END = 111;

        public static final int CALLS_CALLIN_INCOMING = 40;
        public static final int CALLS_CALLIN_END = 41;
        public static final int CALLS_CALLOUT_DIAL = 42;
        public static final int CALLS_CALLOUT_END = 43;

        public static final int LOCATION_FIX = 60;

        public static final int CPU_METRIC = 80;

        public static final int ERROR_EVENT = 90;

        public static final int NETWORK_CELLULAR_STATUS = 100;
        public static final int NETWORK_WIFI_STATUS = 101;
        public static final int NETWORK_TRAFFIC_STATS = 102;
        public static final int NETWORK_SIGNAL_STRENGTH = 103;
        public static final int NETWORK_CELL = 104;

        public static final int POWER_EVENT = 70;

        public static final int ACCESSIBILITY_APP_SESSION_START = 132;
        public static final int ACCESSIBILITY_APP_SESSION_END = 133;
        public static final int ACCESSIBILITY_APP_SESSION_EVENT = 134;

        public static final int VIDEO_PLAYBACK_START_TIME = 510;
        public static final int VIDEO_PLAYBACK_END_TIME = 511;

        public static final int ACCEPTED_TERMS_TIME = 530;
        public static final int ACCEPTED_PRIVACY_POLICY_TIME = 531;

        public static final int MEDIA_START_TIME = 450;
        public static final int MEDIA_END_TIME = 451;

        public static final int USER_STATE_CHANGE = 320;
        public static final int USER_ACCOUNT = 321;

        public static final int SURVEY_DGP_START = 200;
        public static final int SURVEY_QUESTION_START_DISPLAY = 202;
        public static final int SURVEY_QUESTION_END_DISPLAY = 203;
        public static final int SURVEY_SETTINGS_MODIFIED = 204;
        public static final int SURVEY_DAY_MODIFIED = 205;
        public static final int SURVEY_DGP_END = 201;

        public static final int ACCESSIBILITY_SESSION_START_TIME = 540;
        public static final int ACCESSIBILITY_SESSION_END_TIME = 541;

        public static final int DEVICE_SCREEN_STATUS_START = 431;
        public static final int DEVICE_SCREEN_STATUS_END = 432;

        public static final int USAGE_STATS_BACKGROUND = 411;
        public static final int USAGE_STATS_FOREGROUND = 412;

        public static final int MEDIA_RECOGNISER_DETECTION = 220;
        public static final int SCREEN_BRIGHTNESS = 230;

        public static final int VPN_SESSION_BEGIN = 520;
        public static final int VPN_SESSION_START = 521;
        public static final int VPN_SESSION_END = 522;

        public static final int PASSIVE_WIFI = 500;

    }
    
	private static VirtualClock instance = null;
    private static final Object lock = new Object ();
    private final TimeCorrectionSettings settings = TimeCorrectionSettings.getInstance();
    private final PassiveSettings passiveSettings = PassiveSettings.getInstance();

   
    private VirtualClock() {

    }

    private long nextGlobalEventCounter() {
        long current = getStoredLong("globalEventCounter");
        if (current < 0) {
            current = 0;
        }
        SettingsBatchEditor editor = settings.getEditor();
        editor.setLong("globalEventCounter", current + 1);
        editor.commitChanges();
        return current;
    }

    private long nextEventCounter(int eventType) {
        final String key = "eventCounter_" + eventType;
        long current = getStoredLong(key);
        if (current < 0) {
            current = 0;
        }
        SettingsBatchEditor editor = settings.getEditor();
        editor.setLong(key, current + 1);
        editor.commitChanges();
        return current;
    }

    public static VirtualClock getInstance() {
    	synchronized (lock) {
            if (instance == null) {
                instance = new VirtualClock();
            }
            return instance;
        }
    }
    
    static boolean hasInstance() {
    	return (instance != null);
    }

    /**
     * On app start, calculate the boot time and save it.
     */
    public void onAppStart() {
        long timeNow = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        long clockDrift = getStoredLong("clockDrift");
        long bootTime = timeNow + clockDrift - elapsed;

        SettingsBatchEditor editor = settings.getEditor();
        editor.setLong("bootDateTime", bootTime);
        editor.commitChanges();

        RMLog.logV("Timenow " + timeNow);
        RMLog.logV("Boot time " + bootTime);
    }

    /**
     * Get a value representing "now", based on the SystemClock and estimated boot time (plus drift)
     */
    public long getCurrentVirtualTime() {
        long bootDateTime = getStoredLong("bootDateTime");
        return SystemClock.elapsedRealtime() + bootDateTime;
    }

    /**
     * Converts a device clock time into a "virtual time" using the stored clock drift.
     * @param queriedTime device clock time in milliseconds
     */
    public long getQueriedVirtualTime(long queriedTime) {
        long clockDrift = getStoredLong("clockDrift");
        long value = queriedTime + clockDrift;
        return new Date(value).getTime();
    }

    /**
     * Creates a timestamp for now, advancing the global and per-type event counters
     * and recalculating the clock drift.
     * @param eventType
     */
    public VirtualDate createRealtimeTimestamp(int eventType) {
        Date deviceTime = new Date();
        
        long elapsed = SystemClock.elapsedRealtime();
        long bootDateTime = getStoredLong("bootDateTime");
        long virtualTimeMs = bootDateTime + elapsed;
        Date virtualTime = new Date(virtualTimeMs);

        long globalEventCounter;
        long eventCounter;

        synchronized (lock) {
            globalEventCounter = nextGlobalEventCounter();
            eventCounter = nextEventCounter(eventType);

            // now we recalculate the virtual time drift
            long newClockDrift = virtualTimeMs - deviceTime.getTime();

            SettingsBatchEditor editor = settings.getEditor();
            editor.setLong("clockDrift", newClockDrift);
            editor.commitChanges();
        }

        return new VirtualDate(virtualTime,
                deviceTime,
                elapsed,
                eventCounter,
                globalEventCounter,
                false);
    }

    public VirtualDate cloneTimestamp(VirtualDate timestamp, int eventType, boolean isCloned) {
        long eventCounter;
            // we need a new event counter
        synchronized (lock) {
            eventCounter = nextEventCounter(eventType);
        }
        VirtualDate clonedTimestamp = new VirtualDate(timestamp.getVirtualTime(),
                timestamp.getDeviceTime(),
                timestamp.getDeviceUptime(),
                eventCounter,
                timestamp.getGlobalEventCounter(),
                isCloned || timestamp.getCloned());
        return clonedTimestamp;

    }

    public VirtualDate createQueriedEventTimestamp(Date queriedDate, int eventType) {
        long clockDrift = getStoredLong("clockDrift");
        long virtualTimeMs = queriedDate.getTime() + clockDrift;
        Date virtualTime = new Date(virtualTimeMs);

        long eventCounter;


        synchronized (lock) {
            eventCounter = nextEventCounter(eventType);
        }

        // we don't get the system uptime or global event counter from here
        return new VirtualDate(virtualTime,
                queriedDate,
                eventCounter,
                false);
    }

    public VirtualDate createQueriedEventTimestampFromVirtualTime(Date virtualTimeMs, int eventType) {
        long clockDrift = getStoredLong("clockDrift");
        long deviceTimeMs = virtualTimeMs.getTime() - clockDrift;
        Date deviceTime = new Date(deviceTimeMs);

        long eventCounter;

        synchronized (lock) {
            eventCounter = nextEventCounter(eventType);
        }

        // we don't get the system uptime or global event counter from here
        return new VirtualDate(virtualTimeMs,
                deviceTime,
                eventCounter,
                false);
    }

    private VirtualDate buildCurrentTimestamp() {
        Date deviceTime = new Date();

        long elapsed = SystemClock.elapsedRealtime();
        long bootDateTime = getStoredLong("bootDateTime");
        long virtualTimeMs = bootDateTime + elapsed;
        Date virtualTime = new Date(virtualTimeMs);

        long globalEventCounter;
        long eventCounter;

        synchronized (lock) {
            globalEventCounter = getStoredLong("globalEventCounter");
            eventCounter = getStoredLong("eventCounter_" + EventCounters.WEB_URL_TIME);
            if (eventCounter < 0) {
                eventCounter = 0;
            }
        }

        return new VirtualDate(virtualTime,
                deviceTime,
                elapsed,
                eventCounter,
                globalEventCounter,
                false);
    }

    private long getStoredLong(String key) {
        Long res = settings.getLong(key);
        return (res == null) ? -1 : res;
    }


    /**
     * Tries a time sync (possibly corrects the calculation of boot time when the device
     * clock changes)
     */
    public void performTimeSync() {
        String hostUrl = passiveSettings.getString("timeSyncUrl") + "/" + passiveSettings.getString("clientId");
        VirtualDate currentTimestamp = buildCurrentTimestamp();
        TimeReportRequest request = new TimeReportRequest(hostUrl, currentTimestamp);
        TimeSyncResponse response = request.run();
        if (response.successful()) {
            long serverTime = response.serverTimeMillis();
            Date deviceTime = new Date();
            long uptime = SystemClock.elapsedRealtime();
            long estimatedBootTime = serverTime - uptime;
            // if the difference is significant, we need to fix our boot time and clock drift.
            long jitterThreshold = passiveSettings.getLong("jitterThreshold");
            if (Math.abs(estimatedBootTime - getStoredLong("bootDateTime")) > jitterThreshold) {
                long newClockDrift = serverTime - deviceTime.getTime();
                synchronized (lock) {
                    SettingsBatchEditor settingsEditor = settings.getEditor();
                    settingsEditor.setLong("bootDateTime", estimatedBootTime);
                    settingsEditor.setLong("clockDrift", newClockDrift);
                    settingsEditor.commitChanges();
                }
            }
        }
    }
    
    
}
