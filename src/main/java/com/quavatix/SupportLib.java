package com.quavatix;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.quavatix.usagemonitor.android.UMSDK;

public class SupportLib {

    public static void updateAdvertiserIdAsync(final Context context) {
        // getAdvertisingIdInfo blocks and must not run on the main thread. A background caller
        // does the lookup inline and waits for it, while a main-thread caller gets a new thread
        // and returns at once.
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {//background thread
            storeAdvertiserId(context);
        } else {//main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    storeAdvertiserId(context);
                }
            }).start();
        }
    }

    public static void updateFirebaseTokenAsync() {
        try {
            // Only the success path updates the SDK, and the token arrives later on the listener.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    UMSDK.setFirebaseToken(result.getToken());
                }
            });
        } catch (Exception ex) {
        }
    }

    private static void storeAdvertiserId(Context context) {
        try {
            int googlePlayAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            // The ID is read only when Play services report SUCCESS. Any other status leaves the
            // stored advertiser ID unchanged.
            if(googlePlayAvailable == ConnectionResult.SUCCESS) {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if(adInfo != null) {
                    UMSDK.setAdvertiserId(adInfo.getId());
                }
            }
        } catch (Exception ex) { }
    }
}
