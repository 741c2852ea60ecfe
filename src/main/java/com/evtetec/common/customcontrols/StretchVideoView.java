/*
 * A VideoView that fits its measured size to a stored screen width and height. onMeasure lets the
 * superclass measure first, then acts on the scale mode. In SCALE_TO_FILL mode, the default, it
 * shrinks the size offered by the measure specs along one axis to match the screen's aspect ratio
 * and sets that as the measured dimension. ASPECT_FILL derives the same fitted size and its
 * reduced ratio but only logs them.
 */
package com.evtetec.common.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import com.evtetec.common.utils.MathUtil;

public class StretchVideoView extends VideoView { 
	private static String TAG = "StretchVideoView";

	private enum Mode {
		ASPECT_FILL,
		SCALE_TO_FILL
	}

	/**
	 * Defaults to SCALE_TO_FILL; only the six-argument constructor changes it.
	 */
	private Mode scaleMode = Mode.SCALE_TO_FILL;

	/**
	 * Stays zero with the AttributeSet constructors; zero turns off the aspect correction and
	 * becomes the fallback size for an unspecified measure spec.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private int mVideoRatioX;
	private int mVideoRatioY;

	/**
	 * StretchVideoView with current screen width and height.
	 * @param context
	 * @param width Screen width
	 * @param height Screen height
	 */
	public StretchVideoView(Context context, int width, int height) {
		super(context);

		mScreenWidth = width;
		mScreenHeight = height;
	}

	/**
	 * StretchVideoView with current screen width and height, plus video ratio.
	 * @param context
	 * @param screenWidth Screen width
	 * @param screenHeight Screen height
	 * @param videoRatioX Ratio of the X coordinate of the video size.
	 * @param videoRatioY Ratio of the Y coordinate of the video size.
	 */
	public StretchVideoView(Context context, int screenWidth, int screenHeight, int videoRatioX, int videoRatioY, Mode scaleMode) {
		super(context);

		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mVideoRatioX = videoRatioX;
		mVideoRatioY = videoRatioY;
		this.scaleMode = scaleMode;
	}

	public StretchVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StretchVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void aspectFill(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(mScreenWidth, widthMeasureSpec);
		int height = getDefaultSize(mScreenHeight, heightMeasureSpec);

		if (mScreenWidth > 0 && mScreenHeight > 0) {
			if (mScreenWidth * height > mScreenHeight * width) {
				Log.i(TAG, "image too tall, correcting");
				height = (width * mScreenHeight) / mScreenWidth;
			} else if (mScreenWidth * height < mScreenHeight * width) {
				Log.i(TAG, "image too wide, correcting");
				width = (height * mScreenWidth) / mScreenHeight;
			} else {
				Log.i(TAG, "aspect ratio is correct: " + width + "/" + height + "=" + mScreenWidth + "/" + mScreenHeight);
			}
		}

		Log.i(TAG, "screen size: " + width + "x" + height);

		// Divides the fitted size by the value MathUtil.determineGcd returns for it; these results
		// and the LCM below are only logged.
		int gcd = MathUtil.determineGcd(width, height);
		Log.i(TAG, "gcd: " + gcd);
		int screenRatioX = width/gcd;
		int screenRatioY = height/gcd;

		Log.i(TAG, "screenRatio: " + screenRatioX + ":" + screenRatioY);

		int lcm = MathUtil.determineLCM(screenRatioX, screenRatioY);
		Log.i(TAG, "lcm: " + lcm);
		Log.i(TAG, "setting size: " + width + "x" + height);
	}

	private void scaleToFill(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize takes the spec's size for EXACTLY or AT_MOST and uses the stored screen
		// dimension only when the spec is UNSPECIFIED.
		int width = getDefaultSize(mScreenWidth, widthMeasureSpec);
		int height = getDefaultSize(mScreenHeight, heightMeasureSpec);
		if (mScreenWidth > 0 && mScreenHeight > 0) {
			// Cross-multiplying compares the two ratios without division; e.g. a 1920x1080 screen
			// with a 1000x1000 spec is too tall, so height becomes 1000*1080/1920 = 562 after
			// integer truncation.
			if (mScreenWidth * height > mScreenHeight * width) {
				Log.i(TAG, "image too tall, correcting");
				height = (width * mScreenHeight) / mScreenWidth;
			} else if (mScreenWidth * height < mScreenHeight * width) {
				Log.i(TAG, "image too wide, correcting");
				width = (height * mScreenWidth) / mScreenHeight;
			} else {
				Log.i(TAG, "aspect ratio is correct: " + width + "/" + height + "=" + mScreenWidth + "/" + mScreenHeight);
			}
		}
		Log.i(TAG, "setting size: " + width + "x" + height);
		// Widen the measured width by a fixed 40 pixels
		setMeasuredDimension(width + 40, height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Runs first so VideoView does its own measuring; scaleToFill then overwrites that
		// measured dimension, while aspectFill leaves it as set here.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		Log.i(TAG, "onMeasure");

		if (scaleMode == Mode.ASPECT_FILL) {
			aspectFill(widthMeasureSpec, heightMeasureSpec);
		}
		else if (scaleMode == Mode.SCALE_TO_FILL) {
			scaleToFill(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
