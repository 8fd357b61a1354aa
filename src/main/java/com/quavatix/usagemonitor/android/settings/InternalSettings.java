/*
 * Keeps device-only flags, counters and times in the "InternalSettings" persistent store, behind
 * one lazily created instance. createDefaults writes each default only where the key is absent, so
 * stored values survive unless clearExisting wipes the store first. Changes are passed to every
 * SettingsObserver along with the set of changed keys.
 */
package com.quavatix.usagemonitor.android.settings;

import android.annotation.SuppressLint;
import android.content.Context;

import com.quavatix.usagemonitor.android.UMSDK;

import java.util.Set;

/**
 * Settings kept on the device only: modes, VPN permission state, identifiers and times of the last
 * downloads and uploads.
 */
public class InternalSettings extends BaseSettings<SettingsObserver> {
    @SuppressLint("StaticFieldLeak")
    private static InternalSettings instance;

    /**
     * Created on first call, using UMSDK's application context.
     */
    public static InternalSettings getInstance() {
        if(instance == null) {
            instance = new InternalSettings(UMSDK.getApplicationContext());
        }

        return instance;
    }

    private InternalSettings(Context context) {
        super(PersistentStore.getInstance(context, "InternalSettings"), context);
    }

    @Override
    void createDefaults(boolean clearExisting) {
        final SettingsWriteBatch batch = new SettingsWriteBatch(store);

        if (clearExisting) {
            // The clear goes into the same batch as the defaults, so one commit both empties the
            // store and refills it.
            batch.clear();
        }

        batch.putBooleanIfAbsent("guestModeActive", false);
        batch.putBooleanIfAbsent("vpnPermissionRequired", false);
        // Incremented by VpnPermissionManager, so it must start at 0 rather than read as -1.
        batch.putIntegerIfAbsent("vpnPermissionRejectedCount", 0);
        // 0 means never: the UI treats a time of 0 or less as no upload or download yet.
        batch.putLongIfAbsent("lastDgpUploadVirtualTime", 0L);
        batch.putLongIfAbsent("lastSettingsDownloadVirtualTime", 0L);
        batch.putLongIfAbsent("privacyModeEndTime", 0L);

        batch.commit();
    }

    @Override
    void postSettingsChangedEvent(Set<String> changedKeys) {
        for(SettingsObserver observer : getObservers()) {
            // Every observer gets the full set of changed keys and must pick out the ones it cares
            // about.
            observer.onSettingsChanged(changedKeys);
        }
    }
}
