package com.quavatix.usagemonitor.android;

/**
 * Work the app does for the SDK with outside libraries, so the SDK stays free of them.
 */
public interface ISupportLib {
    /** Looks up the advertising ID and passes it to UMSDK.setAdvertiserId. */
    void updateAdvertiserIdAsync();

    /** Looks up the push token and passes it to UMSDK.setFirebaseToken. */
    void updateFirebaseTokenAsync();
}
