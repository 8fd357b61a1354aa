/*
 * Lazily created store named "SettingsDefaults" that holds the user's acceptance records. It
 * contains only what callers write into it. Changes reach every SettingsObserver along with the
 * changed keys.
 */
package com.quavatix.usagemonitor.android.settings;

import android.annotation.SuppressLint;
import android.content.Context;

import com.quavatix.usagemonitor.android.UMSDK;

import java.util.Set;

/**
 * Device-only store of what the user accepted: the legal documents' URLs, hashes, versions and
 * acceptance times (see diagnostics.TermsAcceptance). It has no default values.
 */
public class SettingsDefaults extends BaseSettings<SettingsObserver> {
    @SuppressLint("StaticFieldLeak")
    private static SettingsDefaults instance;

    /**
     * Created on first call, using UMSDK's application context.
     */
    public static SettingsDefaults getInstance() {
        if(instance == null) {
            instance = new SettingsDefaults(UMSDK.getApplicationContext());
        }

        return instance;
    }

    private SettingsDefaults(Context context) {
        super(PersistentStore.getInstance(context, "SettingsDefaults"), context);
    }

    @Override
    void createDefaults(boolean clearExisting) {
        // Without clearExisting nothing is written at all, so existing acceptance records survive.
        // With it, the store is emptied in one commit and left empty.
        if (clearExisting) {
            final SettingsWriteBatch batch = new SettingsWriteBatch(store);
            batch.clear();
            batch.commit();
        }
    }

    @Override
    void postSettingsChangedEvent(Set<String> changedKeys) {
        // Same notification shape as InternalSettings, so one SettingsObserver can watch both
        // stores.
        for(SettingsObserver observer : getObservers()) {
            observer.onSettingsChanged(changedKeys);
        }
    }
}
