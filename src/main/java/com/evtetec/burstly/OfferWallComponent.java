/*
 * A RelativeLayout that shows a list of BurstlyView banners inside one scroll view, which is
 * horizontal or vertical depending on the orientation given to the constructor. addBanner creates
 * each banner hidden and precached, and adds it to the inner LinearLayout. showAds then requests
 * ads and reveals the banners and the component, and hideAds reverses that. Banner layout params
 * and session life are stored in fields, so they apply both to banners that already exist and to
 * banners added later. dispose destroys the banners and nulls the list, so it must be the last
 * call made on the component.
 */
package com.evtetec.burstly;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.burstly.lib.ui.BurstlyView;
import com.burstly.lib.ui.IBurstlyAdListener;

import java.util.ArrayList;
import java.util.List;

/** Offer Wall Component is the main content class for the offerwall.
 * This component takes care of setting up, displaying
 * and handling the banner views inside a scroll view.
 *
 */
public final class OfferWallComponent extends RelativeLayout {
    
    private List<BurstlyView>       m_banners;
    private Context                 m_context;
    private IBurstlyAdListener      m_listener;
    private LinearLayout.LayoutParams m_bannerLayoutParams;
    /**
     * Session life in seconds that addBanner passes to each new banner; it stays 0 until
     * setAdDefaultSessionLife is called.
     */
    private int                     m_bannerSessionTime;
    /**
     * Prefix for banner ids: each banner gets this prefix plus its index in m_banners.
     */
    private String                  m_viewID;
    private boolean                 m_hasScrolled;
    /**
     * True from ACTION_DOWN until more than four ACTION_MOVE events arrive, or until the gesture
     * ends with up or cancel.
     */
    private boolean                 m_isClicking;
    private ScrollView              m_scrollViewVer;
    private HorizontalScrollView    m_scrollViewHor;
    private LinearLayout            m_addLayout;
    /**
     * Decides which of the two scroll views is created; the other one stays null, so every access
     * below branches on this value.
     */
    private int                     m_orientation;
    private MotionEvent             m_downEvent;


    // touch events

    private int m_moves = 0;

    /**
     * The component starts GONE and stays hidden until showAds is called. A non-null layout
     * argument replaces the centred wrap-content params set first.
     */
    public OfferWallComponent(Context context, int orientation, LayoutParams layout, String viewID, IBurstlyAdListener listener) {
        super(context);
        
        // These params wrap content and centre the view in its parent. They are used for this
        // component and for the scroll view.
        LayoutParams lyt = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        lyt.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        setLayoutParams(lyt);
        m_banners = new ArrayList<BurstlyView>();
        m_context = context;
        m_viewID = viewID;
        m_listener = listener;
        m_bannerLayoutParams = null;
        m_bannerSessionTime = 0;
        // A single inner container holds every banner; its orientation matches the scroll
        // direction.
        m_addLayout = new LinearLayout(m_context);
        m_addLayout.setOrientation(LinearLayout.VERTICAL);
        m_addLayout.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        m_orientation = orientation;

        // Only LinearLayout.HORIZONTAL selects the horizontal scroller; any other value gives the
        // vertical one.
        if (orientation == LinearLayout.HORIZONTAL) {
            m_scrollViewHor = new HorizontalScrollView(m_context) {

                @Override
                public boolean onTouchEvent(MotionEvent ev) {

                    // The touch bookkeeping only writes shared fields and then always passes the
                    // event to super, so normal scrolling is not affected.
                    switch (ev.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            m_downEvent = ev;
                            m_isClicking = true;
                            m_hasScrolled = false;
                            m_moves = 0;

                            break;

                        case MotionEvent.ACTION_MOVE:
                            m_moves++;

                            // A gesture with five or more moves stops counting as a click. For
                            // example, four small moves keep m_isClicking true, and the fifth sets
                            // it to false.
                            if (m_moves > 4) {
                                m_isClicking = false;
                            }

                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            m_isClicking = false;
                    }

                    return super.onTouchEvent(ev);
                }
            };
            m_scrollViewHor.addView(m_addLayout);
            m_scrollViewHor.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            m_scrollViewHor.setVerticalScrollBarEnabled(false);
            m_scrollViewHor.setHorizontalScrollBarEnabled(false);
            // In horizontal mode the banners are placed side by side instead of stacked.
            m_addLayout.setOrientation(LinearLayout.HORIZONTAL);
            // This replaces the FrameLayout params set just above, because the scroll view's
            // parent is this RelativeLayout, which reads RelativeLayout params such as
            // CENTER_IN_PARENT.
            m_scrollViewHor.setLayoutParams(lyt);
            addView(m_scrollViewHor);
        } else {

            // create scrollView and its listener
            m_scrollViewVer = new ScrollView(m_context) {

                @Override
                public boolean onTouchEvent(MotionEvent ev) {

                    // This is the same tracking as in the horizontal scroller; any change to it
                    // has to be made in both places.
                    switch (ev.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            m_downEvent = ev;
                            m_isClicking = true;
                            m_hasScrolled = false;
                            m_moves = 0;

                            break;

                        case MotionEvent.ACTION_MOVE:
                            m_moves++;

                            if (m_moves > 4) {
                                m_isClicking = false;
                            }

                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            m_isClicking = false;
                    }

                    return super.onTouchEvent(ev);
                }
            };

            m_scrollViewVer.addView(m_addLayout);
            m_scrollViewVer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            m_scrollViewVer.setVerticalScrollBarEnabled(false);
            m_scrollViewVer.setHorizontalScrollBarEnabled(false);
            // As in the horizontal branch, the centred RelativeLayout params override the
            // FrameLayout params set above.
            m_scrollViewVer.setLayoutParams(lyt);
            addView(m_scrollViewVer);
        }

        // set layout parameters
        if (layout != null) {
            setLayoutParams(layout);
        }

        setVisibility(View.GONE);
    }

    /**
     * Tints the component, the scroll view and the inner container in different opaque colours, so
     * the bounds of each layer are visible. The Boolean is unboxed, so a null argument throws
     * NullPointerException.
     */
    public void toggleDebugging(Boolean debugActive) {

        if (debugActive) {
            setBackgroundColor(0xFFFF00FF);

            if (m_orientation == LinearLayout.HORIZONTAL) {
                m_scrollViewHor.setBackgroundColor(0xFF00FF00);
            } else {
                m_scrollViewVer.setBackgroundColor(0xFF0000FF);
            }

            m_addLayout.setBackgroundColor(0xFFFFFF00);
        }
        else {
            setBackgroundColor(Color.TRANSPARENT);

            if (m_orientation == LinearLayout.HORIZONTAL) {
                m_scrollViewHor.setBackgroundColor(Color.TRANSPARENT);
            } else {
                m_scrollViewVer.setBackgroundColor(Color.TRANSPARENT);
            }

            m_addLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Applies only to the scroll view that exists for the current orientation; a null argument is
     * ignored.
     */
    public void setScrollViewLayoutParams(LayoutParams param) {

        if (m_orientation == LinearLayout.HORIZONTAL) {
            if ((m_scrollViewHor != null) && (param != null)) {
                m_scrollViewHor.setLayoutParams(param);
            }
        } else {
            if ((m_scrollViewVer != null) && (param != null)) {
                m_scrollViewVer.setLayoutParams(param);
            }
        }
    }

    public void setScrollChildLayoutParams(LinearLayout.LayoutParams param) {
        if ((m_addLayout != null) && (param != null)) {
            m_addLayout.setLayoutParams(param);
        }
    }

    /**
     * The params are stored even when null. A non-null value is pushed to every current banner,
     * while null leaves existing banners unchanged and makes later banners keep their default
     * params.
     */
    public void setAdLayoutParams(LinearLayout.LayoutParams params) {
        m_bannerLayoutParams = params;

        if (params != null) {
            for (int i = 0; i < m_banners.size(); i++) {
                BurstlyView banner = m_banners.get(i);

                banner.setLayoutParams(params);
                banner.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Updates every existing banner and also stores the value, so banners added afterwards get the
     * same session life.
     */
    public void setAdDefaultSessionLife(int seconds) {
        m_bannerSessionTime = seconds;

        for (int i = 0; i < m_banners.size(); i++) {
            BurstlyView banner = m_banners.get(i);

            banner.setDefaultSessionLife(seconds);
        }
    }

    public void toggleScrollBars(Boolean active) {
        if (m_orientation == LinearLayout.HORIZONTAL) {
            m_scrollViewHor.setVerticalScrollBarEnabled(active);
            m_scrollViewHor.setHorizontalScrollBarEnabled(active);
        } else {
            m_scrollViewVer.setVerticalScrollBarEnabled(active);
            m_scrollViewVer.setHorizontalScrollBarEnabled(active);
        }
    }

    /**
     * Each banner is made visible, stays non-clickable, requests an ad and is enabled. The
     * component itself becomes visible only after the loop.
     */
    public void showAds() {
        for (int i = 0; i < m_banners.size(); i++) {
            BurstlyView banner = m_banners.get(i);
            banner.setVisibility(View.VISIBLE);
            banner.setClickable(false);
            banner.sendRequestForAd();
            banner.setEnabled(true);
        }
        setVisibility(View.VISIBLE);
    }

    /**
     * Banners become INVISIBLE, so they keep their space inside the container, while the component
     * goes GONE.
     */
    public void hideAds() {
        for (int i = 0; i < m_banners.size(); i++) {
            BurstlyView banner = m_banners.get(i);
            banner.setVisibility(View.INVISIBLE);
            banner.setClickable(false);
        }
        
        setVisibility(View.GONE);
    }

    /**
     * The banner id is the view id plus the current count. For example, with m_viewID "wall" and
     * two existing banners, the new banner gets "wall2". The banner is precached while invisible,
     * so showAds can display it.
     */
    public void addBanner(String publisherID, String zoneID) {

        final BurstlyView banner = new BurstlyView(m_context, null);

        banner.setBurstlyViewId(m_viewID + m_banners.size());
        banner.setBurstlyAdListener(m_listener);
        banner.setPublisherId(publisherID);
        banner.setZoneId(zoneID);
        banner.setVisibility(View.INVISIBLE);
        banner.setClickable(false);
        banner.setDefaultSessionLife(m_bannerSessionTime);
        banner.setZoneId(zoneID);
        banner.precacheAd();

        // When no shared params have been set, the banner keeps whatever params addView gives it.
        if (m_bannerLayoutParams != null) {
            banner.setLayoutParams(m_bannerLayoutParams);
        }

        m_banners.add(banner);
        m_addLayout.addView(banner, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Views are removed from the container before each banner is destroyed. Afterwards m_banners
     * is null, so any method that loops over the banners would throw NullPointerException.
     */
    public void dispose() {
        m_addLayout.removeAllViews();

        for (int i = 0; i < m_banners.size(); i++) {
            BurstlyView banner = m_banners.get(i);

            banner.destroy();
        }

        m_banners.clear();
        m_banners = null;
    }

    /**
     * Targeting is sent only to the banners that exist now and is not stored, so banners added
     * later do not receive it.
     */
    public void setTargetingParams(String targetingParams) {
        for (int i = 0; i < m_banners.size(); i++) {
            BurstlyView banner = m_banners.get(i);

            banner.setPubTargetingParams(targetingParams);
        }
    }

}
