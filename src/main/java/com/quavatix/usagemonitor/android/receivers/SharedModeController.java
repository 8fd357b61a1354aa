/*
 * Singleton that shows a shared-mode notification when the device has shared users and the screen
 * becomes usable. It also keeps the local service notification in step with settings.
 * startListening records the current lock state, registers a screen receiver and a receiver for
 * the showSelectUserActivity action, subscribes to InternalSettings and PassiveSettings, and
 * refreshes the notification once. stopListening undoes those registrations on the same context.
 */
package com.quavatix.usagemonitor.android.receivers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quavatix.usagemonitor.android.ServiceEventListener;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.localservice.LocalServiceLauncher;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettingsObserver;
import com.quavatix.usagemonitor.android.settings.SettingsObserver;
import com.quavatix.usagemonitor.android.settings.UserSettings;
import com.quavatix.usagemonitor.android.utils.ErrorLogger;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.Set;

public class SharedModeController implements SettingsObserver, PassiveSettingsObserver {


    /**
     * Set true on an unlocked screen-on or user-present event and false on any other screen event,
     * so repeated unlock events in one unlocked period show the notification only once.
     */
    private boolean screenOn = false;
    private static SharedModeController instance;

    private SharedModeController(){}

    private boolean hasSharedUsers(){
        // Shared mode counts as active only when at least one user is stored.
        return UserSettings.getInstance().getNumUsers() > 0;
    }

    private void showSharedModeNotification(Context context){
        // display notification
        if (hasSharedUsers()) {
            ServiceEventListener listener = UMSDK.getNotificationProviderEx();
            if (listener != null) {

                listener.onDiaryRestarted(context);
            }
        }
    }
    public static SharedModeController getInstance(){
        if (instance == null){
            instance = new SharedModeController();
        }

        return instance;
    }

    public void startListening(Context context) {
        RMLog.logV("SharedModeController.startListening");

        try{
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // Starting as unlocked suppresses the notification for the first user-present event
            // when the device was already unlocked at registration.
            screenOn = km != null && !km.inKeyguardRestrictedInputMode();
        } catch (Exception e){
            ErrorLogger.Instance().reportError("Exception in SharedModeController.startListening()", e);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver, filter);
        context.registerReceiver(selectUserReceiver, new IntentFilter("showSelectUserActivity"));
        InternalSettings.getInstance().addObserver(this);
        PassiveSettings.getInstance().addObserver(this);
        refreshLocalService(context);
    }

    public void stopListening(Context context){
        RMLog.logV("SharedModeController.stopListening");

        // Unregistering a receiver that is not registered throws, so each call has to follow a
        // matching startListening.
        context.unregisterReceiver(selectUserReceiver);
        context.unregisterReceiver(screenReceiver);
        InternalSettings.getInstance().removeObserver(this);
        PassiveSettings.getInstance().removeObserver(this);
    }

    public void refreshLocalService(Context context){
        LocalServiceLauncher.refreshNotification(context);
    }

    private BroadcastReceiver selectUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSharedModeNotification(context);
        }
    };

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Outside a registered, agreed, shared-user state, events are ignored entirely and
                // screenOn is not updated.
                if (UMSDK.isUserRegistered() && UMSDK.areTermsAgreed() && hasSharedUsers()) {

                    refreshLocalService(context);

                    KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    String action = intent.getAction();
                    // A screen-on behind the keyguard falls to the else branch and resets
                    // screenOn, so the later user-present event shows the notification.
                    if (action != null && ((action.equals(Intent.ACTION_SCREEN_ON) && km != null && !km.inKeyguardRestrictedInputMode()) ||
                            action.equals(Intent.ACTION_USER_PRESENT))) {
                        if (!screenOn) {
                            screenOn = true;
                            showSharedModeNotification(context);
                        }
                    } else {
                        screenOn = false;
                    }
                }
            } catch (Exception e){
                ErrorLogger.Instance().reportError("Exception in SharedModeController.ScreenReceiver.onReceive()", e);
            }
        }
    };

    @Override
    public void onPassiveSettingsModified(Set<String> keys) {
        // Only changes to these three keys refresh the notification; other passive settings
        // changes are ignored.
        if (keys.contains("clientId")
                || keys.contains("userEmailAddress")
                || keys.contains("eulaVersionAccepted")){
            refreshLocalService(UMSDK.getApplicationContext());
        }
    }

    @Override
    public void onSettingsChanged(Set<String> keys) {
        // Entering or leaving guest mode refreshes the notification.
        if (keys.contains("guestModeActive")){
            refreshLocalService(UMSDK.getApplicationContext());
        }
    }

}
