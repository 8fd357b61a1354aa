package com.quavatix.usagemonitor.android;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric runs the tests in one class loader, so the SDK's singletons would carry one test's
 * Application, settings stores and state into the next. Before each test's Application is created
 * (registered in META-INF/services), this clears them as a new process would.
 */
public class SdkStateResetPlugin implements TestEnvironmentLifecyclePlugin {
    /** Class name, then its static fields that hold process state. */
    private static final String[][] SINGLETONS = {
            {"com.quavatix.usagemonitor.android.UMSDK", "supportLib", "serviceEventListener",
                    "touchpointsUkCustomisations", "applicationContext", "notificationProvider", "sdkActivated"},
            {"com.quavatix.usagemonitor.android.UsageMonitorController", "instance"},
            {"com.quavatix.usagemonitor.android.AppBroadcastSender", "instance"},
            {"com.quavatix.usagemonitor.android.settings.PersistentStore", "storeCache"},
            {"com.quavatix.usagemonitor.android.settings.PassiveSettings", "instance"},
            {"com.quavatix.usagemonitor.android.settings.SurveySettings", "instance"},
            {"com.quavatix.usagemonitor.android.settings.InternalSettings", "instance"},
            {"com.quavatix.usagemonitor.android.settings.SettingsDefaults", "instance"},
            {"com.quavatix.usagemonitor.android.settings.UserSettings", "instance"},
            {"com.quavatix.usagemonitor.android.settings.TimeCorrectionSettings", "instance"},
            {"com.quavatix.usagemonitor.android.device.Environment2", "instance"},
            {"com.quavatix.usagemonitor.android.device.MonitorManager", "instance"},
            {"com.quavatix.usagemonitor.android.receivers.BrowserLauncher", "instance"},
            {"com.quavatix.usagemonitor.android.receivers.SharedModeController", "instance"},
            {"com.quavatix.usagemonitor.android.utils.VirtualClock", "instance"},
            {"com.quavatix.usagemonitor.android.appstrings.AppStringsManager", "instance"},
            {"com.quavatix.usagemonitor.android.surveys.SurveyManager", "instance"},
            {"com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager", "instance"},
            {"com.quavatix.usagemonitor.android.vpn.VpnLibraryFacade", "instance"},
            {"com.quavatix.usagemonitor.android.vpn.VpnPermissionManager", "instance"},
            {"com.quavatix.usagemonitorlib.android.ui.UsageMonitorNotificationProvider", "channelsCreated"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
    };

    @Override
    public void onSetupApplicationState() {
        for (String[] singleton : SINGLETONS) {
            Class<?> cls;
            try {
                cls = Class.forName(singleton[0], false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                continue; // not built yet
            }
            for (int i = 1; i < singleton.length; i++) {
                try {
                    Field field = cls.getDeclaredField(singleton[i]);
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    } else {
                        field.set(null, null);
                    }
                } catch (NoSuchFieldException e) {
                    // renamed or not written yet
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot reset " + singleton[0] + "." + singleton[i], e);
                }
            }
        }
    }
}
