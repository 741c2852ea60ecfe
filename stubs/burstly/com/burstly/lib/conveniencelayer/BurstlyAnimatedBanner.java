// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.burstly.lib.ui.BurstlyView;

/** A banner whose blank ad view sits in the given layout, hidden until showAd. */
public class BurstlyAnimatedBanner extends BurstlyBaseAd {
    private final BurstlyView view;

    public BurstlyAnimatedBanner(Activity activity, ViewGroup layout, ViewGroup.LayoutParams params,
                                 String zoneId, String viewId, int defaultSessionLife, boolean unused) {
        super(zoneId);
        view = new BurstlyView(activity);
        view.setZoneId(zoneId);
        view.setVisibility(View.GONE);
        layout.addView(view, params);
    }

    public void showAd() {
        view.setVisibility(View.VISIBLE);
    }

    public void hideAd() {
        view.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }
}
