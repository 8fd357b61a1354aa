/*
 * Holds one group of settings on top of a PersistentStore, with typed getters that pass straight
 * to the store and a list of observers that subclasses notify. Subclasses write defaults through
 * createDefaults, which the constructor runs, and send change events through
 * postSettingsChangedEvent; resetToDefaults runs these two in that order.
 */
package com.quavatix.usagemonitor.android.settings;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public abstract class BaseSettings<ObserverType> {
    final PersistentStore store;
    final Context context;
    private List<ObserverType> observers;

    /**
     * store and context are set before createDefaults runs, because a subclass's defaults write
     * through store while the subclass's own fields are not yet set.
     */
    BaseSettings(PersistentStore store, Context context) {
        this.store = store;
        this.context = context;
        observers = new ArrayList<>();

        createDefaults(false);
    }

    public synchronized void addObserver(ObserverType observer) {
        observers.add(observer);
    }

    public synchronized void removeObserver(ObserverType observer) {
        observers.remove(observer);
    }

    /**
     * Returns a copy, so an observer that adds or removes observers during a callback does not
     * disturb the loop that is notifying them.
     */
    synchronized List<ObserverType> getObservers() {
        return new ArrayList<>(observers);
    }

    /**
     * Writes the default settings, clearing the existing ones first if requested.
     */
    abstract void createDefaults(boolean clearExistingSettings);

    /**
     * Resets the settings to defaults and posts the previously stored keys to settings observers.
     */
    public void resetToDefaults() {
        // Keys are captured before the store is cleared, so observers also hear about keys that
        // the reset removes.
        final Set<String> originalKeys = store.getKeySet();
        createDefaults(true);
        postSettingsChangedEvent(originalKeys);
    }

    /**
     * Called to post an event to each observer when settings within a subset have been changed.
     * @param changedKeys The keys that have been changed.
     */
    abstract void postSettingsChangedEvent(Set<String> changedKeys);

    /**
     * The TreeMap orders keys by string order, e.g. bootDateTime before clockDrift.
     */
    public TreeMap<String, String> getSortedSettings() {
        final Set<String> keys = store.getKeySet();
        TreeMap<String, String> map = new TreeMap<>();

        for(String key : keys) {
            map.put(key, getString(key));
        }

        return map;
    }

    public boolean exists(String key) {
        return store.contains(key);
    }

    public Boolean getBoolean(String key) {
        return store.getBoolean(key);
    }

    public Integer getInteger(String key) {
        return store.getInteger(key);
    }

    public Long getLong(String key) {
        return store.getLong(key);
    }

    public String getString(String key) {
        return store.getString(key);
    }

    public Set<String> getKeySet() {
        return store.getKeySet();
    }

    public SettingsBatchEditor getEditor() {
        return new SettingsBatchEditor(this, store);
    }

    /**
     * Stops at the first shared element; an empty someSet gives false.
     */
    public static boolean setsIntersect(Set<String> someSet, Set<String> anotherSet) {
        for (String aStringFromSomeSet : someSet) {
            if (anotherSet.contains(aStringFromSomeSet)) {
                return true;
            }
        }

        return false;
    }
}
