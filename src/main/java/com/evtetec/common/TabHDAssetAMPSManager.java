package com.evtetec.common;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.zalmevia.ampslib.DMOAsset;
import com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.zalmevia.ampslib.DMOAssetManager;
import com.zalmevia.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Tab HD counterpart. Loading the catalog only counts the assets that need a download and tells
 * the activity; downloads start from resumeDownloading.
 */
public class TabHDAssetAMPSManager implements DMOAssetDownloaderDelegateProtocol, DMOAssetManagerDelegateProtocol {

	/**
	 * Preferences key holding the System.currentTimeMillis() of the last catalog load.
	 */
	public static String AMPS_TIMESTAMP_LAST_UPDATED = "TAB_HD_AMPS_TIMESTAMP_LAST_UPDATED";
	
	private DMOAssetManager dam;
	
	private String catalogFileName = "localAmpsCatalog.catalog";
	private boolean buildCatalog = true;
	public boolean hasAssetsToDownload = false;
	
	/**
	 * ampsErrorFound - set when initialization fails; onResumeAMPS() then retries initializeAMPS().
	 */
	private boolean ampsErrorFound = false;
	
	/**
	 * ampsOnProcessing - set while initialization runs, until the server catalog has been loaded.
	 */
	private boolean ampsOnProcessing = false;
	
	public String docsDir = "/"; // default path is just /
	
	private String appName = "wheresmyperry-v2";
	private String locale = "ge";
	private String quality = "HQ";
	private String appVersion = "1.0";
	private String device = "android";
	private String screenSize = "0480x0800";
	
	private String TAG = "WMP-TAB_HD-AMPS";
	
	private boolean didFilePathSetup = false;// the content path is registered with the activity only once
	
	private BaseActivity mBaseActivity;
	/**
	 * Set when the catalog loads and decremented per completed asset. The archive description is
	 * loaded when it reaches zero.
	 */
	private int totalNumberOfDownloads;
	
	public TabHDAssetAMPSManager(){
		
	}
	
	public TabHDAssetAMPSManager(BaseActivity baseActivity){
		mBaseActivity = baseActivity;
		docsDir = Environment.getExternalStorageDirectory() + "/Android/data/" +mBaseActivity.getPackageName()+"/amps/tabhd/";
	}
	
	@Override
	public void assetManagerServerListDidFailWithError(Throwable error) {
		System.out.println("Serverlist finished failed.");
		// A failed load ends the run with an error, so onResumeAMPS starts it again.
		ampsOnProcessing = false;
		ampsErrorFound = true;
	}

	@Override
	public void assetManagerServerListDidFinishLoading() {
		Log.i("", "Serverlist finished loading.");
		
		// Counted afresh on every catalog load.
		totalNumberOfDownloads = 0;
		
		try{
			List<DMOAsset> serverAssetCatalog = dam.getServerAssetCatalog();
		    Log.d("", "sever catalog size: "+serverAssetCatalog.size());
			Log.d(TAG, "sever catalog size: "+serverAssetCatalog.size());
			// holds the result for the last asset checked
			boolean shouldStartDownload = false;
			// Cleared once the server list has arrived, so initializeAMPS can run again from here
			// on.
			ampsOnProcessing = false;
			for(int i=0; i < serverAssetCatalog.size(); i++)
	        {		        	
				DMOAsset serverAsset = serverAssetCatalog.get(i);
	        	
				DMOAsset localAsset = null;
				try {
	                Log.d(TAG, "[server asset] assetNAme: "+serverAsset.getAssetName()+" fileName: "+serverAsset.getFileName() + " isArchive: "+serverAsset.isArchive());
	                
	                //check if can find in local catalog
	                localAsset = dam.getCurrentLocalAssetCatalog().get(serverAsset.getAssetName());
	                
	                if(localAsset != null) {
	                	Log.i(TAG, "localAsset version: "+localAsset.getAssetVersion());
	                	Log.i(TAG, "serverAsset version: "+serverAsset.getAssetVersion());
	                	if(dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName())){
	                		Log.d(TAG, "serverHasNewerVersionForAssetNamed");
	                	}
	                	if(!localAsset.isDownloaded()) {
	                		Log.d(TAG, "!isDownloaded");
	                	}
	                	Log.i(TAG, "localAsset: "+localAsset.getFileName() +" isDownloaded: "+localAsset.isDownloaded());
	                	// may need to download
	                	shouldStartDownload = dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName()) || !localAsset.isDownloaded();
	                } else {
	                	// no local asset - add the server asset to the local catalog
	                	dam.getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);

	                	Log.d(TAG, "[No local asset found]  assetName: "+serverAsset.getAssetName()+" fileName: "+serverAsset.getFileName() 
	                			+" version: "+serverAsset.getAssetVersion() + " ADDED!!");
	                	shouldStartDownload = true;
	                }

	                if(shouldStartDownload) {
	                	// Only counted here; nothing is queued until resumeDownloading.
	                	totalNumberOfDownloads++;
	                	Log.d(TAG, "Kick off downloading: "+serverAsset.getAssetName());
	                }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
			}//for
			
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName );
			buildCatalog = false; // after build catalog is true, next time it will be false so that we can get updates from server
			if (totalNumberOfDownloads > 0) {
				hasAssetsToDownload = true;
				requestAMPSDownloadAvailable();
			}
			
			// store the time of the last catalog update in the preferences
			SharedPreferences settings = mBaseActivity.getPreferences(0);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putLong(AMPS_TIMESTAMP_LAST_UPDATED, System.currentTimeMillis());
	        editor.commit();
			
		}
		catch(IOException ioe)
		{
			Log.e("", "Cannot save to: " + docsDir + catalogFileName);
			
		}
	}

	public void initializeAMPS() {
		try {
			Log.i("WMM", "ampsOnProcessing: "+ampsOnProcessing);
			Log.i("WMM", "ampsErrorFound: "+ampsErrorFound);
				
				// A call made while a run is in progress does nothing.
				if(!ampsOnProcessing){
				
					ampsOnProcessing = true;
					
					ampsErrorFound = false;
					
					dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
					dam.setNetworkUseWifiOnly(false);
					dam.useStagingServer(false);
					dam.setMaxConcurrentDownloads(1);
					
					if(!didFilePathSetup)
					{
						//Add the downloaded content directory to the activity's file manager path.
			            mBaseActivity.notifyAddFilePathToFileManager(docsDir + "Content");
			            didFilePathSetup = true;
					}
					
		            // Was the catalog saved on last run
		            try {
						// A restored catalog asks for updates; a missing file asks for a full
						// build.
						dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir+catalogFileName);
						buildCatalog = false;
					} catch (IOException e) {
						e.printStackTrace();
						buildCatalog = true;
					}
					Log.i(getClass().getSimpleName(),"Network Reachable: "+dam.isNetworkReachable(mBaseActivity.getApplicationContext()));
					if(dam.isNetworkReachable(mBaseActivity.getApplicationContext()))
					{
						dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, TabHDAssetAMPSManager.this);
					}
					else
					{
						// Without a network the run ends here.
						ampsOnProcessing = false;
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
			
			ampsOnProcessing = false;
			// Setting ampsErrorFound makes onResumeAMPS call initializeAMPS again.
			ampsErrorFound = true;
		}
	}
	
	public void onResumeAMPS(){
		
		if(ampsErrorFound){
			Log.i("WMP", "initializeAMPS() TAB HD CALLED");
			initializeAMPS();
		}
		
	}
	
	public void onSuspendAMPS(){
	}

	@Override
	public void onAssetDownloadAllFinished() {
		Log.d("", "onAssetDownloadAllFinished CALLED" );
		
	}

	@Override
	public void onAssetDownloadCancelled(String assetName) {
		Log.d("", "onAssetDownloadCancelled CALLED: "+assetName);
		// Cancellation and failure end the activity's download state without touching
		// totalNumberOfDownloads.
		mBaseActivity.notifyAMPSDownloadFinished();
		
	}

	@Override
	public void onAssetDownloadComplete(String assetName) {
		Log.d("", "onAssetDownloadComplete CALLED: "+assetName);
		try
		{
			// Should save out our current state of DMOasset
			dam.saveLocalAssetCatalogStateToFileAtPath( docsDir + catalogFileName );
		}
		catch(IOException ioe)
		{
			Log.e("", "Cannot save to: " + docsDir + catalogFileName);
			
		}
		
		
		// When the last pending download completes, load the archive description.
		totalNumberOfDownloads--;
		if(totalNumberOfDownloads == 0){
            mBaseActivity.notifyAMPSDownloadFinished();
            
        
            // "archive_desc.xml" is renamed with the asset name; for example "levels" gives
            // "archive_desc-levels.xml".
            File oldFile = new File(docsDir, "archive_desc.xml");
			File newFile = new File(docsDir, "archive_desc-" + assetName +".xml");

			try{
				oldFile.renameTo(newFile);
				mBaseActivity.notifyLoadArchiveDescription(docsDir+"/Content", newFile.getAbsolutePath());
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				// The renamed file is deleted here, so the activity must read it before
				// notifyLoadArchiveDescription returns.
				newFile.delete();
			}
        }
		
		
		
	}

	@Override
	public void onAssetDownloadFailed(String assetName, Exception error) {
		Log.d("", "onAssetDownloadFailed CALLED: "+assetName +", Error: "+error.toString());
		mBaseActivity.notifyAMPSDownloadFinished();
		
	}

	@Override
	public void onAssetDownloadProgressUpdate(String assetName, float progress) {
		
		
	}
	
	@Override
	public void onAssetDownloadStarted(String assetName) {
		Log.d("", "onAssetDownloadStarted CALLED: "+assetName);
		mBaseActivity.notifyAMPSDownloadHasBegun();
		
	}

	/**************************************************************************************
	 * Reports the total download progress to the activity
	 ***************************************************************************************/
	int oldPercent = 0;
	
	@Override
	public void onAssetDownloadTotalProgressUpdate(float percentDownloaded) {
		
		// Only update progress when the whole percentage changes to an even number.
		if((int)percentDownloaded != oldPercent && (int)percentDownloaded % 2 == 0){
			Log.d("", "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: "+((percentDownloaded/100.0f))+" %");
			oldPercent = (int)percentDownloaded;
			// The activity receives a fraction; for example 42 is passed as 0.42.
			mBaseActivity.notifyAMPSDownloadProgress(percentDownloaded/100.0f);
		}
	}
	
	/**************************************************************************************
	 * Invoke the notifyAMPSAvailability method from BaseActivity class and passes
	 * isAvailable if there are assets to dowload from server
	 ***************************************************************************************/
	public void requestAMPSDownloadAvailable() {
		mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
	}
	
	public void reset(){
		try{
			File file = new File(docsDir);
			if(file.exists()){
				file.delete();
			}
			File catalogFile = new File(docsDir+catalogFileName);
			if(catalogFile.exists()){
				catalogFile.delete();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void resumeDownloading()
	{
		// Needs initializeAMPS to have built dam first.
		dam.resumeDownloadingAssets(TabHDAssetAMPSManager.this);
	}

}
