package com.quavatix.usagemonitor.android.utils;

public class RMLog {
	
	public final static String TAG = "UsageMonitorSDK";
	
	public static void logV(String message) {
	}
	
	public static void logW(String message) {
	}

	public static void logE(String message) {
	}
}
