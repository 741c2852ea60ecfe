/*
 * Reads the pixels of a GLSurfaceView's EGL window surface into an Android Bitmap and can write a
 * Bitmap to external storage as a PNG. The constructor sets up EGL on the calling thread: it gets
 * the default display, initializes it, picks a config, creates a context and window surface, makes
 * them current, and keeps the GL11 handle. captureScreenBuffer reads through that handle and so
 * relies on the context still being current. The captured bitmap is kept in one static field
 * shared by all instances, and each new capture recycles the previous one.
 */
package com.evtetec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/***
 * OpenGL 转图片
 */
public class WMWGLUtils {

	private Context mContext;
	/**
	 * Static, so a capture from any instance recycles the bitmap an earlier capture returned;
	 * callers must stop using a returned bitmap before the next capture.
	 */
	private static Bitmap mSavedBitmap = null;
	private GLSurfaceView mGLView;
	private EGL10 egl;
	private EGLConfig config;
	private EGLSurface surface;
	private EGLDisplay display;
	private EGLContext eglContext;
	private GL11 gl;

	// 构造方法
	public WMWGLUtils(Context mContext, GLSurfaceView mGLView) {
		this.mContext = mContext;
		this.mGLView = mGLView;
		initGLFr();
	}

	// GLSurfaceView 的设置
	private void initGLFr() {
		egl = (EGL10) EGLContext.getEGL();

		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];

		egl.eglInitialize(display, version);

		// The attribute list holds only its terminator, so any config qualifies; the first one EGL
		// reports is used.
		int[] configAttribs = { EGL10.EGL_NONE };

		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];

		egl.eglChooseConfig(display, configAttribs, configs, 1, num_config);
		config = configs[0];

		eglContext = egl.eglCreateContext(display, config,
				EGL10.EGL_NO_CONTEXT, null);

		surface = egl.eglCreateWindowSurface(display, config, mGLView, null);
		// eglMakeCurrent binds the context to the calling thread, so GL calls made through gl act
		// on this surface only on that thread.
		egl.eglMakeCurrent(display, surface, surface, eglContext);

		gl = (GL11) eglContext.getGL();
	}

	// 保存图片
	protected int width;
	/**
	 * width and height keep the size of the last capture.
	 */
	protected int height;

	private void savePixels(int x, int y, int w, int h, GL10 gl) {

		if (gl != null) {
			// The lock on mContext guards only the recycle-and-clear of the shared bitmap, not the
			// assignment at the end.
			synchronized (mContext) {
				if (mSavedBitmap != null) {
					mSavedBitmap.recycle();
					mSavedBitmap = null;
				}
			}

			this.width = w;
			this.height = h;
			int size = this.width * this.height;

			// Four bytes per pixel, matching GL_RGBA with GL_UNSIGNED_BYTE.
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size * 4);
			byteBuffer.order(ByteOrder.nativeOrder());

			// 始终从原点读取像素
			gl.glReadPixels(0, 0, this.width, this.height, GL11.GL_RGBA,
					GL11.GL_UNSIGNED_BYTE, byteBuffer);

			int bitmapSource[] = new int[size];
			byteBuffer.asIntBuffer().get(bitmapSource);

			// 负步长使图像上下翻转
			Bitmap texture = Bitmap.createBitmap(this.width, this.height,
					Bitmap.Config.RGB_565);
			// The offset points at the start of the last row: with width 4 and height 3, size is
			// 12, so the first bitmap row takes entries 8 to 11, the next takes 4 to 7, and so on.
			texture.setPixels(bitmapSource, size - this.width, -this.width,
					0, 0, this.width, this.height);

			short sBuffer[] = new short[size];
			ShortBuffer sb = ShortBuffer.wrap(sBuffer);
			texture.copyPixelsToBuffer(sb);

			// 重新转换：交换红蓝通道
			for (int i = 0; i < size; ++i) {
				short v = sBuffer[i];
				// Swaps the 5-bit fields at bits 0–4 and 11–15 of each RGB_565 pixel and keeps the
				// 6-bit green field at bits 5–10; for example 0xF800 becomes 0x001F.
				sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
			}
			// copyPixelsToBuffer advanced the buffer's position, so it must be rewound before
			// copying the pixels back.
			sb.rewind();
			texture.copyPixelsFromBuffer(sb);

			mSavedBitmap = texture;
		}
	}

	// 获取图片
	public Bitmap captureScreenBuffer(int x, int y, int w, int h) {
		// When gl is null nothing is captured and the previous bitmap, or null, is returned.
		savePixels(x, y, w, h, gl);
		return mSavedBitmap;
	}

	public String saveBitmapAsPngAt(Bitmap bitmap, String dirPath,
			String imgName) {
		String picPath = null;
		try {
			File mount = Environment.getExternalStorageDirectory();
			File mFolder = new File(mount, dirPath);
			mFolder.mkdirs();
			String picName = imgName + ".png";
			// 同名文件已存在则不保存
			File imageFile = new File(mFolder, picName);
			// Returns null without writing when the file already exists, the same result as a
			// failure.
			if (imageFile.exists()) {
				return picPath;
			}

			picPath = imageFile.getAbsolutePath();
			try (FileOutputStream fos = new FileOutputStream(picPath)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			picPath = null;
		}

		return picPath;
	}
}
