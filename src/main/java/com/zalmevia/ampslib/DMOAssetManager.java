package com.zalmevia.ampslib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class DMOAssetManager.
 */
public class DMOAssetManager {
	private int minFileSpace = 10;
	private int maximumDownloads = 2;
	private boolean useWifiOnly = true;
	private boolean useStagingServer = false;
	private boolean assetCatalogDownloaded = false; //true when server asset catalog is downloaded and built
	private List<DMOAsset> serverAssetCatalog = new ArrayList<DMOAsset>();
	private HashMap<String, DMOAsset> currentLocalAssetCatalog = new HashMap<String, DMOAsset>();
	/**
	 * Highest version string seen per asset name in the latest server response.
	 */
	private HashMap<String, String> serverVersionCatalog =
			new HashMap<String, String>(); //track latest version number from serverAssetCatalog
	/**
	 * Used both by callers and by the dispatch loop on the looper thread, so a concurrent queue.
	 */
	private Queue<DMOAssetDownloader>  queue =  new ConcurrentLinkedQueue<DMOAssetDownloader>();
	private long totalFileSize;
	/**
	 * Whole percent of totalFileSize covered by finished segments.
	 */
	private long percentTotalDownloaded;
	/**
	 * Read by the dispatch loop on every pass and written from other threads, so volatile: the loop
	 * then also sees the downloads that other threads finish.
	 */
	private volatile boolean contDl = true;
    private boolean jsonDownloadInProgress = false;
	private int totalNumberOfAssetsToDownload;
	private int numberOfPendingAssetsToDownload;
	private Map<String, DMOAssetDownloader> currentDownload = new ConcurrentHashMap<String, DMOAssetDownloader>();

	//variables for download mgr https
	private String appName;
	private String docsDir;
	private String locale;
	private String quality;
	private String appVer;
	private Handler handler;
	private final CountDownLatch handlerSet = new CountDownLatch(1);
	private String device;
	private String sizeString;
    /**
     * Exists only to own a Looper, so that handler can post the download dispatch loop onto a
     * thread other than the caller's. handler stays null until run() executes, and handlerSet
     * tells when it has.
     */
    private Thread dlThread = new Thread(new Runnable() {
		 
	     public void run() {
	        // Must come before new Handler(): a Handler created on a thread without a Looper
	        // throws.
	        Looper.prepare(); //For Preparing Message Pool for the child Thread
	        handler = new Handler();
	        handlerSet.countDown();
	        // Blocks for the life of the thread, running whatever is posted to handler. Nothing in
	        // this class quits it.
	        Looper.loop(); //Loop in the message queue
	     }
    });

    private void addServerAssetToAssetList(String assetName, String fileName, String type, boolean isArchive, boolean isDirectory,
    		String device, boolean isDownloaded, String language, String assetQuality,
			String screenSize, long fileSize, long fileSizeUncompressed, String assetVersion, boolean isVerified )
	{
		DMOAsset asset= new DMOAsset();
		asset.setAssetName(assetName);
		asset.setFileName(fileName);
		asset.setUserAssetType(type);
		asset.setArchive(isArchive);
		asset.setCompoundAsset(isDirectory);
		asset.setDevice(device);
		asset.setDownloaded(isDownloaded);
		asset.setLocale(language);
		asset.setQuality(assetQuality);
		asset.setScreenSize(screenSize);
		asset.setFileSizeOnServer(fileSize);
        asset.setFileSizeUncompressed(fileSizeUncompressed);
		asset.setAssetVersion(assetVersion)	;
		asset.setVerified(isVerified);
		serverAssetCatalog.add(asset);

        if (DMOConstants.DEBUG_LOGGING)
            Log.d(DMOConstants.TAG, asset.getAssetName() + " has been added to server catalog");
    }

    /**
     * Infers the archive flag from the two sizes. With fileSize 500 and fileSizeUncompressed 0,
     * the uncompressed size becomes 500 and the entry is not an archive. With 500 and 2000 it is
     * an archive. Equal non-zero sizes keep the false set by initDMOAssetFromAssetDict.
     */
    private void addServerAssetToAssetList(JSONObject json)
	{
        DMOAsset aSrvAsset = this.initDMOAssetFromAssetDict(json);
        if (aSrvAsset.getFileSizeOnServer() != 0 && aSrvAsset.getFileSizeUncompressed() == 0) {
            aSrvAsset.setFileSizeUncompressed(aSrvAsset.getFileSizeOnServer());
            aSrvAsset.setArchive(false);
        } else if (aSrvAsset.getFileSizeUncompressed() != 0 &&
        		aSrvAsset.getFileSizeOnServer() != 0 &&
                aSrvAsset.getFileSizeOnServer() != aSrvAsset.getFileSizeUncompressed()) {
            aSrvAsset.setArchive(true);
        }
        // Compares the file on disk against the server (compressed) size.
        if (this.isAssetFileDownloadedNamed(aSrvAsset.getFileName(), aSrvAsset.getFileSizeOnServer())) {
            if (aSrvAsset.isArchive()) {
                // an archive still has to be extracted, so it does not
                // count as downloaded yet
                aSrvAsset.setDownloaded(false);
            }
            else {
                aSrvAsset.setDownloaded(true);
            }
        }

        //add asset to currentLocalAssetCatalog
        this.currentLocalAssetCatalog.put(aSrvAsset.getAssetName(), aSrvAsset);
        // This is the same object just put into the catalog, so changing it changes the catalog
        // entry.
        DMOAsset anAsset = this.assetNamed(aSrvAsset.getAssetName());
        // True only when the file on disk matches the uncompressed size. It also marks the catalog
        // entry verified itself.
        if (this.isAssetFileNamed(aSrvAsset.getFileName(), aSrvAsset.getAssetName()) ) {
            anAsset.setVerified(true);

            if (DMOConstants.DEBUG_LOGGING)
                Log.d(DMOConstants.TAG, "Asset " + aSrvAsset.getAssetName() +
                        "(fileName: " + aSrvAsset.getFileName() +
                        ")size verified to be " + aSrvAsset.getFileSizeOnServer()
                        + " bytes");
        }

	}

	// The first time the server json data is downloaded only the latest assets,
	// ie if asset > asset2, only asset2 will be in the list
	private void processAssetListServerData(boolean doBuild, final JSONObject jSrvAssets) {
        serverAssetCatalog.clear();
        serverVersionCatalog.clear();

        if (DMOConstants.DEBUG_LOGGING)
        	Log.d(DMOConstants.TAG, "JSONObject input: " + jSrvAssets.toString());

        String anAssetName = null;
        int i = 0;
        try {
            JSONObject aResultObj = jSrvAssets.getJSONObject("result");
            JSONArray jsonAssetList = aResultObj.getJSONArray("data");
            JSONObject jsonAssetDict;
            DMOAsset aSrvAsset;

            for (i = 0; i < jsonAssetList.length(); i++) {
                boolean addedNewEntry = false;
                boolean updatedVersion = false;

                jsonAssetDict = jsonAssetList.getJSONObject(i);
                aSrvAsset = this.initDMOAssetFromAssetDict(jsonAssetDict);
                anAssetName = aSrvAsset.getAssetName();
                // Every entry, including older versions of the same name, goes into
                // serverAssetCatalog. Only serverVersionCatalog is reduced to one, the highest,
                // version per name.
                serverAssetCatalog.add(aSrvAsset);

                double srvAssetVer = Double.parseDouble(aSrvAsset.getAssetVersion());
                String localAssetVerStr = serverVersionCatalog.get(aSrvAsset.getAssetName());
                double localAssetVer = 0;

                if (localAssetVerStr != null) {
                    localAssetVer = Double.parseDouble(localAssetVerStr);
                    if (srvAssetVer > localAssetVer) {
                        serverVersionCatalog.put(aSrvAsset.getAssetName(), aSrvAsset.getAssetVersion());
                        updatedVersion = true;
                    }
                }
                else {
                    serverVersionCatalog.put(aSrvAsset.getAssetName(), aSrvAsset.getAssetVersion());
                    addedNewEntry = true;
                }

                // With doBuild, an entry reaches the local catalog when its name is first seen or
                // its version beats the highest seen so far. For versions 1.0, 2.0, 1.5 in that
                // order, 1.0 then 2.0 are put and 1.5 is skipped. Equal versions keep the first.
                if (doBuild) {
                    if (addedNewEntry || updatedVersion) {
                        this.addServerAssetToAssetList(jsonAssetDict);
                    }
                }
            }
        }
        catch (JSONException e) {
            throw new RuntimeException("Failed to update server catalog list at or after asset: " + anAssetName, e);
        }
    }

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * keeps a sibling such as "assets2" from passing as inside "assets". Null names and I/O errors
	 * count as outside.
	 */
	private boolean isInsideAssetDir(String fileName) {
		if (fileName == null)
			return false;
		try {
			String basePath = new File(docsDir + "/").getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			String targetPath = new File(docsDir + "/" + fileName).getCanonicalPath();
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	// The system property amps.server, when set, replaces the production address, for example
	// with a content server on this machine.
	private String serverToUse() {
		return useStagingServer ?
				"http://10.198.215.167:8080/amps/api/" :
				System.getProperty("amps.server", "https://amps.example/amps/api/");
	}

	/**
	 * Instantiates a new dMO asset manager, using "android" as the device and the
	 * display size of the given activity as the screen size.
	 *
	 * @param assetDir the asset dir
	 * @param appName the app name
	 * @param locale the locale
	 * @param quality the quality
	 * @param appVer the app ver
	 * @param mActivity the activity whose display size is used
	 */
	public DMOAssetManager(String assetDir, String appName, String locale, String quality, String appVer, Activity mActivity) {
		this.docsDir = assetDir;
		File aFile = new File(assetDir);

		if (!aFile.exists()) {
			aFile.mkdirs();
		}

		this.appName = appName;
		this.locale = locale;
		this.quality = quality;
		this.appVer = appVer;
		this.device = "android" ;
        Display mDisplay = mActivity.getWindowManager().getDefaultDisplay();
        int width = mDisplay.getWidth();
        int height = mDisplay.getHeight();

        // Height and width are zero-padded to at least four digits, height first. An 800x480
        // display gives "0800x0480". Wider numbers are not truncated.
        String paddedHeight = String.format("%4s", height).replace(' ', '0');    // # 0032
        String paddedWidth = String.format("%4s", width).replace(' ', '0');    // # 0032

        this.sizeString = paddedHeight + "x"+ paddedWidth;
		// Each instance starts its own looper thread.
		this.dlThread.start();
	}

	/**
	 * Instantiates a new dMO asset manager with a device and screen size string
	 * supplied by the caller.
	 */
	public DMOAssetManager(String assetDir, String appName, String locale, String quality, String appVer,
			String device, String size) {
		this.docsDir = assetDir;
		File aFile = new File(assetDir);

		if (!aFile.exists()) {
			aFile.mkdirs();
		}

		this.appName = appName;
		this.locale = locale;
		this.quality = quality;
		this.appVer = appVer;
		this.device = device ;
        this.sizeString = size;
		this.dlThread.start();
	}

	/**
	 * Adds the asset named.
	 *
	 * @param anAssetname the an assent name
	 * @param aFileName the a file name
	 * @param type the type
	 * @param isArchive the is archive
	 * @param isDirectory the is directory
	 */
	public void addAssetNamed(String anAssetname, String aFileName,
			DMOAsset.DMOAssetDeploymentType type, boolean isArchive, boolean isDirectory) {
		DMOAsset anAsset = new DMOAsset();
		anAsset.setAssetName(anAssetname);
		anAsset.setFileName(aFileName);
		anAsset.setUserAssetType(DMOAsset.DMO_Undefined);
		anAsset.setArchive(isArchive);
		anAsset.setCompoundAsset(isDirectory);
		anAsset.setDevice(device);
		anAsset.setDownloaded(false);
		anAsset.setLocale(locale);
		anAsset.setQuality(quality);
		anAsset.setFileSizeOnServer(0);
		anAsset.setFileSizeUncompressed(0);
		anAsset.setVerified(false);
		anAsset.setDeploymentType(type);

		if (isAssetFileDownloadedNamed(aFileName, anAsset.getFileSizeOnServer()))
			anAsset.setDownloaded(true);

		currentLocalAssetCatalog.put(anAsset.getAssetName(), anAsset);
        if (DMOConstants.DEBUG_LOGGING)
            Log.d(DMOConstants.TAG, anAsset.getAssetName() + " has been added to local catalog");
	}

	// Add assets from latest server asset catalog to local catalog if there is no
	// asset with the same name in the local catalog
	public void appendNewServerAssetsToLocalAssetCatalog() {
		List<DMOAsset> srvAssets = this.getServerAssetCatalog();

		for (DMOAsset srvAsset : srvAssets) {

			if (!this.isAssetListedInCatalogNamed(srvAsset.getAssetName())) {
                //only take the latest version of the asset
                String latestVer = this.latestVersionForAssetNamed(srvAsset.getAssetName());
                if (srvAsset.getAssetVersion().equals(latestVer)) {
				    this.getCurrentLocalAssetCatalog().put(srvAsset.getAssetName(), srvAsset);
                }
			}
		}
	}

	/**
	 * Asset named.
	 *
	 * @param anAssetName the an asset name
	 * @return the dMO asset
	 */
	public DMOAsset assetNamed(String anAssetName) {
		return currentLocalAssetCatalog.get(anAssetName);
	}

	/**
	 * Convert stream to string.
	 *
	 * @param is the is
	 * @return the string
	 */
    public String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

	// Download asset list from server, then build asset catalogs for both
	// server and local storage
	public void downloadAssetCatalogFromServerBuildAssetCatalog(boolean doBuild,
			DMOAssetManagerDelegateProtocol assetManagerServerListDelegate) {
		//set up the url's
		String comPlistURL = this.serverToUse() + "listassets/" + this.appName
				 	+ "?deviceModel=" + this.device
				 	+ "&language=" + this.locale
				 	+ "&screenSize=" + this.sizeString
				 	+ "&assetQuality=" + this.quality;

    	if (DMOConstants.DEBUG_LOGGING)
        	Log.d(DMOConstants.TAG, "request uri: " + comPlistURL);

        // A call made while a fetch is in progress does nothing, and its delegate is never called.
        // The flag is raised here, before the new thread starts.
        if(this.jsonDownloadInProgress == false) {
            jsonDownloadInProgress = true;
            new Thread(new Runnable() {
                public void run() {
                    try
                    {
                        // Create a new HttpClient
                        SchemeRegistry schemeRegistry = new SchemeRegistry();
                        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                        HttpParams params = new BasicHttpParams();
                        params.setParameter("http.conn-manager.max-total", 30);
                        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
                        params.setParameter("http.protocol.expect-continue", false);
                        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

                        // SingleClientConnManager manages a single connection for this client.
                        SingleClientConnManager cm = new SingleClientConnManager(params , schemeRegistry);
                        DefaultHttpClient client = new DefaultHttpClient( cm, params );

                        HttpGet httpGet = new HttpGet(comPlistURL);
						// Set default connection timeout and socket timeout settings
						httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
						httpGet.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 90000);

                        if (DMOConstants.DEBUG_LOGGING)
                            Log.d(DMOConstants.TAG, "Connecting to Server...");

                        // Execute HTTP GET request
                        org.apache.http.HttpResponse httpResponse = client.execute(httpGet);
                        HttpEntity httpEntity = httpResponse.getEntity();

                        if (httpEntity != null) {
                            InputStream instream = httpEntity.getContent();
                            String result = convertStreamToString(instream);
                            instream.close();

                            JSONObject jSrvAssets = new JSONObject(result);
                            if (DMOConstants.DEBUG_LOGGING)
                                Log.d(DMOConstants.TAG, "Server Response:" + jSrvAssets.toString());

                            // Both flags are set before processing. A RuntimeException from
                            // processAssetListServerData lands in the Throwable handler, which
                            // resets assetCatalogDownloaded and reports failure to the delegate.
                            assetCatalogDownloaded = true; //indicates data is fetched from server
                            jsonDownloadInProgress = false;

                            // Runs on the worker thread, so the catalogs change off the caller's
                            // thread and delegate callbacks arrive on that worker thread.
                            processAssetListServerData(doBuild, jSrvAssets);

                            if (assetManagerServerListDelegate != null)
                                assetManagerServerListDelegate.assetManagerServerListDidFinishLoading();
                        } else {
                            throw new IOException("No asset list in the server's answer");
                        }
                    }
                    catch (JSONException e)
                    {
                        assetCatalogDownloaded = false;
                        jsonDownloadInProgress = false;
                        Log.e(DMOConstants.TAG, "Unable to get assetlist.", e);
                        if (assetManagerServerListDelegate != null) {
                            RuntimeException re = new RuntimeException("Unable to get assetlist.", e);
                            assetManagerServerListDelegate.assetManagerServerListDidFailWithError(re);
                        }
                    }
                    catch (Throwable e)
                    {
                        assetCatalogDownloaded = false;
                        jsonDownloadInProgress = false;
                        Log.e(DMOConstants.TAG, "Unable to get assetlist.", e);
                        if (assetManagerServerListDelegate != null) {
                            RuntimeException re = new RuntimeException("Unable to get assetlist.", e);
                            assetManagerServerListDelegate.assetManagerServerListDidFailWithError(re);
                        }
                    }
                }
            }).start();
        }
	}


	/**
	 * Download asset named, using the version and flags of the asset in the local catalog.
	 *
	 * @param anAssetName the an asset name
	 * @param userInfo user supplied info to be passed to the download listener
	 * @param assetDownloaderDelegate the asset downloader delegate
	 */
	public void downloadAssetNamed(String anAssetName, final String userInfo, final DMOAssetDownloaderDelegateProtocol assetDownloaderDelegate) {
		DMOAsset aAsset = this.assetNamed(anAssetName);
		if (aAsset != null) {
			this.downloadAssetNamed(
					anAssetName,
					aAsset.getAssetVersion(),
					aAsset.isArchive(),
					aAsset.isCompoundAsset(),
					userInfo,
					assetDownloaderDelegate);
		}
	}

    /**
     * Downloads the specified asset, as of a particular version, with possibility of further processing on the downloaded asset
     * @param anAssetName the asset to download
	 * @param assetVersion the asset version to download
     * @param isArchive indicating whether this asset is an archive and needs to be decompressed
     * @param isCompoundAsset indicating whether this asset needs to be assembled
     * @param userInfo user supplied info to be passed to the download listener
     * @param assetDownloaderDelegate the download listener that listens to various download events
     */
	public void downloadAssetNamed(String anAssetName,
	                               final String assetVersion,
	                               final boolean isArchive,
	                               final boolean isCompoundAsset,
	                               final String userInfo,
	                               final DMOAssetDownloaderDelegateProtocol assetDownloaderDelegate) {

		String destPath;
		String uriStr = serverToUse() + "downloadasset/" + this.appName
		        + "/" + anAssetName + "?deviceModel=" + this.device
		        + "&language=" + this.locale
		        + "&screenSize=" + this.sizeString
		        + "&assetQuality=" + this.quality
		        + "&assetVersion=" + assetVersion;

        DMOAsset aAsset = currentLocalAssetCatalog.get(anAssetName);
		DMOAsset srvAsset = null;
		// If the local entry is missing or holds another version, the exact name and version are
		// taken from the server list and replace the local entry. An unknown pair throws
		// RuntimeException before anything is queued.
		if (aAsset == null || !aAsset.getAssetVersion().equals(assetVersion)) {
			// we didn't find a local asset corresponding to what we're requesting,
			// let's try looking it up in what was downloaded from the server
			for (DMOAsset inListAsset : getServerAssetCatalog()) {
				if (inListAsset.getAssetName().equals(anAssetName) && inListAsset.getAssetVersion().equals(assetVersion)) {
					srvAsset = inListAsset;
					// and make it the current asset for downloading
					currentLocalAssetCatalog.put(anAssetName, srvAsset);
					break;
				}
			}
			if (srvAsset == null) {
				// still an issue finding the asset by name and version
				throw new RuntimeException("Asset: " + anAssetName + " with version: " + assetVersion + " not found in server or local catalogs");
			}
			aAsset = srvAsset;
		}

		// Checked before destPath is built, so a file name like "../x" cannot direct a download
		// outside docsDir.
		if (!isInsideAssetDir(aAsset.getFileName())) {
			throw new RuntimeException("Asset: " + anAssetName + " has a file name outside the asset directory: " + aAsset.getFileName());
		}
		destPath = docsDir + "/" + aAsset.getFileName();

		// The archive and compound flags come from the parameters, not from the catalog entry; the
		// expected size comes from the entry.
		DMOAssetDownloadItem item = new DMOAssetDownloadItem(uriStr,
		        destPath, isArchive, isCompoundAsset, true, aAsset.getFileSizeOnServer(),
		        userInfo);
		DMOAssetDownloader downLoaderObj = new DMOAssetDownloader(item);
		downLoaderObj.addDownloadListener(new DMOAssetDownloadListener() {
			// currentDownload is what the dispatch loop in resumeDownloadQueue counts against
			// maximumDownloads. Every terminal callback (complete, cancelled, failed) must remove
			// its entry, or the loop stops starting new items once maximumDownloads entries are
			// left behind.
			public void onDownloadStarted(String assetId, DMOAssetDownloader assetDownloader) {
			    // track the download
			    currentDownload.put(assetId, assetDownloader);

                if (DMOConstants.DEBUG_LOGGING)
                    Log.d(DMOConstants.TAG, "Added Current Download. Total is " + currentDownload.size());
				assetDownloaderDelegate.onAssetDownloadStarted(assetId);
			}

			public void onDownloadProgressUpdate(String assetId,
					float percentageOfSegment, long segFileSize) {
				assetDownloaderDelegate.onAssetDownloadProgressUpdate(assetId, percentageOfSegment);

				// Overall progress in percent: finished segments plus the running one's share of
				// totalFileSize. Example: totalFileSize 1000, percentTotalDownloaded 30, a
				// 200-byte segment at 50% gives 30 + 200 * 50 / 1000 = 40. A download queued
				// outside resumeDownloadingAssets has no total, and reports its own progress.
				float percentage = (totalFileSize == 0) ? percentageOfSegment : (percentTotalDownloaded
						+ (segFileSize * percentageOfSegment / totalFileSize));

				assetDownloaderDelegate.onAssetDownloadTotalProgressUpdate(percentage);

                int percent = (int)percentageOfSegment;
                if (percent == 100 && totalFileSize != 0) {
                    // When a segment reaches 100, its share is added in whole percent. 200 of 1000
                    // bytes adds 20; 333 of 1000 adds 33 because long division truncates.
                    percentTotalDownloaded = percentTotalDownloaded + (segFileSize * 100/totalFileSize);
                }
			}

			// The asset is marked downloaded before the delegate hears of it. "All finished"
			// checks only tracked running downloads, not items still waiting in the queue.
			public void onDownloadComplete(String assetId) {
				markAssetNamed(assetId, true);

                if (DMOConstants.DEBUG_LOGGING)
                    Log.d(DMOConstants.TAG, "Completed Current Download. Total is " + currentDownload.size());

				assetDownloaderDelegate.onAssetDownloadComplete(assetId);

                // untrack the download
                currentDownload.remove(assetId);

                // if we have finished everything, finalize it that we're done
                if (currentDownload.size() == 0)
                    assetDownloaderDelegate.onAssetDownloadAllFinished();
			}

			public void onDownloadCancelled(String assetId) {
                // untrack the download
				currentDownload.remove(assetId);
				assetDownloaderDelegate.onAssetDownloadCancelled(assetId);
			}

			public void onDownloadFailed(String assetId, Exception anError) {
				markAssetNamed(assetId, false);

                // untrack the download
				currentDownload.remove(assetId);
				assetDownloaderDelegate.onAssetDownloadFailed(assetId, anError);
			}
		});

		queue.offer(downLoaderObj);

		if (DMOConstants.DEBUG_LOGGING)
			Log.d(DMOConstants.TAG, anAssetName + " has been added to download queue");

		this.resumeDownloadQueue();
	}
	
	/**
	 * Gets the current downloads.
	 *
	 * @return the current downloads, keyed by asset id
	 */
	public Map<String, DMOAssetDownloader> getCurrentDownload() {
		return currentDownload;
	}

	/**
	 * Gets the current local asset catalog.
	 *
	 * @return the current local asset catalog
	 */
	public HashMap<String, DMOAsset> getCurrentLocalAssetCatalog() {
		return currentLocalAssetCatalog;
	}

	/**
	 * Asset catalog downloaded.
	 * 
	 * @return true, if successful
	 */
	public boolean getDownloadState() {
		return this.assetCatalogDownloaded;
	}

	/**
	 * Gets the min file space.
	 *
	 * @return the min file space
	 */
	public int getMinFileSpace() {
		return minFileSpace;
	}

	/**
	 * Gets the network use.
	 *
	 * @return the network use
	 */
	public boolean getNetworkUseWifiOnly() {
		return useWifiOnly;
	}

	/**
	 * Gets the server asset catalog.
	 *
	 * @return the server asset catalog
	 */
	public List<DMOAsset> getServerAssetCatalog() {
		return serverAssetCatalog;
	}

    /**
	 * Inits the dMO asset from dict.
	 *
	 * @param assetDict the asset dict
	 * @return the dMO asset
	 */
    public DMOAsset initDMOAssetFromAssetDict(JSONObject assetDict) {
        DMOAsset aSrvAsset = new DMOAsset();

        try {
            aSrvAsset.setScreenSize(assetDict.getString("screenSize"));
            aSrvAsset.setDevice(assetDict.getString("deviceModel"));
            aSrvAsset.setAssetName(assetDict.getString("asset"));
            aSrvAsset.setFileName(assetDict.getString("fileName"));
            aSrvAsset.setAssetVersion(assetDict.getString("assetVersion")) ;
            aSrvAsset.setLocale(assetDict.getString("language"));
            aSrvAsset.setQuality(assetDict.getString("assetQuality"));
            aSrvAsset.setDownloaded(false);
            aSrvAsset.setArchive(false); //will be updated later
            aSrvAsset.setCompoundAsset(false);
			aSrvAsset.setVerified(false);
			aSrvAsset.setDeploymentType(DMOAsset.DMOAssetDeploymentType.AssetTypeRequired);
            aSrvAsset.setUserAssetType(assetDict.getString("assetType"));
            aSrvAsset.setFileSizeOnServer(Long.parseLong(assetDict.getString("fileSize")));
            aSrvAsset.setFileSizeUncompressed(Long.parseLong(assetDict.getString("fileSizeUncompressed")));
        } catch (JSONException e) {
            throw new RuntimeException("JSONException occured while create new DMOAsset from Json: " + assetDict.toString(), e);
        }
        return aSrvAsset;
    }

	/**
	 * Checks if is asset file downloaded named.
	 *
	 * @param aFileName the a file name
	 * @param size the size
	 * @return true, if is asset file downloaded named
	 */
	public boolean isAssetFileDownloadedNamed(String aFileName, long size) {
		boolean fileExists = true;

		File aFile = new File(docsDir + "/" + aFileName);
		// Requires an exact size match, so a partially written file counts as not downloaded.
		if (aFile.exists() && aFile.length() == size) {
			fileExists = true;

            if (DMOConstants.DEBUG_LOGGING)
				Log.d(DMOConstants.TAG, "FILE exist: " + aFileName);
		} else {
			fileExists = false;

            if (DMOConstants.DEBUG_LOGGING)
				Log.d(DMOConstants.TAG, "FILE doesn't exist: " + aFileName);
		}

		return fileExists;
	}

    /*
    Returns true ONLY if the file size on disk matches the asset's uncompressed size,
    in which case the asset is marked as verified
     */
    public boolean isAssetFileNamed(String fileName, String assetName) {
        // A missing file has length 0 and returns false. An unknown asset, or an uncompressed size
        // of 0, never verifies. On a match the entry is marked verified as a side effect.
        long fileSizeOnDisk = new File(docsDir + "/" + fileName).length();

        if (fileSizeOnDisk == 0)
            return false;

	    long fileSizeUnCompressed = 0;
	    DMOAsset anAsset = this.assetNamed(assetName);
        if (anAsset != null) {
            fileSizeUnCompressed = anAsset.getFileSizeUncompressed();
        }
        if (fileSizeUnCompressed != 0 && fileSizeUnCompressed == fileSizeOnDisk) {
            anAsset.setVerified(true);

            return true;
        }
	    return false;
    }

    /**
	 * Checks if is asset listed in catalog named.
	 *
	 * @param anAssetName the an asset name
	 * @return true, if is asset listed in catalog named
	 */
	public boolean isAssetListedInCatalogNamed(String anAssetName) {
		return assetNamed(anAssetName) != null;
	}

	/**
	 * Checks if is network reachable.
	 *
	 * @param ctx the ctx
	 * @return true, if is network reachable
	 */
	public boolean isNetworkReachable(Context ctx) {
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (this.useWifiOnly) {
			// Wi-Fi only; a connected mobile network is ignored in this mode.
			result = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		} else {
            boolean isMobile = false;
            // getNetworkInfo returns null for a network type the device lacks, so the mobile query
            // is guarded.
            try {
                isMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
            }
            catch (Exception e) {
                isMobile = false;
            }
			boolean isWifi = connManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).isConnected();

			result = isWifi || isMobile;
		}

		return result;
	}

	/**
	 * Checks if is sufficient file space for asset named.
	 *
	 * @param anAssetName the an asset name
	 * @return true, if there is sufficient file space
	 */
	public boolean isSufficientFileSpaceForAssetNamed(String anAssetName) {
		// minFileSpace is in megabytes. With 10, at least 10 * 1024 * 1024 = 10,485,760 bytes must
		// remain after subtracting the asset's uncompressed size. An unknown asset counts as 0
		// bytes. The product is computed in int, so minFileSpace must stay below 2048.
		DMOAsset aAsset = this.assetNamed(anAssetName);
		long fileSize = (aAsset != null) ? aAsset.getFileSizeUncompressed() : 0;

		StatFs stat = new StatFs(docsDir);

		// aFileSize is in Bytes and minfileSpace is in MBytes; convert to bytes
		return ((long) stat.getAvailableBlocks() * stat.getBlockSize()) - fileSize >= minFileSpace * 1024 * 1024;
	}

	/**
	 * Latest version for asset named.
	 *
	 * @param anAssetName the an asset name
	 * @return the string
	 */
	public String latestVersionForAssetNamed(String anAssetName) {
		return this.serverVersionCatalog.get(anAssetName);
	}

	/**
	 * Load asset catalog default plist.
	 */
	public void loadAssetCatalogDefaultPlist() {
		this.currentLocalAssetCatalog.clear();
	}

	/**
	 * Mark asset named.
	 *
	 * @param anAssetName the an asset name
	 * @param value the value
	 */
	protected void markAssetNamed(String anAssetName, boolean value) {
		DMOAsset aAsset = currentLocalAssetCatalog.get(anAssetName);
        if (DMOConstants.DEBUG_LOGGING)
            Log.d(DMOConstants.TAG, "markAssetNamed: " + anAssetName);
		if (aAsset != null) {
			aAsset.setDownloaded(value);
            if (DMOConstants.DEBUG_LOGGING)
                Log.d(DMOConstants.TAG, "isDownloaded: " + value);
		}
	}

	/**
	 * Mark download status of asset named.
	 *
	 * @param anAssetName the an asset name
	 * @param value the value
	 */
	public void markDownloadStatusOfAssetNamed(String anAssetName, boolean value) {
		DMOAsset aAsset = this.assetNamed(anAssetName);
		if (aAsset != null)
			aAsset.setDownloaded(value);
	}

	/**
	 * Number of queued downloads.
	 *
	 * @return the int
	 */
	public int pendingDownloads() {
		return queue.size();
	}

	/**
	 * Removes the catalog asset named.
	 *
	 * @param anAssetName the an asset name
	 * @param removeFile the remove file
	 */
	public void removeCatalogAssetNamed(String anAssetName, boolean removeFile) {
		DMOAsset aAsset = this.assetNamed(anAssetName);
		String aFileName = aAsset.getFileName();
		currentLocalAssetCatalog.remove(anAssetName);
		if (removeFile)
			removeDownloadedAssetFileNamed(aFileName);
	}

	/**
	 * Removes the downloaded asset file named.
	 *
	 * @param aFileName the a file name
	 */
	public void removeDownloadedAssetFileNamed(String aFileName) {
		// Deletion is refused for names that resolve outside docsDir.
		if (!isInsideAssetDir(aFileName)) {
			Log.e(DMOConstants.TAG, aFileName + " is outside the asset directory and was not deleted");
			return;
		}
		File aFile = new File(docsDir + "/" + aFileName);
		aFile.delete();
        if (DMOConstants.DEBUG_LOGGING)
		    Log.d(DMOConstants.TAG, aFileName + " has been deleted");
	}

	/**
	 * Restore local asset catalog state from file at path.
	 *
	 * @param filePath the file path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void restoreLocalAssetCatalogStateFromFileAtPath(String filePath)
			throws IOException {
		DMOAsset asset;
		// The catalog is cleared first, so an exception partway through leaves only the lines read
		// so far.
		this.currentLocalAssetCatalog.clear();
		BufferedReader bin;
		File fin = new File(filePath);

		bin = new BufferedReader(new FileReader(fin));

		int startIdx;
		int endIdx;
		// each line holds one asset as "key=value" pairs separated by commas and ending with "]"

		String line;
		while ((line = bin.readLine()) != null) {
			asset = new DMOAsset();

			startIdx = line.indexOf("asset=") + 6;
			endIdx = line.indexOf(",", startIdx);
			asset.setAssetName(line.substring(startIdx, endIdx));
			startIdx = line.indexOf("ver=") + 4;
			endIdx = line.indexOf(",", startIdx);
			asset.setAssetVersion(line.substring(startIdx, endIdx));
			startIdx = line.indexOf("quality=") + 8;
			endIdx = line.indexOf(",", startIdx);
			asset.setQuality(line.substring(startIdx, endIdx));
			startIdx = line.indexOf("type=") + 5;
			endIdx = line.indexOf(",", startIdx);
			asset.setUserAssetType(line.substring(startIdx, endIdx));
			startIdx = line.indexOf("device=") + 7;
			endIdx = line.indexOf(",", startIdx);
			asset.setDevice(line.substring(startIdx, endIdx));
			startIdx = line.indexOf("name=") + 5;
			endIdx = line.indexOf(",", startIdx);
			asset.setFileName(line.substring(startIdx, endIdx));
			startIdx = line.indexOf("size=") + 5;
			endIdx = line.indexOf(",", startIdx);
			asset.setFileSizeOnServer(Long.parseLong(line.substring(startIdx, endIdx)));
			startIdx = line.indexOf("sizeUncomp=") + 11;
			endIdx = line.indexOf(",", startIdx);
			asset.setFileSizeUncompressed(Long.parseLong(line.substring(startIdx, endIdx)));
			startIdx = line.indexOf("language=") + 9;
			endIdx = line.indexOf(",", startIdx);
			asset.setLocale(line.substring(startIdx, endIdx));
			startIdx = line.indexOf("screenSize=") + 11;
			endIdx = line.indexOf(",", startIdx);
			asset.setScreenSize(line.substring(startIdx, endIdx));
			startIdx = line.indexOf("isArchive=") + 10;
			endIdx = line.indexOf(",", startIdx);
			asset.setArchive(Boolean.parseBoolean(line.substring(startIdx, endIdx)));
			startIdx = line.indexOf("isDirectory=") + 12;
			endIdx = line.indexOf(",", startIdx);
			asset.setCompoundAsset(Boolean.parseBoolean(line.substring(startIdx, endIdx)));
			startIdx = line.indexOf("isDownloaded=") + 13;
			endIdx = line.indexOf(",", startIdx);
			asset.setDownloaded(Boolean.parseBoolean(line.substring(startIdx, endIdx)));
			startIdx = line.indexOf("isVerified=") + 11;
			endIdx = line.indexOf("]", startIdx);
			asset.setVerified(Boolean.parseBoolean(line.substring(startIdx, endIdx)));
			this.currentLocalAssetCatalog.put(asset.getAssetName(), asset);
		}
		bin.close();

		if (DMOConstants.DEBUG_LOGGING)
			Log.d(DMOConstants.TAG, "Local Catalog restored from " + filePath);
	}

	/**
	 * Resume download queue.
	 */
	public void resumeDownloadQueue() {
	    contDl = true;
	    // A download requested right after construction waits for the looper thread's handler.
	    try {
	        handlerSet.await();
	    } catch (InterruptedException e) {
	        Thread.currentThread().interrupt();
	    }

        handler.post(new Runnable()
        {
           public void run()
           {
           		while (contDl) {
           			if (currentDownload.size() < maximumDownloads && queue.peek() != null) {
           				DMOAssetDownloader downloader = queue.poll();
           				downloader.startDownload();
           			}

           			if (queue.peek() == null) {
           				contDl = false;
           			}
           		}
           }
        });

        if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "Downloads Resumed: ");
			for (DMOAssetDownloader downloader : queue) {
				Log.d(DMOConstants.TAG, downloader.getItem().getUserInfo()) ;
			}
		}
	}

    // queues every server asset that is not downloaded yet
    // or has a newer version on the server
    public int resumeDownloadingAssets(DMOAssetDownloaderDelegateProtocol aDl) {
		Log.i("", "Resume downloading all.");

        int numFilesQueued = 0;
        // A new batch, with nothing queued or running, starts the running totals again.
        if (queue.isEmpty() && currentDownload.isEmpty()) {
            totalFileSize = 0;
            percentTotalDownloaded = 0;
        }
        try {
            Collection anAssetArray = this.getCurrentLocalAssetCatalog().values();

            if (DMOConstants.DEBUG_LOGGING)
				Log.d(DMOConstants.TAG, "local catalog size: " + anAssetArray.size());

            List<DMOAsset> srvAssets = this.getServerAssetCatalog();
            DMOAsset localAsset;
            for (DMOAsset anAsset : srvAssets) {
                localAsset = this.getCurrentLocalAssetCatalog().get(anAsset.getAssetName());

                // Only the latest version of each asset is queued; an asset missing from the
                // local catalog counts as not downloaded.
                boolean shouldDownload = anAsset.getAssetVersion().equals(this.latestVersionForAssetNamed(anAsset.getAssetName())) &&
                        (localAsset == null || !localAsset.isDownloaded() || // asset is not downloaded
                                this.serverHasNewerVersionForAssetNamed(anAsset.getAssetName())); // asset exists on server with newer version

                if (shouldDownload) {
					if (DMOConstants.DEBUG_LOGGING)
						Log.d(DMOConstants.TAG, "fileName: " + anAsset.getFileName() + " will be downloaded.");

					// queue it up for download
					this.downloadAssetNamed(
							anAsset.getAssetName(),					
							anAsset.getAssetVersion(),
							anAsset.isArchive(),
							anAsset.isCompoundAsset(),
							anAsset.getAssetName(),
							aDl
					);

                    numFilesQueued++;
                    // totalFileSize accumulates across the calls of one batch, while
                    // totalNumberOfAssetsToDownload is replaced by this call's count.
                    totalFileSize += anAsset.getFileSizeOnServer();
                }
            }
        }
        catch (Exception e) {
            // just return what we have because we probably
            // had mixed success in queueing files for download
        }
		finally {
			totalNumberOfAssetsToDownload = numFilesQueued;
		}

        return numFilesQueued;
    }

	// queues the given asset if it is not downloaded yet
	// or has a newer version on the server
	public int resumeDownloadingAssets(DMOAsset asset, DMOAssetDownloaderDelegateProtocol aDl) {
		Log.i("", "Resume downloading asset: " + asset.getAssetName());

		int numFilesQueued = 0;
		if (queue.isEmpty() && currentDownload.isEmpty()) {
			totalFileSize = 0;
			percentTotalDownloaded = 0;
		}
		try {
			Collection anAssetArray = this.getCurrentLocalAssetCatalog().values();

			if (DMOConstants.DEBUG_LOGGING)
				Log.d(DMOConstants.TAG, "local catalog size: " + anAssetArray.size());

			List<DMOAsset> srvAssets = this.getServerAssetCatalog();
			DMOAsset localAsset;
			for (DMOAsset anAsset : srvAssets) {
				localAsset = this.getCurrentLocalAssetCatalog().get(anAsset.getAssetName());

                // we need to download the asset the user requested
				boolean shouldDownload = asset.getAssetName().equalsIgnoreCase(anAsset.getAssetName())
						&& anAsset.getAssetVersion().equals(this.latestVersionForAssetNamed(anAsset.getAssetName()))
						&& (localAsset == null || !localAsset.isDownloaded() || // asset is not downloaded
								this.serverHasNewerVersionForAssetNamed(anAsset.getAssetName())); // asset exists on server with newer version

				if (shouldDownload) {
					if (DMOConstants.DEBUG_LOGGING)
						Log.d(DMOConstants.TAG, "fileName: " + anAsset.getFileName() + " will be downloaded.");

					// queue it up for download
					this.downloadAssetNamed(
							anAsset.getAssetName(),
							anAsset.getAssetVersion(),
							anAsset.isArchive(),
							anAsset.isCompoundAsset(),
							anAsset.getAssetName(),
							aDl
					);

					numFilesQueued++;
					totalFileSize += anAsset.getFileSizeOnServer();
				}
			}
		}
		catch (Exception e) {
			// just return what we have because we probably
			// had mixed success in queueing files for download
		}
		finally {
			totalNumberOfAssetsToDownload = numFilesQueued;
		}

		return numFilesQueued;
	}

	/**
	 * Save local asset catalog state to file at path.
	 *
	 * @param filePath the file path
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void saveLocalAssetCatalogStateToFileAtPath(String filePath)
			throws IOException {
		BufferedWriter bout;
		File fout = new File(filePath);

		bout = new BufferedWriter(new FileWriter(fout));

		Collection<DMOAsset> assets = currentLocalAssetCatalog.values();

		for (DMOAsset asset : assets) {
			bout.write(asset.description());
			// Adds a new line
			bout.write("\r\n");

			bout.flush();
		}
		bout.close();

		if (DMOConstants.DEBUG_LOGGING)
			Log.d(DMOConstants.TAG, "Local Catalog saved to " + filePath);
	}

	/**
	 * Server has newer version for asset named.
	 *
	 * @param assetName the asset name
	 * @return true, if successful
	 */
	public boolean serverHasNewerVersionForAssetNamed(String assetName) {
		boolean hasNewer = false;
		try {
			DMOAsset localAsset = this.assetNamed(assetName);
			String srvVersion = this.latestVersionForAssetNamed(assetName);

			if (srvVersion != null) {
				if (localAsset == null && srvVersion != null)
					hasNewer = true;
				else if (Double.parseDouble(localAsset.getAssetVersion()) >= Double
						.parseDouble(srvVersion))
					hasNewer = false;
				else
					hasNewer = true;
			}
		} catch (Exception e) {
			hasNewer = true; //if error occured when determine server asset version, we still return true to download
		}

		return hasNewer;
	}

	/**
	 * Sets the max concurrent downloads.
	 *
	 * @param value the new max concurrent downloads
	 */
	public void setMaxConcurrentDownloads(int value) {
		maximumDownloads = value;
	}

	/**
	 * Sets the min file space.
	 *
	 * @param value the new min file space
	 */
	public void setMinFileSpace(int value) {
		minFileSpace = value;
	}

	/**
	 * Sets the network use.
	 *
	 * @param value the new network use
	 */
	public void setNetworkUseWifiOnly(boolean value) {
		useWifiOnly = value;
	}

	/**
	 * Stop all downloads.
	 */
   public void stopAllDownloads() {
	    //Cancel and remove everything from the queue
	    this.queue.clear();
	    //Cancel current running downloads
	    List<DMOAssetDownloader> cCurrDownload = new ArrayList<DMOAssetDownloader>(currentDownload.values());
        for(DMOAssetDownloader downloader : cCurrDownload) {
            downloader.cancelDownload();
            Log.d(DMOConstants.TAG,"listDowns Downloads Cancelled");
        }
        currentDownload.clear();

        if (DMOConstants.DEBUG_LOGGING) {
            // And finally cancel and remove downloads in the queue
            for (DMOAssetDownloader downloader : queue) {
                downloader.cancelDownload();
                Log.d(DMOConstants.TAG, "Queued Downloads Cancelled");
            }
        }
    }

	/**
	 * Suspend download queue.
	 * to pause, just suspend the queue running (and don't do anything else to it)
	 */
	public void suspendDownloadQueue() {
		contDl = false;

		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "Downloads Suspended");
			for (DMOAssetDownloader downloader : queue) {
				Log.d(DMOConstants.TAG, downloader.getItem().getUserInfo()) ;
			}
		}
	}

	/**
	 * Use staging server.
	 *
	 * @param value the value
	 */
	public void useStagingServer(boolean value) {
		useStagingServer = value;
	}

}
