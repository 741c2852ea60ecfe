/*
 * Downloads a weekly level's assets from an asset server into a per-package folder on external
 * storage and tells the BaseActivity when each asset is ready or has failed. initializeAMPS builds
 * a DMOAssetManager, restores the saved catalog and asks for the server list. The manager then
 * calls assetManagerServerListDidFinishLoading, which checks free space, queues each
 * latest-version asset that is missing, stale or not downloaded, and saves the catalog. Download
 * callbacks save the catalog again and report the finished asset's subfolder.
 * setDownloadedAssetFolderMapping repeats the check against the restored catalog alone, without
 * requesting the server list.
 */
package com.evtetec.common;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.zalmevia.ampslib.DMOAsset;
import com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.zalmevia.ampslib.DMOAssetManager;
import com.zalmevia.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both delegates: the manager reports the server list here, and the downloader reports
 * each asset here. currentlyDownloading and hasAssetsToDownload are shared between initializeAMPS
 * and these callbacks.
 */
public class LevelOfWeekAssetManager implements DMOAssetDownloaderDelegateProtocol, DMOAssetManagerDelegateProtocol {
	
	/**
	 * Replaced by each initializeAMPS run and by setDownloadedAssetFolderMapping, so callbacks and
	 * pendingDownloads use the manager built last.
	 */
	private DMOAssetManager dam;
	
	/**
	 * Appended to docsDir for every save and restore of the local catalog.
	 */
	private String catalogFileName = "localLOTWAmpsCatalog.catalog";
	/**
	 * Passed to the server request; it stays true only when no saved catalog could be restored.
	 */
	private boolean buildCatalog = true;
	/**
	 * True once any asset in the last scan needs a download; requestAMPSDownloadAvailable reports
	 * it.
	 */
	private boolean hasAssetsToDownload = false;
	
	/**
	 * File names are appended to it directly, so it must end with a slash.
	 */
	private String docsDir = "/"; // default path is just /
	
	private String appName = "wmm-lotw-domestic";
	private String locale = "ge";
	private String quality = "HQ";
	private String appVersion = "1.0";
	private String device = "iphone";
	private String screenSize = "0640x0960";
	
	private String kUserInfoDMOAssetNameKey = "dmoasset_name";
	private String TAG = "WMM-LOW-AMPS";
	private String AMPS_TIMESTAMP_LAST_UPDATED = "LOTW_AMPS_TIMESTAMP_LAST_UPDATED";
	
	private boolean didFilePathSetup = false;// the content path is registered with the activity only once
	
	private BaseActivity mBaseActivity;
	/**
	 * Keeps initializeAMPS from starting a second run. It is set before the manager is built and
	 * cleared when the run ends: no network, the server list fails, it queues nothing, all
	 * downloads finish, or setup throws.
	 */
	private boolean currentlyDownloading = false;
	
	/**
	 * Leaves mBaseActivity null, and initializeAMPS and the callbacks call it, so only the other
	 * constructor suits those calls.
	 */
	public LevelOfWeekAssetManager(){
		
	}
	
	public LevelOfWeekAssetManager(BaseActivity baseActivity){
		mBaseActivity = baseActivity;
		// For package p this gives <external storage>/Android/data/p/amps/lotw/, with the trailing
		// slash the concatenations below need.
		docsDir = Environment.getExternalStorageDirectory() + "/Android/data/" +mBaseActivity.getPackageName()+"/amps/lotw/";
	}
	
	//********************************************************************************
	// 
	// DMOAssetManager delegate functions
	// 
	// ********************************************************************************
	
	//DMOAssetManagerDelegateProtocol
	@Override
	public void	assetManagerServerListDidFailWithError(Throwable error){
		System.out.println("Serverlist finished failed.");
		currentlyDownloading = false;
	}
	
	/**
	 * Last whole percentage logged by onAssetDownloadTotalProgressUpdate.
	 */
	int oldPercent = 0;
	
	@Override
	public void	assetManagerServerListDidFinishLoading(){
		Log.i("", "Serverlist finished loading.");
		
			List<DMOAsset> assetCatalog;
			try {
				assetCatalog = dam.getServerAssetCatalog();
				// Sums every catalog entry, older versions included, though only latest versions
				// are downloaded below.
				long catalogSize = 0;
				for(int i=0; i < assetCatalog.size(); i++)
		        {
		        	catalogSize += assetCatalog.get(i).getFileSizeOnServer();
		        }
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				// Asks for 1.5 times the catalog size in blocks, plus one. Example: 1,000,000
				// bytes with 4096-byte blocks gives 1,500,000 / 4096 = 366 by integer division, so
				// 367 blocks.
				long requiredBlocks = (long) (1.5*catalogSize) / blockSize + 1;
				
				Log.d("AMPS","Download required blocks: "+requiredBlocks+"\tAvailable: "+stat.getAvailableBlocks());
				// Too little space ends the run before anything is queued or saved.
				if(stat.getAvailableBlocks() < requiredBlocks){
					currentlyDownloading = false;
					mBaseActivity.notifyLoWAMPSDownloadFailed();
				}
				else{
					Log.d(TAG, "sever catalog size: "+assetCatalog.size());
					// Cleared so the flag reflects only this scan.
					hasAssetsToDownload = false;
					
					for(int i=0; i < assetCatalog.size(); i++)
			        {		        	
						DMOAsset serverAsset = assetCatalog.get(i);
						// An older version listed beside the latest one is not downloaded.
						if(!serverAsset.getAssetVersion().equals(dam.latestVersionForAssetNamed(serverAsset.getAssetName())))
							continue;
			        	
						boolean shouldStartDownload = false;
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
			                	if(dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName()) || !localAsset.isDownloaded()) {
			                		shouldStartDownload = true;
			                	}
			                } else {
			                	// no local asset - add the server asset to the local catalog
			                	dam.getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);
	
			                	Log.d(TAG, "[No local asset found]  assetName: "+serverAsset.getAssetName()+" fileName: "+serverAsset.getFileName() 
			                			+" version: "+serverAsset.getAssetVersion() + " ADDED!!");
			                	shouldStartDownload = true;
			                }
	
			                if(shouldStartDownload) {
			                	hasAssetsToDownload = true;
			                	// Queues this asset with this object as download delegate;
			                	// setMaxConcurrentDownloads(1) makes them run one at a time.
			                	dam.resumeDownloadingAssets(serverAsset, LevelOfWeekAssetManager.this);
			                	Log.d(TAG, "Kick off downloading: "+serverAsset.getAssetName());
			                }
			                else{
			                	if(localAsset != null )
			                	{
			                		String subDir = "";
			                		// The subfolder comes from the file name: with exactly one
			                		// underscore it is the text after it up to the last dot, so
			                		// "a_b.zip" gives "b"; any other number of parts gives an
			                		// empty subDir.
			                		String[] temp = localAsset.getFileName().split("_");
			                		if(temp.length == 2){
			                			subDir = temp[1].substring(0,temp[1].lastIndexOf('.'));
			                		}
			                		//Do not need to start downloading.
			                		mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, subDir, true);
			                	}
			                }
			            } catch (Exception e) {
			            	// A failure on one asset is logged and the loop goes on with the next.
			            	e.printStackTrace();
			            }
					}//for
					// A run that queued nothing is over.
					if(!hasAssetsToDownload) currentlyDownloading = false;
					
					// Saving here keeps entries added in this scan for the next restore.
					dam.saveLocalAssetCatalogStateToFileAtPath( docsDir + catalogFileName);
					buildCatalog = false; // after build catalog is true, next time it will be false so that we can get updates from server
				}
			} catch (IOException e) {
				// A failed save ends the run, and buildCatalog keeps its old value.
				Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
				currentlyDownloading = false;
			}			
		
		
	}
	
	//**********************************************************************************
	// 
	// Other method
	// 
	// ********************************************************************************
	public void initializeAMPS()
	{
		// The content folder is registered once per instance, whichever of this method or
		// setDownloadedAssetFolderMapping runs first.
		if(!didFilePathSetup)
		{
			//Register the downloaded content directory with the activity's file system.
            mBaseActivity.notifyLoWAMPSInitFileSystem(docsDir + "Content");
            didFilePathSetup = true;
		}
		
		int pendingDownloads = 0;
		// Pending downloads on the previous manager block a new run, as does a run still in
		// progress.
		if(dam!=null) pendingDownloads = dam.pendingDownloads();
		if(!currentlyDownloading && pendingDownloads <= 0)
		{
			try{
				// Set before the manager is built, so a second call made while this run is open
				// returns without starting another.
				currentlyDownloading = true;				
				dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
				dam.setNetworkUseWifiOnly(false);
				dam.useStagingServer(false);
				// Downloads run one at a time.
				dam.setMaxConcurrentDownloads(1);				
				
	            // Was the catalog saved on last run
	            try {
					// A catalog saved by a previous run is reused; if it cannot be read,
					// buildCatalog goes to the server request as true.
					dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
					buildCatalog = false;
				} catch (IOException e) {
					e.printStackTrace();
					buildCatalog = true;
				}
				Log.i(getClass().getSimpleName(),"Network Reachable: "+dam.isNetworkReachable(mBaseActivity.getApplicationContext()));
				// With no network, no request is made and the run ends.
				if(dam.isNetworkReachable(mBaseActivity.getApplicationContext()))
				{
					// The answer arrives later in assetManagerServerListDidFinishLoading or
					// assetManagerServerListDidFailWithError.
					dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, LevelOfWeekAssetManager.this);
				}
				else
				{
					currentlyDownloading = false;
				}
			}
			catch(Exception e){
				// Any setup failure ends the run, so a later call can try again.
				currentlyDownloading = false;
				e.printStackTrace();
			}
		}
	}
	
	//DMOAssetDownloaderDelegateProtocol
	@Override
	public void onAssetDownloadAllFinished() {
		Log.d(TAG, "onAssetDownloadAllFinished CALLED" );
		// Ending the run here is what lets initializeAMPS start a new one.
		currentlyDownloading = false;
		hasAssetsToDownload = false;
		
	}

	@Override
	public void onAssetDownloadCancelled(String assetName) {
		Log.d(TAG, "onAssetDownloadCancelled CALLED: "+assetName);
		// A cancel is reported as a failure but does not end the run.
		mBaseActivity.notifyLoWAMPSDownloadFailed();
		
	}

	@Override
	public void onAssetDownloadComplete(String assetName) {
		Log.d(TAG, "onAssetDownloadComplete CALLED: "+assetName);
		// The catalog is saved after each completion so a later restore sees the asset as
		// downloaded.
		try {
			// Should save out our current state of DMOasset
			dam.saveLocalAssetCatalogStateToFileAtPath( docsDir + catalogFileName);
		}
		catch(IOException ioe)
		{
			Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
			
		}
        
		// The asset name is the key into the local catalog.
		DMOAsset currAsset = dam.getCurrentLocalAssetCatalog().get(assetName);
        if(currAsset != null) {
        	// Same subfolder rule as in the scan: "a_b.zip" gives "b".
        	String subDir = "";
            String[] temp = currAsset.getFileName().split("_");
            if(temp.length == 2){
            	subDir = temp[1].substring(0,temp[1].lastIndexOf('.'));
            }
    		mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, subDir, true);
        }
	}

	@Override
	public void onAssetDownloadFailed(String assetName, Exception error) {
		Log.d(TAG, "onAssetDownloadFailed CALLED: "+assetName +", Error: "+error.toString()); 
		mBaseActivity.notifyLoWAMPSDownloadFailed();
	}

	@Override
	public void onAssetDownloadProgressUpdate(String assetName, float percentDownloaded) {
		
		
	}

	@Override
	public void onAssetDownloadStarted(String assetName) {
		Log.d("", "onAssetDownloadStarted CALLED: "+assetName);    
		
	}

	@Override
	public void onAssetDownloadTotalProgressUpdate(float percentDownloaded) {
		
		// Only log progress when the whole percentage changes to an even number.
		if((int)percentDownloaded != oldPercent && (int)percentDownloaded % 2 == 0){
			// Example: 37.8 truncates to 37 (odd) and is skipped; 38.2 gives 38, which is logged
			// and stored; a later 38.9 equals oldPercent and is skipped.
			Log.d(TAG, "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: "+((percentDownloaded/100.0f))+" %");
			oldPercent = (int)percentDownloaded;
		}
		
	}
	
	/**
	 * Reports the result of the latest scan, from either assetManagerServerListDidFinishLoading or
	 * setDownloadedAssetFolderMapping.
	 */
	public void requestAMPSDownloadAvailable() {
		mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
	}
	
	/**
	 * File.delete removes docsDir only when it is empty; the catalog file is then deleted on its
	 * own.
	 */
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
	
	/**
	 * Builds a new manager without the network settings used in initializeAMPS. If no saved
	 * catalog can be restored, the catch at the end logs it and nothing is reported.
	 */
	public void setDownloadedAssetFolderMapping()
	{
		if(!didFilePathSetup)
		{
			//Register the downloaded content directory with the activity's file system.
            mBaseActivity.notifyLoWAMPSInitFileSystem(docsDir + "Content");
            didFilePathSetup = true;
		}
		try
		{
			dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
			dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
			// A new manager has no server list: the assets come from the restored catalog.
			List<DMOAsset> serverAssetCatalog = new ArrayList<DMOAsset>(dam.getCurrentLocalAssetCatalog().values());
			Log.d("", "sever catalog size: "+serverAssetCatalog.size());
			Log.d(TAG, "sever catalog size: "+serverAssetCatalog.size());
			// Cleared so the flag covers only the restored catalog.
			hasAssetsToDownload = false;
			
			for(int i=0; i < serverAssetCatalog.size(); i++)
	        {		        	
				DMOAsset serverAsset = serverAssetCatalog.get(i);
	        	
				boolean shouldStartDownload = false;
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
	                	if(dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName()) || !localAsset.isDownloaded()) {
	                		shouldStartDownload = true;
	                	}
	                } else {
	                	// no local asset - add the server asset to the local catalog
	                	dam.getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);

	                	Log.d(TAG, "[No local asset found]  assetName: "+serverAsset.getAssetName()+" fileName: "+serverAsset.getFileName() 
	                			+" version: "+serverAsset.getAssetVersion() + " ADDED!!");
	                	shouldStartDownload = true;
	                }

	                if(shouldStartDownload) {
	                	// Only marks the need to download; nothing is queued here, unlike in the
	                	// server-list scan.
	                	hasAssetsToDownload = true;
	                } else {
	                	if(localAsset != null )
	                	{
	                		String subDir = "";
	                		String[] temp = localAsset.getFileName().split("_");
	                		if(temp.length == 2){
	                			subDir = temp[1].substring(0,temp[1].lastIndexOf('.'));
	                		}
	                		//Do not need to start downloading.
	                		mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, subDir, true);
	                	}
	                }
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
			}//for
		}
		catch (Exception ioe)
		{
			// Any failure here lands in this catch, including a failed restore.
			Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
			
		}
	}
}
