/*
 * Eagerly created singleton that writes handled errors to the Android log at error level under
 * RMLog's tag, with an optional stack trace.
 */
package com.quavatix.usagemonitor.android.utils;

import android.util.Log;

/**
 * Reports errors that the SDK handles and carries on from, to the system log.
 */
public class ErrorLogger {
    private static final ErrorLogger instance = new ErrorLogger();

    private ErrorLogger() {
    }

    public static ErrorLogger Instance() {
        return instance;
    }

    public void reportError(String message) {
        Log.e(RMLog.TAG, message);
    }

    public void reportError(String message, Throwable error) {
        Log.e(RMLog.TAG, message, error);
    }
}
