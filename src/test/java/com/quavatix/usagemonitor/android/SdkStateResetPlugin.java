/*
 * Resets SDK process state between Robolectric tests in three steps run from
 * onSetupApplicationState. It installs a last-resort crash handler, waits until no other thread
 * runs app code, then clears each listed static field by reflection. Maps are emptied in place,
 * boolean fields are set to false and all other fields are set to null. A field that cannot be
 * found or written fails the setup.
 */
package com.quavatix.usagemonitor.android;

import android.os.Looper;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric runs the tests in one class loader, so the SDK's singletons would carry one test's
 * Application, settings stores and state into the next. Before each test's Application is created
 * (registered in META-INF/services), this clears them as a new process would, once the SDK's own
 * threads have finished the last test's work.
 */
public class SdkStateResetPlugin implements TestEnvironmentLifecyclePlugin {
    /** Class name, then its static fields that hold process state. */
    private static final String[][] SINGLETONS = {
            {"com.quavatix.usagemonitor.android.UMSDK", "supportLib", "serviceEventListener",
                    "touchpointsUkCustomisations", "applicationContext", "notificationProvider"},
            {"com.quavatix.usagemonitor.android.UsageMonitorController", "instance"},
            {"com.quavatix.usagemonitor.android.AppBroadcastSender", "instance"},
            {"com.quavatix.usagemonitor.android.settings.PersistentStore", "storeCache"},
            {"com.quavatix.usagemonitor.android.settings.PassiveSettings", "instance"},
            {"com.quavatix.usagemonitor.android.settings.SurveySettings", "instance"},
            {"com.quavatix.usagemonitor.android.settings.InternalSettings", "instance"},
            {"com.quavatix.usagemonitor.android.settings.SettingsDefaults", "instance"},
            {"com.quavatix.usagemonitor.android.settings.UserSettings", "instance"},
            {"com.quavatix.usagemonitor.android.settings.TimeCorrectionSettings", "instance"},
            {"com.quavatix.usagemonitor.android.device.Environment", "instance"},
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
            {"ru.tns.a_2", "instance"},
    };

    /** Packages whose code the SDK's threads run (the app's and its stand-ins'). */
    private static final String[] APP_PACKAGES = {"com.quavatix.", "ru.tns."};
    /**
     * Upper bound on waiting for other threads; past it, setup fails with the busy thread's stack
     * instead of hanging.
     */
    private static final long THREADS_TIMEOUT_MS = 30000;

    @Override
    public void onSetupApplicationState() {
        // Installed first, so a crash from a lingering thread during the wait is already reported.
        installBaseCrashHandler();
        waitForAppThreads();
        for (String[] singleton : SINGLETONS) {
            for (int i = 1; i < singleton.length; i++) {
                try {
                    // Passing false loads the class without running its static initialiser, so an
                    // unused class is not set up just to be cleared. getDeclaredField finds only
                    // fields declared in that class itself.
                    Field field = Class.forName(singleton[0], false, getClass().getClassLoader()).getDeclaredField(singleton[i]);
                    field.setAccessible(true);
                    Object value = field.get(null);
                    // The check is on the value, not the field type: a Map field that is already
                    // null falls through to set(null, null) and stays null.
                    if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    } else {
                        field.set(null, null);
                    }
                } catch (ReflectiveOperationException e) {
                    // Fails rather than skipping, so a renamed or removed field is noticed instead
                    // of leaking state into later tests.
                    throw new IllegalStateException("Cannot reset " + singleton[0] + "." + singleton[i], e);
                }
            }
        }
    }

    /**
     * The SDK's threads (registration, survey sync, settings updates, store writes, uploads) may
     * still run the last test's work. Clearing the singletons under them crashes them, and what they
     * post lands on the next test's main looper, so this waits until no other thread runs app code.
     */
    private static void waitForAppThreads() {
        long deadline = System.currentTimeMillis() + THREADS_TIMEOUT_MS;
        int quietScans = 0;
        while (quietScans < 2) { // twice, so that a thread between two tasks is seen too
            Thread busy = findBusyAppThread();
            if (busy == null) {
                quietScans++;
            } else if (System.currentTimeMillis() > deadline) {
                Throwable where = new Throwable("stack of " + busy.getName());
                where.setStackTrace(busy.getStackTrace());
                throw new IllegalStateException("The last test's thread " + busy.getName() + " does not end", where);
            } else {
                // A busy scan resets the count, so the two quiet scans must be consecutive: busy,
                // quiet, busy, quiet, quiet ends only after the last two.
                quietScans = 0;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Thread findBusyAppThread() {
        // Takes one snapshot of all threads. A thread counts as busy if any frame's class lies in
        // an app package, so framework threads idling in their own code pass.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            // The calling thread always has this plugin's frames, which are in an app package, so
            // it must be skipped or the wait would never end.
            if (thread == Thread.currentThread()) {
                continue;
            }
            // A non-daemon thread with an empty stack is counted as busy because it has not begun
            // running yet; daemon threads with empty stacks are ignored.
            if (entry.getValue().length == 0 && !thread.isDaemon()) {
                return thread; // just started
            }
            for (StackTraceElement frame : entry.getValue()) {
                for (String appPackage : APP_PACKAGES) {
                    if (frame.getClassName().startsWith(appPackage)) {
                        return thread;
                    }
                }
            }
        }
        return null;
    }

    /**
     * UsageMonitorApplication's crash handler passes each crash on to the handler that was there
     * before it, on a device the platform's. Under JUnit there is none, and the chain would end in a
     * NullPointerException that hides the crash, so this one ends it: it prints the crash, and
     * rethrows it on the main looper, where the handler posts it, to fail the test.
     */
    private static void installBaseCrashHandler() {
        // Any handler already present is left alone, so this one is installed once per JVM, on the
        // first setup.
        if (Thread.getDefaultUncaughtExceptionHandler() != null) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Both checks are needed: myLooper() is null on plain threads, and without the null
            // test a null main looper would compare equal and make every thread throw.
            if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Uncaught exception in a background thread", e);
            }
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        });
    }
}
