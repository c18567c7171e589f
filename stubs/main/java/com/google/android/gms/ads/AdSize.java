// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (old API), which cannot be had here.
// Only the sizes the app uses; -1 width stands for "full width" (smart banner), -2 height for "auto".
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
