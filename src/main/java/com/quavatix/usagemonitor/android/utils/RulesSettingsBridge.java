/*
 * Mirrors the passive setting into a file. register adds this bridge as an observer and copies the
 * current rules at once. Each later change that includes the key copies them again. unregister
 * only stops future copies; the file stays.
 */
package com.quavatix.usagemonitor.android.utils;

import android.content.Context;

import com.quavatix.usagemonitor.android.files.InternalFileStore;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettingsObserver;

import java.util.Set;

/**
 * While registered, keeps the accessibility rules that the server sends in the passive setting
 * "accessibilityRules" (JSON text) in the accessibility rules directory, where monitors read them.
 */
public class RulesSettingsBridge implements PassiveSettingsObserver {
    public static final RulesSettingsBridge instance = new RulesSettingsBridge();

    private static final String RULES_KEY = "accessibilityRules";
    private static final String RULES_FILE = "rules.json";

    private RulesSettingsBridge() {
    }

    public void register(Context context) {
        PassiveSettings.getInstance().addObserver(this);
        // Copied right away, so the file matches the setting even if no change event follows.
        copyRules();
    }

    public void unregister(Context context) {
        PassiveSettings.getInstance().removeObserver(this);
    }

    @Override
    public void onPassiveSettingsModified(Set<String> changedKeys) {
        if (changedKeys.contains(RULES_KEY)) {
            copyRules();
        }
    }

    private void copyRules() {
        String rules = PassiveSettings.getInstance().getString(RULES_KEY);
        // A null setting leaves any earlier file in place rather than deleting it.
        if (rules != null) {
            new InternalFileStore().saveFile(InternalFileStore.ACCESSIBILITY_RULES_DIRECTORY, RULES_FILE, rules.getBytes());
        }
    }
}
