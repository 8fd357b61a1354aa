/*
 * Builds the POST form that registers the device, then turns the reply into a
 * RegistrationResponse. Both constructors feed one buildParams. It adds the client type, the
 * credential key/value pairs, the client identifier and a fixed set of facts read from
 * Environment, each only when its value is not null.
 */
package com.quavatix.usagemonitor.android.network;

import com.quavatix.usagemonitor.android.device.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers this device as a client of the panel server, either with an e-mail address and a user
 * key (password or invitation code) or with a provisioning id. Null arguments and device facts
 * are left out of the form, as NetworkRequest cannot encode them.
 */
public class RegistrationRequest extends NetworkRequest<RegistrationResponse> {

    /**
     * Sent by name as the clientType field, e.g. SURVEY becomes "SURVEY".
     */
    public enum ClientType {
        PASSIVE, SURVEY
    }

    public RegistrationRequest(String url, String email, String userKey, String clientIdentifier,
                               ClientType clientType, Environment environment) {
        // Credentials pass as alternating keys and values: "email" then its value, "userKey" then
        // its value.
        super(HttpMethod.POST, url, buildParams(clientType, environment, clientIdentifier,
                "email", email, "userKey", userKey));
    }

    public RegistrationRequest(String url, String provId, String clientIdentifier,
                               ClientType clientType, Environment environment) {
        super(HttpMethod.POST, url, buildParams(clientType, environment, clientIdentifier,
                "provId", provId));
    }

    /**
     * credentials must hold key, value, key, value and so on. The loop stops at i + 1 < length, so
     * a trailing key without a value is dropped. Example: {"email", e, "userKey", k} has length 4
     * and gives pairs at i = 0 and i = 2.
     */
    private static Map<String, String> buildParams(ClientType clientType, Environment environment,
                                                   String clientIdentifier, String... credentials) {
        Map<String, String> params = new HashMap<>();
        put(params, "clientType", clientType.name());
        for (int i = 0; i + 1 < credentials.length; i += 2) {
            put(params, credentials[i], credentials[i + 1]);
        }
        put(params, "clientIdentifier", clientIdentifier);

        put(params, "deviceId", environment.getDeviceId());
        put(params, "os", environment.getPlatformName());
        put(params, "osVersion", environment.getOsVersion());
        // platformType here, and rooted below, are primitives turned into text, so they are always
        // sent, e.g. "true" or "false" for rooted.
        put(params, "platformType", Integer.toString(environment.getPlatformType()));
        put(params, "manufacturer", environment.getManufacturer());
        put(params, "model", environment.getModel());
        put(params, "packageName", environment.getPackageName());
        put(params, "appVersion", environment.getAppVersion());
        put(params, "macAddress", environment.getMacAddress());
        put(params, "advertiserId", environment.getAdvertiserId());
        put(params, "firebaseToken", environment.getFirebaseToken());
        put(params, "rooted", Boolean.toString(environment.isRooted()));
        return params;
    }

    private static void put(Map<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    public RegistrationResponse toRegistrationResponse(HttpResponse response) { return new RegistrationResponse(response); }

    @Override
    public RegistrationResponse run(HttpResponse result) {
        return toRegistrationResponse(result);
    }
}
