/*
 * Watches connectivity broadcasts and schedules uploads through LocalServiceLauncher whenever an
 * active network is connected. start() builds the trigger and registers its receiver. Each
 * qualifying broadcast queues an immediate upload plus two delayed ones on a Handler tied to the
 * thread that called start(). stop() unregisters the receiver and clears every queued upload, so
 * it must follow start().
 */
package com.quavatix.usagemonitor.android.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.quavatix.usagemonitor.android.localservice.LocalServiceLauncher;
import com.quavatix.usagemonitor.android.utils.ErrorLogger;
import com.quavatix.usagemonitor.android.utils.RMLog;

public class ConnectivityUploadTrigger {
    private final Context context;
    private ConnectivityReceiver receiver;
    private final Handler handler;
    private final UploadRunnable uploadRunnable;

    private ConnectivityUploadTrigger(Context context) {
        this.context = context;
        // The no-argument Handler binds to the calling thread's Looper, so start() needs a thread
        // that has one, and all uploads run on that thread.
        this.handler = new Handler();
        // A single shared instance lets removeCallbacks find and cancel the pending delayed
        // uploads.
        this.uploadRunnable = new UploadRunnable();
    }

    public static ConnectivityUploadTrigger start(Context context) {
        RMLog.logV("ConnectivityStateChangeUploadTrigger.start");
        ConnectivityUploadTrigger connectivityStateChangeUploadTrigger = new ConnectivityUploadTrigger(context);
        connectivityStateChangeUploadTrigger.register();
        return connectivityStateChangeUploadTrigger;
    }

    public void stop() {
        RMLog.logV("ConnectivityStateChangeUploadTrigger.stop");
        // Valid only after start() has registered the receiver; calling it a second time makes
        // Android throw IllegalArgumentException. Uploads still queued are dropped.
        this.context.unregisterReceiver(this.receiver);
        this.handler.removeCallbacksAndMessages(null);
    }

    private void register() {
        this.receiver = new ConnectivityReceiver();
        this.context.registerReceiver(this.receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private class UploadRunnable implements Runnable {
        @Override
        public void run() {
            LocalServiceLauncher.uploadDgpFiles(ConnectivityUploadTrigger.this.context);
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intents) {
            try {
                final ConnectivityManager conn = (ConnectivityManager) ConnectivityUploadTrigger.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conn != null ) {
                    final android.net.NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        // Upload now, then retry after 5 and 10 minutes.
                        handler.removeCallbacks(uploadRunnable);
                        // A fresh instance is not matched by removeCallbacks(uploadRunnable), so
                        // each broadcast's immediate upload still runs even if another broadcast
                        // follows at once.
                        handler.post(new UploadRunnable());
                        // 5 * 60 * 1000 = 300000 ms and 10 * 60 * 1000 = 600000 ms, both counted
                        // from this broadcast.
                        handler.postDelayed(uploadRunnable, 5 * 60 * 1000);
                        handler.postDelayed(uploadRunnable, 10 * 60 * 1000);
                    }
                }
            } catch (Exception ex) {
                // The error is reported and swallowed, and the receiver stays registered for later
                // broadcasts.
                ErrorLogger.Instance().reportError("Exception in WifiConnectivityBroadcastReceiver.onReceive()", ex);
            }
        }
    }
}
