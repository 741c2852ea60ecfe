/*
 * Callbacks follow a download's course: started hands over the downloader, progress gives the
 * current segment's share and its file size, and complete, cancelled or failed end it.
 */
package com.zalmevia.ampslib;

/**
 * Receives the stages of one DMOAssetDownloader's download, keyed by the item's user info.
 */
public interface DMOAssetDownloadListener {
	public void onDownloadStarted(String assetId, DMOAssetDownloader assetDownloader);
	public void onDownloadProgressUpdate(String assetId, float percentageOfSegment, long segFileSize);
	public void onDownloadComplete(String assetId);
	public void onDownloadCancelled(String assetId);
	public void onDownloadFailed(String assetId, Exception anError);
}
