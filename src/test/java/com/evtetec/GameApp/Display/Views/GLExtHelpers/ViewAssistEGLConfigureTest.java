/*
 * Pins which EGL config ViewAssistEGLConfigure.chooseConfig picks, by giving it a hand-built EGL10
 * in place of the device's. Each Config lists its sizes in ATTRIBUTES order, and DeviceEgl answers
 * attribute queries from that list. The choice therefore depends only on the sizes and their
 * order, with no native EGL involved.
 */
package com.evtetec.GameApp.Display.Views.GLExtHelpers;

import org.junit.Test;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ViewAssistEGLConfigureTest {
    /**
     * DeviceEgl never examines it, so any non-null display object serves.
     */
    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    /**
     * An attribute's position here is its position in each Config: Config(8, 8, 8, 8, 24, 8) has
     * alpha 8, depth 24 and stencil 8.
     */
    private static final int[] ATTRIBUTES = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE };

    /** A config as the device describes it: red, green, blue, alpha, depth and stencil sizes. */
    private static class Config extends EGLConfig {
        final int[] sizes;

        Config(int... sizes) {
            this.sizes = sizes;
        }
    }

    /** The device's EGL, offering its configs in order. (A proxy would load EGL's native library.) */
    private static class DeviceEgl implements EGL10 {
        final Config[] configs;

        DeviceEgl(Config... configs) {
            this.configs = configs;
        }

        public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] out, int size, int[] count) {
            // Ignores the requested attributes and returns every config in the order offered. With
            // a null array it copies into a throwaway one, so a call that asks only for the count
            // still gets it.
            System.arraycopy(configs, 0, out == null ? new EGLConfig[configs.length] : out, 0, configs.length);
            count[0] = configs.length;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            for (int i = 0; i < ATTRIBUTES.length; i++) {
                // Attributes outside ATTRIBUTES leave value untouched but still report success.
                if (ATTRIBUTES[i] == attribute) value[0] = ((Config) config).sizes[i];
            }
            return true;
        }

        /**
         * The rest of EGL10 only has to exist; each method returns false, null or EGL_SUCCESS.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        public int eglGetError() { return EGL10.EGL_SUCCESS; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    @Test
    public void choosesTheFirstExactColourMatchWithEnoughDepthAndStencil() {
        Config noDepth = new Config(8, 8, 8, 8, 0, 8);
        Config noAlpha = new Config(8, 8, 8, 0, 16, 8);
        Config wanted = new Config(8, 8, 8, 8, 24, 8);
        Config later = new Config(8, 8, 8, 8, 16, 8);
        // With both flags true, noDepth is refused for depth 0 and noAlpha for alpha 0. wanted is
        // the first config left, so later, which also matches, is not chosen.
        ViewAssistEGLConfigure rgba8888 = new ViewAssistEGLConfigure(ViewAssistEGLConfigure.REQUEST_FORMAT_RGBA_8888, true, true);
        assertSame(wanted, rgba8888.chooseConfig(new DeviceEgl(noDepth, noAlpha, wanted, later), DISPLAY));

        Config rgb565 = new Config(5, 6, 5, 0, 0, 0);
        // RGBA 5650 with both flags false takes the 5-6-5 config with no alpha, depth or stencil.
        // It passes over wanted, whose 8-bit channels are not an exact match.
        ViewAssistEGLConfigure rgba5650 = new ViewAssistEGLConfigure(ViewAssistEGLConfigure.REQUEST_FORMAT_RGBA_5650, false, false);
        assertSame(rgb565, rgba5650.chooseConfig(new DeviceEgl(wanted, rgb565), DISPLAY));
        // Nothing offered fits 8888 with depth and stencil, so the result is null rather than an
        // exception.
        assertNull(rgba8888.chooseConfig(new DeviceEgl(noDepth, rgb565), DISPLAY));
    }

    @Test(expected = IllegalArgumentException.class)
    public void noConfigAtAllIsRefused() {
        // With no configs at all the count is zero and chooseConfig throws
        // IllegalArgumentException, unlike the null it returns when configs exist but none fit.
        new ViewAssistEGLConfigure(ViewAssistEGLConfigure.REQUEST_FORMAT_RGBA_8888, false, false).chooseConfig(new DeviceEgl(), DISPLAY);
    }
}
