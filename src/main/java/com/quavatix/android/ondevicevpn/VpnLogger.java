package com.quavatix.android.ondevicevpn;

public class VpnLogger {

    private enum LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR }

    /**
     * Every plain level passes a null throwable. Only exception() supplies one, and always at
     * ERROR.
     */
    private static void logWithLevel(String msg, LogLevel level) {
        logInternal(msg, null, level);
    }

    public static void verbose(String msg) {
        logWithLevel(msg, LogLevel.VERBOSE);
    }

    public static void debug(String msg) {
        logWithLevel(msg, LogLevel.DEBUG);
    }

    public static void info(String msg) {
        logWithLevel(msg, LogLevel.INFO);
    }

    public static void warning(String msg) {
        logWithLevel(msg, LogLevel.WARNING);
    }

    public static void error(String msg) {
        logWithLevel(msg, LogLevel.ERROR);
    }

    public static void exception(String msg, Throwable exception) {
        logInternal(msg, exception, LogLevel.ERROR);
    }

    /**
     * Constant value that does not depend on level or on whether logging is active.
     */
    public static int getMaxTagLength() {
        return 8;
    }

    // No-op: log output is disabled.
    private static void logInternal(String msg, Throwable exception, LogLevel level) {
    }
}
