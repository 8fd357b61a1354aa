/*
 * Switches guest mode, stored as the persisted guestModeActive flag, and restarts the local
 * service when the flag changes. Both methods check the flag first, so a call that finds it
 * already in the target state neither writes nor restarts.
 */
package com.quavatix.usagemonitor.android.device;

import android.content.Context;

import com.quavatix.usagemonitor.android.localservice.LocalServiceLauncher;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.utils.RMLog;

public class GuestModeManager {
    public static boolean isGuestModeActive() {
        return InternalSettings.getInstance().getBoolean("guestModeActive");
    }

    public static void startGuestMode(Context context) {
        RMLog.logV("GuestModeManager.startGuestMode");

        InternalSettings settings = InternalSettings.getInstance();
        if (!settings.getBoolean("guestModeActive")) {
            SettingsBatchEditor editor = settings.getEditor();
            editor.setBoolean("guestModeActive", true);
            // Committing first means the new flag is stored before forceRestart runs.
            editor.commitChanges();

            LocalServiceLauncher.forceRestart(context, "startGuestMode", "startGuestMode");
        }
    }

    public static void stopGuestMode(Context context) {
        RMLog.logV("GuestModeManager.stopGuestMode");

        InternalSettings settings = InternalSettings.getInstance();
        if (settings.getBoolean("guestModeActive")) {
            SettingsBatchEditor editor = settings.getEditor();
            editor.setBoolean("guestModeActive", false);
            // This mirrors startGuestMode: the flag is cleared and committed before the restart,
            // which passes the endGuestMode labels instead.
            editor.commitChanges();


            LocalServiceLauncher.forceRestart(context, "endGuestMode", "endGuestMode");
        }
    }
}
