/*
 * Checks two custom controls under Robolectric: how StretchVideoView sizes itself inside an exact
 * 1000x1000 measure spec for three screen shapes, and that CustomMediaController still consumes
 * back-key presses.
 */
package com.evtetec.common.customcontrols;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomControlsTest {
    /**
     * Builds the view for the given screen size and measures it with both dimensions fixed at 1000
     * pixels. It returns the result as "width x height", so each case needs only one string
     * comparison.
     */
    private static String measured(int screenWidth, int screenHeight) {
        StretchVideoView view = new StretchVideoView(RuntimeEnvironment.getApplication(), screenWidth, screenHeight);
        int exactly1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.measure(exactly1000, exactly1000);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void stretchVideoViewFitsTheScreenAspectThenWidens() {
        // From the expected sizes: a landscape screen ends up wider than the 1000 spec, and a
        // portrait one keeps height 1000 with a narrower width. A square one also keeps height
        // 1000 but still widens to 1040.
        assertEquals("1040x562", measured(1280, 720));
        assertEquals("602x1000", measured(720, 1280));
        assertEquals("1040x1000", measured(600, 600));
    }

    @Test
    public void backKeyStillReachesTheMediaController() {
        CustomMediaController controller = new CustomMediaController(RuntimeEnvironment.getApplication());
        // Both the press and the release of back must return true, which means the controller
        // handles them instead of letting them fall through.
        assertTrue(controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }
}
