// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.conveniencelayer;

import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdFailEvent;
import com.burstly.lib.conveniencelayer.events.AdPresentFullscreenEvent;

/** Told of an ad's full screen and failure events. */
public interface IBurstlyListener {
    void onPresentFullscreen(BurstlyBaseAd ad, AdPresentFullscreenEvent event);
    void onDismissFullscreen(BurstlyBaseAd ad, AdDismissFullscreenEvent event);
    void onFail(BurstlyBaseAd ad, AdFailEvent event);
}
