// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.conveniencelayer;

import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdFailEvent;
import com.burstly.lib.conveniencelayer.events.AdPresentFullscreenEvent;

/** An IBurstlyListener that ignores every event. */
public class BurstlyListenerAdapter implements IBurstlyListener {
    public void onPresentFullscreen(BurstlyBaseAd ad, AdPresentFullscreenEvent event) {
    }

    public void onDismissFullscreen(BurstlyBaseAd ad, AdDismissFullscreenEvent event) {
    }

    public void onFail(BurstlyBaseAd ad, AdFailEvent event) {
    }
}
