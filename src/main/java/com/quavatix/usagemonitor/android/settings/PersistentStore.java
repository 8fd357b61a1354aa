/*
 * Keeps a map from string keys to values in memory and mirrors it to a JSON file in the app's
 * files directory, with one shared instance per lowercased store name. getInstance builds an
 * instance and starts a loader thread that fills the map from disk while holding lock, so every
 * read and update waits until loading ends. update changes the map under lock, copies it, and
 * queues the copy on a one-thread executor that writes a temp file and renames it over the store
 * file. Loading falls back to that temp file when the store file is empty.
 */
package com.quavatix.usagemonitor.android.settings;

import android.content.Context;

import com.quavatix.usagemonitor.android.utils.ErrorLogger;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PersistentStore {
    /**
     * Soft references let the garbage collector drop an unused store; getInstance then builds a
     * new one, which reads the file again.
     */
    private static final HashMap<String, SoftReference<PersistentStore>> storeCache = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Guards values; the loader thread holds it for the whole load, which is what makes reads wait
     * for the disk contents.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final ExecutorService writeExecutor;
    private final File file;
    /** Set by the loader thread once it holds lock; loadFromDisk waits for it. */
    private boolean loaderHoldsLock = false;

    private PersistentStore(Context context, String filename) {
        // Core size 0 with an unbounded queue means at most one worker thread, so queued writes
        // run one at a time in the order update issued them and the last update is the one left on
        // disk; the thread ends after 10 idle seconds.
        writeExecutor = new ThreadPoolExecutor(
                0,
                1,
                10,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
        );

        file = new File(context.getFilesDir(), filename);
    }

    static synchronized public PersistentStore getInstance(Context context, String storeName)  {
        PersistentStore store = null;
        // The lowercased name is both the cache key and the file name, so "TimeCorrectionSettings"
        // and "timecorrectionsettings" share one store and one file.
        final String storeNameLowerCase = storeName.toLowerCase(Locale.US);

        if(storeCache.containsKey(storeNameLowerCase)) {
            store = storeCache.get(storeNameLowerCase).get();
        }

        if(store == null) {
            store = new PersistentStore(context, storeNameLowerCase);

            storeCache.put(storeNameLowerCase, new SoftReference<>(store));
            // Returns only after the loader thread holds lock, so the caller's first read cannot
            // see the map before loading ends.
            store.loadFromDisk();
        }

        return store;
    }

    private void loadFromDisk() {

        final Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken before the handshake below, so by the time loadFromDisk returns, no other
                // thread can get lock ahead of the load.
                lock.lock();

                // This is the monitor the caller waits on in loadFromDisk; notify wakes it.
                synchronized (PersistentStore.this) {
                    loaderHoldsLock = true;
                    PersistentStore.this.notify();
                }

                HashMap<String, Object> newValues = null;

                File fileToLoad = file;

                // If the store file exists but has zero length, read the temp file instead
                if(file.exists() && file.length() == 0) {

                    final String errorMessage = "PersistentStoreImpl.readFromDisk - zero length file";
                    ErrorLogger.Instance().reportError(errorMessage);

                    // The temp file is the one writeToDiskAsync fills before renaming, so it can
                    // hold a complete write when the store file is empty.
                    fileToLoad = new File(file.getAbsolutePath() + "_tmp");

                    // A zero-length temp file is only reported; the length check below then skips
                    // it and the store starts empty.
                    if(fileToLoad.exists() && fileToLoad.length() == 0) {
                        final String errorMessageTmpFile = "PersistentStoreImpl.readFromDisk - zero length temp file";
                        ErrorLogger.Instance().reportError(errorMessageTmpFile);
                    }
                }

                // A store file that does not exist, cannot be read or is empty leaves newValues
                // null and the map empty; the missing-file case is not reported.
                if(fileToLoad.exists() && fileToLoad.canRead() && fileToLoad.length() > 0) {
                    BufferedInputStream bufferredReader = null;

                    try {
                        bufferredReader = new BufferedInputStream(new FileInputStream(fileToLoad));

                        byte[] bytes = new byte[(int) fileToLoad.length()];
                        bufferredReader.read(bytes);

                        // Any read or parse failure is caught below and also leaves the map empty.
                        newValues = deserialize(bytes);
                    } catch(Exception e) {
                        e.printStackTrace();
                        ErrorLogger.Instance().reportError("PersistentStoreImpl.readFromDisk - exception", e);
                    } finally {
                        if(bufferredReader != null)
                        {
                            try {
                                bufferredReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                ErrorLogger.Instance().reportError("PersistentStoreImpl.readFromDisk - exception", e);
                            }
                        }
                    }
                }

                if(newValues != null) {
                    values.putAll(newValues);
                }

                // Releasing here lets blocked getters and update proceed with the loaded map.
                lock.unlock();
            }
        });

        // Holding the monitor while starting the thread means its notify cannot run before the
        // wait below is reached; the loop on loaderHoldsLock also covers spurious wakeups.
        synchronized (PersistentStore.this) {
            readThread.start();
            // An interrupt does not end the wait: it is kept for the caller once the loader holds
            // lock.
            boolean interrupted = false;
            while (!loaderHoldsLock) {
                try {
                    PersistentStore.this.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * storage is the copy made in update, so serializing it here needs no lock.
     */
    private void writeToDiskAsync(final Map<String, Object> storage) {
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {

                byte[] bytes = null;

                try {
                    // On serialization failure the error is reported and neither file is touched.
                    bytes = serialize(storage);
                } catch (Exception e) {
                    final String errorMessage = "PersistentStoreImpl.writeToDiskAsync - exception in mapToByteArray";
                    ErrorLogger.Instance().reportError(errorMessage, e);
                    return;
                }

                // An empty result is reported but still written; the temp length check below keeps
                // it from replacing the store file.
                if(bytes.length == 0) {
                    final String errorMessage = "PersistentStoreImpl.writeToDiskAsync - zero length file";
                    ErrorLogger.Instance().reportError(errorMessage);
                }

                BufferedOutputStream bufferedOutputStream = null;

                // temp file created and written to
                File tmpFile = null;

                // temp file written to successfully
                boolean tmpFileWrittenToSuccess = false;

                try {
                    // Creating and writing to temp file
                    tmpFile = new File(file.getAbsolutePath() + "_tmp");

                    FileOutputStream fstream = new FileOutputStream(tmpFile);
                    bufferedOutputStream = new BufferedOutputStream(fstream);

                    bufferedOutputStream.write(bytes);
                    bufferedOutputStream.flush();
                    // sync forces the bytes onto the device before the rename, so the store file
                    // is never replaced by data still held in buffers.
                    fstream.getFD().sync();

                    tmpFileWrittenToSuccess = true;
                } catch(IOException e) {
                    tmpFileWrittenToSuccess = false;
                    e.printStackTrace();
                    ErrorLogger.Instance().reportError("PersistentStoreImpl.writeToDiskAsync - exception", e);
                } finally {
                    try {
                        if(bufferedOutputStream != null) {
                            bufferedOutputStream.close();
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                        ErrorLogger.Instance().reportError("PersistentStoreImpl.writeToDiskAsync - exception", e);
                        // A failed close may lose buffered bytes, so the temp file is not used.
                        tmpFileWrittenToSuccess = false;
                    }
                }

                if(tmpFileWrittenToSuccess) {
                    // The rename is what replaces the store file; until then a reader still finds
                    // the previous full store.
                    if(tmpFile.length() > 0) {
                        // overwrite previous store
                        boolean storeUpdated = tmpFile.renameTo(file);

                        if(!storeUpdated) {
                            // failed to overwrite previous store, delete it, re-attempt for safety
                            final String errorMessage = "PersistentStoreImpl.writeToDiskAsync - failed to overwrite previous store with new temp store";
                            ErrorLogger.Instance().reportError(errorMessage);

                            // If the delete fails, the temp file stays in place, and a later load
                            // reads it only when the store file is empty.
                            boolean previousStoreDeleted = file.delete();
                            if(previousStoreDeleted) {
                                storeUpdated = tmpFile.renameTo(file);

                                if(!storeUpdated) {
                                    final String errorMessageFailedToOverWrite = "PersistentStoreImpl.writeToDiskAsync - failed to overwrite previous store " +
                                            "with new temp store after deleting previous store.";
                                    ErrorLogger.Instance().reportError(errorMessageFailedToOverWrite);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private byte[] serialize(Map<String, Object> storage) throws JSONException, UnsupportedEncodingException {
        JSONObject outputMap = new JSONObject();

        // Each key gets the "str_" prefix, e.g. bootDateTime becomes str_bootDateTime; deserialize
        // strips the first four characters to undo it.
        for(String key : storage.keySet()) {
            Object value = storage.get(key);

            String fullKey = "str_" + key;
            outputMap.put(fullKey, value);
        }

        // Encoded with the platform default charset, the same one deserialize decodes with.
        byte[] bytes = outputMap.toString().getBytes(Charset.defaultCharset().name());
        return bytes;
    }

    private HashMap<String, Object> deserialize(byte[] bytes) throws JSONException, UnsupportedEncodingException {
        String data = new String(bytes, Charset.defaultCharset().name());
        JSONTokener tokener = new JSONTokener(data);
        JSONObject storage = new JSONObject(tokener);

        Iterator<String> keys = storage.keys();
        HashMap<String, Object> map = new HashMap<>();

        while(keys.hasNext()) {
            // getString turns every loaded value into a String, so all values read back from disk
            // are strings.
            String key = keys.next();

            // remove the str_ prefix of the key
            map.put(key.substring(4),storage.getString(key));
        }

        return map;
    }

    public final boolean contains(final String key) {
        lock.lock();
        boolean result = values.containsKey(key);
        lock.unlock();
        return result;
    }

    public final Boolean getBoolean(String key) {
        java.lang.String valueString = getString(key);

        if(valueString != null)
        {
            // Only a value equal to "true" after trimming and lowercasing counts, e.g. " TRUE "
            // gives true and "1" gives false; a missing key also gives false.
            return valueString.trim().toLowerCase().equals("true");
        }

        return false;
    }

    public final Integer getInteger(String key) {
        java.lang.String valueString = getString(key);
        // -1 is returned both for a missing key and for text that does not parse, e.g. "12a", so
        // these cannot be told apart from a stored -1.
        int value = -1;

        if(valueString != null)
        {
            try
            {
                value = Integer.parseInt(valueString);
            }
            catch(NumberFormatException nfe)
            {
                RMLog.logE("PersistentStore.getInteger: " + nfe.getMessage());
            }
        }

        return value;
    }

    public Long getLong(String key) {
        java.lang.String valueString = getString(key);
        // Same rules as getInteger: a missing or unparsable value gives -1.
        long value = -1;

        if(valueString != null)
        {
            try
            {
                value = Long.parseLong(valueString);
            }
            catch(NumberFormatException nfe)
            {
                RMLog.logE("PersistentStore.getLong: " + nfe.getMessage());
            }
        }

        return value;
    }

    public final String getString(final String key) {
        lock.lock();
        // The cast holds because loaded values are strings and SettingsWriteBatch stores typed
        // values as their toString.
        String value = (String)values.get(key);
        lock.unlock();
        return value;
    }

    public Set<String> getKeySet() {
        lock.lock();
        // A copy, so callers can iterate over it while the map changes.
        Set<String> keySet = new HashSet<>(values.keySet());
        lock.unlock();
        return keySet;
    }

    // Null values remove their key; the resulting map is written to disk asynchronously
    public synchronized void update(final Map<String, Object> modifications, boolean clearExisting) {
        // Because update is also synchronized, two updates cannot interleave, while lock keeps
        // getters out until the changes are complete.
        lock.lock();

        if(clearExisting) {
            // With clearExisting, modifications becomes the whole new content, e.g. clearing and
            // then setting clockDrift to "0" leaves only that key.
            values.clear();
        }

        for(Map.Entry<String, Object> mod : modifications.entrySet()) {
            if(mod.getValue() == null) {
                values.remove(mod.getKey());
            } else {
                values.put(mod.getKey(), mod.getValue());
            }
        }

        // The copy is made under lock and handed to the writer, so later updates cannot change
        // what this write serializes.
        Map<String, Object> mapForWriting = new HashMap<>(values);

        lock.unlock();

        writeToDiskAsync(mapForWriting);
    }
}
