// Stand-in for the Google consent SDK's com.google.ads.consent.ConsentStatus, which cannot be had here.
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED,
    UNKNOWN
}
