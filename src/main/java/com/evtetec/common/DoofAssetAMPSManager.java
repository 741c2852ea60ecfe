/*
 * Manages a session that keeps a local asset catalog in step with a server catalog, and reports
 * each step to a BaseActivity. initializeAMPS builds a new DMOAssetManager under docsDir and
 * restores the saved catalog. When the network is reachable, it asks for the server list with this
 * object as delegate. assetManagerServerListDidFinishLoading checks free storage, compares each
 * latest server asset with the local catalog, starts downloads and counts them. The downloader
 * callbacks save the catalog and report progress, failure and the end of the run. The flags
 * ampsOnProcessing, ampsErrorFound and pendingDownload are shared by all these paths and decide
 * whether a run may start and whether a failure is reported.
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
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as delegate both for the catalog request and for each asset download, so every callback
 * below runs on this instance and reads the same fields.
 */
public class DoofAssetAMPSManager implements DMOAssetDownloaderDelegateProtocol, DMOAssetManagerDelegateProtocol {

    /**
     * Replaced by each initializeAMPS run and by setDownloadedAssetFolderMapping, and null until
     * one of them has run, so cancelDownloading expects one of them to have been called first.
     */
    private DMOAssetManager dam;

    /**
     * Appended straight to docsDir, which ends with a slash when set by the BaseActivity
     * constructor.
     */
    private String catalogFileName = "localDoofAmpsCatalog.catalog";
    /**
     * True when restoring the saved catalog threw an IOException; passed as the first argument of
     * downloadAssetCatalogFromServerBuildAssetCatalog.
     */
    private boolean buildCatalog = true;
    /**
     * Set when any asset in the last catalog pass needs a download, cleared when the counted
     * downloads end; requestAMPSDownloadAvailable reports it.
     */
    private boolean hasAssetsToDownload = false;
    /**
     * Set when initialization throws or the server list fails; onResumeAMPS starts a new run only
     * while it is set.
     */
    private boolean ampsErrorFound = false;
    /**
     * True from the start of a run until the server list result is handled, the network is found
     * unreachable, or an error occurs; while set, initializeAMPS refuses to start another run.
     */
    private boolean ampsOnProcessing = false;
    /**
     * Set at the start of a run and cleared by every failure path, so BaseActivity hears of at
     * most one failure per run.
     */
    private boolean pendingDownload = false;
    /**
     * Counts initializeAMPS calls refused while a run is in progress.
     */
    private int ampsErrorCount = 0;

    // AMPS

    public String docsDir = "/"; // path to AMPS content container
    /**
     * This and the five fields below are the parameters passed unchanged to both DMOAssetManager
     * constructor calls, so a change here affects both paths.
     */
    private String appName = "wmm-halfempty-venice-iap";

    private String locale = "ge";
    private String quality = "HQ";
    private String appVersion = "1.0";
    private String device = "android";
    private String screenSize = "0640x0960";

    /**
     * Zeroed and then raised once per started download during each server list pass, and lowered
     * once per completed download.
     */
    private int totalNumberOfDownloads;

    private String TAG = "WMM-IAP-AMPS";

    private String AMPS_TIMESTAMP_LAST_UPDATED = "AMPS_DOOF_TIMESTAMP_LAST_UPDATED";

    /**
     * Makes sure the Content folder under docsDir is registered with the activity at most once per
     * instance, whichever of initializeAMPS or setDownloadedAssetFolderMapping runs first.
     */
    private boolean didFilePathSetup = false;

    /**
     * Receives every notification; the no-argument constructor leaves it null and leaves docsDir
     * at "/".
     */
    private BaseActivity mBaseActivity;

    public DoofAssetAMPSManager(BaseActivity baseActivity) {
        mBaseActivity = baseActivity;
        // Ends in a slash so that catalogFileName and "Content" can be appended directly.
        docsDir = Environment.getExternalStorageDirectory() + "/Android/data/" + mBaseActivity.getPackageName() + "/amps/doof/";
    }

    public DoofAssetAMPSManager() {

    }

    /**
     * Deletes the content directory and then the saved catalog file under docsDir; any exception
     * is printed and swallowed.
     */
    public void reset() {

        try {

            File dirPath = new File(docsDir);
            if (dirPath.exists()) {
                dirPath.delete();
            }

            File filePath = new File(docsDir + catalogFileName);
            if (filePath.exists()) {
                filePath.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the flags to their idle values, so the next initializeAMPS starts a new run and no
     * failure from the stopped downloads is reported.
     */
    public void cancelDownloading() {
        dam.stopAllDownloads();
        ampsOnProcessing = false;
        ampsErrorFound = false;
        ampsErrorCount = 0;
        pendingDownload = false;
    }

    public void initializeAMPS() {

        try {

            Log.i(TAG, "ampsOnProcessing: " + ampsOnProcessing);
            Log.i(TAG, "ampsErrorFound: " + ampsErrorFound);

            // Only call AMPS once and clear flag when it is done.
            // If the flag has stayed set for too many calls, reset it so
            // processing can start again.
            if (ampsErrorCount > 3) {
                ampsErrorCount = 0;
                ampsOnProcessing = false;
            }

            // With the flag stuck on, four refused calls raise the count to 4; on the fifth call 4
            // > 3 clears the flag and a new run starts.
            if (ampsOnProcessing) {

                ampsErrorCount++;

            } else {

                // Set before any library call so that a repeated call during this run is counted
                // rather than starting a second run; pendingDownload lets the run's first failure
                // be reported.
                ampsOnProcessing = true;
                ampsErrorFound = false;
                pendingDownload = true;

                if (dam != null) {
                    // Stops the previous manager's downloads before the field is replaced, so they
                    // do not run alongside the new manager's.
                    dam.stopAllDownloads();
                }

                dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);

                dam.setNetworkUseWifiOnly(false);
                dam.useStagingServer(false);
                // Downloads run one at a time.
                dam.setMaxConcurrentDownloads(1);

                if (!didFilePathSetup) {
                    mBaseActivity.notifyAddFilePathToFileManager(docsDir + "Content");
                    didFilePathSetup = true;
                }

                try {
                    // A successful restore means a saved catalog exists; an IOException marks the
                    // catalog for building instead.
                    dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
                    buildCatalog = false;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    buildCatalog = true;
                }

                Log.i(getClass().getSimpleName(), "Network Reachable: " + dam.isNetworkReachable(mBaseActivity.getApplicationContext()));

                // When the network is unreachable, the run ends with ampsErrorFound still false,
                // so onResumeAMPS does not retry it.
                if (dam.isNetworkReachable(mBaseActivity.getApplicationContext())) {
                    dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
                } else {
                    ampsOnProcessing = false;
                    ampsErrorFound = false;
                    pendingDownload = false;
                }
            }

        } catch (Exception e) {
            // Any other failure ends the run with ampsErrorFound set, so the next onResumeAMPS
            // retries.
            e.printStackTrace();
            ampsOnProcessing = false;
            ampsErrorFound = true;
            pendingDownload = false;
        }

    }

    @Override
    public void onAssetDownloadAllFinished() {
        Log.d(TAG, "onAssetDownloadAllFinished CALLED");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol#onAssetDownloadCancelled
     * (java.lang.String)
     */
    @Override
    public void onAssetDownloadCancelled(String assetName) {
        Log.d(TAG, "onAssetDownloadCancelled CALLED: " + assetName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol#onAssetDownloadComplete
     * (java.lang.String)
     */
    @Override
    public void onAssetDownloadComplete(String assetName) {
        Log.d(TAG, "onAssetDownloadComplete CALLED: " + assetName);

        try {
            // The catalog is saved after each completed asset, so assets finished before an
            // interruption stay recorded; a failed save is only logged.
            dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
        }

        // Sent for every completed asset, before the check for the end of the run.
        mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, "", true);

        // The run is finished once the last download it counted completes.
        if (--totalNumberOfDownloads <= 0) {
            // The test is <= rather than ==, so a completion that arrives when nothing was counted
            // also ends the run. With two downloads started, the first completion leaves 1 and the
            // second leaves 0 and sends the notifications.
            hasAssetsToDownload = false;
            mBaseActivity.notifyAMPSDoofDownloadFinished();
            mBaseActivity.notifyAMPSDoofInitFileSystem(docsDir, true);

            pendingDownload = false;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol#onAssetDownloadFailed
     * (java.lang.String, java.lang.Exception)
     */
    @Override
    public void onAssetDownloadFailed(String assetName, Exception error) {
        Log.d(TAG, "onAssetDownloadFailed CALLED: " + assetName + ", Error: " + error.toString());

        // Only the direct cause is checked, not the error itself.
        boolean isSocketException = error.getCause() instanceof SocketException;

        // Only the first failure while a run is pending reaches the activity; later failures are
        // only logged.
        if (pendingDownload) {
            mBaseActivity.notifyAMPSDoofDownloadFailed(isSocketException);
        }

        pendingDownload = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol#onAssetDownloadProgressUpdate
     * (java.lang.String, float)
     */
    @Override
    public void onAssetDownloadProgressUpdate(String assetName, float percentDownloaded) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol#onAssetDownloadStarted
     * (java.lang.String)
     */
    @Override
    public void onAssetDownloadStarted(String assetName) {
        Log.d(TAG, "onAssetDownloadStarted CALLED: " + assetName);
    }

    /**
     * The integer part of the last total percentage reported to the activity.
     */
    int oldPercent = 0;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalmevia.ampslib.DMOAssetDownloaderDelegateProtocol#onAssetDownloadTotalProgressUpdate
     * (float)
     */
    @Override
    public void onAssetDownloadTotalProgressUpdate(float percentTotalDownloaded) {

        // Reports only when the integer part changes and is even: 3.7 is skipped, 4.2 is sent as
        // 0.042, 4.9 is skipped because 4 equals oldPercent, and 6.0 is sent.
        if ((int) percentTotalDownloaded != oldPercent && (int) percentTotalDownloaded % 2 == 0) {

            Log.d(TAG, "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: " + percentTotalDownloaded / 100 + " %");

            oldPercent = (int) percentTotalDownloaded;

            mBaseActivity.notifyAMPSDoofDownloadProgress(percentTotalDownloaded / 100);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalmevia.ampslib.DMOAssetManagerDelegateProtocol#assetManagerServerListDidFailWithError
     * (java.lang.Throwable)
     */
    @Override
    public void assetManagerServerListDidFailWithError(Throwable error) {
        System.out.println("Serverlist finished failed.");

        // The run ends with an error, so the next onResumeAMPS starts a new one.
        ampsOnProcessing = false;
        ampsErrorFound = true;
        // Uses the same cause check as onAssetDownloadFailed and reports only if this run has not
        // already reported a failure.
        if (pendingDownload) {
            mBaseActivity.notifyAMPSDoofDownloadFailed(error.getCause() instanceof SocketException);
        }
        pendingDownload = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalmevia.ampslib.DMOAssetManagerDelegateProtocol#assetManagerServerListDidFinishLoading
     * ()
     */
    @Override
    public void assetManagerServerListDidFinishLoading() {
        Log.i(TAG, "Serverlist finished loading.");

        // Ignores a server list that arrives when no run is active, for example after
        // cancelDownloading or after an earlier call to this method has cleared the flag.
        if (!ampsOnProcessing) {
            return;
        }

        totalNumberOfDownloads = 0;
        hasAssetsToDownload = false;

        try {

            List<DMOAsset> serverAssetCatalog = dam.getServerAssetCatalog();

            // check memory.
            long memoryRequired = 0;
            // The sum covers every catalog entry, including the older versions that the loop below
            // skips.
            for (int i = 0; i < serverAssetCatalog.size(); i++) {
                DMOAsset asset = serverAssetCatalog.get(i);
                memoryRequired += asset.getFileSizeOnServer();
            }

            File root = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(root.getPath());

            // Requires 1.5 times the total size in whole blocks plus one; for example, 10,000,000
            // bytes with 4096-byte blocks gives 15,000,000 / 4096 = 3662, plus one = 3663 blocks.
            long requiredBlocks = (long) ((memoryRequired * 1.5) / stat.getBlockSize()) + 1;

            Log.d("AMPS", "Download required blocks: " + requiredBlocks + "\tAvailable: " + stat.getAvailableBlocks());

            if (stat.getAvailableBlocks() < requiredBlocks) {

                // On this branch ampsOnProcessing stays true and the catalog is not saved, so
                // later initializeAMPS calls are counted by the guard there.
                mBaseActivity.notifyAMPSMemoryNeeded();

            } else {

                Log.d(TAG, "sever catalog size: " + serverAssetCatalog.size());

                boolean needsDownload = false;

                // Cleared before any download starts, so a repeated server list callback stops at
                // the guard above instead of starting the same downloads again.
                ampsOnProcessing = false;

                for (int i = 0; i < serverAssetCatalog.size(); i++) {
                    DMOAsset asset = serverAssetCatalog.get(i);
                    // An older version listed beside the latest one is not downloaded.
                    if (!asset.getAssetVersion().equals(dam.latestVersionForAssetNamed(asset.getAssetName()))) {
                        continue;
                    }

                    try {

                        Log.d(TAG, "[server asset] assetNAme: " + asset.getAssetName() + " fileName: " + asset.getFileName() + " isArchive: " + asset.isArchive());

                        DMOAsset localAsset = dam.getCurrentLocalAssetCatalog().get(asset.getAssetName());

                        if (localAsset != null) {

                            Log.i(TAG, "localAsset version: " + localAsset.getAssetVersion());
                            Log.i(TAG, "serverAsset version: " + asset.getAssetVersion());

                            // This check and the next one only log; the decision is made below.
                            if (dam.serverHasNewerVersionForAssetNamed(asset.getAssetName())) {
                                Log.d(TAG, "serverHasNewerVersionForAssetNamed");
                            }

                            if (!localAsset.isDownloaded()) {
                                Log.d(TAG, "!isDownloaded");
                            }

                            Log.i(TAG, "localAsset: " + localAsset.getFileName() + " isDownloaded: " + localAsset.isDownloaded());

                            // A known asset is downloaded when the server has a newer version or
                            // when its local copy has never finished downloading.
                            if (dam.serverHasNewerVersionForAssetNamed(asset.getAssetName()) || !localAsset.isDownloaded()) {
                                needsDownload = true;
                            } else {
                                needsDownload = false;
                            }

                        } else {
                            // An unknown server asset is added to the local catalog before its
                            // download, so the save after the loop records it.
                            dam.getCurrentLocalAssetCatalog().put(asset.getAssetName(), asset);
                            Log.d(TAG, "[No local asset found]  assetName: " + asset.getAssetName() + " fileName: " + asset.getFileName() + " version: " + asset.getAssetVersion() + " ADDED!!");
                            needsDownload = true;
                        }

                        if (needsDownload) {

                            // count the download
                            totalNumberOfDownloads++;

                            dam.resumeDownloadingAssets(asset, this);

                            Log.d(TAG, "Kick off downloading: " + asset.getAssetName());
                        } else {

                            // Assets that are already current get the same per-asset notification
                            // as a completed download.
                            mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, "", true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The activity is told the server size of each asset that needs a download.
                    if (needsDownload) {
                        hasAssetsToDownload = true;
                        mBaseActivity.notifyAMPSDoofDownloadAvailable(asset.getFileSizeOnServer());
                    }

                }

                // Saved once after the loop, so the catalog includes any entries added above; an
                // IOException skips the buildCatalog update.
                dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);

                buildCatalog = false;
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
        }
    }

    public void onSuspendAMPS() {
    }

    /**
     * Restarts only after an error; a run that succeeded or found no network is not repeated here.
     */
    public void onResumeAMPS() {

        if (ampsErrorFound) {
            Log.i(TAG, "initializeAMPS DOOF CALLED");
            initializeAMPS();
        }
    }

    public void requestAMPSDownloadAvailable() {
        // Reflects the last catalog pass and is not recomputed here.
        mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
    }

    /**
     * Works offline: it registers the folder, rebuilds the manager from the saved catalog alone,
     * and reports which assets still need a download. An IOException from the restore or from the
     * final save lands in the handler at the end.
     */
    public void setDownloadedAssetFolderMapping() {

        if (!didFilePathSetup) {

            mBaseActivity.notifyAddFilePathToFileManager(docsDir + "Content");
            // The false argument is the only file-system init sent on this path; the
            // download-finished path sends true.
            mBaseActivity.notifyAMPSDoofInitFileSystem(docsDir, false);

            didFilePathSetup = true;
        }

        try {
            dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
            dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);

            // A new manager has no server list: the assets come from the restored catalog.
            List<DMOAsset> serverAssetCatalog = new ArrayList<DMOAsset>(dam.getCurrentLocalAssetCatalog().values());

            Log.d(TAG, "sever catalog size: " + serverAssetCatalog.size());
            Log.d(TAG, "sever catalog size: " + serverAssetCatalog.size());

            boolean needsDownload = false;
            hasAssetsToDownload = false;

            // Cleared so that a server list callback from an earlier run stops at the guard in
            // assetManagerServerListDidFinishLoading.
            ampsOnProcessing = false;

            for (int i = 0; i < serverAssetCatalog.size(); i++) {

                DMOAsset asset = serverAssetCatalog.get(i);

                try {

                    Log.d(TAG, "[server asset] assetNAme: " + asset.getAssetName() + " fileName: " + asset.getFileName() + " isArchive: " + asset.isArchive());

                    DMOAsset localAsset = dam.getCurrentLocalAssetCatalog().get(asset.getAssetName());
                    if (localAsset != null) {
                        Log.i(TAG, "localAsset version: " + localAsset.getAssetVersion());
                        Log.i(TAG, "serverAsset version: " + asset.getAssetVersion());

                        if (dam.serverHasNewerVersionForAssetNamed(asset.getAssetName())) {
                            Log.d(TAG, "serverHasNewerVersionForAssetNamed");
                        }
                        if (!localAsset.isDownloaded()) {
                            Log.d(TAG, "!isDownloaded");
                        }

                        Log.i(TAG, "localAsset: " + localAsset.getFileName() + " isDownloaded: " + localAsset.isDownloaded());

                        // Same rule as in assetManagerServerListDidFinishLoading, applied here to
                        // the restored entries only.
                        if (dam.serverHasNewerVersionForAssetNamed(asset.getAssetName()) || !localAsset.isDownloaded()) {
                            needsDownload = true;
                        } else {
                            needsDownload = false;
                        }

                    } else {
                        dam.getCurrentLocalAssetCatalog().put(asset.getAssetName(), asset);
                        Log.d(TAG, "[No local asset found]  assetName: " + asset.getAssetName() + " fileName: " + asset.getFileName() + " version: " + asset.getAssetVersion() + " ADDED!!");
                        needsDownload = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each asset that needs a download is reported with its server size, but no
                // download is started here.
                if (needsDownload) {
                    hasAssetsToDownload = true;
                    mBaseActivity.notifyAMPSDoofDownloadAvailable(asset.getFileSizeOnServer());
                }

            }

            // The finished notifications go out only when no asset needs a download.
            if (!hasAssetsToDownload) {
                // The file-system init is not sent again here; this path sends it only on its
                // first call, with false.
                mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, "", true);
                mBaseActivity.notifyAMPSDoofDownloadFinished();

                pendingDownload = false;
            }

            // Saved even when nothing changed, so any entries added in the loop are kept.
            dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);

            buildCatalog = false;
        } catch (IOException e) {
            Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
        }
    }

}
