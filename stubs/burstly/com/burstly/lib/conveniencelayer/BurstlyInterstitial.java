// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdPresentFullscreenEvent;

/** A full screen ad: showAd presents a blank ad, which closes itself after a second. */
public class BurstlyInterstitial extends BurstlyBaseAd {
    public static final long BLANK_AD_MILLIS = 1000;
    private boolean cached = false;

    public BurstlyInterstitial(Activity activity, String zoneId, String viewId, boolean unused) {
        super(zoneId);
    }

    public void cacheAd() {
        cached = true;
    }

    public boolean hasCachedAd() {
        return cached;
    }

    /**
     * Nothing is drawn and the dismiss event comes on a timer; in the Burstly SDK the ad stays up
     * until the user closes it.
     */
    public void showAd() {
        for (IBurstlyListener listener : listeners) {
            listener.onPresentFullscreen(this, new AdPresentFullscreenEvent());
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                for (IBurstlyListener listener : listeners) {
                    listener.onDismissFullscreen(BurstlyInterstitial.this, new AdDismissFullscreenEvent());
                }
            }
        }, BLANK_AD_MILLIS);
    }
}
