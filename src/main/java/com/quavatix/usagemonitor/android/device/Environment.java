package com.quavatix.usagemonitor.android.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.dgp.PayloadCache;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.utils.ErrorLogger;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Lazily created holder for the two payload caches and for device and telephony facts. UMSDK must
 * already have an application context when it is first used.
 */
public class Environment {
    private static Environment instance = null;
    private final PayloadCache filesCache;
    private final PayloadCache surveyCache;

    private Environment() {
        Context context = UMSDK.getApplicationContext();
        this.filesCache = new PayloadCache(context.getFilesDir());
        // Mode 0 is Context.MODE_PRIVATE, so this directory is private to the app.
        this.surveyCache = new PayloadCache(context.getDir("surveyDgps", 0));
    }

    public static Environment getInstance() {
        if (instance == null) {
            instance = new Environment();
        }
        return instance;
    }

    public PayloadCache getFilesCache() {
        return this.filesCache;
    }

    public PayloadCache getSurveyCache() {
        return this.surveyCache;
    }

    public boolean isRoaming() {
        boolean isRoaming;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) UMSDK.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // If the telephony lookup fails, this reports not roaming.
            isRoaming = telephonyManager.isNetworkRoaming();
        } catch (Exception ex) {
            isRoaming = false;
            ErrorLogger.Instance().reportError("Exception in Environment.isRoaming()", ex);
        }
        return isRoaming;
    }

    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        String deviceId = null;

        try {
            Context context = UMSDK.getApplicationContext();
            deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // An ANDROID_ID made only of '0' and '*' characters leaves nothing here and is
            // replaced by a GUID kept in PassiveSettings. If ANDROID_ID is null, the exception is
            // reported and the method returns null.
            String check = deviceId.replaceAll("\\*", "").replaceAll("0", "");
            if ( check.length() == 0 ) {
                deviceId = PassiveSettings.getInstance().getString("deviceIdGuid");
                if (deviceId.length() == 0) {
                    // A UUID with the dashes removed gives 32 hex characters.
                    deviceId = UUID.randomUUID().toString().replaceAll("-", "");
                    SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
                    editor.setString("deviceIdGuid", deviceId);
                    editor.commitChanges(); // If it fails we'll get a new deviceId next time.
                }
            }
        } catch (Exception ex) {
            ErrorLogger.Instance().reportError("Exception in Environment.getDeviceId()", ex);
        }

        return deviceId;
    }

    public String getOsVersion() {
        String osVersion = Build.VERSION.RELEASE;
        // A release string of "N" is reported as "7.0" only when a dev connection is present.
        if (UMSDK.connectToDevPresent() && osVersion.equals("N")) { // DEV ONLY!!
            osVersion = "7.0";
        }

        return osVersion;
    }

    public String getPlatformName() {
        return "Android";
    }

    public int getPlatformType() {
        return 2;
    }

    public String getPackageName() {
        return UMSDK.getApplicationContext().getPackageName();
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }


    private String[] getMccMnc(boolean simOperator) {
        String[] mccMnc = new String[2];
        mccMnc[0] = null;
        mccMnc[1] = null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) UMSDK.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = simOperator ? telephonyManager.getSimOperator() : telephonyManager.getNetworkOperator();
            // The first three characters are taken as MCC and the rest as MNC, e.g. "310260" gives
            // {"310", "260"}. A value of three or fewer characters leaves both entries null.
            if (carrier != null && carrier.length() > 3) {
                mccMnc[0] = carrier.substring(0, 3);
                mccMnc[1] = carrier.substring(3);
            }
        } catch (Exception ex) {
            ErrorLogger.Instance().reportError("Exception in Environment.getMccMnc()", ex);
        }

        return mccMnc;
    }

    public String[] getNetworkMccMnc() {
        return getMccMnc(false);
    }

    public String[] getSimMccMnc() {
        return getMccMnc(true);
    }


    private String getCarrierName(boolean simOperator) {
        String carrierName = null;
            try {
                TelephonyManager telephonyManager = (TelephonyManager) UMSDK.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                // The SIM operator name is used only when the SIM is ready. Otherwise this falls
                // back to the network operator name, and it gives null on a CDMA network.
                carrierName = simOperator && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY ?
                        telephonyManager.getSimOperatorName() : telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_CDMA ? telephonyManager
                        .getNetworkOperatorName() : null;
                if (carrierName != null) {
                    // Blank names are normalised to null, so callers only need to check for null.
                    if (carrierName.trim().length() == 0) {
                        carrierName = null; // empty carrier name set to null.
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.Instance().reportError("Exception in Environment.getCarrierName()", ex);
            }

        return carrierName;
    }

    public String getSimCarrierName() {
        return getCarrierName(true);
    }


    public String getAppVersion() {
        // Stays "unknown" if the package lookup fails.
        String appVersion = "unknown";

        try {
            Context context = UMSDK.getApplicationContext();
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }

        return appVersion;
    }

    @SuppressLint("HardwareIds")
    public String getMacAddress() {
        String macAddress = null;

        try {
            if (android.os.Build.VERSION.SDK_INT >= 23) { // Marshmallow
                // From API 23 the address is read from the wlan0 interface rather than from
                // WifiManager.
                List networkList = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (Object o : networkList) {
                    NetworkInterface networkInterface = (NetworkInterface)o;

                    if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                        byte[] macAddressBytes = networkInterface.getHardwareAddress();
                        if (macAddressBytes != null) {
                            StringBuilder stringBuilder = new StringBuilder();
                            for (byte b : macAddressBytes) {
                                // Each byte becomes two uppercase hex digits and a colon, e.g.
                                // {0x0A, 0x1B} gives "0A:1B:". The trailing colon is removed
                                // below.
                                stringBuilder.append(String.format("%02X:", b));
                            }
                            if (stringBuilder.length() > 0) {
                                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                            }
                            macAddress = stringBuilder.toString();
                        }
                        // Only the first wlan0 interface is used; if it reports no hardware
                        // address, the result stays null.
                        break;
                    }
                }
            } else {
                WifiManager wifiManager = (WifiManager) UMSDK.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    macAddress = wifiInfo.getMacAddress();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.Instance().reportError("Exception in Environment.getMacAddress()", ex);
        }

        return macAddress;
    }

    public String getAdvertiserId() {
        return InternalSettings.getInstance().getString("advertiserId");
    }

    public String getFirebaseToken() {
        return InternalSettings.getInstance().getString("firebaseToken");
    }

    public boolean isRooted() {
        boolean res = false;
        String teststring = Build.TAGS;
        // Either a build signed with test-keys or a present Superuser.apk counts as rooted.
        if (teststring != null && teststring.contains("test-keys")) {
            res = true;
        }

        if (!res) {
            try {
                File file = new File("/system/app/Superuser.apk");
                if (file.exists()) {
                    res = true;
                }
            } catch (Throwable th) {
            }
        }

        return res;
    }
}
