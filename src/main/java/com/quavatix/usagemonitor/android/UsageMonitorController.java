/*
 * Coordinates the SDK at runtime as a lazily created singleton. start registers it as an observer
 * on the internal, passive and survey settings, records the start time, notifies VirtualClock,
 * launches the local service and initialises the touchpoint and survey managers; stop undoes this.
 * Each settings callback checks the changed names against a fixed key set and sends a state update
 * through AppBroadcastSender when they overlap, and a device deactivation stops monitoring.
 * Registration entry points gather credentials, some on background threads, then all pass through
 * sendRegistrationRequest, which remembers them for resendRegistration.
 */
package com.quavatix.usagemonitor.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.quavatix.usagemonitor.android.device.Environment;
import com.quavatix.usagemonitor.android.device.RegistrationManager;
import com.quavatix.usagemonitor.android.localservice.LocalServiceLauncher;
import com.quavatix.usagemonitor.android.settings.BaseSettings;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettingsObserver;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.settings.SettingsObserver;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.settings.SurveySettingsObserver;
import com.quavatix.usagemonitor.android.settings.UserSettings;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.android.utils.DateFormatter;
import com.quavatix.usagemonitor.android.utils.DeviceIdentifiers;
import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.android.utils.VirtualClock;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implements all three observer interfaces so that the one instance receives change notifications
 * from every settings store once start has registered it.
 */
class UsageMonitorController implements SettingsObserver, PassiveSettingsObserver, SurveySettingsObserver {

    /**
     * The singleton keeps the application context in a field; the annotation silences the lint
     * warning about a Context reachable from a static field.
     */
    @SuppressLint("StaticFieldLeak")
    private static UsageMonitorController instance;

    /**
     * Wall-clock time of the latest start; zero before the first start, and stop leaves it
     * unchanged.
     */
    private long startTime;
    /**
     * Makes repeated start or stop calls do nothing; it is set only after every start step has
     * run.
     */
    private boolean started;

    /** The email address last sent for registration, so we can resend it */
    private String lastRegistrationEmail = null;
    /** The invitation code last sent, so we can resend it */
    private String lastRegistrationCode = null;
    /** The password last sent, so we can resend it */
    private String lastRegistrationPassword = null;

    /**
     * Names of settings whose changes count as visible state; they are fixed at construction and
     * read only by the three observer callbacks.
     */
    private final Set<String> internalSettingKeys;
    private final Set<String> passiveSettingKeys;
    private final Set<String> surveySettingKeys;

    private final Context appContext;
    private Environment appInfo;
    private final InternalSettings internalSettings;
    private final PassiveSettings passiveSettings;
    private final SurveySettings surveySettings;
    private final UserSettings userSettings;
    private AppBroadcastSender broadcaster;

    /**
     * Collects the shared environment, settings and broadcaster instances once, so later calls
     * reuse the same objects.
     */
    private UsageMonitorController(){
        appContext = UMSDK.getApplicationContext();
        appInfo = Environment.getInstance();
        internalSettings = InternalSettings.getInstance();
        passiveSettings = PassiveSettings.getInstance();
        surveySettings = SurveySettings.getInstance();
        userSettings = UserSettings.getInstance();
        broadcaster = AppBroadcastSender.getInstance();

        // For example, a change set of {"vpnPermissionRequired"} matches here and sends
        // ACTION_UPDATE_STATE, while {"lastSettingsDownloadVirtualTime"} does not, even though
        // buildSupportInfo reports it.
        internalSettingKeys = new HashSet<>(Arrays.asList(
                "privacyModeEndTime",
                "vpnPermissionRequired",
                "lastDgpUploadVirtualTime"
        ));

        // deactivateDevice is listed here, so a deactivation both broadcasts a state update and,
        // through onPassiveSettingsModified, stops the controller.
        passiveSettingKeys = new HashSet<>(Arrays.asList(
                "displayName",
                "clientId",
                "userEmailAddress",
                "dashboardUrl",
                "dashboardUrlLabel",

                "deactivateDevice",
                "eulaVersionAccepted",
                "disableUploadButtonAndText",
                "androidPromptForUsageStatsPermission"
        ));

        // For example, a change to compliantDays alone is enough to send a state update.
        surveySettingKeys = new HashSet<>(Arrays.asList(
                "touchpointsEnabled",
                "statusShowCompliance",

                "compliantDays",
                "daysTotal",
                "complianceLastUpdated",
                "statusShowPendingSurveyDate"
        ));
    }

    /**
     * Builds the controller on the first call and returns that same instance afterwards.
     */
    public static UsageMonitorController getInstance(){
        if(instance == null){
            instance = new UsageMonitorController();
        }
        return instance;
    }

    void start(){
        if(!started){
            // Listen out for changes to relevant settings
            internalSettings.addObserver(this);
            passiveSettings.addObserver(this);
            surveySettings.addObserver(this);

            // Read back through getStartTime; a second start after stop overwrites it.
            startTime = System.currentTimeMillis();
            VirtualClock.getInstance().onAppStart();

            // The reason string differs from the "registration" reason that acceptEula uses.
            LocalServiceLauncher.startWithReason(appContext, "startedByUser");

            TouchpointsManager.getInstance().initialise();
            SurveyManager.getInstance().initialise();
            started = true;
        }
    }

    /**
     * Does nothing if not started. Undoes start in reverse: observers off, managers
     * uninitialised, local service stopped last.
     */
    void stop(){
        // Once the observers are removed, later settings changes neither broadcast state nor call
        // stop again.
        if(started){
            internalSettings.removeObserver(this);
            passiveSettings.removeObserver(this);
            surveySettings.removeObserver(this);

            SurveyManager.getInstance().uninitialise();
            TouchpointsManager.getInstance().uninitialise();

            LocalServiceLauncher.stopService(appContext);
            started = false;
        }
    }

    @Override
    public void onSettingsChanged(Set<String> changedSettingNames) {
        // Sends an update when the changed names share at least one key with internalSettingKeys,
        // as BaseSettings.setsIntersect reports it.
        if (BaseSettings.setsIntersect(changedSettingNames, internalSettingKeys)) {
            broadcaster.sendUpdateState();
        }
    }

    /**
     * Deactivation is checked apart from the key match: the change set must name deactivateDevice
     * and UMSDK must report the device as deactivated, so a change that clears the flag does not
     * stop monitoring.
     */
    @Override
    public void onPassiveSettingsModified(Set<String> changedSettingNames) {
        if (BaseSettings.setsIntersect(changedSettingNames, passiveSettingKeys)) {
            broadcaster.sendUpdateState();
        }
        // The server deactivated the device: monitoring stops, the state broadcast above told the UI.
        if (changedSettingNames.contains("deactivateDevice") && UMSDK.isDeviceDeactivated()) {
            stop();
        }
    }

    @Override
    public void onSurveySettingsModified(Set<String> changedSettingNames) {
        if (BaseSettings.setsIntersect(changedSettingNames, surveySettingKeys)) {
            broadcaster.sendUpdateState();
        }
    }

    void removePendingIntent(Intent intentToRemove) {
        broadcaster.removePendingIntent(intentToRemove);
    }

    void resendPendingBroadcasts() {
        broadcaster.resendPendingIntents();
    }

    /**
     * Runs on the caller's thread and puts the code in the invitation-code slot, with no email or
     * client identifier.
     */
    void registerWithCredentials(String invitationCode, String password) {
        sendRegistrationRequest(null, invitationCode, password, null);
    }

    void registerWithEmail(String email, String password) {
        sendRegistrationRequest(email, null, password, null);
    }

    /**
     * Both the lookup and the request run on a new thread; the phone number travels in the email
     * slot of the request. A null or empty number leads to a failure broadcast with
     * ZC_NO_CREDENTIALS (-1).
     */
    void registerWithPhoneNumber() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phoneNumber = DeviceIdentifiers.getPhoneNumber();
                if (TextUtils.isEmpty(phoneNumber)) {
                    // Use the general _FAILED broadcast so that it can be resent if required
                    broadcaster.sendRegistrationFailed(UMNetworkError.ZC_NO_CREDENTIALS);
                } else {
                    sendRegistrationRequest(phoneNumber, null, null, null);
                }
            }
        }).start();
    }

    void registerWithAccountEmail() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String accountEmail = DeviceIdentifiers.getAccountEmail(appContext);
                // Unlike the phone and device ID paths, only null counts as missing here; an empty
                // string would be sent as the email.
                if (accountEmail == null) {
                    // Use the general _FAILED broadcast so that it can be resent if required
                    broadcaster.sendRegistrationFailed(UMNetworkError.ZC_NO_CREDENTIALS);
                } else {
                    sendRegistrationRequest(accountEmail, null, null, null);
                }
            }
        }).start();
    }

    void registerWithDeviceId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String deviceId = appInfo.getDeviceId();
                if (TextUtils.isEmpty(deviceId)) {
                    // Use the general _FAILED broadcast so that it can be resent if required
                    broadcaster.sendRegistrationFailed(UMNetworkError.ZC_NO_CREDENTIALS);
                } else {
                    // The device ID travels in the invitation-code slot, with no password.
                    sendRegistrationRequest(null, deviceId, null, null);
                }
            }
        }).start();
    }

    /**
     * Reuses the credentials stored by the latest request and adds the chosen identifier. Before
     * any request all three are null, so only the identifier is sent; after
     * registerWithPhoneNumber, the phone number is resent in the email slot.
     */
    void resendRegistration(String clientIdentifier) {
        sendRegistrationRequest(lastRegistrationEmail, lastRegistrationCode, lastRegistrationPassword, clientIdentifier);
    }


    /**
     * Sets the flag to indicate that the user has accepted the EULA.
     */
    void acceptEula() {
        // The flag is written through a batch editor and applies only once commitChanges runs; the
        // local service is launched afterwards.
        SettingsBatchEditor batch = passiveSettings.getEditor();
        batch.setBoolean("eulaVersionAccepted", true);
        batch.commitChanges();

        // Start the local service
        LocalServiceLauncher.startWithReason(appContext, "registration");
    }

    /**
     * Returns zero if start has never run.
     */
    long getStartTime() {
        return startTime;
    }


    /**
     * Returns a new Calendar in the default time zone, set from a fixed millisecond constant; only
     * the Build date line of the support report uses it.
     */
    final Calendar getBuildDate() {
        Calendar buildDate = Calendar.getInstance();
        buildDate.setTimeInMillis(1543854655084L);
        return buildDate;
    }

    /**
     * Builds the report in a fixed order: user identifiers, app info, server URL, device info,
     * then every key of the internal, passive, survey and user settings, and finally the survey
     * histograms. Settings values are concatenated as strings, so a null getString result prints
     * as "null".
     */
    final String buildSupportInfo() {
        StringBuilder supportInfo = new StringBuilder();
        supportInfo.append("Android support data\nCaptured at: " + DateFormatter.format(new Date()) + "\n");

        supportInfo.append("\nUSER INFO:\n\n");
        supportInfo.append("User email: " + passiveSettings.getString("userEmailAddress") + "\n");
        supportInfo.append("Passive Client Key: " + passiveSettings.getString("clientId") + "\n");
        supportInfo.append("Survey Client Key: " + surveySettings.getString("surveyClientId") + "\n");
        supportInfo.append("Panelist Id: " + passiveSettings.getString("panelistId")+ "\n");

        supportInfo.append("\nAPP INFO:\n\n");
        supportInfo.append("App brand: " + appInfo.getPackageName() + "\n");
        supportInfo.append("App version: " + appInfo.getAppVersion() + "\n");
        supportInfo.append("SDK version: " + UMSDK.getSdkVersion() + "\n");
        supportInfo.append("Target API level: " + UMSDK.getApplicationContext().getApplicationInfo().targetSdkVersion + "\n");
        supportInfo.append("Build date: " + DateFormatter.format(getBuildDate().getTime()) + "\n");
        // Both stored times are treated as epoch milliseconds by the Date constructor before
        // formatting.
        supportInfo.append("Last settings update: " + DateFormatter.format(new Date(internalSettings.getLong("lastSettingsDownloadVirtualTime"))) + "\n");
        supportInfo.append("Last DGP upload: " + DateFormatter.format(new Date(internalSettings.getLong("lastDgpUploadVirtualTime"))) + "\n");
        supportInfo.append("Passive settings revision: " + passiveSettings.getInteger("revision") + "\n");
        supportInfo.append("Survey settings revision: " + surveySettings.getInteger("revision") + "\n");
        supportInfo.append("Device locale: " + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() + "\n");

        supportInfo.append("\nSERVER URLS:\n\n");
        supportInfo.append("AnalyzeMe: " + PassiveSettings.getInstance().getString("serverDomainUrl") + "\n");

        supportInfo.append("\nDEVICE INFO:\n\n");
        supportInfo.append("OS name: " + appInfo.getPlatformName() + "\n");
        supportInfo.append("OS version: " + appInfo.getOsVersion() + "\n");
        supportInfo.append("API level: " + Build.VERSION.SDK_INT + "\n");
        // Build.SUPPORTED_ABIS exists only from API level 21, so older devices skip this line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            supportInfo.append("Supported ABIs: " + Arrays.toString(Build.SUPPORTED_ABIS) + "\n");
        }
        supportInfo.append("Device manufacturer: " + appInfo.getManufacturer() + "\n");
        supportInfo.append("Device model: " + appInfo.getModel() + "\n");
        supportInfo.append("Device ID: " + appInfo.getDeviceId() + "\n");
        supportInfo.append("Device ID version: " + appInfo.getPlatformType()+ "\n");
        supportInfo.append("Device is rooted: " + appInfo.isRooted() + "\n");
        // Prints true only when the status is PERMISSION_GRANTED; any other status prints false.
        supportInfo.append("VPN cert installed: " + (UMSDK.getCertificatePermissionStatus() == UMSDK.PermissionStatus.PERMISSION_GRANTED) + "\n");

        supportInfo.append("\nINTERNAL SETTINGS:\n\n");
        for (Map.Entry<String, String> entry : internalSettings.getSortedSettings().entrySet()) {
            supportInfo.append(entry.getKey() + " = " + entry.getValue() + "\n");
        }
        supportInfo.append("\nPASSIVE SETTINGS:\n\n");
        for (Map.Entry<String, String> entry : passiveSettings.getSortedSettings().entrySet()) {
            String value = entry.getValue();
            // Long passive values are cut. A 300-character value prints its first 250 characters
            // plus "... (truncated)", while a value of exactly 255 characters prints in full.
            if (value.length() > 255) {
                supportInfo.append(entry.getKey() + " = " + value.substring(0, 250) + "... (truncated)\n");
            } else {
                supportInfo.append(entry.getKey() + " = " + value + "\n");
            }
        }
        supportInfo.append("\nSURVEY SETTINGS:\n\n");
        for (Map.Entry<String, String> entry : surveySettings.getSortedSettings().entrySet()) {
            supportInfo.append(entry.getKey() + " = " + entry.getValue() + "\n");
        }
        supportInfo.append("\nUSER SETTINGS:\n\n");
        for (Map.Entry<String, String> entry : userSettings.getSortedSettings().entrySet()) {
            supportInfo.append(entry.getKey() + " = " + entry.getValue() + "\n");
        }
        supportInfo.append("\nSURVEY HISTOGRAMS:\n\n");
        supportInfo.append(SurveyManager.getInstance().getHistogramSupportInfo());

        // Also writes the four identifiers to the log at warning level; this output is separate
        // from the returned report.
        RMLog.logW("============================= DEBUG USER INFO =============================");
        RMLog.logW("User email:         " + passiveSettings.getString("userEmailAddress"));
        RMLog.logW("Passive Client Key: " + passiveSettings.getString("clientId"));
        RMLog.logW("Survey Client Key:  " + surveySettings.getString("surveyClientId"));
        RMLog.logW("Panelist Id:        " + passiveSettings.getString("panelistId"));
        RMLog.logW("===========================================================================");

        return supportInfo.toString();
    }

    /**
     * Starts a registration request, remembering the details so that it can be resent.
     *
     * @param userEmail The user's email address, or null
     * @param invitationCode The invitation code, or null
     * @param password The password, or null
     * @param clientIdentifier The client identifier, or null
     */
    private void sendRegistrationRequest(String userEmail, String invitationCode, String password, String clientIdentifier) {
        // All three fields are overwritten, nulls included, before the request starts, so
        // resendRegistration always repeats the latest request's credentials.
        this.lastRegistrationCode = invitationCode;
        this.lastRegistrationPassword = password;
        this.lastRegistrationEmail = userEmail;
        // A new RegistrationManager is built for each request, carrying the client identifier when
        // one is given.
        RegistrationManager registrationManager = new RegistrationManager(userEmail, invitationCode, password, clientIdentifier);
        registrationManager.startRegistration();
    }
}
