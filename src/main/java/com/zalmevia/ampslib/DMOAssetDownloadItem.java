package com.zalmevia.ampslib;

/**
 * One download job: where to fetch from, where to write, and how to check the result.
 * DMOAssetDownloader reads source, destination, fileSize, checkFileSize and userInfo. It unzips
 * based on a ".zip" suffix on the destination, never on isArchive or isDirectory.
 */
public class DMOAssetDownloadItem {
	
	private String source;				//download source of asset
	private String destination;			//local file path of asset at end of download
	private boolean isArchive;			//whether the item is an archive
	private boolean isDirectory;		//whether the item is a directory
	/**
	 * The comparison is exact. One byte more or fewer makes the downloader report a failure, even
	 * though the bytes were already written to destination.
	 */
	private boolean checkFileSize;		//if true, the downloaded size is compared against fileSize
	/**
	 * Also the divisor for progress percentages. With 0, every progress update reports Infinity.
	 */
	private long fileSize;				//expected file size of item
	/**
	 * Passed to every listener callback, so it should tell concurrent downloads apart.
	 */
	private String userInfo;			//identifier of item

	/**
	 * Constructor specifying the source, destination and user info for the item: the file size will not be checked when the download finishes.
	 * 
	 * @param source the path to download the file from
	 * @param destination the local destination to store the file
	 * @param isArchive true if the file is an archive; false otherwise.
	 * @param userInfo an identifying tag the user can attach to the file for future reference by the delegate object that implements the DMOAssetDownloadListener interface
	 */	
	public DMOAssetDownloadItem(String source, String destination, boolean isArchive, boolean isDirectory, String userInfo) {
		
		this.source = source;
		this.destination = destination;	
		this.isArchive = isArchive;
		this.isDirectory = isDirectory;
		this.userInfo = userInfo;
		// This constructor gives no size. Progress updates then divide by 0 and report Infinity,
		// and the size check stays off.
		this.fileSize = 0;
		this.checkFileSize = false;
	}
	
	/**
	 * Advanced constructor specifying the source, destination, user info and file size for the item.
	 * 
	 * @param source the path to download the file from
	 * @param destination the local destination to store the file
	 * @param isArchive true if the file is an archive; false otherwise.
	 * @param userInfo an identifying tag the user can attach to the file for future reference by the delegate object that implements the DMOAssetDownloadListener interface
	 */	
	public DMOAssetDownloadItem(String source, String destination, boolean isArchive, boolean isDirectory, boolean checkFileSize, long fileSize, String userInfo) {

		this.source = source;
		this.destination = destination;
		this.isArchive = isArchive;
		this.isDirectory = isDirectory;		
		this.checkFileSize = checkFileSize;
		this.fileSize = fileSize;
		this.userInfo = userInfo;
	}
			
	public String description() {
		// The log text starts with "DMOAsset [", the same prefix as DMOAsset.description().
		return "DMOAsset [source=" + source + ", destination=" + destination + ", isArc=" + isArchive + ", isDir=" + isDirectory +
				", checkFileSize=" + checkFileSize + ", fileSize=" + fileSize + ", userInfo=" + userInfo + "]";
	}
	
	/**
	 * Get the local destination of the item.
	 * @return the local destination of the item
	 */
	public String getDestination() {
		return destination;
	}
	
	/**
	 * Get the filesize of the item to download from the server.
	 * @return the filesize of the item to download from the server
	 */
	public long getFileSize() {
		return fileSize;
	}
	
	/**
	 * Get the source of the item to download.
	 * @return the source of the item to download
	 */
	public String getSource() {
		return source;
	}
	
	/**
	 * Get the userInfo for this item.
	 * @return the userInfo for this item used for future identification
	 */
	public String getUserInfo() {
		return userInfo;
	}
	
	/**
	 * Returns true if the item is an archive; false otherwise.
	 * @return true if the item is an archive, false otherwise.
	 */
	public boolean isArchive() {
		return isArchive;
	}
	
	/**
	 * Returns true if the file size should be checked when the download finishes; false otherwise.
	 * @return true if the file size should be checked when the download finishes; false otherwise.
	 */
	public boolean isCheckFileSize() {
		return checkFileSize;
	}
	
	/**
	 * Returns true if the file is a directory.
	 * @return true if the file is a directory, false otherwise.
	 */
	public boolean isDirectory() {
		return isDirectory;
	}
	
	/**
	 * Set to true if the item is an archive.
	 * @param isArchive true if the item is an archive, false otherwise.
	 */
	public void setArchive(boolean isArchive) {
		this.isArchive = isArchive;
	}
	
	/**
	 * Set to true if the download size should be checked (fileSize will be checked against download size).
	 * @param checkFileSize true if the download size should be checked, false otherwise.
	 */
	public void setCheckFileSize(boolean checkFileSize) {
		this.checkFileSize = checkFileSize;
	}
	
	/**
	 * Set the destination for the local store.
	 * @param destination the local path to store the item.
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}	
	
	/**
	 * Set to true if the item is a directory; false otherwise.
	 * @param isDirectory true if the item is a directory; false otherwise.
	 */
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	
	/**
	 * The expected file size of the item to download.
	 * @param fileSize the expected file size of the item to download
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	/**
	 * Set the source of the item to download.
	 * @param source the source of the item to download
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Set the userInfo for this item.
	 * @param userInfo the identifying tag for this item
	 */
	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}		
}
