/*
 * Callback that receives the set of setting keys that changed.
 */
package com.quavatix.usagemonitor.android.settings;

import java.util.Set;

public interface SettingsObserver {
    void onSettingsChanged(Set<String> changedKeys);
}
