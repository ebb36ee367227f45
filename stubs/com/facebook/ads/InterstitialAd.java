// Stand-in for the Facebook Audience Network SDK, written from the bridge's calls (see README).
package com.facebook.ads;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the ad as loaded at once, unlike the SDK, which loads asynchronously.
     */
    public void loadAd() {
        listener.onAdLoaded(this);
    }
}
