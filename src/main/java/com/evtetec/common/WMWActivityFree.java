/*
 * Builds the free edition's game screen and runs the ads that sit on top of it. switchToGameView
 * puts everything into one RelativeLayout: the game view, a hidden video view, two animated promo
 * banners, one tile manager, a bottom banner parked below the screen, and an offer wall. Game code
 * then calls showAdsWithScreenName and hideAds with screen names, which map to banner zones. A
 * banner for a newly requested zone slides in through animateBanner only after didLoad reports the
 * load. mZoneId, mPreZoneId, shouldHideAds and the banner's clickable flag together record what is
 * shown and what is pending. Interstitials share one mPostGameInterstitial that is rebuilt per
 * zone, and its listener suspends video and audio while it is fullscreen.
 */
package com.evtetec.common;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.burstly.lib.conveniencelayer.Burstly;
import com.burstly.lib.conveniencelayer.BurstlyAnimatedBanner;
import com.burstly.lib.conveniencelayer.BurstlyBaseAd;
import com.burstly.lib.conveniencelayer.BurstlyInterstitial;
import com.burstly.lib.conveniencelayer.BurstlyListenerAdapter;
import com.burstly.lib.conveniencelayer.IBurstlyListener;
import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdFailEvent;
import com.burstly.lib.conveniencelayer.events.AdPresentFullscreenEvent;
import com.burstly.lib.ui.AdSize;
import com.burstly.lib.ui.BurstlyView;
import com.burstly.lib.ui.IBurstlyAdListener;
import com.evtetec.GameApp.Activities.Info.AppPackageInfo;
import com.evtetec.GameApp.Activities.SKUz.I_QuerySkuCapabilities;
import com.evtetec.burstly.OfferWallComponent;
import com.evtetec.common.customcontrols.StretchVideoView;

import java.util.ArrayList;
import java.util.List;

public class WMWActivityFree extends WMWActivity implements I_QuerySkuCapabilities, IBurstlyTileManagerDelegate, IBurstlyAdListener
{
	/**
	 * Interstitial zones. When one is null, the cacheInterstitialLaunch, showInterstitialLaunch or
	 * showInterstitialPregame method that uses it does nothing.
	 */
	public static String kBurstlyZone_BootInterstitial;
	public static String kBurstlyZone_PregameInterstitial;
	
	public static String kBurstlyZone_MenuOverlay;
	
	public static String kZoneMainMenu;
	
	/**
	 * Post-game interstitial zones, indexed by the zoneIdx passed to cacheInterstitialPostGame and
	 * showInterstitialPostGame. An index at or past the array length is ignored.
	 */
	public static String[] kBurstlyLevelZones;
	
	/**
	 * Banner zones that showAdsWithScreenName picks from by screen name.
	 */
	public static String kBurstlyZone_MainMenu;
	
	public static String kBurstlyZone_WorldSelect;
	public static String kBurstlyZone_LevelSelect;
	public static String kBurstlyZone_Results;
	public static String kBurstlyZone_Collectibles;
	public static String kBurstlyZone_Achievements;
	

	/**
	 * Bottom banner. Its clickable flag also serves as the "on screen" marker read by
	 * showAdsWithScreenName, hideBanner and didLoad.
	 */
	protected BurstlyView mBanner;
	
	/**
	 * Distance in pixels the banner slides in animateBanner. It is also the space left for the
	 * banner above the display's bottom edge.
	 */
	protected int bannerHeight = 100;
	
	/**
	 * Tile managers in creation order. The show, hide, update and query methods take an index into
	 * this list.
	 */
	protected List <BurstlyTileManager> tiles;
	
	protected BurstlyInterstitial mPostGameInterstitial;
		
	/**
	 * Set once mBanner exists. The queued UI work in showAdsWithScreenName checks it before
	 * touching the banner.
	 */
	protected boolean didInitAdView = false;
	
	/**
	 * mZoneId is the zone whose ad last loaded and mPreZoneId is the zone last requested. didLoad
	 * copies mPreZoneId into mZoneId.
	 */
	protected String mZoneId = "";
	protected String mPreZoneId = "";
	
	/**
	 * Set by hideBanner and cleared by showAdsWithScreenName. While it is set, didLoad does
	 * nothing, so a load that arrives after a hide stays off screen.
	 */
	protected boolean shouldHideAds = false;
	/**
	 * Last targeting string, applied to each interstitial created afterwards.
	 */
	public String burstlyParams = null;
	
    @Override
    public void switchToGameView()
    {        
    	// Get a valid package name
    	final AppPackageInfo appPkgInfo = SkuQuery_GetPackageInfo();
		// Views are stacked in the order they are added, so everything added after the game view
		// draws over it.
		final RelativeLayout layout = new RelativeLayout(this);
    	_view = new WMWView(this, appPkgInfo.GetPackageName());

		final RelativeLayout.LayoutParams glP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layout.addView(_view, glP);

	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // Video view sized from the display metrics. It is added invisible and left for other code
	    // to show.
	    videoView = new StretchVideoView(this, metrics.widthPixels, metrics.heightPixels);
	    
	    RelativeLayout.LayoutParams paramv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    paramv.addRule(RelativeLayout.CENTER_VERTICAL);
   		layout.addView(videoView, paramv);
   		videoView.setVisibility(View.INVISIBLE);	    		
   		   		
   		videoView.setClickable(true);
   		videoView.setOnTouchListener(new View.OnTouchListener() {
   		public boolean onTouch(View v, MotionEvent event) {
   			// The first tap shows the skip prompt and sets bSkipLabelShowing, and a later tap
   			// stops the video. bVideoIsBeingTouched drops further taps for 100 ms after the
   			// prompt, so one burst of touches cannot both prompt and skip.
   			if(event.getAction() == MotionEvent.ACTION_DOWN && !bVideoIsBeingTouched) { //only take first touch per X ms
   	   			if(!bSkipLabelShowing) {
   	   				bSkipLabelShowing = true;
   	   				bVideoIsBeingTouched = true;
   	   		   		Toast.makeText(_view.getContext(), getLocalizedText("CINEMATIC_SKIP_PROMPT"), Toast.LENGTH_SHORT).show();
   		   		    mHandler.postDelayed(new Runnable() {
   		   		    	public void run() {
   		   		    		bVideoIsBeingTouched = false;
   		   		    	}
   		   		    	}, 100);
   	   			} else {
   	   				stopVideo(); 
   	   			}
   			}
   			// Consuming every event keeps touches on the video from reaching the game view beneath
   			// it.
   			return true;
   		}
   		});
   		videoView.setMediaController(null);

		// Burstly is initialised here, before any of the promo banners, tiles or bottom banner
		// below are created.
		Burstly.init(this, kBurstlyPublisherID);		
		Burstly.setLoggingEnabled(false);
		
		RelativeLayout.LayoutParams paramTR = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramTR.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		paramTR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		RelativeLayout.LayoutParams paramC = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramC.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		bannerMainMenuInGamePromo = new BurstlyAnimatedBanner(this, layout, paramTR, 
				kBurstlyZone_MainMenuInGamePromo, "MainMenuInGamePromo4", 30,false);
		bannerPauseMenuCrossPromo = new BurstlyAnimatedBanner(this, layout, paramC, 
				kBurstlyZone_PauseMenuCrossPromo, "PauseMenuCrossPromo4", 30,false);
		
		// Both promo banners report to the same mBurstlyListener.
		bannerMainMenuInGamePromo.addBurstlyListener(mBurstlyListener);
		bannerPauseMenuCrossPromo.addBurstlyListener(mBurstlyListener);

		tiles = new ArrayList<BurstlyTileManager>();
		// The main-menu tile lands at list index 0, the index that hideAds and hideAll hide.
		createBurstlyTile(kBurstlyPublisherID, kZoneMainMenu, layout);
			    			
		mBanner = new BurstlyView(this);
        mBanner.setBurstlyViewId("banner");
		mBanner.setBurstlyAdListener(this);
		mBanner.setPublisherId(kBurstlyPublisherID);
		didInitAdView = true;
		
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A top margin of the full display height parks the banner just below the visible area
        // until animateBanner repositions it.
        params.setMargins(0,getDisplayHeight(),0,0);
        layout.addView(mBanner, params);
        
        // Starting gone and unclickable tells showAdsWithScreenName and hideBanner that the banner
        // is not on screen.
        mBanner.setVisibility(View.GONE);
        mBanner.setClickable(false);
        
        mBanner.setDefaultSessionLife(15);
         
        // The offer wall takes 70% of each display dimension, centred. For example, a 1280x720
        // display gives 896x504.
        double oWallWidthPx = getDisplayWidth()*0.7;
    	double oWallHeightPx = getDisplayHeight()*0.7;
    		
        RelativeLayout.LayoutParams offerWallParams = new RelativeLayout.LayoutParams(
                (int) oWallWidthPx,
                (int) oWallHeightPx);
        		offerWallParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        		offerWallParams.topMargin  = (int) pixelToDip(60);
				
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				bannerParams.gravity = Gravity.TOP;
				bannerParams.setMargins(0,0,0,dipToPixel(10)); 

        _offerWall = new OfferWallComponent(this, 
        		1,
        		offerWallParams,
        		"offerWall",
        		this);
        _offerWall.setAdLayoutParams(bannerParams);
        _offerWall.toggleDebugging(false);
        
       	setContentView(layout);		
    }
    
    @Override
    protected void onDestroy()
    {   	
        // mBanner is null if switchToGameView never ran, hence the check before destroy.
        super.onDestroy();
        
        if(mBanner != null)
        {
            mBanner.destroy();
        }
    }   
    
	/**
	 * Maps a screen name to a banner zone, ignoring case, so "st_collection" picks
	 * kBurstlyZone_Collectibles. ST_MainMenu_v2 is tested by its own if and matches nothing in the
	 * else-if chain, so it keeps kBurstlyZone_MainMenu. A name with no match leaves the zone null.
	 */
	public void showAdsWithScreenName(String screenName) {
		Log.d("WMM-ADS", "***** Request for show ads screen: " + screenName);
		super.showAdsWithScreenName(screenName);
		
		String zoneToSwitch = null;
		if(screenName.compareToIgnoreCase("ST_MainMenu_v2") == 0) {
			zoneToSwitch = kBurstlyZone_MainMenu;
		}
		if( screenName.compareToIgnoreCase("ST_Achievements") == 0 ) {
           zoneToSwitch = kBurstlyZone_Achievements;
		} else if( screenName.compareToIgnoreCase("ST_Collection") == 0 ) {
           zoneToSwitch = kBurstlyZone_Collectibles;	
		} else if(screenName.compareToIgnoreCase("ST_ResultsPortal") == 0) {
           zoneToSwitch = kBurstlyZone_Results;			
		} else if(screenName.compareToIgnoreCase("ST_LevelSelectSandbox") == 0) {
           zoneToSwitch = kBurstlyZone_LevelSelect;
		} else if(screenName.compareToIgnoreCase("ST_MenuOverlay") == 0) {
           zoneToSwitch = kBurstlyZone_MenuOverlay;
		} else if(screenName.compareToIgnoreCase("ST_WorldSelect_v2") == 0) {
           zoneToSwitch = kBurstlyZone_WorldSelect;
        }

		Log.d("WMM-ADS", "***** Request for show ads zone: " + zoneToSwitch);
		// An unmatched screen hides the banner instead of requesting an ad.
		if(zoneToSwitch == null) {
			hideBanner();
		} else {
			// Clearing the flag lets the next didLoad slide the banner in.
			shouldHideAds = false;
			final String zoneId = zoneToSwitch;
            runOnUiThread(new Runnable() {
                public void run() {
                	if(didInitAdView) {
                		// If the zone already loaded, no new request is sent, and the banner
                		// slides back in only if it is currently off screen (unclickable). For any
                		// other zone, the zone is stored as pending and requested, and didLoad
                		// shows it once it arrives.
                		if(mZoneId.equalsIgnoreCase(zoneId)) {
                			if(!mBanner.isClickable()) {
                				animateBanner(true);
                			}
                		} else {
                			mPreZoneId = zoneId;
                			Log.i("WMM-ADS", "***** Sending request for zone: " + zoneId + " time until next: " + mBanner.getMinTimeUntilNextRequest());
                			mBanner.setZoneId(zoneId);
                			mBanner.sendRequestForAd();
                		}
                	}
                }
            });
		}
	}
	
	/**
	 * On the main menu this also hides the top-right promo. Every screen name hides the bottom
	 * banner and tile 0.
	 */
	public void hideAds(String screenName)
	{
		if(screenName.compareToIgnoreCase("ST_MainMenu_v2") == 0 ) {
            runOnUiThread(new Runnable() {
                public void run() {
                	if(bannerMainMenuInGamePromo != null && bannerMainMenuInGamePromo.isVisible()) {
                		bannerMainMenuInGamePromo.hideAd();
                	}
                }
            });
		}
		hideBanner();
		hideBurstlyTile(0);
	}
	
	/**
	 * Same as hideAds on the main menu, but independent of any screen name.
	 */
	public void hideAll() {
        runOnUiThread(new Runnable() {
            public void run() {
            	if(bannerMainMenuInGamePromo != null && bannerMainMenuInGamePromo.isVisible()) {
            		bannerMainMenuInGamePromo.hideAd();
            	}
            }
        });
		hideBanner();
		hideBurstlyTile(0);
	}
	
	public void hideBanner() {
		// The flag is set at once so a load still in flight is not shown. The slide-out runs only
		// when the banner is on screen, which means clickable.
		shouldHideAds = true;
		if(mBanner.isClickable()) {
            runOnUiThread(new Runnable() {
                public void run() {
                	animateBanner(false);					
                }
            });		
		}
	}

	/**
	 * Returns one more than the new tile's list index. The first tile sits at index 0 and the call
	 * returns 1.
	 */
	public int createBurstlyTile(String publisherId, String zoneId, RelativeLayout layout) {
		final BurstlyTileManager tileManager = new BurstlyTileManager(this, publisherId, zoneId, layout, this);
		tiles.add(tileManager);
		int tileIdx = tiles.size()-1;
		
		return tileIdx+1;
	}
	
	public void showBurstlyTile(int id) {
		// An index outside the list makes get throw; the null check covers a null entry.
		final BurstlyTileManager tileManager = tiles.get(id);
		if(tileManager == null) {
			Log.e("WMW", "showBurstlyTile - no tile registered at idx: " + id);
			return;
		} 

		runOnUiThread(new Runnable() {
            public void run() {
            	tileManager.enableBurstlyTile();
            }
        });
	}
	
	public void hideBurstlyTile(int id) {
		final BurstlyTileManager tileManager = tiles.get(id);
		if(tileManager == null) {
			Log.e("WMW", "hideBurstlyTile - no tile registered at idx: " + id);
			return;
		} 
		runOnUiThread(new Runnable() {
            public void run() {
            	tileManager.disableBurstlyTile();
            }
        });
	}
	
	/**
	 * When updateSize is false the tile keeps its current view size and only its position changes.
	 */
	public void updateBurstlyTile(int id, final float posX, final float posY, final float sizeX, final float sizeY, final boolean updateSize) {
		final BurstlyTileManager tileManager = tiles.get(id);
		if(tileManager == null) {
			Log.e("WMW", "updateBurstlyTilePos - no tile registered at idx: " + id);
			return;
		} 
		runOnUiThread(new Runnable() {
            public void run() {
            	float width = sizeX;
            	float height = sizeY;
            	// These sizes are read inside the UI-thread runnable, so they come from the view's
            	// last layout pass.
            	float curWidth = tileManager.getTileView().getWidth();
            	float curHeight = tileManager.getTileView().getHeight();
            	if(!updateSize) {
            		width = curWidth;
            		height = curHeight;
            	}

        		tileManager.updateBurstlyTile(posX, posY, width, height);
            }
        });		
	}
	
	/**
	 * Unlike show and hide, this query and tileIsShowing run on the calling thread.
	 */
	public boolean tileHasAd(int id) {
		final BurstlyTileManager tileManager = tiles.get(id);
		boolean res = false;
		if(tileManager == null) {
			Log.e("WMW", "updateBurstlyTilePos - no tile registered at idx: " + id);
			return res;
		} 
		
		res = tileManager.hasAd();
		return res;
	}
	
	public boolean tileIsShowing(int id) {
		final BurstlyTileManager tileManager = tiles.get(id);
		boolean res = false;
		if(tileManager == null) {
			Log.e("WMW", "updateBurstlyTilePos - no tile registered at idx: " + id);
			return res;
		} 
		
		res = tileManager.isAdShowing();
		return res;
	}
	
	/**
	 * The request goes straight to the manager on the calling thread, without being posted to the
	 * UI thread.
	 */
	public void requestAdRefresh(int id) {
		final BurstlyTileManager tileManager = tiles.get(id);
		if(tileManager == null) {
			Log.e("WMW", "updateBurstlyTilePos - no tile registered at idx: " + id);
			return;
		} 
		
		tileManager.requestAd();
	}
	
    /**
     * Slides the banner vertically by bannerHeight over 500 ms. With bannerHeight 100, showing
     * moves it from +100 to 0 and hiding moves it from 0 to +100. Hiding clears clickable at once,
     * so hideBanner and didLoad see it as gone during the slide. Showing sets clickable
     * immediately and again when the animation ends.
     */
    public void animateBanner(final boolean show) {
    	final int animateOffscreenY = 0;   	

    	if(show) {
    		mBanner.setVisibility(View.VISIBLE);
    		mBanner.onShowActivity();
    		mBanner.setClickable(true);
    	} else {
    		mBanner.setClickable(false);
    	}
    	
    	int fromY = 0; 
		int toY = 0;
		
		if(!show) {
			fromY = animateOffscreenY;
			toY = animateOffscreenY+bannerHeight;
		} else {
			fromY = animateOffscreenY+bannerHeight;
			toY = animateOffscreenY;
		}
		
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Aligns the banner to the bottom, centred horizontally, which replaces the parked layout
        // set in switchToGameView and quickCloseAds.
        params.setMargins(0, getDisplayHeight() - bannerHeight, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);        
        mBanner.setLayoutParams(params); 
				
		// Slide the banner on or off the screen
		TranslateAnimation slide = new TranslateAnimation(0, 0, fromY, toY);
		slide.setDuration(500);
		// setFillAfter keeps the end offset, so after a slide-out the banner stays shifted down
		// until quickCloseAds parks it.
		slide.setFillAfter(true);
		mBanner.startAnimation(slide);
		
		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// A slide-out ends by pausing and parking the banner. A slide-in ends by unpausing
				// and enabling it.
				if(!show) {
					quickCloseAds();
				} else {
					mBanner.setClickable(true);
					mBanner.setPaused(false);
					mBanner.setEnabled(true);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {	}

			@Override
			public void onAnimationStart(Animation animation) {	}
		});
    }
    
    /**
     * Puts the banner back into the state switchToGameView left it in: unclickable, paused,
     * disabled, and parked one display height down.
     */
    private void quickCloseAds() {
		mBanner.setClickable(false);
		mBanner.setPaused(true);		
		mBanner.setEnabled(false);
		mBanner.onHideActivity();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,getDisplayHeight(),0,0);
        mBanner.setLayoutParams(params);    	
    }
    
    /**
     * Slides the banner out.
     */
    public void onBannerAnimationEnd() {
		animateBanner(false);
    }

    	//Burstly Delegate Methods:
		public void didLoad(String zoneId, boolean cached)
		{
			// Loads are ignored while shouldHideAds is set. Otherwise the banner slides in when
			// the loaded zone equals the pending one or the banner is off screen. Example: with
			// zone A showing and B requested, mZoneId is A, mPreZoneId is B and the banner is
			// clickable, so nothing animates and mZoneId becomes B.
			if(!shouldHideAds) {
				if(mZoneId.equalsIgnoreCase(mPreZoneId) || !mBanner.isClickable()) {
					animateBanner(true);
				}
			
				mZoneId = mPreZoneId;
			}
		}
	
	    @Override
	    public void burstlyTileShowFullscreen(BurstlyTileManager manager, String network) {}
	
	    @Override
	    public void burstlyTileDismissFullscreen(BurstlyTileManager burstlyTileManager, String network) {}
	
	    @Override
	    public void burstlyTileLoaded(BurstlyTileManager burstlyTileManager, String network) {}
	    
		/**
		 * Pushes the targeting string to every ad object that exists and keeps it in
		 * burstlyParams. The null checks cover objects not yet created by switchToGameView or by
		 * the interstitial methods.
		 */
		@Override
		public void setBurstlyTargetParams(String params) {
			if(mBanner != null) 
				mBanner.setPubTargetingParams(params);
			if(mPostGameInterstitial != null)
				mPostGameInterstitial.setTargetingParameters(params);
			if(bannerMainMenuInGamePromo != null)
				bannerMainMenuInGamePromo.setTargetingParameters(params);
			if(bannerPauseMenuCrossPromo != null)
				bannerPauseMenuCrossPromo.setTargetingParameters(params);
	       	for(int i = 0; i < tiles.size(); i++) {
	       		tiles.get(i).setTargettingParams(params);
	       	} 
			burstlyParams = params;
		}
		
		public float GetBannerAdHeight() {
			// Returns 0 between onShow and onHide, and the banner's current height otherwise.
			return _showingAd?0:mBanner.getHeight();
		}
		
		@Override
		public void failedToDisplayAds() { }
		
		@Override
		public void requestThrottled(int throttleTime) {
        	Log.e("WMW", "***requestThrottled!");
		}

		@Override
		public void failedToLoad(String adNetworkName) {
        	Log.e("WMW", "***burstly ads failedToLoad!");
			// failedToDisplayAds has an empty body here.
			failedToDisplayAds();
		}
		
		@Override
		public void didPrecacheAd(String adNetworkName) { }

		@Override
		public void startRequestToServer() { }

		@Override
		public void finishRequestToServer() { }

		@Override
		public void attemptingToLoad(String adNetworkName) { }

		@Override
		public void adNetworkWasClicked(String adNetworkName) { }

		@Override
		public void adNetworkDismissFullScreen(String adNetworkName) { }

		@Override
		public void adNetworkPresentFullScreen(String adNetworkName) { }

		@Override
		public void onCollapse() { }

		@Override
		public void onExpand(boolean expanded) { }

		@Override
		public void onHide() { 
			_showingAd = false;
		}

		@Override
		public void onShow() { 
			_showingAd = true;
		}

		@Override
		public void viewDidChangeSize(AdSize newSize, AdSize oldSize) { }
		
		/**
		 * Set by onShow, cleared by onHide, and read by GetBannerAdHeight.
		 */
		private boolean _showingAd = false;
		
	
		/**
		 * Added to each interstitial by createInterstial. It stops video and audio while the ad is
		 * fullscreen.
		 */
		protected IBurstlyListener mInterstitialListener = new BurstlyListenerAdapter() {
			@Override
			public void onPresentFullscreen(BurstlyBaseAd ad, AdPresentFullscreenEvent event) {
				if(videoView != null) {
	        		videoView.suspend();
				}
				// Stays true until the fullscreen ad is dismissed.
				mDelayVideoView = true;
				pauseAudio();
			}
			
			@Override
			public void onDismissFullscreen(BurstlyBaseAd ad, AdDismissFullscreenEvent event) {
				// Audio resumes only if the window has focus at the moment of dismissal.
				if(hasFocus)
					resumeAudio();
				
				// A video that was pending when the ad took over is started again on the UI
				// thread.
				if(videoView != null && mPendingVideoPath != null) {
					runOnUiThread(new Runnable() {
	                    public void run() {
	                    	startVideo(mPendingVideoPath);
	                    }
	                });
				}
				
				mDelayVideoView = false;
			}
			
			@Override
			public void onFail(BurstlyBaseAd ad, AdFailEvent event) {
				
			}
		};
		
		private void createInterstial(String zoneId) {
			// Replaces the field outright. The previous interstitial gets no further calls from
			// this code.
			mPostGameInterstitial = new BurstlyInterstitial(this, zoneId, "Interstitial_TEST2", false);
			// Targeting comes from burstlyParams, which stays null until setBurstlyTargetParams
			// runs.
			mPostGameInterstitial.setTargetingParameters(burstlyParams);
			mPostGameInterstitial.addBurstlyListener(mInterstitialListener);
		}

		// called to precache a post game level interstitial
		public void cacheInterstitialPostGame(final int zoneIdx)
		{
			// Only the upper bound is checked before the index is used in the runnable.
			if (zoneIdx >= kBurstlyLevelZones.length)
			{
				return;
			}
					
			// The interstitial is built and cached on the UI thread.
			runOnUiThread(new Runnable() {
                public void run() {
                	String zoneId = kBurstlyLevelZones[zoneIdx];
                	
        			createInterstitialInternal(zoneId);

        			if(mPostGameInterstitial != null)
        				mPostGameInterstitial.cacheAd();                
                }
            });
		}
		
		// called to precache the launch interstitial
		public void cacheInterstitialLaunch() {
			// A null zone skips the whole request.
			if(kBurstlyZone_BootInterstitial != null) {
            	runOnUiThread(new Runnable() {
                    public void run() {
                        createInterstitialInternal(kBurstlyZone_BootInterstitial);

            			if(mPostGameInterstitial != null)
            				mPostGameInterstitial.cacheAd();                        
                    }
                });
			}
		}		
		
		public void showInterstitialLaunch() {	
			if(kBurstlyZone_BootInterstitial != null) {
            	runOnUiThread(new Runnable() {
                    public void run() {
                        // Reuses the shared interstitial when its zone matches, and otherwise
                        // builds a new one before showing it.
                        createInterstitialInternal(kBurstlyZone_BootInterstitial);

            			if(mPostGameInterstitial != null)
            				mPostGameInterstitial.showAd();                        
                    }
                });
			}
		}	
				
		public void showInterstitialPregame() {	
			if(kBurstlyZone_PregameInterstitial != null) {
            	runOnUiThread(new Runnable() {
                    public void run() {
                        createInterstitialInternal(kBurstlyZone_PregameInterstitial);

            			if(mPostGameInterstitial != null)
            				mPostGameInterstitial.showAd();                        
                    }
                });
			}
		}

		public void showInterstitialPostGame(final int zoneIdx)
		{
			if (zoneIdx >= kBurstlyLevelZones.length)
			{
				return;
			}
					
			runOnUiThread(new Runnable() {
                public void run() {
                	String zoneId = kBurstlyLevelZones[zoneIdx];
                	
        			createInterstitialInternal(zoneId);

        			if(mPostGameInterstitial != null)
        				mPostGameInterstitial.showAd();                
                }
            });
		}
		
		/**
		 * Builds the shared interstitial when none exists, and builds a new one when the zone
		 * differs. Any exception during creation is logged and the method returns early. Callers
		 * therefore check mPostGameInterstitial for null before caching or showing.
		 */
		private void createInterstitialInternal(String zoneId) {
			try {
				if(mPostGameInterstitial == null) {
					createInterstial(zoneId);
				}
				if(mPostGameInterstitial.getZoneId() != zoneId) { //set new zone id
					Log.i("WMW", "interstitial zone Id has changed to: " + zoneId);
					createInterstial(zoneId);
				}
			} catch(Exception e) {
				Log.i("WMW", "Failed to create interstitial");
				return;
			}
			
			Log.i("WMW","showInterstitial CALLED!!!");
			
			// The cache state is only logged here and does not change what callers do.
			if(mPostGameInterstitial.hasCachedAd()) {
				Log.i("WMW","mInterstitial cached!!!");
			} else {
				Log.i("WMW","mInterstitial not cached!!!");
			}
		}
   
		/**
		 * Show full version promo.
		 */
	    public void buyFullVersion()
	    {
	        // Opens UPSELL_LINK.
	        openURL(UPSELL_LINK);
	    }

	    public boolean isTablet() {
	        // Keeps the screen-size bits of screenLayout. Because the size constants increase with
	        // size, both large and xlarge screens count as tablets.
	        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	    }
}
