// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.conveniencelayer.events;

public class AdPresentFullscreenEvent {
    /** A blank full screen ad is never an expanded banner. */
    public boolean isExpandEvent() {
        return false;
    }
}
