// Stand-in for the ad service's MobileAds, which no registry here serves: it only lets the app's
// start run. No network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
