package com.quavatix.usagemonitor.android;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quavatix.usagemonitor.android.appstrings.AppStringsManager;
import com.quavatix.usagemonitor.android.device.Environment;
import com.quavatix.usagemonitor.android.device.GuestModeManager;
import com.quavatix.usagemonitor.android.device.PrivacyModeManager;
import com.quavatix.usagemonitor.android.diagnostics.TermsAcceptance;
import com.quavatix.usagemonitor.android.localservice.LocalServiceLauncher;
import com.quavatix.usagemonitor.android.monitors.person.User;
import com.quavatix.usagemonitor.android.network.ResourceDownloadRequest;
import com.quavatix.usagemonitor.android.network.ResourceDownloadResponse;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.settings.UserSettings;
import com.quavatix.usagemonitor.android.utils.DeviceIdentifiers;
import com.quavatix.usagemonitor.android.vpn.UMCACertController;
import com.quavatix.usagemonitor.android.vpn.VpnLibraryFacade;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's face to the app: the app configures and activates it once, in Application.onCreate,
 * and the screens ask it for state and hand it the user's actions. Results of long operations
 * reach the app as local broadcasts (AppBroadcastSender).
 */
public class UMSDK {

    public enum PermissionStatus {
        PERMISSION_GRANTED,
        PERMISSION_REQUIRED,
        PERMISSION_NOT_REQUIRED
    }

    private static final String SDK_VERSION = "1.0.0";

    private static ISupportLib supportLib;
    private static ServiceEventListener serviceEventListener;
    private static boolean touchpointsUkCustomisations;
    private static Context applicationContext;
    private static UMNotificationProvider notificationProvider;

    /*
     * Set up and start
     */

    /**
     * Called before activateSDK. The server domain name is a host, e.g. "localhost:8080".
     */
    public static void setInternalImplementations(ISupportLib supportLibrary, ServiceEventListener listener,
                                                  String serverDomainName, boolean useTouchpointsUkCustomisations) {
        supportLib = supportLibrary;
        serviceEventListener = listener;
        touchpointsUkCustomisations = useTouchpointsUkCustomisations;
        PassiveSettings.setDefaultServerDomainUrl("http://" + serverDomainName);
    }

    /**
     * Starts the SDK. Monitoring itself starts only for a registered user who agreed to the terms
     * on a device that is not deactivated (LocalServiceLauncher checks this).
     */
    public static void activateSDK(Context context, String appNamePrefix, UMNotificationProvider provider) {
        applicationContext = context.getApplicationContext();
        notificationProvider = provider;

        UsageMonitorController.getInstance().start();

        if (supportLib != null) {
            supportLib.updateAdvertiserIdAsync();
            supportLib.updateFirebaseTokenAsync();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AppStringsManager.getInstance().checkForUpdates();
            }
        }).start();
    }

    public static boolean isSDKActivated() {
        return applicationContext != null;
    }

    /**
     * Null until activateSDK.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static UMNotificationProvider getNotificationProvider() {
        return notificationProvider;
    }

    public static ServiceEventListener getNotificationProviderEx() {
        return serviceEventListener;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static Calendar getBuildDate() {
        return UsageMonitorController.getInstance().getBuildDate();
    }

    public static long getAppStartTime() {
        return UsageMonitorController.getInstance().getStartTime();
    }

    /**
     * Development features (server choice, crash logs) are present in debuggable builds only.
     */
    public static boolean connectToDevPresent() {
        return applicationContext != null
                && (applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Points the SDK at another server, given as a host, e.g. "dev.server.example:8080".
     */
    public static void updateUrls(String serverHost) {
        PassiveSettings.getInstance().updateUrls("http://" + serverHost);
    }

    public static void setAdvertiserId(String advertiserId) {
        SettingsBatchEditor editor = InternalSettings.getInstance().getEditor();
        editor.setString("advertiserId", advertiserId);
        editor.commitChanges();
    }

    public static void setFirebaseToken(String token) {
        SettingsBatchEditor editor = InternalSettings.getInstance().getEditor();
        editor.setString("firebaseToken", token);
        editor.commitChanges();
    }

    /*
     * Registration
     */

    public static boolean isUserRegistered() {
        return PassiveSettings.getInstance().isRegistered();
    }

    /**
     * The password may be empty when the app registers by e-mail alone.
     */
    public static void registerWithEmail(String email, String password) {
        UsageMonitorController.getInstance().registerWithEmail(email, password);
    }

    public static void registerWithProvId(String provId) {
        UsageMonitorController.getInstance().registerWithCredentials(provId, null);
    }

    /**
     * Registers with the provisioning ID in the install referrer. This waits a while for the
     * referrer, so it runs on its own thread.
     */
    public static void registerWithZeroConfigFromReferrer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                registerWithZeroConfigCode(DeviceIdentifiers.getZeroConfigContent());
            }
        }).start();
    }

    /**
     * Registers with the provisioning ID in the login file on external storage.
     */
    public static void registerWithZeroConfigFromExternalStorage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                registerWithZeroConfigCode(DeviceIdentifiers.readZeroConfigLogin());
            }
        }).start();
    }

    /**
     * Registers with a provisioning ID found in a browser bookmark of the last week.
     */
    public static void registerWithZeroConfigFromCommunications() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                registerWithZeroConfigCode(DeviceIdentifiers.findProvIdFromBookmarks(applicationContext));
            }
        }).start();
    }

    /**
     * Without a code, the app hears ZC_NO_CREDENTIALS and goes on to the next source.
     */
    private static void registerWithZeroConfigCode(String code) {
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(code.trim())) {
            AppBroadcastSender.getInstance().sendRegistrationFailed(UMNetworkError.ZC_NO_CREDENTIALS);
        } else {
            UsageMonitorController.getInstance().registerWithCredentials(code.trim(), null);
        }
    }

    /**
     * Runtime permissions the zero-config sources need: the login file on external storage.
     */
    public static List<String> getAndroidPermissionsForZeroConfig() {
        return new ArrayList<>(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    public static void selectClientIdentifier(String clientIdentifier) {
        UsageMonitorController.getInstance().resendRegistration(clientIdentifier);
    }

    public static void acknowledgeBroadcast(Intent intent) {
        UsageMonitorController.getInstance().removePendingIntent(intent);
    }

    public static void resendUnacknowledgedBroadcasts() {
        UsageMonitorController.getInstance().resendPendingBroadcasts();
    }

    /*
     * Terms and legal documents
     */

    public static boolean areTermsAgreed() {
        return PassiveSettings.getInstance().getBoolean("eulaVersionAccepted");
    }

    /**
     * Onboarding is done: the terms are agreed and monitoring starts.
     */
    public static void acceptedTerms() {
        UsageMonitorController.getInstance().acceptEula();
    }

    public static boolean haveLegalDocumentsBeenAccepted() {
        return TermsAcceptance.hasAcceptedTerms();
    }

    /**
     * Stamps the acceptance time of the documents shown, and of the others too, so that an
     * acceptance is recorded even when no document could be shown. The accepted terms and
     * privacy policy are then downloaded on a thread of their own, and each one that downloads is
     * recorded with its URL, hash and version and stamped again.
     */
    public static void recordLegalsAccepted() {
        TermsAcceptance.stampAcceptanceTimes();
        TermsAcceptance.ensureAcceptanceTimes();

        final String termsUrl = getTermsUrl();
        final String privacyPolicyUrl = getPrivacyPolicyUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResourceDownloadResponse terms = termsUrl == null ? null
                        : new ResourceDownloadRequest(termsUrl).run();
                if (terms != null && terms.successful()) {
                    TermsAcceptance.saveTermsAcceptance(termsUrl, new String(terms.fileBytes(), StandardCharsets.UTF_8));
                }
                ResourceDownloadResponse privacy = privacyPolicyUrl == null ? null
                        : new ResourceDownloadRequest(privacyPolicyUrl).run();
                if (privacy != null && privacy.successful()) {
                    TermsAcceptance.savePrivacyAcceptance(privacyPolicyUrl, new String(privacy.fileBytes(), StandardCharsets.UTF_8));
                }
                TermsAcceptance.stampAcceptanceTimes();
                TermsAcceptance.ensureAcceptanceTimes();
            }
        }).start();
    }

    /**
     * Fetches the latest passive settings, which decide what onboarding asks of the user.
     */
    public static void prepareForOnboarding() {
        PassiveSettings passiveSettings = PassiveSettings.getInstance();
        passiveSettings.update(passiveSettings.getString("clientId"));
    }

    public static String getLicenceUrl() {
        return getPassiveUrl("licenceUrl");
    }

    public static String getTermsUrl() {
        return getPassiveUrl("termsUrl");
    }

    public static String getPrivacyPolicyUrl() {
        return getPassiveUrl("privacyPolicyUrl");
    }

    /**
     * Null when the setting is missing or empty, so the screen showing it is skipped.
     */
    private static String getPassiveUrl(String key) {
        String url = PassiveSettings.getInstance().getString(key);
        return TextUtils.isEmpty(url) ? null : url;
    }

    /*
     * State from the settings
     */

    public static boolean isDeviceDeactivated() {
        return PassiveSettings.getInstance().getBoolean("deactivateDevice");
    }

    public static boolean isSurveysEnabled() {
        return PassiveSettings.getInstance().getBoolean("surveysEnabled");
    }

    public static boolean isUploadUiDisabled() {
        return PassiveSettings.getInstance().getBoolean("disableUploadButtonAndText");
    }

    public static String getDisplayName() {
        return PassiveSettings.getInstance().getString("displayName");
    }

    public static String getDashboardUrl() {
        return PassiveSettings.getInstance().getString("dashboardUrl");
    }

    /**
     * Never null.
     */
    public static String getDashboardLabel() {
        String label = PassiveSettings.getInstance().getString("dashboardUrlLabel");
        return label != null ? label : "";
    }

    public static String getFaqUrl() {
        return PassiveSettings.getInstance().getString("faqUrl");
    }

    public static boolean helpEnabled() {
        return PassiveSettings.getInstance().getBoolean("helpEnabled");
    }

    public static String getSupportEmail() {
        return PassiveSettings.getInstance().getString("supportEmail");
    }

    public static String getSupportPhoneNumber() {
        return PassiveSettings.getInstance().getString("supportPhoneNumber");
    }

    public static String getSupportPasscode() {
        return PassiveSettings.getInstance().getString("supportPasscode");
    }

    public static boolean getSupportScreenEnabled() {
        return PassiveSettings.getInstance().getBoolean("supportScreenEnabled");
    }

    public static boolean isReRegistrationEnabled() {
        return PassiveSettings.getInstance().getBoolean("reRegistrationEnabled");
    }

    public static String getPassiveClientKey() {
        return PassiveSettings.getInstance().getString("clientId");
    }

    public static int getPassiveSettingsRevision() {
        return PassiveSettings.getInstance().getInteger("revision");
    }

    public static int getSurveySettingsRevision() {
        return SurveySettings.getInstance().getInteger("revision");
    }

    /**
     * 1 (lowest) to 5 (highest); any other value leaves the notification's default priority.
     */
    public static Integer getAppRunningNotificationPriority() {
        return PassiveSettings.getInstance().getInteger("androidAppRunningNotificationPriority");
    }

    /**
     * In seconds.
     */
    public static int getDgpUploadInterval() {
        return PassiveSettings.getInstance().getInteger("dgpUploadInterval");
    }

    /**
     * Virtual time in ms of the last upload, 0 if none.
     */
    public static long getLastUploadTime() {
        return InternalSettings.getInstance().getLong("lastDgpUploadVirtualTime");
    }

    public static boolean isDataToUpload() {
        Environment environment = Environment.getInstance();
        return environment.getFilesCache().count() + environment.getSurveyCache().count() > 0;
    }

    public static String getBrowserLaunchNotificationTitleFromSettings() {
        return PassiveSettings.getInstance().getString("browserLauncherNotificationTitle");
    }

    public static String getBrowserLaunchNotificationTextFromSettings() {
        return PassiveSettings.getInstance().getString("browserLauncherNotificationText");
    }

    public static boolean useTouchPointsUKCustomisations() {
        return touchpointsUkCustomisations;
    }

    public static boolean showCompliantDays() {
        return SurveySettings.getInstance().getBoolean("statusShowCompliance");
    }

    public static boolean showShouldPendingSurveyDateOnStatusScreen() {
        return SurveySettings.getInstance().getBoolean("statusShowPendingSurveyDate");
    }

    /**
     * A diary restart needs the server's restart URL.
     */
    public static boolean showRemoteDiaryRestart() {
        return !TextUtils.isEmpty(SurveySettings.getInstance().getString("remoteDiaryRestartUrl"));
    }

    /**
     * From the passive setting "userSelectableLanguages", a comma-separated list of language tags
     * such as "en,fr-CA". Null when there is none.
     */
    public static ArrayList<UMLanguage> getUserSelectableLanguages() {
        String tags = PassiveSettings.getInstance().getString("userSelectableLanguages");
        if (TextUtils.isEmpty(tags)) {
            return null;
        }

        ArrayList<UMLanguage> languages = new ArrayList<>();
        for (String tag : tags.split(",")) {
            String[] parts = tag.trim().split("[-_]");
            if (parts[0].length() > 0) {
                Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
                String displayString = locale.getDisplayName(locale);
                languages.add(parts.length > 1 ? new UMLanguage(displayString, parts[0], parts[1]) : new UMLanguage(displayString, parts[0]));
            }
        }
        return languages;
    }

    /**
     * The server's text for a string resource name in the current language, or null.
     */
    public static String getAppString(String key) {
        return AppStringsManager.getInstance().getLocalizedString(key);
    }

    /*
     * Features
     */

    public static void uploadDgpFiles() {
        LocalServiceLauncher.uploadDgpFiles(applicationContext);
    }

    public static void forceEndDgpAndUpload() {
        LocalServiceLauncher.forceEndDgpAndUpload(applicationContext);
    }

    public static String getSupportData() {
        return UsageMonitorController.getInstance().buildSupportInfo();
    }

    public static boolean isGuestModeActive() {
        return GuestModeManager.isGuestModeActive();
    }

    /**
     * Whether the user is offered privacy mode at all (passive setting "privacyModeEnabled").
     */
    public static boolean isPrivacyModeEnabled() {
        return PassiveSettings.getInstance().getBoolean("privacyModeEnabled");
    }

    public static void startPrivacyMode(long durationMs) {
        PrivacyModeManager.startPrivacyMode(applicationContext, durationMs);
    }

    public static void stopPrivacyMode() {
        PrivacyModeManager.stopPrivacyMode(applicationContext);
    }

    public static long getRemainingDurationInPrivacyMode() {
        return PrivacyModeManager.getRemainingDuration();
    }

    public static long getLastSetDurationForPrivacyMode() {
        return PrivacyModeManager.getLastSetDuration();
    }

    public static ArrayList<User> getUsers(boolean includeActiveUsers, boolean includeInactiveUsers) {
        return UserSettings.getInstance().getUsers(includeActiveUsers, includeInactiveUsers);
    }

    /**
     * The user the device is being used by, or null when not exactly one user is active.
     */
    public static User getSingleActiveUser() {
        ArrayList<User> activeUsers = UserSettings.getInstance().getUsers(true, false);
        return activeUsers.size() == 1 ? activeUsers.get(0) : null;
    }

    /**
     * Makes the given user the only active one and shows it in the running notification. A user
     * who doesn't collect data is a guest: guest mode lasts until a user who does is chosen.
     */
    public static void setSingleActiveUser(User user) {
        ArrayList<String> inactiveIds = new ArrayList<>();
        for (User other : UserSettings.getInstance().getUsers(true, true)) {
            if (!other.getId().equals(user.getId())) {
                inactiveIds.add(other.getId());
            }
        }

        Intent intent = new Intent("ACTION_USER_CHANGE");
        intent.putExtra("EXTRA_USER_ACTIVE_IDS", new String[] { user.getId() });
        intent.putExtra("EXTRA_USER_INACTIVE_IDS", inactiveIds.toArray(new String[0]));
        // Handled by UserSettings before the notification is rebuilt.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcastSync(intent);
        if (user.isCollectsData()) {
            GuestModeManager.stopGuestMode(applicationContext);
        } else {
            GuestModeManager.startGuestMode(applicationContext);
        }

        LocalServiceLauncher.refreshNotification(applicationContext);
    }

    /*
     * Permissions
     */

    /**
     * Runtime permissions monitoring needs: the phone state for the network facts it records.
     */
    public static List<String> getAndroidPermissionsForMonitoring() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        return permissions;
    }

    /**
     * Required when the usage access is not granted and the passive setting
     * "androidPromptForUsageStatsPermission" asks for it.
     */
    @SuppressWarnings("deprecation")
    public static PermissionStatus getUsageStatsPermissionStatus() {
        AppOpsManager appOps = (AppOpsManager) applicationContext.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                applicationContext.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
            return PermissionStatus.PERMISSION_GRANTED;
        }
        return PassiveSettings.getInstance().getBoolean("androidPromptForUsageStatsPermission")
                ? PermissionStatus.PERMISSION_REQUIRED : PermissionStatus.PERMISSION_NOT_REQUIRED;
    }

    /**
     * Required when none of this app's accessibility services is enabled and the passive setting
     * "androidPromptForAccessibilityPermission" asks for one.
     */
    public static PermissionStatus getAccessibilityPermissionStatus() {
        String enabledServices = Settings.Secure.getString(applicationContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices != null && enabledServices.contains(applicationContext.getPackageName() + "/")) {
            return PermissionStatus.PERMISSION_GRANTED;
        }
        return PassiveSettings.getInstance().getBoolean("androidPromptForAccessibilityPermission")
                ? PermissionStatus.PERMISSION_REQUIRED : PermissionStatus.PERMISSION_NOT_REQUIRED;
    }

    public static void showUsageStatsPermissionActivity(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    public static void showAccessibilityPermissionActivity(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /*
     * VPN
     */

    public static void startVPN() {
        VpnLibraryFacade.getInstance().startVpn();
    }

    public static PermissionStatus getVPNPermissionStatus() {
        return InternalSettings.getInstance().getBoolean("vpnPermissionRequired")
                ? PermissionStatus.PERMISSION_REQUIRED : PermissionStatus.PERMISSION_GRANTED;
    }

    /**
     * True once the user refused the VPN as often as the passive setting
     * "vpnMaxPermissionRejectedCount" allows.
     */
    public static boolean hasVPNPermissionBeenRejected() {
        int rejectedCount = InternalSettings.getInstance().getInteger("vpnPermissionRejectedCount");
        int maxCount = PassiveSettings.getInstance().getInteger("vpnMaxPermissionRejectedCount");
        return rejectedCount > 0 && rejectedCount >= maxCount;
    }

    /**
     * The CA certificate is required only while the VPN is enabled.
     */
    public static PermissionStatus getCertificatePermissionStatus() {
        if (UMCACertController.isCertificateInstalled()) {
            return PermissionStatus.PERMISSION_GRANTED;
        }
        return PassiveSettings.getInstance().getBoolean("vpnEnabled")
                ? PermissionStatus.PERMISSION_REQUIRED : PermissionStatus.PERMISSION_NOT_REQUIRED;
    }
}
