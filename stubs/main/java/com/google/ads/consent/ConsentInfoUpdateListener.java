// Stand-in for the Google consent SDK's com.google.ads.consent.ConsentInfoUpdateListener, which cannot be had here.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
