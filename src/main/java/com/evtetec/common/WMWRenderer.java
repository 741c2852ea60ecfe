/*
 * Bridges Android's GLSurfaceView rendering callbacks to a native engine, and adds screen capture
 * and storage helpers. The GL thread calls onSurfaceCreated, then onSurfaceChanged, then
 * onDrawFrame repeatedly. The first creation initialises the engine with package and data paths
 * and later ones reload context data; the first size change goes to rendererResized and later ones
 * to notifyScreenResized. A capture is requested from another thread by setting the shared
 * willCapture flag, and the next onDrawFrame reads the framebuffer into mSavedBitmap, writes a
 * JPEG to external storage and sets error on failure, which getBitmapScreenCaptured polls for.
 */
package com.evtetec.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.evtetec.GameApp.Activities.Info.AppPackageInfo;
import com.evtetec.GameApp.Activities.Info.StorageLocations;
import com.evtetec.GameApp.Display.Views.NapTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMWRenderer implements GLSurfaceView.Renderer {
	private NapTime m_napTime = new NapTime();
    /**
     * The private native methods are called by the GL callbacks below on the rendering thread.
     */
    private native void rendererDrawFrame();
    private native void rendererInit(String inAppExpansionFilename, String inAppDataDirectory, Context context, String inSkuID, float iDisplayDensity);
    private native void rendererResized(int x, int y);
    private native void rendererReloadContextData(boolean doNotshowLoadingScreen);
    private native void jniRendererSplitFrameUpdate();
    private native void jniRendererSplitFrameDraw();
    private native void notifyScreenResized(int x, int y);
    
    /**
     * WMWView calls these touch methods with positions already divided by the view size, so they
     * range from 0 to 1.
     */
    public native void rendererTouchBegan(int count, float[] x, float[] y, int[] ids );
    public native void rendererTouchMoved(int count, float[] x, float[] y, float[] xLast, float[] yLast, int[] ids );
    public native void rendererTouchEnded(int count, float[] x, float[] y, int[] ids );
    
    private final Logger log = LoggerFactory.getLogger(getClass());

	private Context _context;

	/**
	 * Static, so the first-resize choice in onSurfaceChanged is made once per process, not once
	 * per renderer instance.
	 */
	private static boolean _rendererInicialised = false;

	/**
	 * Static like _rendererInicialised: once the engine has been initialised in this process,
	 * every later surface creation reloads context data instead of calling rendererInit again.
	 */
	private static boolean		_alreadyStarted = false;
	protected boolean _useExternalStorage = true;
	private float displayDensity;
    /**
     * Last surface size from onSurfaceChanged; ScreenCaptureThread reads exactly this area, so a
     * capture before the first size change has no pixels to read.
     */
    private int width;
    private int height;
    
    /**
     * Set when a capture fails and polled by getBitmapScreenCaptured; volatile because it is
     * written on the rendering thread and read on the requesting thread.
     */
    private volatile boolean error = false;

	private static final boolean ENABLE_UPDATE_SPLIT = false;
	
	/**
	 * Result of the latest capture, shared across instances; it is recycled and cleared whenever a
	 * new capture is requested, so callers must not keep using an older bitmap after that.
	 */
	public static volatile Bitmap mSavedBitmap;
	
	private volatile boolean shouldDraw = true;
	
    public WMWRenderer(Context context, float inDisplayDensity)
    {
        _context = context;
        displayDensity = inDisplayDensity;
    }

    public void onDrawFrame(GL10 gl)
    {
		// Update time and draw/render based on event
     	m_napTime.Update();
    	// stopDrawing holds the engine's drawing until startDrawing.
    	if (shouldDraw)
    		rendererDrawFrame();
    	
    	// The flag is cleared under the same lock the requesters use, before the capture runs, so
    	// a request made during this capture stays set for the next frame.
    	if (willCapture) {
    		synchronized (_context) {
    			willCapture = false;
    		}
    		// run() is called directly rather than start(), so the pixels are read on the
    		// rendering thread, where the GL context is current, right after this frame was drawn.
    		new ScreenCaptureThread(gl).run();
    	}
   }

    public void onSurfaceChanged(GL10 gl, int w, int h)
    {

    	// The first size change goes to rendererResized and every later one to
    	// notifyScreenResized; both paths record width and height for screen capture.
    	if (! _rendererInicialised) {
    		_rendererInicialised = true;
    		rendererResized(w, h);
            width = w;
            height = h;
    		
    	} else {
    		notifyScreenResized(w,h);
    		width = w;
            height = h;
    	}
    	
    	
   }

    /**
     * Copies inputs to targets in 1024-byte chunks and returns true only if both files opened and
     * every write finished; a missing source or unwritable target is printed and yields false, and
     * try-with-resources closes both streams even when a write fails.
     */
    private boolean copyfile(Context context, String inputs, String targets){

        boolean isSuccess = false;
        try {
        	File inputFile = new File(inputs);
        	File outputFile =new File(targets);
        	                                                   
        	try (InputStream in = new FileInputStream(inputFile);
                    OutputStream out = new FileOutputStream(outputFile)) {
                int size = 0;
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, which ends the loop.
                while ((size = in.read(buffer)) > 0) {
                    out.write(buffer, 0, size);
                }
            }

            isSuccess = true;

            log.trace("***file copied: " + targets);
            
        } catch (FileNotFoundException fnfe1) {
        	isSuccess = false;
        	fnfe1.printStackTrace();
        } catch (IOException e) {
        	isSuccess = false;
			e.printStackTrace();
        }

        return isSuccess;
    }
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    	log.trace("Surface Created!!!");
        m_napTime.Reset();

        // GLSurfaceView calls onSurfaceCreated again when its EGL context is recreated, which
        // loses GL resources, so later calls reload context data rather than initialising the
        // engine again.
        if(_alreadyStarted)
        {
            // Always false here; it is only passed through and logged.
            boolean doNotshowLoadingScreen = false;
            Log.i("WMM", "doNotshowLoadingScreen: "+doNotshowLoadingScreen);
            rendererReloadContextData(doNotshowLoadingScreen);
        }
        else
        {
            _alreadyStarted = true;
            
            AppPackageInfo appPackageInfo = AppPackageInfo.GetPkgInfo();
            
            StorageLocations storageLocInfo = appPackageInfo.GetStorageLocationInfo();

    		String packageFilename		= storageLocInfo.AppDataPath_PackageFilename();
    		String privateDataDirectory = storageLocInfo.AppDataPath_PrivateDir();

    		String skuId = appPackageInfo.GetSkuIdAsString();
    		rendererInit(packageFilename, privateDataDirectory, _context, skuId, displayDensity);
    		
        }

    }

    /**
     * True only when the state is MEDIA_MOUNTED; read-only, removed or unmounted media give false.
     */
    public static boolean isStorageAvailable() {

        boolean isAvailable = false;
        String externalStorageState = android.os.Environment.getExternalStorageState();

        if (android.os.Environment.MEDIA_MOUNTED.equals(externalStorageState)){

            isAvailable = true;

        }
        return isAvailable;

    }

    /**
     * Returns an empty string, not null, when external storage is not mounted, so callers must
     * check for that before building paths from it.
     */
    public static String getRootPath() {

        String rootPath = "";

        if (isStorageAvailable()) {

            File rootFile = android.os.Environment.getExternalStorageDirectory();
            rootPath = rootFile.getPath();

        }

        return rootPath;

    }
    
    /**
     * Returns 0 when storage is not mounted. Both factors are widened to long before multiplying:
     * 1,000,000 free blocks of 4096 bytes give 4,096,000,000, which is beyond the int range.
     */
    public static long getFreeSpaceSize() {

        long freeSpaceSize = 0;

        if (isStorageAvailable()) {

            File rootFile = android.os.Environment.getExternalStorageDirectory();

            if (rootFile != null) {

                StatFs stat = new StatFs(rootFile.getPath());
                int notBusyBlocks = stat.getAvailableBlocks();
                int sizeOfBlock = stat.getBlockSize();
                freeSpaceSize = (long)notBusyBlocks * (long)sizeOfBlock;

            }

        }

        return freeSpaceSize;

    }
    
    /**
     * Returns filesDir plus /data/ in every case. If that directory already holds files they are
     * only logged; otherwise each file whose name contains .db in external
     * Android/data/<packagePath>/files is copied into it. Any exception is caught and printed, so
     * the path is returned even when moving fails.
     */
    @Deprecated
	public String getAppDataPath(final String packagePath) {
		String internalPath = null;
		String sdCardPath = android.os.Environment.getExternalStorageDirectory().getPath();
		String filePath = sdCardPath+"/Android/data/" +packagePath+ "/files";
		internalPath = _context.getFilesDir().toString();
		internalPath = internalPath+"/data/";
		File internalStorageDir = new File(internalPath);
		// When the internal directory is non-empty the external directory is never read, so the
		// move runs only while the internal one is empty or missing.
		if(internalStorageDir.exists() && internalStorageDir.listFiles().length>0) {
			File[] internalFiles = internalStorageDir.listFiles();
			log.trace("***internalFiles exist: "+internalPath +" count: " +internalStorageDir.listFiles().length);
			 for (int i=0; i<internalFiles.length; i++) {
				 String tmpFile = internalFiles[i].getAbsolutePath();
	             log.trace("***internalfile exists: "+tmpFile);
	         }
			 
		} else {
			try {
				log.trace("***filePath: "+filePath);
				File storageDir = new File(filePath);
				File[] files = storageDir.listFiles();
				
				if(storageDir.exists()) {
					log.trace("***Dir exists: "+filePath);
					if(files.length>0) {
						for (int i=0; i<files.length; i++) {
							String tmpFile = files[i].getAbsolutePath();
				             String tmpFileName = files[i].getName();
				             // Move database files from external storage into the internal data directory
				             if(tmpFileName.contains(".db")) {
				            	 File storageInternalDir = new File(internalPath);
				            	 boolean isSuccess = false;
				            	 // A directory that cannot be created skips the copy and leaves
				            	 // the file in external storage.
				            	 if(!storageInternalDir.exists()){
				            		 isSuccess = storageInternalDir.mkdirs();
				                 } else {
				                	 isSuccess = true;
				                 }
				                 if (isSuccess) {
				                	boolean fileCopied = copyfile(_context, tmpFile, internalPath+tmpFileName);
				                	// The original goes only once its copy is complete.
				                	if (fileCopied)
				                		files[i].delete();
				                   }
				             }
				         }
					} else {
						log.trace("***no file exists");
					}
				} else {
					log.trace("***no dir exists");
				}
			} catch (Exception e) {
	             e.printStackTrace();
	         }
		}

		return internalPath;
	}
	    
    /**
     * Static request flag shared by requesters and onDrawFrame; requesters and onDrawFrame's
     * clearing hold the _context lock, while onDrawFrame's first check reads it without one.
     */
    private static boolean willCapture = false;
    /**
     * Requests a capture, then polls until onDrawFrame stores the new bitmap or sets error, and
     * returns the bitmap, null on error. The capture runs on the rendering thread, so calling this
     * from that thread would never return, and while no frame is drawn the wait continues.
     */
    public Bitmap getBitmapScreenCaptured() {
    	synchronized (_context) {
			// The old bitmap is recycled and cleared first so the loop below waits for a fresh one
			// instead of returning the previous capture.
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}
			// Cleared before the request, so an error the capture reports is not lost.
			error = false;
			willCapture = true;
		}
		while(mSavedBitmap == null) {
			if(error) {
				break;
			}
		}
        return mSavedBitmap;
    }
    class ScreenCaptureThread extends Thread {
    	private GL10 gl;
    	public ScreenCaptureThread(GL10 gl) {
    		this.gl = gl;
    	}
		@Override
		public void run() {
			savePixels(0, 0, width, height, gl);
		}
    }
    /**
     * Same request as getBitmapScreenCaptured but returns at once; the result appears in
     * mSavedBitmap after the next drawn frame.
     */
    public void screenCaptured() {
		synchronized (_context) {
			if (mSavedBitmap != null) {
				mSavedBitmap.recycle();
				mSavedBitmap = null;
			}
			error = false;
			willCapture = true;
		}
    }
    
    
    
	private void savePixels(int x, int y, int w, int h, GL10 mGl) {
		//the red and blue components are inverted and loaded to a bitmap correctly by flipping the red and blue byte order
		if (mGl == null) {
			error = true;
		} else {
			synchronized (this) {
				if (mSavedBitmap != null) {
					mSavedBitmap.recycle();
					mSavedBitmap = null;
				}
			}
			
			try {
				int size = w * h;
				// Four bytes per RGBA pixel; a direct buffer is used because glReadPixels writes
				// into native memory.
				ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
				bb.order(ByteOrder.nativeOrder());
				mGl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);
				int pixelsBuffer[] = new int[size];
				IntBuffer ib = bb.asIntBuffer();
				ib.get(pixelsBuffer);
				bb = null;
				ib = null;

				Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
				// GL rows start at the bottom, so reading begins at the last row (offset size - w)
				// with a negative stride, flipping the image vertically: for w = 4 and h = 3 the
				// top bitmap row takes ints 8 to 11, the next ints 4 to 7.
				bitmap.setPixels(pixelsBuffer, size - w, -w, 0, 0, w, h);
				pixelsBuffer = null;

				short sBuffer[] = new short[size];
				ShortBuffer sb = ShortBuffer.wrap(sBuffer);
				bitmap.copyPixelsToBuffer(sb);

				for (int i = 0; i < size; ++i) {
					short v = sBuffer[i];
			  		// In RGB_565 bits 11 to 15, 5 to 10 and 0 to 4 hold the three channels; this
			  		// swaps the two 5-bit fields and keeps the middle one, so 0xF800 becomes
			  		// 0x001F.
			  		sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
				}

				// copyPixelsToBuffer left the position at the end, so without the rewind
				// copyPixelsFromBuffer would have no pixels left to read.
				sb.rewind();
				bitmap.copyPixelsFromBuffer(sb);
				sBuffer = null;
				sb = null;
				// Published before the JPEG is written, so a waiting getBitmapScreenCaptured can
				// return as soon as this runs; failures while saving do not clear it.
				mSavedBitmap = bitmap;
				try {
					String rootPath = Environment.getExternalStorageDirectory().getPath();
					
					// if externel card not available, return
					if (!new File(rootPath).exists()) {
						// A missing storage root sets error but leaves mSavedBitmap in place.
						error = true;
					}
					else
					{
						// if file exist, update it
						String screenShotStoragePath = rootPath +  "/screenshot.jpg";
						File fileScreenShot = new File(screenShotStoragePath);
						// An existing screenshot is replaced, so only the latest capture is kept
						// on disk.
						if (fileScreenShot.exists()) {
							fileScreenShot.delete();
						}
						
						log.trace("**screenshot SAVED at " + rootPath +  "/screenshot.jpg");
						
						try (FileOutputStream fos = new FileOutputStream(rootPath +  "/screenshot.jpg")) {
							// Quality 100 is the highest JPEG setting; the image keeps the full
							// captured width and height.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				// A failure while reading or converting pixels sets error with mSavedBitmap still
				// null, so a waiting getBitmapScreenCaptured returns null.
				error = true;
				e.printStackTrace();
			}
		}
	}

	public void startDrawing() {
		this.shouldDraw = true;
	}

	/**
	 * shouldDraw is volatile, so a change made on another thread is seen by the next onDrawFrame.
	 */
	public void stopDrawing() {
		this.shouldDraw = false;
	}
}
