/*
 * Keeps one localized voice-over asset in sync with a server catalog through DMOAssetManager.
 * initializeAMPS builds the manager, restores the saved local catalog and requests the server
 * list. The manager then calls back into assetManagerServerListDidFinishLoading, which picks the
 * asset named currentAssetName and downloads it when needed, and into the download callbacks,
 * which report to BaseActivity. The ampsVoOnProcessing and ampsVoErrorFound flags are shared by
 * all these paths, and the error flag is persisted so onResumeAMPS can retry after a restart. The
 * BaseActivity constructor must be used, and loadSavedLocale should run before initializeAMPS so
 * that currentAssetName is set.
 */
package com.evtetec.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.zalmevia.ampslib.DMOAsset;
import com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.zalmevia.ampslib.DMOAssetManager;
import com.zalmevia.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class VOAssetAMPSManager implements DMOAssetDownloaderDelegateProtocol,
		DMOAssetManagerDelegateProtocol {

	public static String locVOFolderName = "Localized_VO";

	public static String locVOAssetName = "LocalizedVO-";

	private static String appName = "wheresmyperry-vo";

	private static String locale = "ge";

	private static String quality = "hq";

	private static String AMPS_VO_ERRORS = "amps_vo_errors";

	private static String AMPS_VO_LOCALE = "amps_vo_locale";

	private static String TAG = "WMW-LOW-AMPS";

	private static String AMPS_TIMESTAMP_LAST_UPDATED = "AMPS_TIMESTAMP_LAST_UPDATED";

	/**
	 * Static, so it is shared by every instance; it is compared case-insensitively with server and
	 * local asset names to choose the one asset this class manages.
	 */
	public static String currentAssetName = "";

	private DMOAssetManager dam;

	private String appVersion = "";

	private String device = "iphone";

	private String screenSize = "0320x0480";

	/**
	 * Begins with a slash because it is appended directly to docsDir.
	 */
	private static String catalogFileName = "/localAmpsCatalog.catalog";

	private boolean didFilePathSetup = false;

	private BaseActivity mBaseActivity;

	public String docsDir = "/";

	/**
	 * True when no saved catalog could be restored; it is passed to the catalog download call,
	 * which builds the catalog afresh.
	 */
	private boolean buildCatalog = true;

	private boolean hasAssetsToDownload = false;

	private boolean ampsVoErrorFound = false;

	/**
	 * Guards against starting a second catalog request while one is still running.
	 */
	private boolean ampsVoOnProcessing = false;

	/**
	 * Last whole percentage forwarded to the activity, used to throttle progress updates.
	 */
	int oldPercent = 0;

	public VOAssetAMPSManager(BaseActivity _ba) {
		mBaseActivity = _ba;
		// Downloads and the catalog file live under the app's folder on external storage, in its
		// amps/vo subfolder.
		docsDir = Environment.getExternalStorageDirectory()+"/Android/data/"
				+mBaseActivity.getPackageName()+"/amps/vo";
	}

	public VOAssetAMPSManager(){

	}

	/**
	 * Loads the string in preferences that tells us which locale we were
	 * using.
	 */
	public void loadSavedLocale()
	{
		SharedPreferences sp = mBaseActivity.getPreferences(Context.MODE_PRIVATE);
		// Falls back to an empty name when no locale was ever saved.
		currentAssetName = sp.getString(AMPS_VO_LOCALE, "");
	}

	/**
	 * Load error flag status from user preferences...
	 */
	public void loadSavedAmpsVoErrorStatus()
	{
		SharedPreferences sp = mBaseActivity.getPreferences(Context.MODE_PRIVATE);
		ampsVoErrorFound  = sp.getBoolean(AMPS_VO_ERRORS, false);
	}

	/**
	 * Save status of error flag to user preferences in case of app restarts...
	 */
	private void saveAmpsVoErrorStatus(boolean hasError)
	{
		SharedPreferences.Editor e = mBaseActivity.getPreferences(
				Context.MODE_PRIVATE).edit();
		e.putBoolean(AMPS_VO_ERRORS, hasError);
		e.commit();
	}

	/**
	 * This saves the current locale the user has set to the user preferences.
	 */
	public void saveLocale()
	{
		SharedPreferences.Editor e = mBaseActivity.getPreferences(
				Context.MODE_PRIVATE).edit();
		e.putString(AMPS_VO_LOCALE, currentAssetName);
		e.commit();
	}

	public void onResumeAMPS()
	{
		// Retries only when the previous attempt ended in an error, including one persisted before
		// a restart.
		if(ampsVoErrorFound)
		{
			Log.i("WMP", "initializeAMPS() CALLED");
			initializeAMPS(false);
		}
	}

	public void onSuspendAMPS()
	{

	}

	/**
	 * Calls the VO status for the AMPS module
	 * 
	 * @param forceNewHttpConnection2
	 *            : restarts the AMPS loop even while one is already
	 *            processing
	 */
	public void initializeAMPS(boolean forceNewHttpConnection2) {
		final boolean forceNewHttpConnection = forceNewHttpConnection2;

		try {
			Log.i("WMP", "ampsVoOnProcessing: "+ampsVoOnProcessing);
			Log.i("WMP", "ampsVoErrorFound: "+ampsVoErrorFound);
			// A forced call goes on even while processing, replacing the running manager.
			if(ampsVoOnProcessing && !forceNewHttpConnection)
			{
				return;
			}
			// Before the old manager is replaced, its downloads are stopped, the activity is told
			// they failed, and the current asset is marked not downloaded in the saved catalog.
			if (dam != null) {
				dam.stopAllDownloads();
				mBaseActivity.notifyAMPSVODownloadFailed();
				setCurrentVOLocalAsset(true);
			}
			ampsVoOnProcessing = true;
			ampsVoErrorFound = false;

			dam = new DMOAssetManager(docsDir, appName, locale, quality,
					appVersion, device, screenSize);
			// Checking if we are only to download if the user is on wifi
			dam.setNetworkUseWifiOnly(true);

			try {
				// A missing or unreadable catalog file raises IOException, so the next request
				// builds the catalog from scratch.
				dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir
						+ catalogFileName);
				buildCatalog = false;
			} catch (IOException e) {
				e.printStackTrace();
				buildCatalog = true;
			}

			Log.i(getClass().getSimpleName(), "Network Reachable: " + dam.isNetworkReachable(mBaseActivity.getApplicationContext()));
			Log.i("WMP", "Network Reachable: " + dam.isNetworkReachable(mBaseActivity.getApplicationContext()));
			
			
			// Without a network, nothing is requested and the error flag stays set, so the next
			// onResumeAMPS tries again.
			if (dam.isNetworkReachable(mBaseActivity.getApplicationContext())) {
				dam.downloadAssetCatalogFromServerBuildAssetCatalog(
						buildCatalog, this);				
			}
			else
			{
				ampsVoErrorFound = true;
				ampsVoOnProcessing = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ampsVoOnProcessing = false;
			ampsVoErrorFound = true;
		} finally {
			// Runs on every exit, including the early return, so the stored error flag always
			// matches the in-memory one.
			saveAmpsVoErrorStatus(ampsVoErrorFound);
		}
	}

	@Override
	public void onAssetDownloadStarted(String assetName) {
		Log.d("", "onAssetDownloadStarted CALLED: " + assetName);
		mBaseActivity.notifyAMPSVODownloadHasBegun();
	}

	@Override
	public void onAssetDownloadFailed(String assetName, Exception error) {
		Log.d("", "onAssetDownloadFailed CALLED: " + assetName + ", Error: "
				+ error.toString());

		mBaseActivity.notifyAMPSVODownloadFailed();
		// Failure and cancellation are handled the same way: error set, processing cleared, and
		// the current asset marked not downloaded so the next attempt downloads it again.
		ampsVoErrorFound = true;
		ampsVoOnProcessing = false;
		saveAmpsVoErrorStatus(ampsVoErrorFound);


		setCurrentVOLocalAsset(true);
	}

	@Override
	public void onAssetDownloadComplete(String assetName) {
		// Only logs; the work for a finished download happens in onAssetDownloadAllFinished.
		Log.d("", "onAssetDownloadComplete CALLED: " + assetName);
	}

	@Override
	public void onAssetDownloadCancelled(String assetName) {
		Log.d("", "onAssetDownloadCancelled CALLED: " + assetName);

		mBaseActivity.notifyAMPSVODownloadFailed();
		ampsVoErrorFound = true;
		ampsVoOnProcessing = false;
		saveAmpsVoErrorStatus(ampsVoErrorFound);

		setCurrentVOLocalAsset(true);

	}

	@Override
	public void onAssetDownloadProgressUpdate(String assetName,
			float percentDownloaded) {
	}

	@Override
	public void onAssetDownloadTotalProgressUpdate(float percentDownloaded) {
		// Forwards only even whole percentages that differ from the last one sent. For example,
		// 37.6 truncates to 37 and is skipped as odd; 38.2 gives 38, so 0.382 is sent and
		// oldPercent becomes 38; 38.9 then also gives 38 and is skipped.
		if((int)percentDownloaded != oldPercent)
		{
			if(((int)percentDownloaded)%2 == 0)
			{

				Log.d("",
						"onAssetDownloadTotalProgressUpdate CALLED: "
								+ " percentDownloaded: " + percentDownloaded / 100
								+ " %");

				mBaseActivity.notifyAMPSVODownloadProgress(percentDownloaded / 100);

				oldPercent = (int) percentDownloaded;
			}
		}
	}

	@Override
	public void onAssetDownloadAllFinished() {
		Log.d("", "onAssetDownloadAllFinished CALLED");

		try {
			// The catalog is saved first, and a failure here is only logged; the activity is still
			// told the download finished.
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir
					+ catalogFileName);

		} catch (IOException e) {
			Log.e("", "Cannot save to: " + docsDir + catalogFileName);
		}

		mBaseActivity.notifySetLocalizedVOFolderMapping(docsDir + "/Content");
		mBaseActivity.notifyAMPSVODownloadFinished();

		// Marks the current asset as downloaded and every other local asset as not downloaded,
		// then saves the catalog again.
		setCurrentVOLocalAsset(false);
		
		SharedPreferences.Editor e = mBaseActivity.getPreferences(
				Context.MODE_PRIVATE).edit();
		// Records when the voice-over was last updated successfully.
		e.putLong(AMPS_TIMESTAMP_LAST_UPDATED, System.currentTimeMillis());
		e.commit();
		
		ampsVoErrorFound = false;
		ampsVoOnProcessing = false;
		saveAmpsVoErrorStatus(ampsVoErrorFound);
	}

	@Override
	public void assetManagerServerListDidFinishLoading() {
		Log.i("WMP", "Serverlist finished loading.");

		try {
			DMOAsset asset = null;
			List<DMOAsset> list = dam.getServerAssetCatalog();

			Log.d("WMP", "sever catalog size: " + list.size());

			boolean foundVoAsset = false;
			boolean updateVo = false;
			// Cleared before the decision and set again only if a download is started, so an
			// up-to-date asset ends processing here.
			ampsVoOnProcessing = false;
			// loop through the list to find the id vo listed...
			for (int i = 0; i < list.size(); i++) {
				asset = list.get(i);

				try {
					Log.d("WMP", "[server asset] assetNAme: "
							+ asset.getAssetName() + " fileName: "
							+ asset.getFileName() + " isArchive: "
							+ asset.isArchive());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("WMP", "currentAssetName: " + currentAssetName
						+ " vs serverAssetName: " + asset.getFileName()
						+ " isDownloaded: " + asset.isDownloaded());
				// Stops at the first match, so asset refers to the matched entry. Without a match,
				// foundVoAsset stays false and updateVo stays false, whatever asset was last
				// assigned.
				if (asset.getAssetName().equalsIgnoreCase(currentAssetName)) {
					foundVoAsset = true;
					break; // if name matches... we break from the loop
				}
			}

			if (foundVoAsset) {
				// if no VO asset was listed on the server, nothing is
				// downloaded

				DMOAsset localLocVoAsset = dam
						.getCurrentLocalAssetCatalog().get(
								asset.getAssetName());

				// For a known local entry, it downloads when the server version is newer or the
				// local copy was never downloaded.
				if (localLocVoAsset != null) {
					if (dam.serverHasNewerVersionForAssetNamed(asset
							.getAssetName())) {
						Log.d("WMP", "serverHasNewerVersionForAssetNamed");
					}

					if (!localLocVoAsset.isDownloaded()) {
						Log.d("WMP", "!isDownloaded");
					}

					Log.i("WMP", "currentAssetName: " + currentAssetName
							+ ", localAsset: " + localLocVoAsset.getFileName()
							+ " isDownloaded: "
							+ localLocVoAsset.isDownloaded());

					// update when the server has a newer version or the
					// local copy is not downloaded
					updateVo = dam.serverHasNewerVersionForAssetNamed(asset
							.getAssetName()) || !localLocVoAsset.isDownloaded();
				} else {
					// For an asset that is new to this device, the server entry is added to the
					// local catalog and always downloaded.
					dam.getCurrentLocalAssetCatalog().put(asset.getAssetName(),
							asset);

					Log.d("WMP", "[No local asset found]  assetName: "
							+ asset.getAssetName() + " fileName: "
							+ asset.getFileName() + " version: "
							+ asset.getAssetVersion() + " ADDED!!");

					updateVo = true;
				}
			}

			if (updateVo) {
				ampsVoOnProcessing = true;
				// start downloading the asset that needs to be updated...
				dam.resumeDownloadingAssets(asset, this);

				Log.d("WMP", "Kick off downloading: " + asset.getAssetName());
			}

			// The catalog is saved whether or not a download started, so any entry added above
			// persists.
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir
					+ catalogFileName);

			buildCatalog = false;

		} catch (IOException e) {
			Log.e("", "Cannot save to: " + docsDir + catalogFileName);
		}
	}

	/**
	 * Marks the current VO asset's download status and clears it on all
	 * other local assets, then saves the local catalog.
	 */
	private void setCurrentVOLocalAsset(boolean markFileAsNotDownloaded) {
		try {
			@SuppressWarnings("unchecked")
			Collection<DMOAsset> list = dam.getCurrentLocalAssetCatalog()
					.values();

			// With true, the current asset is marked not downloaded as well, so every local entry
			// ends up not downloaded. With false, only the current asset is marked downloaded; for
			// example, with entries for two locales, only the entry matching currentAssetName
			// stays downloaded.
			for (DMOAsset asset : list) {
				if (asset.getAssetName().equalsIgnoreCase(
						currentAssetName)) {
					// we found the current downloaded file
					if (!markFileAsNotDownloaded) {
						dam.markDownloadStatusOfAssetNamed(
								currentAssetName, true);
					} else {
						dam.markDownloadStatusOfAssetNamed(
								asset.getAssetName(), false);
					}
				} else {
					// every other asset is marked as not downloaded
					dam.markDownloadStatusOfAssetNamed(asset.getAssetName(),
							false);
				}
			}

			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir
					+ catalogFileName);

			// if markFileAsNotDownloaded is TRUE, then file failed to download,
			// if it is FALSE, then then file downloaded properly
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void assetManagerServerListDidFailWithError(Throwable error) {
		System.out.println("Serverlist finished failed.");

		// Ends processing with an error, so the next onResumeAMPS retries.
		ampsVoErrorFound = true;
		ampsVoOnProcessing = false;
		saveAmpsVoErrorStatus(ampsVoErrorFound);
	}

	/**
	 * Reports to the activity whether there are assets to download.
	 */
	public void requestAMPSDownloadAvailable() {
		mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
	}

}
