// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (old API), which cannot be had here.
// There is no ad server: initialize only records the application id it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private static String applicationId;

    public static void initialize(Context context, String appId) {
        applicationId = appId;
        Log.i("MobileAds", "initialized (no ad server here) for " + appId);
    }
}
