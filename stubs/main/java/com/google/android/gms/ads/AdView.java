// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (old API), which cannot be had here.
// A plain, empty view: there is no ad server, so loadAd never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad server: the view stays empty. */
    public void loadAd(AdRequest adRequest) {
    }
}
