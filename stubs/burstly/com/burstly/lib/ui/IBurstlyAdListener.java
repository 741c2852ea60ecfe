// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.ui;

/** Told of a BurstlyView's ad events. */
public interface IBurstlyAdListener {
    void attemptingToLoad(String adNetworkName);
    void didLoad(String adNetworkName, boolean isInterstitial);
    void failedToLoad(String adNetworkName);
    void startRequestToServer();
    void finishRequestToServer();
    void didPrecacheAd(String adNetworkName);
    void failedToDisplayAds();
    void adNetworkWasClicked(String adNetworkName);
    void adNetworkPresentFullScreen(String adNetworkName);
    void adNetworkDismissFullScreen(String adNetworkName);
    void viewDidChangeSize(AdSize newSize, AdSize oldSize);
    void requestThrottled(int timeInMsec);
    void onCollapse();
    void onExpand(boolean isFullscreen);
    void onHide();
    void onShow();
}
