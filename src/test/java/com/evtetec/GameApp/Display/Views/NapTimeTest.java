/*
 * Measures how long NapTime.Update blocks after frames of a set length: fast frames get padded,
 * while slow frames and the first frame after Reset do not.
 */
package com.evtetec.GameApp.Display.Views;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NapTimeTest {
    /** Real milliseconds that Update takes after a frame that took frameMillis on the clock. */
    private static long updateAfter(NapTime napTime, long frameMillis) {
        // Moves the clock that frameMillis is measured on; the nanoTime readings after it count
        // only Update's own delay.
        SystemClock.sleep(frameMillis);
        long start = System.nanoTime();
        napTime.Update();
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void slowFramesAndTheFirstAfterAResetAreNotSlowedDown() {
        NapTime napTime = new NapTime();
        for (int frame = 0; frame < 40; frame++) {
            updateAfter(napTime, 5);
        }
        // After forty 5 ms frames, a further 5 ms frame is held back at least 15 ms.
        assertTrue(updateAfter(napTime, 5) >= 15);

        napTime.Reset();
        assertTrue(updateAfter(napTime, 5) < 10);
        for (int frame = 0; frame < 40; frame++) {
            updateAfter(napTime, 60);
        }
        assertTrue(updateAfter(napTime, 60) < 10);
    }
}
