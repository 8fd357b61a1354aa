/*
 * Holds the survey client's settings in the "SurveySettings" store, behind one lazily created
 * instance; only the revision has a default. RemoteSettings uses the revision and URL given here
 * for settings requests, and changes go to every SurveySettingsObserver.
 */
package com.quavatix.usagemonitor.android.settings;

import android.annotation.SuppressLint;
import android.content.Context;

import com.quavatix.usagemonitor.android.UMSDK;

import java.util.Set;

/**
 * Settings of the survey client. The server sends them for the key "surveyClientId".
 */
public class SurveySettings extends RemoteSettings<SurveySettingsObserver> {
    @SuppressLint("StaticFieldLeak")
    private static SurveySettings instance;

    /**
     * Created on first call, using UMSDK's application context.
     */
    public static SurveySettings getInstance() {
        if(instance == null) {
            instance = new SurveySettings(UMSDK.getApplicationContext());
        }

        return instance;
    }

    private SurveySettings(Context context) {
        super(PersistentStore.getInstance(context, "SurveySettings"), context);
    }

    @Override
    void createDefaults(boolean clearExisting) {
        final SettingsWriteBatch batch = new SettingsWriteBatch(store);

        if (clearExisting) {
            batch.clear();
        }

        // Starting at 0, the first request reports that no revision has been received yet.
        batch.putIntegerIfAbsent("revision", 0);

        batch.commit();
    }

    @Override
    int getSettingsRevision() {
        return getInteger("revision");
    }

    /**
     * Survey settings come from the same server as the passive ones.
     */
    @Override
    String getUrlForSettingsRequest() {
        return PassiveSettings.getInstance().getString("serverDomainUrl") + "/settings/survey";
    }

    @Override
    void postSettingsChangedEvent(Set<String> changedKeys) {
        for(SurveySettingsObserver observer : getObservers()) {
            observer.onSurveySettingsModified(changedKeys);
        }
    }
}
