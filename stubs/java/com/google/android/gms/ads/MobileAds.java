// Stand-in for the ad service (not used here): start-up call of the ads SDK, with no service behind it.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        // There is no ad service to set up, so the call has nothing to do.
    }
}
