/*
 * When the SDK is activated, copies the referrer extra of the incoming broadcast into the
 * installReferrer setting through one batch edit; a broadcast without that extra changes nothing.
 */
package com.quavatix.usagemonitor.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;

public class InstallReferrerReceiver extends BroadcastReceiver {

	public InstallReferrerReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        if (UMSDK.isSDKActivated()) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null){
                PassiveSettings settings = PassiveSettings.getInstance();
                // The new value reaches the settings only when commitChanges runs.
                SettingsBatchEditor editor = settings.getEditor();
                editor.setString("installReferrer", referrer);
                editor.commitChanges();
            }
        }
	}
}
