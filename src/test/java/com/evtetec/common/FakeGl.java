/*
 * Makes a GL11 proxy whose only active call is glReadPixels, which fills the ByteBuffer passed as
 * the seventh argument from a test image. The buffer must hold 4 bytes for each pixel, or put
 * overflows.
 */
package com.evtetec.common;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL11;

/** The GL device of the tests: glReadPixels gives RGBA bytes, bottom row first, as GL does. */
class FakeGl {
    /** rows holds 0xRRGGBB pixels, top row first. */
    static GL11 withPixels(final int[][] rows) {
        return (GL11) Proxy.newProxyInstance(FakeGl.class.getClassLoader(), new Class<?>[] { GL11.class }, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                ByteBuffer buffer = (ByteBuffer) args[6];
                // Rows are written last to first because GL's origin is at the bottom left. With
                // rows {{R,G},{B,W}} the buffer receives B and W, then R and G.
                for (int y = rows.length - 1; y >= 0; y--) {
                    for (int rgb : rows[y]) {
                        // Each pixel becomes R, G and B bytes plus an opaque alpha byte, and each
                        // cast keeps the low 8 bits.
                        buffer.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 0xFF);
                    }
                }
                // Rewinding sets the position back to 0, so the caller reads from the start.
                buffer.rewind();
            }
            return null;
        });
    }
}
