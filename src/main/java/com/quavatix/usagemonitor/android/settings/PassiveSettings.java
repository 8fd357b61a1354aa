/*
 * Holds the passive client's settings in the "PassiveSettings" store, behind one lazily created
 * instance. The server domain URL drives three derived keys: the registration, time sync and app
 * strings URLs built from it. The settings request URL is also built from the domain, each time it
 * is asked for. RemoteSettings uses the revision and that URL for settings requests, and changes
 * go to every PassiveSettingsObserver.
 */
package com.quavatix.usagemonitor.android.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.quavatix.usagemonitor.android.UMSDK;

import java.util.Set;

/**
 * Settings of the passive (monitoring) client. The server sends them for the key "clientId"; the
 * server URLs default to paths under "serverDomainUrl".
 */
public class PassiveSettings extends RemoteSettings<PassiveSettingsObserver> {
    @SuppressLint("StaticFieldLeak")
    private static PassiveSettings instance;

    /**
     * "http://" plus the server domain name the app configures; set before the first getInstance.
     */
    private static String defaultServerDomainUrl = "";

    /**
     * Created on first call, using UMSDK's application context.
     */
    public static PassiveSettings getInstance() {
        if(instance == null) {
            instance = new PassiveSettings(UMSDK.getApplicationContext());
        }

        return instance;
    }

    public static void setDefaultServerDomainUrl(String serverDomainUrl) {
        // Only affects defaults written later. Values already in the store keep the earlier
        // domain.
        defaultServerDomainUrl = serverDomainUrl;
    }

    private PassiveSettings(Context context) {
        super(PersistentStore.getInstance(context, "PassiveSettings"), context);
    }

    /**
     * Registered once the server has given this device a client key.
     */
    public boolean isRegistered() {
        // TextUtils.isEmpty treats null and "" alike, so a missing key and an empty one both mean
        // unregistered.
        return !TextUtils.isEmpty(getString("clientId"));
    }

    /**
     * Points the server URLs at a new server, e.g. "http://host:port".
     */
    public void updateUrls(String serverDomainUrl) {
        final SettingsBatchEditor editor = getEditor();
        editor.setString("serverDomainUrl", serverDomainUrl);
        editor.setString("urlRegistration", serverDomainUrl + "/register");
        editor.setString("timeSyncUrl", serverDomainUrl + "/timesync");
        editor.setString("appStringsUrl", serverDomainUrl + "/appstrings.json");
        // All four keys go in one commit, keeping the derived URLs in step with the domain.
        editor.commitChanges();
    }

    @Override
    void createDefaults(boolean clearExisting) {
        final SettingsWriteBatch batch = new SettingsWriteBatch(store);

        if (clearExisting) {
            batch.clear();
        }

        // A server chosen earlier stays; the derived URLs follow it.
        String serverDomainUrl = store.getString("serverDomainUrl");
        if (clearExisting || serverDomainUrl == null) {
            serverDomainUrl = defaultServerDomainUrl;
        }

        batch.putStringIfAbsent("serverDomainUrl", serverDomainUrl);
        batch.putStringIfAbsent("urlRegistration", serverDomainUrl + "/register");
        batch.putStringIfAbsent("timeSyncUrl", serverDomainUrl + "/timesync");
        batch.putStringIfAbsent("appStringsUrl", serverDomainUrl + "/appstrings.json");

        // Read with .length() by BrowserLauncher and Environment.
        batch.putStringIfAbsent("browserLauncherUrl", "");
        batch.putStringIfAbsent("deviceIdGuid", "");
        // Revision 0 is what the first settings request reports, before the server has sent any
        // settings.
        batch.putIntegerIfAbsent("revision", 0);

        batch.commit();
    }

    @Override
    int getSettingsRevision() {
        return getInteger("revision");
    }

    @Override
    String getUrlForSettingsRequest() {
        return getString("serverDomainUrl") + "/settings/passive";
    }

    @Override
    void postSettingsChangedEvent(Set<String> changedKeys) {
        for(PassiveSettingsObserver observer : getObservers()) {
            observer.onPassiveSettingsModified(changedKeys);
        }
    }
}
