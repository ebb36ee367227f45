// Stand-in for the Facebook Audience Network SDK, written from the bridge's calls (see README).
package com.facebook.ads;

/**
 * Declares only getPlacementId, while the SDK's Ad also declares destroy.
 */
public interface Ad {
    String getPlacementId();
}
