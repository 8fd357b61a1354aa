/*
 * Turns touchpoint notification requests into callbacks on the notification provider registered
 * with UMSDK. Each method fetches the provider, does nothing when none is registered, and
 * otherwise calls one fixed ServiceEventListener callback with the application context. Show and
 * cancel methods come in pairs, and the eight methods use eight distinct callbacks, so the
 * provider's handling of each callback decides what appears or is removed.
 */
package com.quavatix.usagemonitor.android.touchpoints;

import com.quavatix.usagemonitor.android.ServiceEventListener;
import com.quavatix.usagemonitor.android.UMSDK;

class TouchpointsNotifications {

    /**
     * The half-hour survey notification is raised through onVpnStarted and cleared through
     * onVpnStopped; a provider must handle those two callbacks to act on it.
     */
    static void showHalfHourSurveyNotification() {
        ServiceEventListener provider = UMSDK.getNotificationProviderEx();
        if (provider != null) {
            provider.onVpnStarted(UMSDK.getApplicationContext());
        }
    }

    static void cancelHalfHourSurveyNotification() {
        ServiceEventListener provider = UMSDK.getNotificationProviderEx();
        if (provider != null) {
            provider.onVpnStopped(UMSDK.getApplicationContext());
        }
    }

    static void showWakeOrSleepNotification() {
        ServiceEventListener provider = UMSDK.getNotificationProviderEx();
        if (provider != null) {
            provider.onDataUploaded(UMSDK.getApplicationContext());
        }
    }

    static void cancelWakeOrSleepNotification() {
        ServiceEventListener provider = UMSDK.getNotificationProviderEx();
        if (provider != null) {
            provider.onSettingsUpdated(UMSDK.getApplicationContext());
        }
    }

    static void showLateInDayNotification() {
        ServiceEventListener provider = UMSDK.getNotificationProviderEx();
        if (provider != null) {
            provider.onRegistrationComplete(UMSDK.getApplicationContext());
        }
    }

    static void cancelLateInDayNotification() {
        ServiceEventListener provider = UMSDK.getNotificationProviderEx();
        if (provider != null) {
            provider.onUserLoggedIn(UMSDK.getApplicationContext());
        }
    }

    /**
     * Shown through onSurveyAvailable and cleared through onTouchpointShown, callbacks separate
     * from the late-in-day pair.
     */
    static void showUKLateReminderNotification() {
        ServiceEventListener provider = UMSDK.getNotificationProviderEx();
        if (provider != null) {
            provider.onSurveyAvailable(UMSDK.getApplicationContext());
        }
    }

    static void cancelUKLateReminderNotification() {
        ServiceEventListener provider = UMSDK.getNotificationProviderEx();
        if (provider != null) {
            provider.onTouchpointShown(UMSDK.getApplicationContext());
        }
    }
}
