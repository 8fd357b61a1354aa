/*
 * Keeps three integer settings in the store named "TimeCorrectionSettings", writes 0 for each one
 * only when it is absent, and passes changed keys to every registered
 * TimeCorrectionSettingsObserver.
 */
package com.quavatix.usagemonitor.android.settings;

import android.annotation.SuppressLint;
import android.content.Context;

import com.quavatix.usagemonitor.android.UMSDK;

import java.util.Set;

public class TimeCorrectionSettings extends BaseSettings<TimeCorrectionSettingsObserver> {
    @SuppressLint("StaticFieldLeak")
    private static TimeCorrectionSettings instance;

    public static TimeCorrectionSettings getInstance() {
        // Created on the first call with the SDK's application context; the base constructor then
        // writes any missing defaults.
        if(instance == null) {
            instance = new TimeCorrectionSettings(UMSDK.getApplicationContext());
        }

        return instance;
    }

    private TimeCorrectionSettings(Context context) {
        super(PersistentStore.getInstance(context, "TimeCorrectionSettings"), context);
    }

    @Override
    protected void createDefaults(boolean clearExisting) {
        final SettingsWriteBatch batch = new SettingsWriteBatch(store);

        if (clearExisting) {
            batch.clear();
        }

        // Existing values survive a normal start; after a reset's clear, all three are written as
        // "0".
        batch.putIntegerIfAbsent("bootDateTime", 0);
        batch.putIntegerIfAbsent("clockDrift", 0);
        batch.putIntegerIfAbsent("globalEventCounter", 0);

        batch.commit();
    }

    @Override
    public void postSettingsChangedEvent(Set<String> changedKeys) {
        for(TimeCorrectionSettingsObserver observer : getObservers()) {
            observer.onTimeCorrectionSettingsModified(changedKeys);
        }
    }
}
