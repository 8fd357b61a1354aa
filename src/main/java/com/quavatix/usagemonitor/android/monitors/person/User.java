/*
 * Immutable record of one family member: id, username, avatar id, and two flags. The flags say
 * whether the member's data is collected and whether the member is currently active. All values
 * are fixed at construction, so any change means building a new User.
 */
package com.quavatix.usagemonitor.android.monitors.person;

/**
 * One member of a shared device's family, as kept in UserSettings.
 */
public class User {
    private final String id;
    private final String username;
    private final int avatarId;
    private final boolean collectsData;
    private final boolean currentlyActive;

    public User(String id, String username, int avatarId, boolean collectsData, boolean currentlyActive) {
        this.id = id;
        this.username = username;
        this.avatarId = avatarId;
        this.collectsData = collectsData;
        this.currentlyActive = currentlyActive;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public boolean isCollectsData() {
        return collectsData;
    }

    public boolean isCurrentlyActive() {
        return currentlyActive;
    }
}
