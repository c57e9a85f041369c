/*
 * Stand-in for Google Play services' AdvertisingIdClient (stubs/), an ad service: there are no
 * Play services here, so asking for the advertising id always fails as it does on a device
 * without them.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        throw new GooglePlayServicesNotAvailableException();
    }

    /** Never handed out here: getAdvertisingIdInfo always fails. */
    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
