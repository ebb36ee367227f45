// Stand-in for the Facebook Audience Network SDK, written from the bridge's calls (see README).
package com.facebook.ads.internal.adapters;

import com.facebook.ads.internal.protocol.AdPlacementType;

public interface AdAdapter {
    AdPlacementType getPlacementType();
}
