/*
 * Collects puts and removals in insertion order and hands them to PersistentStore.update in one
 * call, which applies them under one lock and queues one disk write. The IfAbsent variants check a
 * key snapshot taken at construction, and clear empties both pending and that snapshot, so that
 * commit asks the store to wipe everything first.
 */
package com.quavatix.usagemonitor.android.settings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Used to store multiple updates to PersistentStore with a single save-to-disk operation.
 */
class SettingsWriteBatch {
    private final PersistentStore store;
    private final Set<String> existingKeys;
    private Map<String, Object> pending;
    private boolean cleared;

    SettingsWriteBatch(PersistentStore store) {
        this.pending = new LinkedHashMap<>();
        this.cleared = false;
        this.store = store;
        // Snapshot only; keys stored after construction are not seen by the IfAbsent variants.
        this.existingKeys = store.getKeySet();
    }

    public void putBoolean(String key, Boolean value) {
        pending.put(key, value.toString());
    }

    public void putInteger(String key, Integer value) {
        pending.put(key, value.toString());
    }

    public void putLong(String key, Long value) {
        pending.put(key, value.toString());
    }

    public void putString(String key, String value) {
        pending.put(key, value);
    }

    void putBooleanIfAbsent(String key, Boolean value) {
        if(!existingKeys.contains(key)) {
            pending.put(key, value.toString());
        }
    }

    void putIntegerIfAbsent(String key, Integer value) {
        if(!existingKeys.contains(key)) {
            pending.put(key, value.toString());
        }
    }

    void putLongIfAbsent(String key, Long value) {
        if(!existingKeys.contains(key)) {
            pending.put(key, value.toString());
        }
    }

    void putStringIfAbsent(String key, String value) {
        if(!existingKeys.contains(key)) {
            pending.put(key, value);
        }
    }

    void clear() {
        pending.clear();
        existingKeys.clear();
        cleared = true;
    }

    public void remove(String key) {
        // Null marks removal, since PersistentStore.update drops keys with null values; putString
        // with null does the same.
        pending.put(key, null);
    }

    public void commit() {
        store.update(pending, cleared);
    }
}
