package com.quavatix.usagemonitor.android.device;

import android.content.Context;

import com.quavatix.usagemonitor.android.localservice.LocalServiceLauncher;
import com.quavatix.usagemonitor.android.scheduler.TaskScheduler;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.android.utils.VirtualClock;

/**
 * Privacy mode pauses monitoring for a time the user chooses. The end time is kept in the internal
 * setting "privacyModeEndTime" as a virtual time (VirtualClock), so changing the device clock does
 * not move it, and scheduled task 2 ends it.
 */
public class PrivacyModeManager {
    private static final int PRIVACY_MODE_TASK_ID = 2;

    /**
     * True while privacy mode runs.
     */
    public static boolean isPrivacyModeEnabled() {
        return getRemainingDuration() > 0;
    }

    public static void startPrivacyMode(Context context, long durationMs) {
        RMLog.logV("PrivacyModeManager.startPrivacyMode " + durationMs);

        SettingsBatchEditor editor = InternalSettings.getInstance().getEditor();
        editor.setLong("privacyModeEndTime", VirtualClock.getInstance().getCurrentVirtualTime() + durationMs);
        editor.setLong("privacyModeDuration", durationMs);
        editor.commitChanges();

        TaskScheduler.schedule(PRIVACY_MODE_TASK_ID, durationMs, false);
        // As for guest mode, the session ends and the service starts again in the new mode.
        LocalServiceLauncher.forceRestart(context, "startPrivacyMode", "startPrivacyMode");
    }

    /**
     * Ends privacy mode, whether it was stopped by the user or its time ran out. Does nothing when
     * it is not running.
     */
    public static void stopPrivacyMode(Context context) {
        RMLog.logV("PrivacyModeManager.stopPrivacyMode");

        InternalSettings settings = InternalSettings.getInstance();
        if (settings.getLong("privacyModeEndTime") > 0) {
            SettingsBatchEditor editor = settings.getEditor();
            editor.setLong("privacyModeEndTime", 0L);
            editor.commitChanges();

            TaskScheduler.cancel(PRIVACY_MODE_TASK_ID);
            LocalServiceLauncher.forceRestart(context, "endPrivacyMode", "endPrivacyMode");
        }
    }

    /**
     * @return The time left in privacy mode in ms, 0 when it is not running.
     */
    public static long getRemainingDuration() {
        long endTime = InternalSettings.getInstance().getLong("privacyModeEndTime");
        return Math.max(0L, endTime - VirtualClock.getInstance().getCurrentVirtualTime());
    }

    /**
     * @return The duration in ms the user chose last, 0 if never.
     */
    public static long getLastSetDuration() {
        return Math.max(0L, InternalSettings.getInstance().getLong("privacyModeDuration"));
    }
}
