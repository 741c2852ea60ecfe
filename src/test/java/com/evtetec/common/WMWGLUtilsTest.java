/*
 * Checks WMWGLUtils' screen-buffer capture and PNG saving without running its constructor. withGl
 * allocates the object through sun.misc.Unsafe and sets its context and GL fields by reflection,
 * and FakeGl supplies the pixels. The 2x2 image is the same as in the renderer test, so the
 * flipped rows must come out top row first.
 */
package com.evtetec.common;

import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WMWGLUtilsTest {
    /**
     * Robolectric loads EGL's classes outside its sandbox, where they need the device's native
     * library, so the EGL set-up of the constructor can't run here: the utility is made without it
     * and handed the GL its context would give.
     */
    private static WMWGLUtils withGl(int[][] screen) throws Exception {
        // theUnsafe is reached by reflection because Unsafe has no public accessor.
        // allocateInstance makes the object without running any constructor, leaving every field
        // at its default.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        WMWGLUtils utils = (WMWGLUtils) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, WMWGLUtils.class);
        set(utils, "mContext", RuntimeEnvironment.getApplication());
        set(utils, "gl", FakeGl.withPixels(screen));
        return utils;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField searches only the object's own class, so both names must be declared in
        // WMWGLUtils itself.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void capturesTheScreenAndSavesItOnceAsPng() throws Exception {
        WMWGLUtils utils = withGl(new int[][] { { 0xFF0000, 0x00FF00 }, { 0x0000FF, 0xFFFFFF } });
        // The read covers a 2x2 rectangle at the origin, matching the size of the fake image.
        Bitmap bitmap = utils.captureScreenBuffer(0, 0, 2, 2);
        assertEquals(0xFF0000, bitmap.getPixel(0, 0) & 0xFFFFFF);
        assertEquals(0x00FF00, bitmap.getPixel(1, 0) & 0xFFFFFF);
        assertEquals(0x0000FF, bitmap.getPixel(0, 1) & 0xFFFFFF);

        // The PNG goes to folder/name.png under external storage, and the absolute path is
        // returned.
        String path = utils.saveBitmapAsPngAt(bitmap, "shots", "level1");
        File png = new File(Environment.getExternalStorageDirectory(), "shots/level1.png");
        assertEquals(png.getAbsolutePath(), path);
        assertTrue(png.length() > 0);
        // A second save under the same name returns null once the file exists.
        assertNull(utils.saveBitmapAsPngAt(bitmap, "shots", "level1"));
    }
}
