/*
 * Two Robolectric shadows: Play services always report as available, and the advertising id is a
 * fixed value that, as on a device, cannot be fetched on the main thread.
 */
package com.ixriza.testing;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The test device has Google Play services, which Robolectric's package manager lacks (set for
 * every test in robolectric.properties, so that all tests share one sandbox and one stand-in server).
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesShadow {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** The test device's advertising id, which Play services hands out off the main thread only. */
    @Implements(AdvertisingIdClient.class)
    public static class AdvertisingIdShadow {
        public static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // Comparing the calling thread's looper with the main one makes SDK code that asks
            // from the main thread fail in tests too.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
            }
            // The false is the limit-ad-tracking flag, so tests see tracking allowed.
            return new AdvertisingIdClient.Info(AD_ID, false);
        }
    }
}
