/*
 * Builds the screen as a RelativeLayout holding the full-size engine view, with a video view
 * stacked above it that stays hidden until startVideo plays a path. startVideo, stopVideo and
 * showAdsWithScreenName post their work to the main thread. The shared flags hasFocus and
 * mDelayVideoView decide whether audio resumes after a full screen ad and whether a cinematic must
 * wait. Subclasses such as LauncherActivity fill in the static ad ids.
 */
package com.evtetec.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.burstly.lib.conveniencelayer.BurstlyAnimatedBanner;
import com.burstly.lib.conveniencelayer.BurstlyBaseAd;
import com.burstly.lib.conveniencelayer.BurstlyListenerAdapter;
import com.burstly.lib.conveniencelayer.IBurstlyListener;
import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdPresentFullscreenEvent;
import com.evtetec.GameApp.Activities.Info.AppPackageInfo;
import com.evtetec.GameApp.Activities.SKUz.I_QuerySkuCapabilities;
import com.evtetec.burstly.OfferWallComponent;
import com.evtetec.common.customcontrols.StretchVideoView;

/**
 * The game screen: loads the native engine, shows its GL view and plays cinematics over it.
 */
public class WMWActivity extends BaseActivity implements I_QuerySkuCapabilities
{
	/**
	 * Assigned by a subclass's static block before any instance exists; nothing in this class
	 * assigns them.
	 */
	public static String kBurstlyPublisherID;
	public static String kBurstlyZone_MainMenuInGamePromo;
	public static String kBurstlyZone_PauseMenuCrossPromo;
	public static String UPSELL_LINK;

	protected WMWView _view;
	protected StretchVideoView videoView;
	/**
	 * The activity is constructed on the main thread, so this Handler posts Runnables there, where
	 * touching views is allowed.
	 */
	protected Handler mHandler = new Handler();
	protected boolean hasFocus = false;
	protected boolean bVideoIsBeingTouched = false;
	protected boolean bSkipLabelShowing = false;
	/**
	 * While true, startVideo parks its path in mPendingVideoPath instead of playing it.
	 */
	protected boolean mDelayVideoView = false;
	protected String mPendingVideoPath = null;
	protected OfferWallComponent _offerWall;
	protected BurstlyAnimatedBanner bannerMainMenuInGamePromo;
	protected BurstlyAnimatedBanner bannerPauseMenuCrossPromo;

	private AppPackageInfo mAppPackageInfo;

	static {
		// Runs at class load, before any native method here or in BaseActivity can be called.
		System.loadLibrary("wmw");
	}

	public native String getLocalizedText(String key);
	public native void pauseAudio();
	public native void resumeAudio();

	// Audio is paused while a promo ad is full screen.
	protected IBurstlyListener mBurstlyListener = new BurstlyListenerAdapter() {
		@Override
		public void onPresentFullscreen(BurstlyBaseAd ad, AdPresentFullscreenEvent event) {
			pauseAudio();
		}

		@Override
		public void onDismissFullscreen(BurstlyBaseAd ad, AdDismissFullscreenEvent event) {
			if(hasFocus)
				resumeAudio();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Built after super.onCreate, so the AMPS managers that BaseActivity starts there find no
		// instance for this activity through GetPkgInfo. It must come before switchToGameView,
		// which reads it.
		mAppPackageInfo = new AppPackageInfo(this);
		switchToGameView();
	}

	public void switchToGameView()
	{
		final RelativeLayout layout = new RelativeLayout(this);
		_view = new WMWView(this, SkuQuery_GetPackageInfo().GetPackageName());
		layout.addView(_view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		videoView = new StretchVideoView(this, getDisplayWidth(), getDisplayHeight());
		RelativeLayout.LayoutParams paramv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramv.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(videoView, paramv);
		videoView.setVisibility(View.INVISIBLE);

		setContentView(layout);
	}

	@Override
	public AppPackageInfo SkuQuery_GetPackageInfo()
	{
		return mAppPackageInfo;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		_view.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_view.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		this.hasFocus = hasFocus;
	}

	/**
	 * Called from the engine's thread. While a full screen ad is up the path waits in
	 * mPendingVideoPath until the ad is dismissed.
	 */
	public void startVideo(final String path)
	{
		mHandler.post(new Runnable() {
			public void run() {
				// If several paths arrive while playback is delayed, only the latest is kept.
				if(mDelayVideoView) {
					mPendingVideoPath = path;
					return;
				}
				mPendingVideoPath = null;
				bSkipLabelShowing = false;
				videoView.setVisibility(View.VISIBLE);
				videoView.setVideoPath(path);
				videoView.start();
			}
		});
	}

	public void stopVideo()
	{
		// Posted on the same Handler as startVideo, so it runs after any start that is already
		// queued.
		mHandler.post(new Runnable() {
			public void run() {
				videoView.stopPlayback();
				videoView.setVisibility(View.INVISIBLE);
			}
		});
	}

	public int getDisplayWidth()
	{
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getDisplayHeight()
	{
		return getResources().getDisplayMetrics().heightPixels;
	}

	public float pixelToDip(int pixels)
	{
		// For example, 300 pixels at density 2 gives 150.0 dips.
		return pixels / getResources().getDisplayMetrics().density;
	}

	public int dipToPixel(int dips)
	{
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dips at density 1.5 is 4.5 +
		// 0.5 = 5.0, which gives 5.
		return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void openURL(String url)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void showAdsWithScreenName(final String screenName)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				// Names match ignoring case, and a promo shows only if its banner exists; any
				// other screen name does nothing here.
				if(screenName.compareToIgnoreCase("ST_MainMenu_v2") == 0 && bannerMainMenuInGamePromo != null) {
					bannerMainMenuInGamePromo.showAd();
				} else if(screenName.compareToIgnoreCase("ST_MenuOverlay") == 0 && bannerPauseMenuCrossPromo != null) {
					bannerPauseMenuCrossPromo.showAd();
				}
			}
		});
	}

	public void setBurstlyTargetParams(String params)
	{
		// Applied on the calling thread, skipping promo banners that were never created.
		if(bannerMainMenuInGamePromo != null)
			bannerMainMenuInGamePromo.setTargetingParameters(params);
		if(bannerPauseMenuCrossPromo != null)
			bannerPauseMenuCrossPromo.setTargetingParameters(params);
	}
}
