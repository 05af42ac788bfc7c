// Stand-in for the ad network's SDK, which no registry here serves: an ad's error.
package com.facebook.ads;

/**
 * Carries no code or message, unlike the SDK's AdError, which has both.
 */
public class AdError {
}
