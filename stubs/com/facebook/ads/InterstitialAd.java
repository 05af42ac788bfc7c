// Stand-in for the ad network's SDK, which no registry here serves: an interstitial that loads at
// once and only logs when it is shown.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    /**
     * Context and placement id are ignored.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // onAdLoaded runs before loadAd returns and onError never runs; the SDK loads over the
        // network and reports later.
        listener.onAdLoaded(this);
    }

    public void show() {
        // No onInterstitialDisplayed or onInterstitialDismissed call follows, unlike the SDK's
        // show.
        Log.i("InterstitialAd", "interstitial shown (stand-in, no ad)");
    }
}
