/*
 * Exercises the free launcher's ad code under Robolectric. It covers the bottom banner that
 * follows screen names, the numbered tiles, interstitials that pause audio and hold back
 * cinematics, the scrolling offer wall, and targeting parameters reaching every ad view. Each test
 * starts from a set-up LauncherActivity with Engine.calls empty. runLooperFor then advances the
 * main looper so that posted and delayed UI work actually runs before the assertions.
 */
package com.evtetec.common;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.burstly.lib.conveniencelayer.BurstlyInterstitial;
import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdPresentFullscreenEvent;
import com.burstly.lib.ui.BurstlyView;
import com.burstly.lib.ui.BurstlyViewState;
import com.burstly.lib.ui.IBurstlyAdListener;
import com.evtetec.ZeDetective.LauncherActivity;
import com.evtetec.burstly.OfferWallComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private LauncherActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the game view, the
        // bottom banner, the promo banners and tile 0 exist before each test.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Cleared after setup, so the list holds only the native audio calls the test body causes,
        // recorded as strings like "pauseAudio()".
        Engine.calls.clear();
    }

    private void runLooperFor(long millis) {
        // Advances the paused main looper by millis and runs every task due by then, delayed ones
        // included; 0 runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int bannerTop() {
        // The top margin is the banner's placement: display height minus bannerHeight when on
        // screen, and the full display height when moved below it.
        return ((RelativeLayout.LayoutParams) activity.mBanner.getLayoutParams()).topMargin;
    }

    @Test
    public void bannerFollowsTheScreens() {
        // ST_ResultsPortal loads the results zone into the single bottom banner, shows it and
        // makes it clickable; a second of looper time lets the placement finish.
        activity.showAdsWithScreenName("ST_ResultsPortal");
        runLooperFor(1000);
        assertEquals(WMWActivityFree.kBurstlyZone_Results, activity.mBanner.getZoneId());
        assertEquals(View.VISIBLE, activity.mBanner.getVisibility());
        assertTrue(activity.mBanner.isClickable());
        assertEquals(activity.getDisplayHeight() - activity.bannerHeight, bannerTop());
        float density = activity.getResources().getDisplayMetrics().density;
        // GetBannerAdHeight is 50 dp in pixels, rounded, so at density 1.5 it is 75.
        assertEquals(Math.round(50 * density), activity.GetBannerAdHeight(), 0);

        // ST_Game moves the banner below the screen and disables it.
        activity.showAdsWithScreenName("ST_Game");
        runLooperFor(1000);
        assertFalse(activity.mBanner.isClickable());
        assertFalse(activity.mBanner.isEnabled());
        assertEquals(activity.getDisplayHeight(), bannerTop());

        // The same zone again only slides the loaded banner back in.
        activity.showAdsWithScreenName("ST_ResultsPortal");
        runLooperFor(1000);
        assertTrue(activity.mBanner.isClickable());
        assertEquals(activity.getDisplayHeight() - activity.bannerHeight, bannerTop());

        // The main menu switches the banner to its own zone and also shows the in-game promo; tile
        // 0 is then shown so the hide below has it to undo.
        activity.showAdsWithScreenName("ST_MainMenu_v2");
        runLooperFor(1000);
        assertEquals(WMWActivityFree.kBurstlyZone_MainMenu, activity.mBanner.getZoneId());
        assertTrue(activity.bannerMainMenuInGamePromo.isVisible());
        activity.showBurstlyTile(0);
        runLooperFor(0);

        // hideAds for the main menu undoes all three: the promo is hidden, the banner is moved off
        // screen and made unclickable, and tile 0 becomes GONE.
        activity.hideAds("ST_MainMenu_v2");
        runLooperFor(1000);
        assertFalse(activity.bannerMainMenuInGamePromo.isVisible());
        assertFalse(activity.mBanner.isClickable());
        assertEquals(activity.getDisplayHeight(), bannerTop());
        assertEquals(View.GONE, activity.tiles.get(0).getTileView().getVisibility());

        // The menu overlay shows the pause cross-promo with a clickable banner; hideAll then moves
        // the banner off screen.
        activity.showAdsWithScreenName("ST_MenuOverlay");
        runLooperFor(1000);
        assertTrue(activity.bannerPauseMenuCrossPromo.isVisible());
        assertTrue(activity.mBanner.isClickable());
        activity.hideAll();
        runLooperFor(1000);
        assertEquals(activity.getDisplayHeight(), bannerTop());

        // Audio pauses while a promo is full screen; it resumes only when the window has focus.
        activity.onWindowFocusChanged(true);
        activity.mBurstlyListener.onPresentFullscreen(activity.bannerMainMenuInGamePromo, new AdPresentFullscreenEvent());
        activity.mBurstlyListener.onDismissFullscreen(activity.bannerMainMenuInGamePromo, new AdDismissFullscreenEvent());
        // After focus is lost the second dismiss adds nothing, so the list holds exactly one pause
        // and one resume.
        activity.onWindowFocusChanged(false);
        activity.mBurstlyListener.onDismissFullscreen(activity.bannerMainMenuInGamePromo, new AdDismissFullscreenEvent());
        assertEquals(Arrays.asList("pauseAudio()", "resumeAudio()"), Engine.calls);
    }

    @Test
    public void tilesAreDrivenById() {
        // The game view's parent is the RelativeLayout that switchToGameView set as the content
        // view.
        RelativeLayout layout = (RelativeLayout) activity._view.getParent();
        // Ids start at 1 and tile 0 already exists from setup, so this tile gets id 2 and sits at
        // index id - 1 = 1.
        int id = activity.createBurstlyTile(WMWActivity.kBurstlyPublisherID, "zone-tile", layout);
        assertEquals(2, id);
        int index = id - 1;
        BurstlyTileManager tile = activity.tiles.get(index);
        // A new tile has no ad until shown. Showing it loads an ad and makes it visible, but
        // tileIsShowing waits for the tile's own onShow callback.
        assertFalse(activity.tileHasAd(index));

        activity.showBurstlyTile(index);
        runLooperFor(0);
        assertTrue(activity.tileHasAd(index));
        assertEquals(View.VISIBLE, tile.getTileView().getVisibility());
        assertFalse(activity.tileIsShowing(index));
        tile.onShow();
        assertTrue(activity.tileIsShowing(index));

        // With true the tile is sized 80 by 40 and centred on (160, 100). So left = 160 - 80/2 =
        // 120, top = 100 - 40/2 = 80, right margin = width - (120 + 80), and bottom margin =
        // height - (80 + 40).
        activity.updateBurstlyTile(index, 160, 100, 80, 40, true);
        runLooperFor(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tile.getTileView().getLayoutParams();
        assertEquals(Arrays.asList(80, 40, 120, 80, layout.getWidth() - 200, layout.getHeight() - 120),
                Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
        // With false the size is not applied, so params.width stays the view's current width.
        activity.updateBurstlyTile(index, 100, 100, 10, 10, false);
        runLooperFor(0);
        params = (RelativeLayout.LayoutParams) tile.getTileView().getLayoutParams();
        assertEquals(tile.getTileView().getWidth(), params.width);

        activity.hideBurstlyTile(index);
        runLooperFor(0);
        assertEquals(View.GONE, tile.getTileView().getVisibility());
        assertFalse(tile.getTileView().isEnabled());

        // After a failed load, requestAdRefresh makes tileHasAd true at once, with no looper run.
        tile.failedToLoad("blank");
        activity.requestAdRefresh(index);
        assertTrue(activity.tileHasAd(index));
    }

    @Test
    public void interstitialsPauseTheGameAndPlayAHeldBackVideo() {
        activity.onWindowFocusChanged(true);
        // The launch interstitial is cached in mPostGameInterstitial, the field that every
        // interstitial in this test goes through.
        activity.cacheInterstitialLaunch();
        runLooperFor(0);
        BurstlyInterstitial launch = activity.mPostGameInterstitial;
        assertEquals(WMWActivityFree.kBurstlyZone_BootInterstitial, launch.getZoneId());
        assertTrue(launch.hasCachedAd());

        // Showing it reuses the cached object, sets mDelayVideoView and suspends the video view.
        activity.showInterstitialLaunch();
        runLooperFor(0);
        assertSame(launch, activity.mPostGameInterstitial);
        assertTrue(activity.mDelayVideoView);
        assertEquals(ShadowVideoView.SUSPEND, shadowOf(activity.videoView).getCurrentVideoState());
        // While the ad is up, startVideo only records the path and the video view stays hidden.
        activity.startVideo("/sdcard/cinematic.mp4");
        runLooperFor(0);
        assertEquals("/sdcard/cinematic.mp4", activity.mPendingVideoPath);
        assertEquals(View.INVISIBLE, activity.videoView.getVisibility());

        // After BLANK_AD_MILLIS the ad is gone: the flag clears, the held path plays, and audio
        // has been paused once and resumed once.
        runLooperFor(BurstlyInterstitial.BLANK_AD_MILLIS);
        assertFalse(activity.mDelayVideoView);
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        assertEquals("/sdcard/cinematic.mp4", shadowOf(activity.videoView).getVideoPath());
        assertEquals(Arrays.asList("pauseAudio()", "resumeAudio()"), Engine.calls);

        // Showing the pregame interstitial replaces the field with one for the pregame zone.
        activity.showInterstitialPregame();
        runLooperFor(BurstlyInterstitial.BLANK_AD_MILLIS);
        assertEquals(WMWActivityFree.kBurstlyZone_PregameInterstitial, activity.mPostGameInterstitial.getZoneId());

        // Post-game ads are per level: level 1 caches the zone at kBurstlyLevelZones[1].
        activity.cacheInterstitialPostGame(1);
        runLooperFor(0);
        BurstlyInterstitial postGame = activity.mPostGameInterstitial;
        assertEquals(WMWActivityFree.kBurstlyLevelZones[1], postGame.getZoneId());
        assertTrue(postGame.hasCachedAd());
        // A level equal to the array length has no zone, so the cached object stays. Level 2 then
        // replaces it with one for its own zone.
        activity.showInterstitialPostGame(WMWActivityFree.kBurstlyLevelZones.length);
        runLooperFor(BurstlyInterstitial.BLANK_AD_MILLIS);
        assertSame(postGame, activity.mPostGameInterstitial);
        activity.showInterstitialPostGame(2);
        runLooperFor(BurstlyInterstitial.BLANK_AD_MILLIS);
        assertNotSame(postGame, activity.mPostGameInterstitial);
        assertEquals(WMWActivityFree.kBurstlyLevelZones[2], activity.mPostGameInterstitial.getZoneId());
    }

    @Test
    public void offerWallHoldsBannersInBothOrientations() {
        // Runs every check once for a horizontal wall and once for a vertical wall.
        for (int orientation : new int[] { LinearLayout.HORIZONTAL, LinearLayout.VERTICAL }) {
            final List<String> loaded = new ArrayList<String>();
            // A dynamic proxy records the zone id passed to each didLoad call and returns null for
            // every other listener method.
            IBurstlyAdListener listener = (IBurstlyAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { IBurstlyAdListener.class }, (proxy, method, args) -> {
                        if (method.getName().equals("didLoad")) {
                            loaded.add((String) args[0]);
                        }
                        return null;
                    });
            OfferWallComponent wall = new OfferWallComponent(activity, orientation, null, "wall", listener);
            // The wall's first child is a scroll view suited to the orientation, holding one
            // LinearLayout strip of the same orientation; the wall starts GONE.
            View scroll = wall.getChildAt(0);
            assertTrue(orientation == LinearLayout.HORIZONTAL ? scroll instanceof HorizontalScrollView : scroll instanceof ScrollView);
            LinearLayout strip = (LinearLayout) ((android.view.ViewGroup) scroll).getChildAt(0);
            assertEquals(orientation, strip.getOrientation());
            assertEquals(View.GONE, wall.getVisibility());

            // setAdLayoutParams also reaches the banner added before it. Banners are built
            // transparent, precached and INVISIBLE until showAds.
            wall.setAdDefaultSessionLife(20);
            wall.addBanner("publisher", "zone-a");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 50);
            wall.setAdLayoutParams(params);
            wall.addBanner("publisher", "zone-b");
            BurstlyView first = (BurstlyView) strip.getChildAt(0);
            BurstlyView second = (BurstlyView) strip.getChildAt(1);
            assertEquals(BurstlyViewState.PRECACHED, second.getState());
            assertEquals(View.INVISIBLE, second.getVisibility());
            assertSame(params, first.getLayoutParams());
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) first.getBackground()).getColor());

            // A drag across the banners, which are larger than the wall, scrolls it.
            wall.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
            wall.layout(0, 0, 80, 80);
            for (int step = 0; step <= 4; step++) {
                int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // Five events 10 ms apart drag from (70, 70) to (-10, -10) in 20-pixel steps along
                // both axes, so the offset grows whichever way the view scrolls.
                scroll.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, action, 70 - 20 * step, 70 - 20 * step, 0));
            }
            assertTrue(scroll.getScrollX() + scroll.getScrollY() > 0);

            // Debugging paints a solid background on the strip.
            wall.toggleDebugging(true);
            assertEquals(0xFFFFFF00, ((ColorDrawable) strip.getBackground()).getColor());
            // Once debugging is off, both scroll bars are disabled; toggleScrollBars(true) enables
            // both.
            wall.toggleDebugging(false);
            assertFalse(scroll.isHorizontalScrollBarEnabled() || scroll.isVerticalScrollBarEnabled());
            wall.toggleScrollBars(true);
            assertTrue(scroll.isHorizontalScrollBarEnabled() && scroll.isVerticalScrollBarEnabled());
            // Targeting also reaches banners already added, such as the second one.
            wall.setTargetingParams("age=9");
            assertEquals("age=9", second.getPubTargetingParams());

            // showAds makes the wall and its banners visible and fires didLoad in the order the
            // banners were added. hideAds hides the wall with GONE, but the banners only with
            // INVISIBLE.
            wall.showAds();
            assertEquals(View.VISIBLE, wall.getVisibility());
            assertEquals(View.VISIBLE, first.getVisibility());
            assertEquals(Arrays.asList("zone-a", "zone-b"), loaded);
            wall.hideAds();
            assertEquals(View.GONE, wall.getVisibility());
            assertEquals(View.INVISIBLE, first.getVisibility());

            wall.dispose();
            assertEquals(0, strip.getChildCount());
        }
    }

    @Test
    public void targetingParametersReachEveryAdView() {
        // An interstitial and an extra tile are created first, so every kind of ad view exists
        // when the params are set.
        activity.cacheInterstitialLaunch();
        runLooperFor(0);
        activity.createBurstlyTile(WMWActivity.kBurstlyPublisherID, "zone-tile", (RelativeLayout) activity._view.getParent());

        // One call reaches the bottom banner, the interstitial, both promo banners and every tile.
        activity.setBurstlyTargetParams("gender=f,age=9");

        assertEquals("gender=f,age=9", activity.mBanner.getPubTargetingParams());
        assertEquals("gender=f,age=9", activity.mPostGameInterstitial.getTargetingParameters());
        assertEquals("gender=f,age=9", activity.bannerMainMenuInGamePromo.getTargetingParameters());
        assertEquals("gender=f,age=9", activity.bannerPauseMenuCrossPromo.getTargetingParameters());
        for (BurstlyTileManager tile : activity.tiles) {
            assertEquals("gender=f,age=9", tile.getTileView().getPubTargetingParams());
        }
        // A pregame interstitial shown afterwards still carries the same params.
        activity.showInterstitialPregame();
        runLooperFor(0);
        assertEquals("gender=f,age=9", activity.mPostGameInterstitial.getTargetingParameters());
    }
}
