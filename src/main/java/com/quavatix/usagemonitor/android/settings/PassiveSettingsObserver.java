package com.quavatix.usagemonitor.android.settings;

import java.util.Set;

/**
 * Receives the keys changed in a passive settings change.
 */
public interface PassiveSettingsObserver
{
    /**
     * Execute after a set of passive settings have been changed.
     * @param changedKeys The changed keys
     */
    void onPassiveSettingsModified(Set<String> changedKeys);
}
