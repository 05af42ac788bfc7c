// Stand-in for the ad network's SDK, which no registry here serves: a banner that shows no ad.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    /**
     * Placement id and size are ignored; the SDK's banner uses them to request and show an ad.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
        Log.i("AdView", "banner loaded (stand-in, no ad shown)");
    }
}
