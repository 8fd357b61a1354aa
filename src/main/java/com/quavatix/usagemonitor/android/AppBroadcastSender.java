/*
 * Keeps one process-wide sender that turns SDK events into Intents with fixed action strings and
 * delivers them through LocalBroadcastManager using the application context from UMSDK. Intents
 * sent with allowPending true (diary restart, registration and client identifier selection) are
 * also stored in an in-memory list, so resendPendingIntents can deliver them again until
 * removePendingIntent drops them. State updates are sent once only. An intent is stored before the
 * context check, so a pending intent kept while no context exists can still be resent later.
 */
package com.quavatix.usagemonitor.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sends broadcast messages to the host application's local message manager.
 * Some messages are sent "one shot only", while others are kept and resent via {@link #resendPendingIntents()}.
 */
public class AppBroadcastSender {
    /**
     * Guards the lazy creation of instance in getInstance.
     */
    private static final Object lock = new Object();
    private static AppBroadcastSender instance = null;
    /**
     * Grows by one entry for each pending-style send; entries leave only through
     * removePendingIntent.
     */
    private List<Intent> pendingIntents = new ArrayList<Intent>(1);

    private AppBroadcastSender() {
    }

    public static AppBroadcastSender getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppBroadcastSender();
            }
            return instance;
        }
    }

    /**
     * Intent inherits equals from Object, so only the same instance is removed, not another Intent
     * with the same action and extras; null entries are dropped too. The iterator's remove avoids
     * a ConcurrentModificationException during the loop.
     */
    public void removePendingIntent(Intent intentToRemove) {
        Iterator<Intent> iterator = pendingIntents.iterator();
        while (iterator.hasNext()) {
            Intent i = iterator.next();
            if (i == null || i.equals(intentToRemove)) {
                iterator.remove();
            }
        }
    }

    public void resendPendingIntents() {
        for (Intent intent : pendingIntents) {
            // Passes allowPending false so that resending does not add the intent to the list a
            // second time.
            broadcastIntent(intent, false);
        }
    }

    public void sendRestartDiarySucceeded() {
        broadcastIntent(new Intent("ACTION_RESTART_DIARY_SUCCEEDED"), true);
    }

    public void sendRestartDiaryFailed() {
        broadcastIntent(new Intent("ACTION_RESTART_DIARY_FAILED"), true);
    }

    public void sendRegistrationSucceeded() {
        broadcastIntent(new Intent("ACTION_REGISTRATION_SUCCEEDED"), true);
    }

    public void sendRegistrationFailed(int failureReason) {
        Intent in = new Intent("ACTION_REGISTRATION_FAILED");
        in.putExtra("EXTRA_REGISTRATION_FAILURE_REASON", failureReason);

        broadcastIntent(in, true);
    }

    public void sendSelectClientIdentifier(String screenTitle, String[] clientIdentifiers) {
        Intent in = new Intent("ACTION_SELECT_CLIENT_IDENTIFIER");
        in.putExtra("EXTRA_SCREEN_TITLE", screenTitle);
        in.putExtra("EXTRA_CLIENT_IDENTIFIER_VALUES", clientIdentifiers);

        broadcastIntent(in, true);
    }

    public void sendUpdateState() {
        // Sent once only; a subscriber that is not yet listening misses it.
        broadcastIntent(new Intent("ACTION_UPDATE_STATE"), false);
    }

    private void broadcastIntent(Intent intent, boolean allowPending) {
        if (intent != null) {
            // Always keep the intent if allowPending, so our subscribers can receive it when they're ready
            if (allowPending) {
                pendingIntents.add(intent);
            }
            // With no application context nothing is delivered now, but a pending intent stays
            // stored for a later resend.
            Context pkgContext = UMSDK.getApplicationContext();
            if (pkgContext != null) {
                LocalBroadcastManager.getInstance(pkgContext).sendBroadcast(intent);
            }
        }
    }
}
