// Stand-in for the ad network's SDK, which no registry here serves: a banner's size.
package com.facebook.ads;

public class AdSize {
    /**
     * A size with no dimensions, unlike the SDK's, which is 320 by 50.
     */
    public static final AdSize BANNER_320_50 = new AdSize();
}
