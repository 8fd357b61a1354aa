package com.quavatix.usagemonitor.android.dgp;

import com.quavatix.usagemonitor.android.device.Environment;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "global" part of every payload: whose data it is, under which settings revision, and the
 * device it comes from.
 */
public class DgpGlobalData {

    /**
     * @param dgpId the payload id from {@link PayloadCache#timestamp()}, under which the payload
     *              is saved and uploaded
     */
    public static JSONObject buildGlobalData(int revision, String clientId, String dgpId) throws JSONException {
        Environment env = Environment.getInstance();
        JSONObject global = new JSONObject();
        global.put("revision", revision);
        global.put("clientId", clientId);
        global.put("dgpId", dgpId);
        global.put("deviceId", env.getDeviceId());
        global.put("platform", env.getPlatformName());
        global.put("platformType", env.getPlatformType());
        global.put("osVersion", env.getOsVersion());
        global.put("manufacturer", env.getManufacturer());
        global.put("model", env.getModel());
        global.put("packageName", env.getPackageName());
        global.put("appVersion", env.getAppVersion());
        global.put("advertiserId", env.getAdvertiserId());
        global.put("simCarrier", env.getSimCarrierName());
        String[] simMccMnc = env.getSimMccMnc();
        global.put("simMcc", simMccMnc[0]);
        global.put("simMnc", simMccMnc[1]);
        String[] networkMccMnc = env.getNetworkMccMnc();
        global.put("networkMcc", networkMccMnc[0]);
        global.put("networkMnc", networkMccMnc[1]);
        global.put("roaming", env.isRoaming());
        global.put("rooted", env.isRooted());
        return global;
    }

    /**
     * Saves {"global": ..., "dgp": dgp}, signed, in the files cache under a new payload id.
     */
    public static void savePayload(JSONObject dgp) throws JSONException {
        String id = PayloadCache.timestamp();
        PassiveSettings settings = PassiveSettings.getInstance();
        JSONObject json = new JSONObject();
        json.put("global", buildGlobalData(settings.getInteger("revision"), settings.getString("clientId"), id));
        json.put("dgp", dgp);
        Environment.getInstance().getFilesCache().save(new SignedPayload(json.toString()).build(), id);
    }
}
