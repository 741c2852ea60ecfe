/*
 * Picks an EGL framebuffer configuration for a GLSurfaceView. The constructor turns a requested
 * color format and two depth/stencil flags into exact color sizes and minimum depth and stencil
 * sizes. chooseConfig then asks EGL for every config with at least 4 red, green and blue bits,
 * optionally traces each one, and SelectNearestMatch returns the first whose color sizes match
 * exactly and whose depth and stencil meet the minimums. The minimum attribute list is a static
 * array rebuilt by every constructor, so all instances share it, but its contents do not depend on
 * any argument.
 */
package com.evtetec.GameApp.Display.Views.GLExtHelpers;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewAssistEGLConfigure implements GLSurfaceView.EGLConfigChooser
 {
	
	/**
	 * Values for the constructor's requestedRGBAFormat; any other value falls back to 4/4/4/0
	 * bits.
	 */
	public static final int REQUEST_FORMAT_RGBA_8888		= 0;
	public static final int REQUEST_FORMAT_RGBA_5650		= 1;
	
	private static final boolean DBG_DUMP_DEVICE_CONFIGS	= false;
	
	private static final boolean ENABLE_GLES2				= false;
	private static final int EGL_OPENGL_ES2_BIT				= 4;
	
	private static final int BITS_StencilBuffer_NONE				= 0;
	private static final int BITS_StencilBuffer_PREFER				= 8;
	private static final int BITS_StencilBuffer_MIN					= 4;
	
	private static final int BITS_DepthBuffer_NONE					= 0;
	private static final int BITS_DepthBuffer_PREFER				= 16;
	private static final int BITS_DepthBuffer_MIN					= 4;
	

	private static final int[] BITS_RGBA_8888						= new int[] { 8, 8, 8, 8 };
	private static final int[] BITS_RGBA_5650						= new int[] { 5, 6, 5, 0 };
	private static final int[] BITS_RGBA_MIN						= new int[] { 4, 4, 4, 0 };
	
	
	/**
	 * EGL attribute list ending in EGL_NONE and passed to eglChooseConfig; it requests only
	 * minimum red, green and blue sizes, leaving alpha, depth and stencil filtering to
	 * SelectNearestMatch.
	 */
	private static int[] configAttribsWalaberMinSpec;
	
	
	/**
	 * Exact R, G, B, A bit counts a config must have; the starting values are always replaced in
	 * the constructor, since every switch branch copies a full four-entry table.
	 */
	private int[] bitsRGBA = new int[] { 4, 4, 4, 4 };
	/**
	 * Minimum depth and stencil bits; 0 when the matching constructor flag is false, which lets
	 * every config pass that test.
	 */
	private int bitsDepthTest = 4;
	private int bitsStencil = 4;
	
	
	
	private final Logger log	 = LoggerFactory.getLogger(this.getClass());
	
	
	
	public ViewAssistEGLConfigure(int requestedRGBAFormat, boolean refinedDepthBuffer, boolean refinedStencilBuffer)
	 {
		log.trace("Customized Configuration Activated");
		
		switch(requestedRGBAFormat)
		 {
			case REQUEST_FORMAT_RGBA_8888:
				for(int iterRGBA = 0; iterRGBA < bitsRGBA.length; iterRGBA++)
					bitsRGBA[iterRGBA] = BITS_RGBA_8888[iterRGBA];
				break;
				
			case REQUEST_FORMAT_RGBA_5650:
				for(int iterRGBA = 0; iterRGBA < bitsRGBA.length; iterRGBA++)
					bitsRGBA[iterRGBA] = BITS_RGBA_5650[iterRGBA];
				break;
			
			default:
				for(int iterRGBA = 0; iterRGBA < bitsRGBA.length; iterRGBA++)
					bitsRGBA[iterRGBA] = BITS_RGBA_MIN[iterRGBA];
		 }
		
		// Example: (REQUEST_FORMAT_RGBA_5650, true, false) gives colors 5/6/5/0, depth at least 16
		// and stencil at least 0.
		if(refinedDepthBuffer != false)
			bitsDepthTest = BITS_DepthBuffer_PREFER;
		else
			bitsDepthTest = BITS_DepthBuffer_NONE;
	
		if(refinedStencilBuffer != false)
			bitsStencil = BITS_StencilBuffer_PREFER;
		else
			bitsStencil = BITS_StencilBuffer_NONE;
		
		configAttribsWalaberMinSpec = new int[] 
		 {
        	EGL10.EGL_RED_SIZE, BITS_RGBA_MIN[0],
			EGL10.EGL_GREEN_SIZE, BITS_RGBA_MIN[1],
			EGL10.EGL_BLUE_SIZE, BITS_RGBA_MIN[2],
			EGL10.EGL_NONE
		 };
	 }
	
	
	private void DBG_DumpConfigSingle(EGL10 egl, EGLDisplay surface, EGLConfig config)
	 {
		// The attribute codes here and the names in dumpAtttribNameList are parallel arrays
		// matched by index; adding or removing an entry in one without the other mislabels every
		// later line or overruns the name array.
		int[] dumpAttributeList	= new int[] 
		 {
			EGL10.EGL_BUFFER_SIZE,
			EGL10.EGL_ALPHA_SIZE,
			EGL10.EGL_BLUE_SIZE,
			EGL10.EGL_GREEN_SIZE,
			EGL10.EGL_RED_SIZE,
			EGL10.EGL_DEPTH_SIZE,
			EGL10.EGL_STENCIL_SIZE,
			EGL10.EGL_CONFIG_CAVEAT,
			EGL10.EGL_CONFIG_ID,
			EGL10.EGL_LEVEL,
			EGL10.EGL_MAX_PBUFFER_HEIGHT,
			EGL10.EGL_MAX_PBUFFER_PIXELS,
			EGL10.EGL_MAX_PBUFFER_WIDTH,
			EGL10.EGL_NATIVE_RENDERABLE,
			EGL10.EGL_NATIVE_VISUAL_ID,
			EGL10.EGL_NATIVE_VISUAL_TYPE,
			0x3030,		// EGL_PRESERVED_RESOURCES, not defined in Android's EGL10
			EGL10.EGL_SAMPLES,
			EGL10.EGL_SAMPLE_BUFFERS,
			EGL10.EGL_SURFACE_TYPE,
			EGL10.EGL_TRANSPARENT_TYPE,
			EGL10.EGL_TRANSPARENT_RED_VALUE,
			EGL10.EGL_TRANSPARENT_GREEN_VALUE,
			EGL10.EGL_TRANSPARENT_BLUE_VALUE,
			0x3039,		// EGL_BIND_TO_TEXTURE_RGB, not defined in Android's EGL10
			0x303A,		// EGL_BIND_TO_TEXTURE_RGBA, not defined in Android's EGL10
			0x303B,		// EGL_MIN_SWAP_INTERVAL, not defined in Android's EGL10
			0x303C,		// EGL_MAX_SWAP_INTERVAL, not defined in Android's EGL10
			EGL10.EGL_LUMINANCE_SIZE,
			EGL10.EGL_ALPHA_MASK_SIZE,
			EGL10.EGL_COLOR_BUFFER_TYPE,
			EGL10.EGL_RENDERABLE_TYPE,
			0x3042		// EGL_CONFORMANT, not defined in EGL10
	    };
		
		String[] dumpAtttribNameList = new String[] 
		 {
		    "EGL_BUFFER_SIZE"				,
		    "EGL_ALPHA_SIZE"				,
		    "EGL_BLUE_SIZE"					,
		    "EGL_GREEN_SIZE"				,
		    "EGL_RED_SIZE"					,
		    "EGL_DEPTH_SIZE"				,
		    "EGL_STENCIL_SIZE"				,
		    "EGL_CONFIG_CAVEAT"				,
		    "EGL_CONFIG_ID"					,
		    "EGL_LEVEL"						,
		    "EGL_MAX_PBUFFER_HEIGHT"		,
		    "EGL_MAX_PBUFFER_PIXELS"		,
		    "EGL_MAX_PBUFFER_WIDTH"			,
		    "EGL_NATIVE_RENDERABLE"			,
		    "EGL_NATIVE_VISUAL_ID"			,
		    "EGL_NATIVE_VISUAL_TYPE"		,
		    "EGL_PRESERVED_RESOURCES"		,
		    "EGL_SAMPLES"					,
		    "EGL_SAMPLE_BUFFERS"			,
		    "EGL_SURFACE_TYPE"				,
		    "EGL_TRANSPARENT_TYPE"			,
		    "EGL_TRANSPARENT_RED_VALUE"		,
		    "EGL_TRANSPARENT_GREEN_VALUE"	,
		    "EGL_TRANSPARENT_BLUE_VALUE"	,
		    "EGL_BIND_TO_TEXTURE_RGB"		,
		    "EGL_BIND_TO_TEXTURE_RGBA"		,
		    "EGL_MIN_SWAP_INTERVAL"			,
		    "EGL_MAX_SWAP_INTERVAL"			,
	      	"EGL_LUMINANCE_SIZE"			,
	      	"EGL_ALPHA_MASK_SIZE"			,
	      	"EGL_COLOR_BUFFER_TYPE"			,
	      	"EGL_RENDERABLE_TYPE"			,
	      	"EGL_CONFORMANT"
		 };
		
		
		StringBuilder configSB	= new StringBuilder();
		int[] valHelper			= new int[1];
		final int aaLen			= dumpAttributeList.length;
		int targetAttrib;
		String targetName;

		for(int iterAttrib = 0; iterAttrib < aaLen; iterAttrib++)
		 {
			targetAttrib	= dumpAttributeList[iterAttrib];
			targetName		= dumpAtttribNameList[iterAttrib];
			
			// On a failed query the EGL error state is read until it reports EGL_SUCCESS, so the
			// error does not linger into later EGL calls; that attribute is left out of the dump.
			if(egl.eglGetConfigAttrib(surface, config, targetAttrib, valHelper))
				configSB.append(String.format("  %s: \t%d\n", targetName, valHelper[0]));
			else
			 {
				// Drain the pending EGL errors
				while (egl.eglGetError() != EGL10.EGL_SUCCESS);
			 }
		 }
		
		log.trace(configSB.toString());
	 }
	
	
	private void DBG_DumpConfigs(EGL10 egl, EGLDisplay surface, EGLConfig[] configPool)
	 {
		// Returns before any per-config query when trace logging is off, since each config costs
		// over thirty eglGetConfigAttrib calls.
		if(log.isTraceEnabled() == false)
			return;
		
		final int aaLen = configPool.length;
		
		
		log.trace("~~~~ Dumping OGL Device Configurations ~~~~");
		log.trace(String.format("Found %d configurations", aaLen));

		for(int iterConf = 0; iterConf < aaLen; iterConf++)
		 {
			log.trace(String.format("Configuration %d:", iterConf));
			DBG_DumpConfigSingle(egl, surface, configPool[iterConf]);
		 }
		
		log.trace("~~~~ End OGL Device Configurations ~~~~\n");
	 }
	
	
	
	/**
	 * Reads one attribute through a one-element out array; returns defaultValue when
	 * eglGetConfigAttrib reports failure.
	 */
	private int FindConfigAttrib(EGL10 egl, EGLDisplay surface, EGLConfig config, int attribute, int defaultValue)
	 {
		int[] valHelper = new int[1];
		if(egl.eglGetConfigAttrib(surface, config, attribute, valHelper))
		 {
			return(valHelper[0]);
		 }
		
		return(defaultValue);
	 }
	
	
	private EGLConfig SelectNearestMatch(EGL10 egl, EGLDisplay surface, EGLConfig[] configPool)
	 {
		EGLConfig chosenConfig		= null;
		final int aaLen				= configPool.length;
		EGLConfig iterConfig;
		
		int minDepthTest = bitsDepthTest;
		int minStencil = bitsStencil;
		
		int filterLevelDepth;
		int filterLevelStencil;
		
		int targColorR;
		int targColorG;
		int targColorB;
		int targColorA;
		
		
		for(int iterConf = 0; iterConf < aaLen; iterConf++)
		 {
			iterConfig = configPool[iterConf];
			
			// A failed depth or stencil query defaults to the required minimum, so that test
			// passes; a failed color query gives 0 and so matches only a requested size of 0.
			filterLevelDepth = FindConfigAttrib(egl, surface, iterConfig, EGL10.EGL_DEPTH_SIZE, bitsDepthTest);
			filterLevelStencil = FindConfigAttrib(egl, surface, iterConfig, EGL10.EGL_STENCIL_SIZE, bitsStencil);
			
			// Example with RGBA_8888 and both flags set: a config with depth 24, stencil 8 and
			// colors 8/8/8/8 is taken; one with depth 16 and stencil 0 fails the stencil test and
			// is skipped.
			if((filterLevelDepth >= minDepthTest) && (filterLevelStencil >= minStencil))
			 {
				targColorR = FindConfigAttrib(egl, surface, iterConfig, EGL10.EGL_RED_SIZE, 0);
				targColorG = FindConfigAttrib(egl, surface, iterConfig, EGL10.EGL_GREEN_SIZE, 0);
				targColorB = FindConfigAttrib(egl, surface, iterConfig, EGL10.EGL_BLUE_SIZE, 0);
				targColorA = FindConfigAttrib(egl, surface, iterConfig, EGL10.EGL_ALPHA_SIZE, 0);
				
				// The color format must match exactly
				if((targColorR == bitsRGBA[0]) && (targColorG == bitsRGBA[1]) && (targColorB == bitsRGBA[2]) && (targColorA == bitsRGBA[3]))
				 {
					// The first match in the order EGL returned wins; later configs are not
					// examined.
					chosenConfig	= iterConfig;
					break;
				 }
			 }			
		 }
		
		// With no match the method returns null, which chooseConfig passes straight back to its
		// caller.
		if(chosenConfig == null)
			log.warn("Unable to locate a desireable OGL configuration spec");
		
		return(chosenConfig);
	 }
	
	
	
	
	
	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	 {
		log.trace("Searching for 'best fit' config");
		
		
		// Acquire configuration acquisition candidate pool
		int[] numOfPossConfigs		= new int[1];
		
		// Two-pass query: the first call with a null array only fills numOfPossConfigs with the
		// count, the second fills an array of exactly that size.
		egl.eglChooseConfig(display, configAttribsWalaberMinSpec, null, 0, numOfPossConfigs);
		int poolCount				= numOfPossConfigs[0];
		
		// When no config meets even the 4/4/4 color minimum this throws instead of returning null.
		if(poolCount <= 0)
		 {
			log.error("Failed to locate suitable OGL Context configuration info");
			throw new IllegalArgumentException("No configs match configSpec");
		 }
		
		EGLConfig[] configPool		= new EGLConfig[poolCount];
				
		egl.eglChooseConfig(display, configAttribsWalaberMinSpec, configPool, poolCount, numOfPossConfigs);
		
		
		// The dump runs only when the constant DBG_DUMP_DEVICE_CONFIGS is set to true, and even
		// then only with trace logging on.
		if(DBG_DUMP_DEVICE_CONFIGS)
			DBG_DumpConfigs(egl, display, configPool);
		
		// Process the configs, searching down for the most desirable configuration available
		EGLConfig theChosenOne		= SelectNearestMatch(egl, display, configPool);
		
		return(theChosenOne);
	 }
	
 }
