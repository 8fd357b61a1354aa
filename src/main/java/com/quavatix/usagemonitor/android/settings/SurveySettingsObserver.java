/*
 * Callback that receives the keys of changed survey settings.
 */
package com.quavatix.usagemonitor.android.settings;

import java.util.Set;

public interface SurveySettingsObserver {
    void onSurveySettingsModified(Set<String> changedKeys);
}
