// Stand-in for the Burstly ad SDK (no registry serves it): only what this app calls.
package com.burstly.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * An ad view that serves blank ads with no network: a request made while it has a zone loads at
 * once and is reported to its listener through didLoad. A loaded blank ad is a plain box of a
 * banner's size, 320 x 50 dp, wherever its layout leaves the size open.
 */
public class BurstlyView extends RelativeLayout {
    private static final int BLANK_AD_COLOR = 0xFF3A7BD5;
    private boolean loaded;
    private IBurstlyAdListener listener;
    private String zoneId;
    private String targetingParams;
    private BurstlyViewState state = BurstlyViewState.IDLE;

    public BurstlyView(Context context) {
        super(context);
    }

    public BurstlyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBurstlyViewId(String viewId) {
    }

    public void setBurstlyAdListener(IBurstlyAdListener listener) {
        this.listener = listener;
    }

    /**
     * The publisher id is dropped here, while the Burstly SDK sends it with each ad request.
     */
    public void setPublisherId(String publisherId) {
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setDefaultSessionLife(int seconds) {
    }

    public void setPubTargetingParams(String params) {
        targetingParams = params;
    }

    public String getPubTargetingParams() {
        return targetingParams;
    }

    /** Requests are never throttled. */
    public int getMinTimeUntilNextRequest() {
        return 0;
    }

    /**
     * No network request is made here: the ad loads at once and only didLoad is reported, with the
     * zone id as the network name, whereas the Burstly SDK fetches the ad from its servers.
     */
    public void sendRequestForAd() {
        if (zoneId != null) {
            load();
            if (listener != null) {
                listener.didLoad(zoneId, false);
            }
        }
    }

    public void precacheAd() {
        state = BurstlyViewState.PRECACHED;
        load();
    }

    private void load() {
        loaded = true;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (loaded) {
            float density = getResources().getDisplayMetrics().density;
            setMeasuredDimension(resolveSize(Math.round(320 * density), widthMeasureSpec),
                    resolveSize(Math.round(50 * density), heightMeasureSpec));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (loaded) {
            canvas.drawColor(BLANK_AD_COLOR);
        }
        super.dispatchDraw(canvas);
    }

    public BurstlyViewState getState() {
        return state;
    }

    public void setPaused(boolean paused) {
    }

    public void onShowActivity() {
    }

    public void onHideActivity() {
    }

    public void destroy() {
    }
}
