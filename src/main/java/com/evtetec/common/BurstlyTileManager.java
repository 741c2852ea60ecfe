/*
 * Wraps one BurstlyView, placed in a caller's RelativeLayout, as a tile that can be positioned and
 * toggled on and off, and registers itself as that view's ad listener. enableBurstlyTile and
 * disableBurstlyTile switch clickability, pausing and visibility. updateBurstlyTile sizes the tile
 * and centres it on a point, storing the rectangle so that onShow and viewDidChangeSize can
 * reapply it. _wantsToShow links enabling to loading: an ad that loads after enabling is made
 * visible in didLoad. Load and fullscreen events are forwarded to an optional delegate.
 */
package com.evtetec.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.burstly.lib.ui.AdSize;
import com.burstly.lib.ui.BurstlyView;
import com.burstly.lib.ui.BurstlyViewState;
import com.burstly.lib.ui.IBurstlyAdListener;

@SuppressLint("NewApi")
public class BurstlyTileManager implements IBurstlyAdListener
{
	private BurstlyView _tileView;
	
	/**
	 * Set to true by didLoad and to false by failedToLoad.
	 */
	private boolean _hasAd = false;
	private boolean _showingAd = false;
	
	/**
	 * Set by enable and cleared by disable; didLoad uses it to decide whether a newly loaded ad
	 * should become visible.
	 */
	private boolean _wantsToShow = false;
	
	/**
	 * The last rectangle requested through updateBurstlyTile, in parent pixels, with (_x, _y) as
	 * its centre. All four values are zero until the first update.
	 */
	private float _x = 0;
	private float _y = 0;
	private float _w = 0;
	private float _h = 0;
	
    private IBurstlyTileManagerDelegate _delegate;
    
	public BurstlyTileManager (Activity activity, String pubId, String zoneId, RelativeLayout container, IBurstlyTileManagerDelegate delegate)
	{
		_tileView = new BurstlyView(activity);
        
		// An exception here is ignored and the view keeps its default id. Otherwise the id is
		// "banner" plus the zone, for example "banner42" for zone "42".
		try{
			_tileView.setBurstlyViewId("banner"+zoneId);
		}catch (Exception e) {
		}
        _tileView.setBurstlyAdListener(this);
        _tileView.setPublisherId(pubId);
        
        // start off-screen and hidden until the tile is enabled
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
        // Negative margins place the tile above and to the left of the container until it is
        // positioned.
        params.setMargins(-200, -200, 0, 0);

		container.addView( _tileView, params );
		_tileView.setVisibility (View.GONE);
		_tileView.setClickable(false);
		// The session life is in seconds, as the setter is also used that way in
		// OfferWallComponent.
		_tileView.setDefaultSessionLife(15);
		_tileView.setZoneId(zoneId);
		_tileView.setGravity(Gravity.FILL);
        _delegate = delegate;
	}
	
	/**
	 * If the view is already precached or showing, it becomes visible at once. Otherwise an ad is
	 * requested, and didLoad reveals it later because _wantsToShow is now true. Enabling does not
	 * undo the off-screen margins set by disable; only updateBurstlyTile moves the tile back.
	 */
	public void enableBurstlyTile ()
	{
		_wantsToShow = true;
		_tileView.setClickable(true);
		_tileView.setPaused(false);
		_tileView.setEnabled(true);
		_tileView.onShowActivity();
		BurstlyViewState curState = _tileView.getState();
		if ((curState == BurstlyViewState.PRECACHED) || (curState == BurstlyViewState.SHOWING))
		{
		    _tileView.setVisibility(View.VISIBLE);
		}
		else
		{
		    _tileView.sendRequestForAd();
		}
	}
	
    public void setTargettingParams(String param)
    {
        _tileView.setPubTargetingParams(param);
    }
    
	/**
	 * Reads the parent's current size, so the tile must still be attached to its parent. Its
	 * parent's width or height is 0 before layout has run.
	 */
	public void disableBurstlyTile ()
	{
		_wantsToShow = false;
		_tileView.setClickable(false);
		_tileView.setPaused(true);
		_tileView.setEnabled(false);
		_tileView.onHideActivity();
		_tileView.setVisibility(View.GONE);
		// move the banner outside the parent's bounds
		View parent = (View) _tileView.getParent();
		int pW = parent.getWidth();
		int pH = parent.getHeight();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		// Margins equal to the parent's size push the tile past its bottom-right corner. For
		// example, a 480x800 parent gives a left margin of 480 and a top margin of 800.
		params.setMargins(pW, pH, 0, 0);
		_tileView.setLayoutParams(params);
	}
	
	/**
	 * For example, with x=200, y=100, w=120, h=60 in a 480x800 parent: left = 200-60 = 140, top =
	 * 100-30 = 70, right = 480-(120+140) = 220, bottom = 800-(60+70) = 670. The casts truncate
	 * toward zero, and margins turn negative when the tile reaches past an edge of the parent.
	 */
	public void updateBurstlyTile(float x, float y, float w, float h)
	{
       	_x = x;
    	_y = y;
    	_w = w;
    	_h = h;
		// update the location, centred on (x, y)
    	
		View parent = (View) _tileView.getParent();
		int pW = parent.getWidth();
		int pH = parent.getHeight();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int) w, (int) h);
	
		int widthRight = (int)w;
		int heightBottom = (int)h;
		
		int marginLeft = (int)(x - w * 0.5f);
		int marginTop = (int)(y - h * 0.5f);
		
		int marginRight = pW - (widthRight + marginLeft);
		int marginBottom = pH - (heightBottom + marginTop);
		
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		_tileView.setLayoutParams(params);
		
		// make the inner views stretch to the tile's borders
        makeChildrenScale(_tileView);
	}
	
    /**
     * Walks the view tree depth-first. ImageViews are set to stretch with FIT_XY, nested groups
     * are handled before their own params change, and every child is set to fill its parent. Each
     * child must already have non-null LayoutParams.
     */
    public void makeChildrenScale(ViewGroup v) 
    {
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);

            if (child instanceof ImageView) {
                ((ImageView) child).setScaleType(ImageView.ScaleType.FIT_XY);
            } else if (child instanceof ViewGroup) {
                makeChildrenScale((ViewGroup) child);
            }

            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            child.setLayoutParams(params);
        }
    }
    
    public String getZone ()
    {
    	return _tileView.getZoneId();
    }
    
    public void setZone (String zone)
    {
    	_tileView.setZoneId(zone);
    }
    
    public void requestAd ()
    {
    	_tileView.sendRequestForAd();
    }
    
    public BurstlyView getTileView ()
    {
    	return _tileView;
    }
    
    /**
     * 
     * @return True if the ad is currently showing.
     */
    public boolean isAdShowing ()
    {
    	return _showingAd;
    }
    
    /**
     * 
     * @return true if an ad has been or is loaded.
     */
    public boolean hasAd ()
    {
    	return _hasAd;
    }

    // IBurstlyAdListener interface
    @Override
    public void attemptingToLoad(String adNetworkName) 
    {
    }

    /**
     * The tile is revealed only when enable has been called, and the visibility is not reset if
     * the tile is already visible. The delegate is notified even when the tile stays hidden.
     */
    @Override
    public void didLoad(String adNetworkName, boolean isInterstitial) 
    {    	
        _hasAd = true;
        
        if( _wantsToShow && _tileView.getVisibility() != View.VISIBLE )
        	_tileView.setVisibility(View.VISIBLE);
        
        if (_delegate != null)
        {
            _delegate.burstlyTileLoaded(this, adNetworkName);
        }
    }
    
    @Override
    public void failedToLoad(String adNetworkName) 
    {
        _hasAd = false;
    }
    
    @Override
    public void startRequestToServer() 
    {
    }

    @Override
    public void finishRequestToServer() 
    {
    }

    @Override
    public void didPrecacheAd(String adNetworkName) 
    {
    }
    
    /**
     * A failure to display clears only the showing flag; _hasAd stays as it was.
     */
    @Override
    public void failedToDisplayAds() 
    {
        _showingAd = false;
    }

    @Override
    public void adNetworkWasClicked(String adNetworkName) 
    {
    }

    @Override
    public void adNetworkPresentFullScreen(String adNetworkName) 
    {
        if (_delegate != null)
        {
            _delegate.burstlyTileShowFullscreen(this, adNetworkName);
        }
    }

    @Override
    public void adNetworkDismissFullScreen(String adNetworkName) 
    {
        if (_delegate != null)
        {
            _delegate.burstlyTileDismissFullscreen(this, adNetworkName);
        }
    }

    /**
     * Before any updateBurstlyTile call the stored values are zero, so this produces a 0x0 tile at
     * the parent's top-left corner.
     */
    @Override
    public void viewDidChangeSize(AdSize newSize, AdSize oldSize) 
    { 
    	// re-apply the stored dimensions after the view changed size
		updateBurstlyTile(_x, _y, _w, _h);
    }

    @Override
    public void requestThrottled(int timeInMsec) 
    { 
    }

    @Override
    public void onCollapse() 
    {   	
    }

    @Override
    public void onExpand(boolean isFullscreen) 
    {
    }

    @Override
    public void onHide() 
    {
    	_showingAd = false;
    }

    /**
     * onShow reapplies the stored rectangle, so the tile returns to its last requested place and
     * size.
     */
    @Override
    public void onShow() 
    {
    	_showingAd = true;
    	
    	// re-apply the stored dimensions whenever the ad is shown
        updateBurstlyTile(_x, _y, _w, _h);
    }
}
