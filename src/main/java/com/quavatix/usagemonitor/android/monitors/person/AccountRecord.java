/*
 * Immutable pair of a device account's name and type. Both are fixed at construction, and the
 * constructor accepts null for either.
 */
package com.quavatix.usagemonitor.android.monitors.person;

/**
 * An account seen on the device: its name and its type, e.g. "google".
 */
public class AccountRecord {
    private final String name;
    private final String type;

    public AccountRecord(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
