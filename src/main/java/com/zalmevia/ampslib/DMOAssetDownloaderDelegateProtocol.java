/*
 * Per-asset callbacks for start, progress, completion, cancellation and failure sit beside two
 * that span the whole queue: total progress across the queued assets, and a call once all
 * downloads are finished.
 */
package com.zalmevia.ampslib;

/**
 * Receives the progress and results of the downloads that DMOAssetManager queues.
 */
public interface DMOAssetDownloaderDelegateProtocol {
	public void onAssetDownloadStarted(String assetName);
	public void onAssetDownloadProgressUpdate(String assetName, float percentDownloaded);
	public void onAssetDownloadTotalProgressUpdate(float percentTotalDownloaded);
	public void onAssetDownloadComplete(String assetName);
	public void onAssetDownloadAllFinished();
	public void onAssetDownloadCancelled(String assetName);
	public void onAssetDownloadFailed(String assetName, Exception error);
}
