// Stand-in for the ad network's SDK, which no registry here serves: what an interstitial tells.
package com.facebook.ads;

/**
 * In the SDK the first four methods come from AdListener, which this interface extends there; here
 * they are declared directly.
 */
public interface InterstitialAdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
