// Stand-in for Facebook Audience Network's com.facebook.ads.AudienceNetworkAds (the real one needs the old
// support library, which clashes with AndroidX). There is no ad server: initialize only notes the call.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
        Log.i("AudienceNetworkAds", "initialize: no ad server here, nothing to do");
    }
}
