// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (old API), which cannot be had here.
// The callbacks the app overrides; each does nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }
}
