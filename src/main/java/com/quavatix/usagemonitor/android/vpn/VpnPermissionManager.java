/*
 * Tracks whether the app still needs the user's VPN consent and runs the consent flow. Each path
 * asks VpnService.prepare, through preparePermissionIntent, whether a consent intent is needed,
 * and stores the answer as the vpnPermissionRequired flag in InternalSettings. When consent is
 * needed, ensureVpnPermission either launches VpnPermissionActivity with the consent intent or
 * posts a notification that opens it. onVpnPermissionAccepted and onVpnPermissionDenied clear the
 * dialog flag; the first resets the rejection count and restarts the VPN, and the second
 * increments that count.
 */
package com.quavatix.usagemonitor.android.vpn;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.quavatix.usagemonitor.android.UMNotificationProvider;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.utils.RMLog;

public class VpnPermissionManager {
    private static VpnPermissionManager instance;
    /**
     * Lazy singleton; synchronized so that concurrent first calls still share one instance.
     */
    public static synchronized VpnPermissionManager getInstance() {
        if (instance == null)
            instance = new VpnPermissionManager();
        return instance;
    }

    /**
     * Set when ensureVpnPermission launches the consent activity and cleared only by the accepted
     * or denied callbacks, so while it is true later calls do not launch a second copy.
     */
    private boolean permissionDialogShowing = false;
    private VpnPermissionManager()
    {
    }

    /**
     * Updates only the stored flag and never prompts: a null intent (consent held, or prepare
     * threw) stores false, a non-null one stores true.
     */
    public void refreshPermissionState() {
        Intent i = preparePermissionIntent();
        setPermissionRequired(i != null);
    }

    public void requestPermission(Activity activity) {
        Intent vpnIntent = preparePermissionIntent();
        if (vpnIntent != null) {
            // The system consent screen reports back to this activity's onActivityResult under
            // request code 32767; nothing starts when consent is already held.
            activity.startActivityForResult(vpnIntent, 32767);
        }
    }

    /**
     * Checks whether VPN permission is needed. If it is not, the permission notification is
     * cancelled and the VPN is restarted; otherwise the permission activity is shown or a
     * permission notification is posted.
     * @param showDialogAllowed          If true, tries to show the permission activity unless the
     *                                   screen is locked; if false, a notification is posted.
     *
     * @param publicNotification       Passed on when restarting the VPN.
     */
    synchronized void ensureVpnPermission(boolean showDialogAllowed, boolean publicNotification) {
        Context context = UMSDK.getApplicationContext();

        // With consent already held, this clears the flag and any pending notification and then
        // restarts the VPN, so this call also serves as the restart path.
        Intent vpnIntent = preparePermissionIntent();
        if (vpnIntent == null) {
            RMLog.logV("VpnPermissionManager: no permission needed");
            setPermissionRequired(false);
            UMNotificationProvider notificationProvider = UMSDK.getNotificationProvider();
            if(notificationProvider != null) {
                notificationProvider.cancelVPNPermissionNotification(context);
            }
            VpnLibraryFacade.getInstance().restartVpn(publicNotification);
        }
        else {
            RMLog.logV("VpnPermissionManager: permission needed");
            if (showDialogAllowed) {
                // don't show the dialog while the screen is locked
                KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if ((keyguard != null) && (keyguard.inKeyguardRestrictedInputMode())) {
                    RMLog.logV("VpnPermissionManager: delaying user permission as screen is locked");
                    // Returns with neither a dialog nor a notification, so the prompt appears only
                    // if this method is called again after the screen is unlocked.
                    return;
                }
            }
            Intent intent = new Intent(context, VpnPermissionActivity.class);
            // The consent intent from prepare goes to VpnPermissionActivity as the vpnProfile
            // extra; NEW_TASK is needed because the activity is started from the application
            // context, not from an activity.
            intent.putExtra("vpnProfile", vpnIntent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (showDialogAllowed){
                RMLog.logV("VpnPermissionManager: ready to show permissions dialog. Already showing = " + permissionDialogShowing );
                if(!permissionDialogShowing) {
                    context.startActivity(intent);
                    permissionDialogShowing = true;
                }
            } else {
                postPermissionNotification(intent);
            }
        }
    }

    /**
     * Marks consent as required on both paths. A null intent means the app still holds consent, so
     * only a notification leading to VpnStartActivity is posted; otherwise the consent flow runs
     * in notification mode rather than showing a dialog.
     */
    void onVpnRevoked() {
        Intent vpnIntent = preparePermissionIntent();
        setPermissionRequired(true);

        if (vpnIntent == null) {
            RMLog.logV("VpnPermissionManager: onVpnRevoked - no permission needed to restart");
            showPermissionNotification();
        } else {
            RMLog.logV("VpnPermissionManager: onVpnRevoked - permission needed to restart");
            ensureVpnPermission(false, true);
        }
    }

    /**
     * Returns null when prepare reports consent as granted and also when prepare throws, so
     * callers handle a failure the same way as no permission needed.
     */
    private Intent preparePermissionIntent() {
        final Context context = UMSDK.getApplicationContext();
        Intent intent = null;
        try {
            intent = VpnService.prepare(context);
        } catch (Exception e) {
            RMLog.logE("Exception in android.net.VpnService.prepare: " + e.toString());
            // no permission required by default if an exception is thrown
        }
        return intent;
    }

    /**
     * Posts a VPN permission notification that opens the VPN start activity
     */
    private void showPermissionNotification() {
        try {
            final Context context = UMSDK.getApplicationContext();
            Intent vpnStartIntent = new Intent(context, VpnStartActivity.class);
            // FLAG_CANCEL_CURRENT drops any earlier matching pending intent with request code 0
            // before creating this one, so the notification gets a fresh action.
            PendingIntent action = PendingIntent.getActivity(context, 0, vpnStartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            UMNotificationProvider notificationProvider = UMSDK.getNotificationProvider();
            if(notificationProvider != null) {
                notificationProvider.showVPNPermissionNotification(context, action);
            }
            // Set even when no notification provider exists, so the stored state still records
            // that consent is missing.
            setPermissionRequired(true);
        } catch (Exception e) {
            RMLog.logE("Exception in VpnPermissionManager.generateVpnPermissionNotification() " + e.getMessage());
        }
    }

    /**
     * Posts a VPN permission notification using supplied intent as a callback.
     * @param intent The activity intent launched by the notification
     */
    private void postPermissionNotification(Intent intent) {
        try {
            Context context = UMSDK.getApplicationContext();
            UMNotificationProvider notificationProvider = UMSDK.getNotificationProvider();
            if(notificationProvider != null) {
                // FLAG_UPDATE_CURRENT keeps a matching pending intent but replaces its extras with
                // this intent's, so the notification carries the latest vpnProfile consent intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationProvider.showVPNPermissionNotification(context, pendingIntent);
            }
            setPermissionRequired(true);
        } catch (Exception e) {
            RMLog.logE("Exception in VpnPermissionManager.generateVpnPermissionNotification() " + e.getMessage());
        }
    }

    void onVpnPermissionAccepted() {
        RMLog.logV("VpnPermissionManager: VPN is now prepared (permissions dialog accepted)");
        permissionDialogShowing = false;
        try {
            UMNotificationProvider notificationProvider = UMSDK.getNotificationProvider();
            if(notificationProvider != null) {
                notificationProvider.cancelVPNPermissionNotification(UMSDK.getApplicationContext());
            }
            setPermissionRequired(false);
            resetRejectedCount();
            // Runs only after the flag and counter are committed; the true argument is passed on
            // as the public-notification choice.
            VpnLibraryFacade.getInstance().restartVpn(true);
        } catch (Exception e) {
            RMLog.logE("Exception in VpnPermissionManager.onVpnPermissionAccepted() " + e.getMessage());
        }
    }

    void onVpnPermissionDenied() {
        permissionDialogShowing = false;
        // Example: a stored count of 2 becomes 3; with vpnMaxPermissionRejectedCount 3 the limit
        // message is logged. That branch only logs, and the flag below is written in every case.
        int rejectedCount = incrementRejectedCount();
        int maxCount = PassiveSettings.getInstance().getInteger("vpnMaxPermissionRejectedCount");
        RMLog.logV("VpnPermissionManager: User denied VPN permission. Count = " + rejectedCount);
        if (rejectedCount >= maxCount) {
            RMLog.logV("VpnPermissionManager: VPN disabled due to count (" + rejectedCount + ") >= maximum allowed count (" + maxCount + ")");
        }
        //Always set true - next time permission will be required on VPN start
        setPermissionRequired(true);
    }

    void resetRejectedCount() {
        RMLog.logV("VpnPermissionManager: Resetting the VPN permission counter");
        SettingsBatchEditor internalSettingsEditor = InternalSettings.getInstance().getEditor();
        internalSettingsEditor.setInteger("vpnPermissionRejectedCount", 0);
        internalSettingsEditor.commitChanges();

    }

    void setPermissionRequired(boolean required) {
        SettingsBatchEditor internalSettingsEditor = InternalSettings.getInstance().getEditor();
        internalSettingsEditor.setBoolean("vpnPermissionRequired", required);
        internalSettingsEditor.commitChanges();
    }

    /**
     * Reads, adds one, commits and returns the new value, so a stored 0 becomes 1 and
     * resetRejectedCount returns it to 0.
     */
    private int incrementRejectedCount() {
        InternalSettings internalSettings = InternalSettings.getInstance();
        int rejectedCount = internalSettings.getInteger("vpnPermissionRejectedCount");
        rejectedCount++;
        SettingsBatchEditor internalSettingsEditor = internalSettings.getEditor();
        internalSettingsEditor.setInteger("vpnPermissionRejectedCount", rejectedCount);
        internalSettingsEditor.commitChanges();
        return rejectedCount;
    }
}
