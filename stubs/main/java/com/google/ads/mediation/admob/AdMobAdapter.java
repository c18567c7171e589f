// Stand-in for Google Mobile Ads' com.google.ads.mediation.admob.AdMobAdapter, which cannot be had here.
// Only used as the key of an AdRequest's network extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
