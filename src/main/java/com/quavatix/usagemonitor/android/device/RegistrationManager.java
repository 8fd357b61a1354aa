package com.quavatix.usagemonitor.android.device;

import android.text.TextUtils;

import com.quavatix.usagemonitor.android.AppBroadcastSender;
import com.quavatix.usagemonitor.android.UMNetworkError;
import com.quavatix.usagemonitor.android.network.RegistrationRequest;
import com.quavatix.usagemonitor.android.network.RegistrationResponse;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.utils.RMLog;

/**
 * Registers this device as the passive client of a panel member, on its own thread. An e-mail
 * address goes with the password (or else the invitation code) as user key; without an e-mail
 * address the invitation code is the provisioning id. Success stores the client key once its
 * settings are downloaded and goes on to survey registration, which broadcasts the success.
 */
public class RegistrationManager {

    private final String userEmail;
    private final String invitationCode;
    private final String password;
    private final String clientIdentifier;

    public RegistrationManager(String userEmail, String invitationCode, String password, String clientIdentifier) {
        this.userEmail = userEmail;
        this.invitationCode = invitationCode;
        this.password = password;
        this.clientIdentifier = clientIdentifier;
    }

    public void startRegistration() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                register();
            }
        }).start();
    }

    private void register() {
        AppBroadcastSender broadcaster = AppBroadcastSender.getInstance();
        RegistrationResponse response = createRequest().run();
        RMLog.logV("RegistrationManager - registration result: " + response.result());

        switch (response.result()) {
            case SUCCESSFUL:
                completeRegistration(response.clientKey());
                break;

            case SELECT_CLIENT:
                broadcaster.sendSelectClientIdentifier(response.title(), response.clientIdentifiers());
                break;

            default:
                broadcaster.sendRegistrationFailed(toNetworkError(response.result()));
                break;
        }
    }

    private RegistrationRequest createRequest() {
        String url = PassiveSettings.getInstance().getString("urlRegistration");
        Environment environment = Environment.getInstance();
        if (!TextUtils.isEmpty(userEmail)) {
            String userKey = password != null ? password : (invitationCode != null ? invitationCode : "");
            return new RegistrationRequest(url, userEmail, userKey, clientIdentifier,
                    RegistrationRequest.ClientType.PASSIVE, environment);
        }
        return new RegistrationRequest(url, invitationCode, clientIdentifier,
                RegistrationRequest.ClientType.PASSIVE, environment);
    }

    /**
     * Like survey registration, the client key is stored only after its settings have arrived, so
     * a failed download leaves the device unregistered.
     */
    private void completeRegistration(String clientKey) {
        PassiveSettings passiveSettings = PassiveSettings.getInstance();
        if (TextUtils.isEmpty(clientKey)) {
            AppBroadcastSender.getInstance().sendRegistrationFailed(UMNetworkError.INVALID_RESPONSE);
        } else if (!passiveSettings.updateBlocking(clientKey)) {
            RMLog.logW("RegistrationManager - failed to download passive settings");
            AppBroadcastSender.getInstance().sendRegistrationFailed(UMNetworkError.UNKNOWN);
        } else {
            boolean byEmail = !TextUtils.isEmpty(userEmail);
            SettingsBatchEditor editor = passiveSettings.getEditor();
            editor.setString("clientId", clientKey);
            editor.setString("userEmailAddress", byEmail ? userEmail : "");
            editor.setString("provId", byEmail ? "" : invitationCode);
            editor.commitChanges();

            SurveyManager.getInstance().onPassiveRegistrationComplete();
        }
    }

    private static int toNetworkError(RegistrationResponse.RegistrationResult result) {
        switch (result) {
            case INVALID_CREDENTIALS:
                return UMNetworkError.INVALID_CREDENTIALS;
            case NETWORK_ERROR:
                return UMNetworkError.NETWORK_UNAVAILABLE;
            case INVALID_RESPONSE:
                return UMNetworkError.INVALID_RESPONSE;
            default:
                return UMNetworkError.UNKNOWN;
        }
    }
}
