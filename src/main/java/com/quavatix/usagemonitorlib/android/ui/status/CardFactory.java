/*
 * Picks the single status card to show by checking the SDK's state in a fixed priority order. The
 * first failing condition decides the card, and ViewDataStatus is the fallback when every check
 * passes. An upload counts as overdue only when data is waiting and three upload intervals have
 * passed on each of three clocks: since the last upload, since app start and since device boot.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import android.os.SystemClock;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitorlib.android.ui.PermissionUtils;

import java.util.concurrent.TimeUnit;

public class CardFactory {
    static public StatusCard create() {

        StatusCard card;

        // Order matters because earlier checks win. An unregistered user sees the registration
        // card even if permissions are also missing, and an active privacy mode hides an overdue
        // upload.
        if (UMSDK.isGuestModeActive())
            card = new GuestModeStatus();
        else if (!UMSDK.isUserRegistered())
            card = new RegistrationStatus();
        else if (!UMSDK.haveLegalDocumentsBeenAccepted())
            card = new LicenceDeclinedStatus();
        else if (!UMSDK.areTermsAgreed())
            card = new OnboardingStatus();
        else if (!PermissionUtils.INSTANCE.hasPermissions(UMSDK.getApplicationContext(), UMSDK.getAndroidPermissionsForMonitoring()))
            card = new PermissionsStatus();
        else if (UMSDK.getUsageStatsPermissionStatus() == UMSDK.PermissionStatus.PERMISSION_REQUIRED)
            card = new UsageStatsStatus();
        else if (UMSDK.getAccessibilityPermissionStatus() == UMSDK.PermissionStatus.PERMISSION_REQUIRED)
            card = new AccessibilityStatus();
        else if (UMSDK.getRemainingDurationInPrivacyMode() > 0)
            card = new PrivacyModeStatus();
        else if (isUploadOverdue())
            card = new UploadStatus();
        else
            card = new ViewDataStatus();

        return card;
    }

    // return true if there is data to upload and three upload intervals have elapsed since the last upload,
    // the app start and the device boot
    private static boolean isUploadOverdue() {
        if (!UMSDK.isDataToUpload())
            return false;

        int dgpUploadInterval = UMSDK.getDgpUploadInterval();
        long last_upload_time = UMSDK.getLastUploadTime();
        // Each elapsed time is truncated to whole seconds so it can be compared with the interval
        // times three. For example, an interval of 3600 needs at least 10800 on all three clocks.
        long since_last_upload = TimeUnit.SECONDS.convert(System.currentTimeMillis() - last_upload_time, TimeUnit.MILLISECONDS);
        long since_app_launch = TimeUnit.SECONDS.convert(System.currentTimeMillis() - UMSDK.getAppStartTime(), TimeUnit.MILLISECONDS);
        long device_uptime = TimeUnit.SECONDS.convert(SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        // A last upload time of 0 is never overdue. The uptime and app-launch checks keep the card
        // from appearing right after a reboot or restart, even when the last upload is long past.
        boolean uploadOverdue = last_upload_time != 0L &&
                since_last_upload >= dgpUploadInterval * 3 &&
                device_uptime >= dgpUploadInterval * 3 &&
                since_app_launch >= dgpUploadInterval * 3;

        return uploadOverdue;
    }

}
