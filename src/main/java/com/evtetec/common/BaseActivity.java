/*
 * Builds and initialises the two AMPS managers when the activity is created, and keeps only the
 * Doof manager in step with resume and pause; the notify methods are native and have no Java body.
 */
package com.evtetec.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * Starts the AMPS content runs and passes their results to the game engine through its native
 * notify methods.
 */
public class BaseActivity extends Activity
{
	protected DoofAssetAMPSManager mDoofAssetAMPSManager;
	protected LevelOfWeekAssetManager mLevelOfWeekAssetManager;

	public native void notifyAddFilePathToFileManager(String path);
	public native void notifyAMPSAvailability(boolean available);
	public native void notifyAMPSMemoryNeeded();
	public native void notifyAMPSDoofDownloadAvailable(long fileSize);
	public native void notifyAMPSDoofDownloadProgress(float progress);
	public native void notifyAMPSDoofDownloadFinished();
	public native void notifyAMPSDoofDownloadFailed(boolean isSocketException);
	public native void notifyAMPSDoofInitFileSystem(String path, boolean downloaded);
	public native void notifyLoWAMPSInitFileSystem(String path);
	public native void notifyLoWAMPSDownloadFinished(String path, String subDir, boolean success);
	public native void notifyLoWAMPSDownloadFailed();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must come first, because Android throws if an Activity subclass's onCreate skips the
		// superclass call.
		super.onCreate(savedInstanceState);

		// Both managers are built, each given this activity, before either is initialised.
		mDoofAssetAMPSManager = new DoofAssetAMPSManager(this);
		mLevelOfWeekAssetManager = new LevelOfWeekAssetManager(this);
		mDoofAssetAMPSManager.initializeAMPS();
		mLevelOfWeekAssetManager.initializeAMPS();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The level-of-week manager receives no resume or suspend calls.
		mDoofAssetAMPSManager.onResumeAMPS();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mDoofAssetAMPSManager.onSuspendAMPS();
	}
}
