/*
 * Downloads one item over HTTP on a background thread into a local file, reports start, progress
 * and outcome to registered listeners, and unpacks the file in place when its path ends in ".zip".
 * startDownload empties the destination, tells listeners the download started and launches a
 * DownloadThread, which streams the response body into the file. The outer object and the thread
 * share status, percentDown, item and the listener list. cancelDownload notifies listeners and
 * sets stopFlag, which the read loop checks before each chunk; the thread then deletes the partial
 * file. Both extraction methods pass each zip entry through entryFile, so every file lands under
 * its base directory.
 */
package com.zalmevia.ampslib;

import android.util.Log;


import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerPNames;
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

public class DMOAssetDownloader {
	
	/**
	 * Null until startDownload runs; after that it is written both by the caller's thread and by
	 * the download thread.
	 */
	private DMODownloadStatus status;
	/**
	 * Written by the download thread after each chunk and returned by getPercentDown to any
	 * caller.
	 */
	private float percentDown;
	/**
	 * Listeners are called in insertion order, and a listener added twice is called twice for each
	 * event.
	 */
	private ArrayList<DMOAssetDownloadListener> listeners = new ArrayList<DMOAssetDownloadListener>();
	/**
	 * Assigned only in startDownload, once the destination file has been created, so
	 * cancelDownload relies on a prior successful start.
	 */
	private DownloadThread download;
	private DMOAssetDownloadItem item;
	
	public DMOAssetDownloader(DMOAssetDownloadItem item) {
		this.item = item;
	}
	
	public void addDownloadListener(DMOAssetDownloadListener dl) {
 		listeners.add(dl);
	}
	
	/**
	 * Canonicalizes both paths and rejects entries that resolve outside baseDir. Example: baseDir
	 * "/s/a" with entry "../b.txt" resolves to "/s/b.txt", which lacks the prefix "/s/a/", so a
	 * ZipException is thrown. The trailing separator keeps "/s/ab/x" from passing as if it were
	 * inside "/s/a". An entry resolving to baseDir itself is accepted.
	 */
	private static File entryFile(String baseDir, String entryName) throws IOException {
		File destFile = new File(baseDir, entryName);
		String basePath = new File(baseDir, "").getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String destPath = destFile.getCanonicalPath();
		if (!destPath.equals(basePath) && !destPath.startsWith(prefix))
			throw new ZipException("Entry outside target directory: " + entryName);
		return destFile;
	}
	
	/**
	 * Extracts into a folder named after the archive minus its extension, recursing into any entry
	 * whose name ends in ".zip". Unlike unZipWithSubDirs, it leaves the archives on disk.
	 */
	public static void extractFolder(String zipFile) throws ZipException, IOException  {
		
		File file = new File(zipFile);
		ZipFile zip = new ZipFile(file);

		try {
		
			// Assumes a four-character extension: "/s/pack.zip" gives "/s/pack".
			String destDir = zipFile.substring(0, zipFile.length() - 4);
			new File(destDir).mkdir();
			Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
			final int bSize = 2048;
			
			while (zipFileEntries.hasMoreElements())	{
				ZipEntry entry = zipFileEntries.nextElement();
				String currentEntry = entry.getName();
				File destFile = entryFile(destDir, currentEntry);
				
				File destinationParent = destFile.getParentFile();
				// Creates parents for entries whose directories are not listed as their own
				// entries.
				destinationParent.mkdirs();
		
				if (!entry.isDirectory())	{
					BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
					byte data[] = new byte[bSize];
					FileOutputStream fos = new FileOutputStream(destFile);				
					BufferedOutputStream dest = new BufferedOutputStream(fos, bSize);		
					int count;
					while ((count = is.read(data, 0, bSize)) != -1)	{
						dest.write(data, 0, count);
					}
					dest.flush();					
					dest.close();
					is.close();
				}
				else
				{
					destFile.mkdirs();	
				}

				// Runs after the inner archive is fully written, so "/s/pack/inner.zip" is then
				// unpacked into "/s/pack/inner".
				if (currentEntry.endsWith(".zip"))	{
					// found a zip file, try to open
					extractFolder(destFile.getAbsolutePath());
				}
				
			}
		} finally {
			zip.close();
		}
	}
	
	/**
	 * Extracts relative to the folder holding the zip. "/s/a/pack.zip" with entry "pack/x.png"
	 * gives "/s/a/pack/x.png". IOExceptions inside the loop, including rejected entries, are logged
	 * and passed on to the caller. The zip is deleted in every case once it opens.
	 */
	private static void unZipWithSubDirs(String zipPath, boolean createZipFolder) throws ZipException, IOException
    {      		
		int bufferSize = 2048;
		File file = null;
		ZipFile zipFile = null;	
		// Splitting yields no parts only for a path made of slashes alone, such as "/", and that
		// case returns before anything is opened.
		String[] p = zipPath.split("/");
		if (p.length < 1)
			return;
		
		// entries are extracted relative to the directory containing the zip
		String rootDirPath = zipPath.substring(0, zipPath.length() - p[p.length - 1].length());

		if (DMOConstants.DEBUG_LOGGING)
			Log.d(DMOConstants.TAG, "rootDirPath: " + rootDirPath);
		
		file = new File(zipPath);
		zipFile = new ZipFile(file);
        try {
        	// Only makes the empty folder; entries are still written relative to rootDirPath, not
        	// into it. The download thread passes false.
        	if (createZipFolder)	{
        		String newPath = zipPath.substring(0, zipPath.length() - 4);
        		new File(newPath).mkdir();
				if (DMOConstants.DEBUG_LOGGING)
					Log.d(DMOConstants.TAG, newPath + " created");
        	}

        	Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();            
        	while(zipFileEntries.hasMoreElements())
            {
            	ZipEntry entry = zipFileEntries.nextElement();
            	
                File destinationPath = entryFile(rootDirPath, entry.getName());
				if (DMOConstants.DEBUG_LOGGING)
					Log.d(DMOConstants.TAG, "Path: " + destinationPath.getAbsolutePath());
                //create directories if required.
                File fileDirectory = destinationPath.getParentFile();
                // Needed when a file entry comes before, or without, its directory entry.
                if (!fileDirectory.exists()) {
                    fileDirectory.mkdirs();
                }
                  
                if (entry.isDirectory()) {
                    if(!destinationPath.exists()) {
                    	
                    	if (DMOConstants.DEBUG_LOGGING)
                    		Log.d(DMOConstants.TAG, "Directory created: " + destinationPath);
                        destinationPath.mkdirs();
                    }     
                } else {
                    //entry is file
                    if (DMOConstants.DEBUG_LOGGING)
                    	Log.d(DMOConstants.TAG, "Extracting " + destinationPath);
                    //Read the data from compressed input stream
                    BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
                    byte[] buffer = new byte[bufferSize];
                    //Opening a file output stream to write the uncompressed data to the directory.
                    FileOutputStream fos = new FileOutputStream(destinationPath);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, bufferSize);
                    int count = 0;
                    while((count = is.read(buffer, 0 , bufferSize)) != -1) {
                        //writing the data to the destination file
                        dest.write(buffer, 0 , count);
                    }
                    dest.flush();
					dest.close();
					is.close();
                }
            }	
        } catch (IOException ex) {
			// The finally block still runs after the rethrow, so the archive is closed and deleted
			// even when extraction fails partway.
			Log.e(DMOConstants.TAG, "IOError " + ex);
			throw ex;
		} finally {
        	// zip file must be closed before deleting
        	zipFile.close();
        	// delete zip - no longer needed
        	file.delete();
        }
    }

	/**
	 * Sends a message to listeners that the download has been cancelled and stops the download.
	 */
	public void cancelDownload() {
		
		// Listeners hear of the cancel on the caller's thread before stopFlag is set, so the
		// download thread may still write one more chunk and report its progress.
		new DMOAssetDownloaderNotifyProtocol().downloadDidCancel();
		
		status = DMODownloadStatus.DownloadCancelled;
		download.stopFlag = true;		
	}

	/**
	 * Returns the DMOAssetDownloadItem associated with this DMOAssetDownloader.
	 * @return the DMOAssetDownloadItem associated with this DMOAssetDownloader.
	 */
	
	public DMOAssetDownloadItem getItem() {
		return item;
	}

	/**
	 * Returns the percentage of the download that is completed.
	 * @return the percentage of the download that is completed.
	 */
	public float getPercentDown() {
		return percentDown;
	}
		
	/**
	 * Returns the current DMODownloadStatus of this DMOAssetDownloader.
	 * @return the current DMODownloadStatus of this DMOAssetDownloader.
	 */
	public DMODownloadStatus getStatus() {
		return status;
	}
	
	/**
	 * Removes dl from the list of listeners for this DMOAssetDownloader.
	 * @param dl the DMOAssetDownloadListener to remove
	 */
	public void removeDownloadListener(DMOAssetDownloadListener dl) {
		listeners.remove(dl);
	}

	/**
	 * Sets the DMOAssetDownloadItem associated with this DMOAssetDownloader.
	 * @param item the DMOAssetDownloadItem associated with this DMOAssetDownloader.
	 */
	public void setItem(DMOAssetDownloadItem item) {
		this.item = item;
	}
	
	/**
	 * Sets the percentage of the download that is completed.
	 * @param percentDown the percentage of the download that is completed.
	 */
	public void setPercentDown(float percentDown) {
		this.percentDown = percentDown;
	}

	/**
	 * Sets the DMODownloadStatus.
	 * @param status
	 */
	public void setStatus(DMODownloadStatus status) {
		this.status = status;
	}

	/**
	 * Sends notifications to listeners when the download starts and maintains the DMODownloadStatus.
	 */
	public boolean startDownload()
	{	
		// Returns false without notifying any listener when an existing destination cannot be
		// deleted or a new one cannot be created; status is DownloadFailed in both cases.
		boolean isDownloadStarted = false;
		
		String destPath = item.getDestination();
		String src = item.getSource();

		status = DMODownloadStatus.DownloadInProgress;

		// An existing file is removed first, so each download writes into an empty file.
		File asset = new File(destPath);
		if (asset.exists()) {
			if (!asset.delete()) {
				status = DMODownloadStatus.DownloadFailed;
				return isDownloadStarted;
			}
		}

		boolean createSuccessful = false;
		try {
			// Throws, for example, when the parent directory is missing; the exception is printed
			// and createSuccessful stays false, so it counts as a failure.
			createSuccessful = asset.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (!createSuccessful) {
			status = DMODownloadStatus.DownloadFailed;
			return isDownloadStarted;
		}
		
		isDownloadStarted = true;
		
		// item has passed all requirements, start download
		(new DMOAssetDownloaderNotifyProtocol()).downloadDidStart();

		download = new DownloadThread(src, asset);
		download.start();
		
		return isDownloadStarted;
		
	}
	

	/**
	 * Download status of a DMOAssetDownloader.
	 */
	private enum DMODownloadStatus {
		/**
		 * Only InProgress, Finished, Cancelled and Failed are assigned in this class.
		 */
		DownloadWaiting,
		DownloadInProgress,
		DownloadFinished,
		DownloadUnpacking,
		DownloadSuccessful,	
		DownloadCancelled,
		DownloadFailed
	}
	
	/**
	 * Each method walks the listener list, passing the item's userInfo. The fail, finish and
	 * progress methods also set status; the cancel and start methods leave it unchanged.
	 */
	private class DMOAssetDownloaderNotifyProtocol {
		
		public void downloadDidCancel() {
			Iterator<DMOAssetDownloadListener> it = listeners.iterator();			
			while (it.hasNext()) {
				DMOAssetDownloadListener dl = it.next();
				dl.onDownloadCancelled(item.getUserInfo());
			}
		}
		
		public void downloadDidFail(Exception exc) {
			status = DMODownloadStatus.DownloadFailed;
			Iterator<DMOAssetDownloadListener> it = listeners.iterator();			
			while (it.hasNext()) {
				DMOAssetDownloadListener dl = it.next();
				dl.onDownloadFailed(item.getUserInfo(), exc);
			}
		}
		
		public void downloadDidFinishLoading() {
			status = DMODownloadStatus.DownloadFinished;
			Iterator<DMOAssetDownloadListener> it = listeners.iterator();			
			while (it.hasNext()) {
				DMOAssetDownloadListener dl = it.next();
				dl.onDownloadComplete(item.getUserInfo());
			}
		}
		
		public void downloadDidStart() {
			Iterator<DMOAssetDownloadListener> it = listeners.iterator();			
			while (it.hasNext()) {
				DMOAssetDownloadListener dl = it.next();
				// Passes the outer downloader so that a listener can query it or cancel it.
				dl.onDownloadStarted(item.getUserInfo(), DMOAssetDownloader.this);
			}
		}
		
		public void downloadProgressUpdate(float percentDown, long fileSize) {
			status = DMODownloadStatus.DownloadInProgress;
			Iterator<DMOAssetDownloadListener> it = listeners.iterator();			
			while (it.hasNext()) {
				DMOAssetDownloadListener dl = it.next();
				dl.onDownloadProgressUpdate(item.getUserInfo(), percentDown, fileSize);
			}
		}		
	}
		
	private class DownloadThread extends Thread	{
		
		private File file;
		private String src;
		/**
		 * Running byte count, compared against the expected size after the loop ends.
		 */
		private long amntDown = 0;
		public volatile boolean stopFlag = false;
		
		DownloadThread(String src, File file) {
			this.src = src;
			this.file = file;
		}
		
		@Override
		public void run() {
			
            try {
            	
    			// Each download builds its own client; plain HTTP is registered on port 80 and
    			// HTTPS on port 443.
    			SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(
                        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(
                        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                final HttpParams httpParams = new BasicHttpParams();
                
                ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
                   
                httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
                httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, connPerRoute);
                // Turns off the "Expect: 100-continue" handshake.
                httpParams.setParameter("http.protocol.expect-continue", false);
                
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            	
                final SingleClientConnManager ccm = new SingleClientConnManager(httpParams, schemeRegistry);
                
                DefaultHttpClient httpclient = new DefaultHttpClient(ccm, httpParams);
				HttpGet request = new HttpGet(src);
				if (DMOConstants.DEBUG_LOGGING)
					Log.d(DMOConstants.TAG, "request uri: " + src);
	
				// 60 seconds to connect and 90 seconds of silence between reads before the request
				// fails with an exception.
				final int connTimeout = 60000;
				final int socketTimeout = 90000;
				request.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
						connTimeout);
				request.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
						socketTimeout);
				
                // Blocks this thread until the response headers arrive or a timeout fires.
                final HttpResponse response = httpclient.execute(request);
                // An error answer is not the asset, so it fails the download.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                    throw new IOException("Server answered " + response.getStatusLine());
                
                final HttpEntity entity = response.getEntity();
                // With no entity, nothing is written, no listener is called and status stays
                // DownloadInProgress.
                if (entity != null) {
                    final InputStream instream = entity.getContent();
                    
					FileOutputStream fOut = new FileOutputStream(file);
					final byte[] data = new byte[1024];
					
					long fileSize = item.getFileSize();
										
					final DMOAssetDownloaderNotifyProtocol notifyer = new DMOAssetDownloaderNotifyProtocol();
					
					// stopFlag is checked only between reads, so a read already waiting on the
					// socket completes, or times out, before a cancel takes effect.
					while (!stopFlag)	{
						int nRead = instream.read(data);
	
						if (nRead == -1)
							break;
	
						fOut.write(data, 0, nRead);
		
						amntDown = amntDown + nRead;
						
						// Example: 512 bytes read of an expected 2048 gives 25.0.
						percentDown = (amntDown * 100.0f) / fileSize;						

						// Runs on the download thread once per chunk, so listeners receive
						// progress off the thread that called startDownload.
						notifyer.downloadProgressUpdate(percentDown, fileSize);
					}
							
					fOut.close();
					instream.close();
					entity.consumeContent();
			    
	                // Releases the connection before the size check and unzip, which may take time
	                // or fail.
	                httpclient.getConnectionManager().closeIdleConnections(15, TimeUnit.MILLISECONDS);
	  
	                httpclient.getConnectionManager().shutdown();
	
					// A cancelled item skips the size check and goes on to remove its partial file.
					if (!stopFlag && item.isCheckFileSize() && (amntDown != item.getFileSize())) {
						// Example: expected 2048 but received 2000 fails the item; the partial
						// file is left in place and no unzip happens.
						new DMOAssetDownloaderNotifyProtocol().downloadDidFail(new RuntimeException("Download for item: " + item.getUserInfo() + " failed " +
								"because actual filesize downloaded: " + amntDown + " does not match expected filesize: " +
								item.getFileSize()));
						return;
					}
					
					if (!stopFlag) {
						
						// Set before unzipping; downloadDidFinishLoading sets it again only after
						// extraction succeeds.
						status = DMODownloadStatus.DownloadFinished;
						
						// Case-insensitive suffix test. Unzipping deletes the archive, and its
						// errors fail the download.
						if (file.getAbsolutePath().substring(file.getAbsolutePath().length() - 4).equalsIgnoreCase(".zip")) {
							
							if (DMOConstants.DEBUG_LOGGING)
								Log.d(DMOConstants.TAG, "zip src: " + file.getAbsolutePath());

							// Passing false means entries go beside the archive, with no extra
							// folder named after it. An extraction error skips the finish notice
							// and reaches the catch below.
							unZipWithSubDirs(file.getAbsolutePath(), false);
						}
	
						new DMOAssetDownloaderNotifyProtocol().downloadDidFinishLoading();
											
					} else {
						// A cancelled item gets no further listener call, since listeners were
						// already told in cancelDownload.
						file.delete();
					}
                }
            } catch (Throwable e) {
                // Catches everything, including the non-OK status IOException and extraction
                // errors, wraps it with the item's userInfo, and sets status to DownloadFailed
                // through downloadDidFail.
                new DMOAssetDownloaderNotifyProtocol().downloadDidFail(new RuntimeException("Download for item: " + item.getUserInfo() + " failed.", e));                
            }
		}		
	}
}
