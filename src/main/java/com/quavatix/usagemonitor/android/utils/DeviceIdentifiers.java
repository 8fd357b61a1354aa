package com.quavatix.usagemonitor.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceIdentifiers {

    private static final Uri defaultBrowserBookmarksUri = Uri.parse("content://browser/bookmarks");
    private static final Uri chromeBookmarksUri = Uri.parse("content://com.android.chrome.browser/bookmarks");

    public static String readZeroConfigLogin() {
        if (isExternalStorageMounted()) {
            File umDirectory = new File(Environment.getExternalStorageDirectory(), "UsageMonitor");
            if (umDirectory.mkdir() || umDirectory.isDirectory()) {
                File loginFile = new File(umDirectory, "UsageMonitorLogin.txt");
                if (loginFile.exists()) {
                    try {
                        FileInputStream input = new FileInputStream(loginFile);
                        String content = readStream(input);
                        input.close();
                        return content;
                    } catch (Exception e) {
                        RMLog.logV("ZeroConfigParser failed to read UsageMonitorLogin.txt" + e.getMessage());
                    }
                }
            }
        }
        return null;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (state.equals(Environment.MEDIA_MOUNTED));
    }

    private static String readStream(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder buf = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            buf.append(line);
        }
        reader.close();
        return buf.toString();
    }

    public static String getZeroConfigContent() {
        String installReferrerStr = waitForInstallReferrer();
        if (!TextUtils.isEmpty(installReferrerStr)) {
            Map<String, String> q = parseQuery(installReferrerStr);
            if ("zeroconfig".equals(q.get("utm_medium"))) {
                return q.get("utm_content");
            }
        }
        return null;
    }

    private static String waitForInstallReferrer() {
        // If there isn't a registered user yet, wait a while, until the install referer is available.
        boolean hasUser = UMSDK.isUserRegistered();
        String installReferrer = null;
        int attempt = 1;
        while (true) {
            installReferrer = PassiveSettings.getInstance().getString("installReferrer");
            if (!TextUtils.isEmpty(installReferrer)) {
                break;
            }
            if (hasUser) {
                // if there's already a registered user, we don't bother waiting for the referrer.
                break;
            }
            if (attempt > 5) {
                break;
            }
            sleepQuietly(500);
            attempt += 1;
        }
        return installReferrer;
    }

    private static void sleepQuietly(long duration) {
        try { Thread.sleep(duration); } catch (Exception e) { }
    }

    private static Map<String, String> parseQuery(String queryStr) {
        Map<String, String> queryParts = new LinkedHashMap<String, String>();
        try {
            String[] partPairs = queryStr.split("&");
            for (String part : partPairs) {
                int equals = part.indexOf("=");
                // A parameter without a value, such as "b" in "a=1&b", is left out.
                if (equals < 0) {
                    continue;
                }
                queryParts.put(URLDecoder.decode(part.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(part.substring(equals + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            RMLog.logV("ZeroConfigParser failed to parse install referrer " + e.getMessage());
        }
        return queryParts;
    }

    /**
     * The device's own phone number, or null when it is unknown or may not be read.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber() {
        Context context = UMSDK.getApplicationContext();
        if (PermissionChecker.instance.hasPermission(context, "android.permission.READ_PHONE_STATE")
                || PermissionChecker.instance.hasPermission(context, "android.permission.READ_PHONE_NUMBERS")) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getLine1Number();
            } catch (Exception e) {
                ErrorLogger.Instance().reportError("Exception in DeviceIdentifiers.getPhoneNumber()", e);
            }
        }
        return null;
    }

    /**
     * The name of the first Google account on the device (its e-mail address), or null.
     */
    public static String getAccountEmail(Context context) {
        if (PermissionChecker.instance.hasPermission(context, "android.permission.GET_ACCOUNTS")) {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length > 0) {
                return accounts[0].name;
            }
        }
        return null;
    }

    public static String findProvIdFromBookmarks(Context context) {
        long startTime = lastWeekMillis();

        String result = null;

        if(PermissionChecker.instance.hasPermission(context, "com.android.browser.permission.READ_HISTORY_BOOKMARKS")) {
            try {
                result = searchBookmarks(context, defaultBrowserBookmarksUri, startTime);
            } catch (Exception e) {
                ErrorLogger.Instance().reportError("Exception from SearchUrlsForProvId (default browser)", e);
            }

            if (result == null) {
                // Look for the same in the Google Chrome browser.
                try {
                    result = searchBookmarks(context, chromeBookmarksUri, startTime);
                } catch (Exception e) {
                    ErrorLogger.Instance().reportError("Exception from SearchUrlsForProvId (Chrome browser)", e);
                }
            }
        }
        return result;
    }

    private static String searchBookmarks(Context ctx, Uri bookmarksUri, long startTime) {
        String[] colnames = { "date", "url"};
        String[] searchargs = { String.valueOf(startTime) };
        String selection = "date>?"; // selection
        Cursor c = ctx.getContentResolver().query(bookmarksUri, colnames, selection, searchargs, "date DESC");

        if (c != null) {
            int urlColumn = c.getColumnIndex("url");

            while (c.moveToNext()) {

                String urlStr = c.getString(urlColumn);
                if (urlStr == null)
                    continue;

                String provId = extractProvId(urlStr);
                if (provId != null) {
                    c.close();
                    return provId;
                }
            }
            c.close();
        }
        return null;
    }

    private static long lastWeekMillis() {
        Calendar calendar = Calendar.getInstance();
        Date today = new Date();
        calendar.setTime(today);
        long todayMillis = calendar.getTimeInMillis();
        long week = 1000 * 60 * 60 * 24 * 7;

        return todayMillis - week;
    }

    private static String extractProvId(String urlStr) {
        if (urlStr.contains("provId=")) {
            return extractValue("provId=", urlStr);
        } else if (urlStr.contains(".umlink.example/")) {
            return extractValue(".umlink.example/", urlStr);
        }
        return null;
    }

    private static String extractValue(String key, String url) {
        int start = url.indexOf(key) + key.length();
        int end = findParamEnd(url, start);
        if (end == -1)
            return url.substring(start);

        return url.substring(start, end);
    }

    private static int findParamEnd(String url, int start) {
        int spaceOrAnd = url.indexOf("&", start);
        int space = url.indexOf(" ", start);

        if (spaceOrAnd > 0 && space > 0)
            return Math.min(spaceOrAnd, space);

        return Math.max(spaceOrAnd, space);
    }

}
