/*
 * Callback for time correction settings changes, given the changed keys.
 */
package com.quavatix.usagemonitor.android.settings;

import java.util.Set;

/**
 * Receives the keys changed in a time correction settings change.
 */
public interface TimeCorrectionSettingsObserver {
    void onTimeCorrectionSettingsModified(Set<String> changedKeys);
}
