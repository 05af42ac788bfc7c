// Stand-in for the ad network's SDK, which no registry here serves: an ad, as its listeners see it.
package com.facebook.ads;

/**
 * Empty, while the SDK's Ad interface declares methods such as destroy().
 */
public interface Ad {
}
