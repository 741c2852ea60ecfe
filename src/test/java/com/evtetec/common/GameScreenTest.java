/*
 * Checks LauncherActivity's game screen under Robolectric with native graphics: the view layout
 * after launch, the WMWRenderer lifecycle and frame pacing, touches turned into fractions of the
 * view, the two-tap video skip, screen capture through FakeGl, the upsell link and tablet
 * detection. Every test builds a fresh activity and then clears Engine.calls, so assertions see
 * only calls the test caused. idle runs queued main-looper work before the checks.
 */
package com.evtetec.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evtetec.ZeDetective.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreenTest {
    private LauncherActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The list is cleared after setup, so calls made during launch are left out.
        Engine.calls.clear();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensTheGameScreen() {
        View screen = activity.findViewById(android.R.id.content);
        assertTrue(activity._view.isShown());
        assertTrue(activity._view.getRenderer() != null);
        assertEquals(View.INVISIBLE, activity.videoView.getVisibility());
        // The banner shares the GL view's parent.
        assertEquals(activity._view.getParent(), activity.mBanner.getParent());
        assertEquals(View.GONE, activity.mBanner.getVisibility());
        assertEquals(1, activity.tiles.size());
        assertEquals(WMWActivityFree.kZoneMainMenu, activity.tiles.get(0).getZone());
        assertFalse(activity.bannerMainMenuInGamePromo.isVisible());
        assertTrue(screen != null && activity._offerWall != null);
    }

    @Test
    public void glThreadInitsThenReloadsResizesAndPacesFrames() throws Exception {
        // As in a new process: the renderer keeps its started state in statics.
        for (String flag : new String[] { "_alreadyStarted", "_rendererInicialised" }) {
            // Both static flags are reset by reflection, because a test run earlier in the same
            // JVM may have set them.
            Field field = WMWRenderer.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        WMWRenderer renderer = activity._view.getRenderer();
        // Two creates and two size changes are expected to give one init and then a context
        // reload, and one resize and then a notifyScreenResized, so the second call of each takes
        // another path.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 470);
        renderer.onSurfaceChanged(null, 470, 320);

        String external = Environment.getExternalStorageDirectory().getPath();
        String pkg = activity.getPackageName();
        float density = activity.getResources().getDisplayMetrics().density;
        // rendererInit receives the obb path main.1.<package>.obb, the files dir, the literal
        // google and the display density.
        assertEquals(Arrays.asList(
                "rendererInit(" + external + "/Android/obb/" + pkg + "/main.1." + pkg + ".obb, "
                        + activity.getFilesDir().getAbsolutePath() + ", google, " + density + ")",
                "rendererReloadContextData(false)",
                "rendererResized(320, 470)",
                "notifyScreenResized(470, 320)"), Engine.calls);

        // Frames that come quickly are slowed towards 30 a second.
        for (int frame = 0; frame < 40; frame++) {
            // Forty frames 5 ms apart build up a fast rate before the measured frame.
            SystemClock.sleep(5);
            renderer.onDrawFrame(null);
        }
        long start = System.nanoTime();
        SystemClock.sleep(5);
        renderer.onDrawFrame(null);
        // At 30 frames a second a frame lasts about 33 ms. A frame taking at least 15 ms after
        // only a 5 ms gap therefore shows that the renderer waited.
        assertTrue((System.nanoTime() - start) / 1000000 >= 15);
        // Pacing delays frames but drops none: the 40 frames plus 1 make 41 draws.
        assertEquals(41, Engine.named("rendererDrawFrame").size());
    }

    @Test
    public void touchesReachTheEngineAsFractionsOfTheView() {
        WMWView view = activity._view;
        float w = view.getWidth();
        float h = view.getHeight();
        // The pointer ids 0 and 7 differ from their indices, which shows that the engine receives
        // ids rather than indices.
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[0].id = 0;
        props[1].id = 7;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        // The coordinates are halves and quarters of the view, so the expected fractions are
        // exact: w/2 gives 0.5.
        coords[0].x = w / 2;
        coords[0].y = h / 4;
        coords[1].x = w / 4;
        coords[1].y = h / 2;

        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so the second pointer is the one
        // going down.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // addBatch adds a second sample to the move event, so it carries history as well as the
        // current position.
        move.addBatch(1, coords, 0);
        view.onTouchEvent(move);
        // The pointer-up on index 1 ends id 7 first, and the final up ends id 0.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));

        assertEquals(Arrays.asList(
                "rendererTouchBegan(1, [0.5], [0.25], [0])",
                "rendererTouchBegan(1, [0.25], [0.5], [7])",
                // The first pointer is moved from where it was, not from where the second came down.
                "rendererTouchMoved(1, [0.5], [0.25], [0.5], [0.25], [0])",
                "rendererTouchMoved(2, [0.5, 0.25], [0.25, 0.5], [0.5, 0.25], [0.25, 0.5], [0, 7])",
                "rendererTouchMoved(1, [0.5], [0.25], [0.5], [0.25], [0])",
                "rendererTouchEnded(1, [0.25], [0.5], [7])",
                "rendererTouchEnded(1, [0.5], [0.25], [0])"), Engine.calls);
    }

    @Test
    public void videoPlaysFirstTapPromptsSecondTapStops() {
        // startVideo leaves work on the main looper, so idle runs it before the checks.
        activity.startVideo("/sdcard/intro.mp4");
        idle();
        ShadowVideoView video = shadowOf(activity.videoView);
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        assertEquals("/sdcard/intro.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        activity.videoView.dispatchTouchEvent(tap);
        // The first tap only shows the skip prompt, and a second tap straight away leaves the
        // video playing.
        assertEquals("CINEMATIC_SKIP_PROMPT", ShadowToast.getTextOfLatestToast());
        activity.videoView.dispatchTouchEvent(tap);
        idle();
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());

        // After 100 ms of looper time a further tap stops the video and hides the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.videoView.dispatchTouchEvent(tap);
        idle();
        assertEquals(View.INVISIBLE, activity.videoView.getVisibility());
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

        // With mDelayVideoView set, the path is held in mPendingVideoPath and the view stays
        // hidden.
        activity.mDelayVideoView = true;
        activity.startVideo("/sdcard/outro.mp4");
        idle();
        assertEquals("/sdcard/outro.mp4", activity.mPendingVideoPath);
        assertEquals(View.INVISIBLE, activity.videoView.getVisibility());
    }

    @Test
    public void screenCaptureGivesTheScreenAsShownAndSavesIt() throws Exception {
        WMWRenderer renderer = activity._view.getRenderer();
        // The 2x2 surface matches the 2x2 image, so the read fills the whole buffer.
        renderer.onSurfaceChanged(null, 2, 2);
        int[][] rows = { { 0xFF0000, 0x00FF00 }, { 0x0000FF, 0xFFFFFF } };

        // screenCaptured asks for a capture, which the next onDrawFrame performs with the GL it is
        // given.
        renderer.screenCaptured();
        renderer.onDrawFrame(FakeGl.withPixels(rows));

        Bitmap bitmap = WMWRenderer.mSavedBitmap;
        // GL reads the bottom row first and in RGBA byte order; the bitmap shows the screen as it was.
        assertEquals(0xFF0000, bitmap.getPixel(0, 0) & 0xFFFFFF);
        assertEquals(0x00FF00, bitmap.getPixel(1, 0) & 0xFFFFFF);
        assertEquals(0x0000FF, bitmap.getPixel(0, 1) & 0xFFFFFF);
        assertEquals(0xFFFFFF, bitmap.getPixel(1, 1) & 0xFFFFFF);
        File screenshot = new File(Environment.getExternalStorageDirectory(), "screenshot.jpg");
        // The saved JPEG decodes at the surface width of 2.
        assertEquals(2, BitmapFactory.decodeStream(new FileInputStream(screenshot)).getWidth());

        // The blocking form waits for the next frame the GL thread draws.
        Bitmap[] captured = new Bitmap[1];
        // getBitmapScreenCaptured blocks, so it runs on its own thread while this thread acts as
        // the GL thread and draws a frame every 10 ms until the call returns.
        Thread caller = new Thread(() -> captured[0] = renderer.getBitmapScreenCaptured());
        caller.start();
        while (caller.isAlive()) {
            renderer.onDrawFrame(FakeGl.withPixels(rows));
            caller.join(10);
        }
        assertEquals(0xFF0000, captured[0].getPixel(0, 0) & 0xFFFFFF);
        // The blocking capture gives a new bitmap, not the one saved earlier.
        assertFalse(captured[0] == bitmap);
    }

    @Test
    public void buyFullVersionOpensTheUpsellLinkOnAPhone() {
        activity.buyFullVersion();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(WMWActivity.UPSELL_LINK), intent.getData());
        // The default qualifiers describe a phone, so isTablet is false, while the large-screen
        // test below expects true.
        assertFalse(activity.isTablet());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenIsATablet() {
        assertTrue(activity.isTablet());
    }
}
