/*
 * Forwards survey notification show and hide requests to the SDK's optional notification provider,
 * passing the application context. Show maps to onPermissionRequired and hide to
 * onPermissionGranted, and both do nothing when no provider is set.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.ServiceEventListener;

class SurveyNotifications {
    static void showSurveyNotifications() {
        ServiceEventListener sl = UMSDK.getNotificationProviderEx();
        if ( sl != null) {
            sl.onPermissionRequired(UMSDK.getApplicationContext());
        }
    }

    static void hideSurveyNotifications() {
        ServiceEventListener sl = UMSDK.getNotificationProviderEx();
        if ( sl != null) {
            sl.onPermissionGranted(UMSDK.getApplicationContext());
        }
    }
}
