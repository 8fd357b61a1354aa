/*
 * Singleton receiver that reacts to screen and unlock events. It opens a configured URL in a
 * browser at most once per configured interval, and switches the notification listener between
 * started and stopped. startListening registers it for screen on, screen off and user present, and
 * stopListening unregisters it from the same context. Each event first checks registration, agreed
 * terms, the enable flag and a non-empty URL. It then compares the current time with the last
 * launch time stored in PassiveSettings.
 */
package com.quavatix.usagemonitor.android.receivers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.quavatix.usagemonitor.android.ServiceEventListener;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.Date;

public class BrowserLauncher extends BroadcastReceiver {

    private static BrowserLauncher instance;

    private BrowserLauncher(){}

    public static BrowserLauncher getInstance(){
        if (instance == null){
            instance = new BrowserLauncher();
        }

        return instance;
    }

    public void startListening(Context context){
        RMLog.logV("BrowserLauncher.startListening");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(this, filter);
    }

    public void stopListening(Context context){
        RMLog.logV("BrowserLauncher.stopListening");
        // Android throws IllegalArgumentException if this receiver is not currently registered on
        // the context.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PassiveSettings settings = PassiveSettings.getInstance();
        
        if (settings.isRegistered() && UMSDK.areTermsAgreed() && settings.getBoolean("enableBrowserLauncher")
                && settings.getString("browserLauncherUrl").length()>0){
            long currentTime = new Date().getTime();
            long lastTime = settings.getLong("lastBrowserLauncherNotificationTime");
            int timeInterval = settings.getInteger("browserLauncherInterval");
            // browserLauncherInterval is in seconds: with 3600 and a last launch at T ms, the
            // browser opens only for events after T + 3,600,000 ms.
            if (currentTime - (timeInterval * 1000L) > lastTime) {
                //should try to launch the browser
                KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                // Screen off, or screen on while the keyguard still blocks input, starts
                // notifications. An unlocked screen-on or a user-present event stops them,
                // launches the browser and records the time.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    startNotifications();
                } else if ((intent.getAction().equals(Intent.ACTION_SCREEN_ON) && !km.inKeyguardRestrictedInputMode()) ||
                        intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    stopNotifications();
                    launchBrowser(context);
                    SettingsBatchEditor editor = settings.getEditor();
                    // Storing the launch time restarts the interval, so later events skip this
                    // branch until it elapses again.
                    editor.setLong("lastBrowserLauncherNotificationTime", currentTime);
                    editor.commitChanges();
                } else {
                    startNotifications();
                }
            }
        }else{
            // When the feature is off or a prerequisite fails, notifications are stopped on every
            // event.
            stopNotifications();
        }
    }

    private void launchBrowser(Context context){
        String urlToBrowse = PassiveSettings.getInstance().getString("browserLauncherUrl");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(urlToBrowse));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no installed app can view the URL, and then nothing is
        // started; an exception from startActivity is swallowed.
        if (i.resolveActivity(context.getPackageManager()) != null) {
            try{
                context.startActivity(i);
            }catch (Exception e){
            }
        }
    }

    private void stopNotifications(){
        ServiceEventListener listener = UMSDK.getNotificationProviderEx();
        if (listener != null) {
            listener.onServiceStopped(UMSDK.getApplicationContext());
        }
    }

    private void startNotifications(){
        ServiceEventListener listener = UMSDK.getNotificationProviderEx();
        if (listener != null) {
            listener.onServiceStarted(UMSDK.getApplicationContext());
        }
    }
}
