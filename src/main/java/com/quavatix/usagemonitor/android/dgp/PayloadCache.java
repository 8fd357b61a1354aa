package com.quavatix.usagemonitor.android.dgp;

import com.quavatix.usagemonitor.android.utils.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps signed payloads waiting for upload, one file "<id>.dgp" per payload in the given
 * directory. Other files in that directory are left alone.
 */
public class PayloadCache {
    private static final String SUFFIX = ".dgp";
    private static final Object lock = new Object();
    private static long lastTimestamp = 0;

    private final File dir;

    public PayloadCache(File dir) {
        this.dir = dir;
    }

    /**
     * A new payload id: the UTC time in milliseconds, e.g. "20240131-235959-123". Ids never
     * repeat within the process; a clash moves the time on by a millisecond.
     */
    public static String timestamp() {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            if (now <= lastTimestamp) {
                now = lastTimestamp + 1;
            }
            lastTimestamp = now;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(now));
    }

    public void save(String payload, String id) {
        try (OutputStream os = new FileOutputStream(new File(dir, id + SUFFIX))) {
            os.write(payload.getBytes("UTF-8"));
        } catch (IOException e) {
            ErrorLogger.Instance().reportError("Exception in PayloadCache.save()", e);
        }
    }

    /**
     * Ids of the stored payloads, oldest first.
     */
    public List<String> ids() {
        List<String> ids = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(SUFFIX)) {
                    ids.add(name.substring(0, name.length() - SUFFIX.length()));
                }
            }
        }
        return ids;
    }

    /**
     * The payload text, or null if it cannot be read.
     */
    public String read(String id) {
        try (InputStream is = new FileInputStream(new File(dir, id + SUFFIX))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            ErrorLogger.Instance().reportError("Exception in PayloadCache.read()", e);
            return null;
        }
    }

    public void delete(String id) {
        new File(dir, id + SUFFIX).delete();
    }

    public int count() {
        return ids().size();
    }

    public void clear() {
        for (String id : ids()) {
            delete(id);
        }
    }
}
