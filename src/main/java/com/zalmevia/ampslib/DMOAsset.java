package com.zalmevia.ampslib;

/**
 * Plain holder for one asset's metadata. Setters store values as given, without checks or
 * defaults, so any field may still be null or 0 when read.
 */
public class DMOAsset {

	public static final String DMO_Undefined = "Undefined";
	/**
	 * Unused in this class; setFileSizeOnServer and setFileSizeUncompressed store 0 like any other
	 * value.
	 */
	public static final int kFileSizeUnknown = 0;
		
	private String assetVersion;
	private String assetName;
	private String assetQuality;
	private String userAssetType;
	private String device;
	
	private boolean isArchive;
	private boolean isCompoundAsset;
	/**
	 * Only this flag is volatile, so a change made on one thread is seen by readers on other
	 * threads without locking; the other fields have no such guarantee.
	 */
	private volatile boolean isDownloaded;
	private boolean isVerified;
	
	private String fileName;
	private long fileSizeOnServer;
	private long fileSizeUncompressed;
	private String locale;
	private String screenSize;	

	private DMOAssetDeploymentType deploymentType;
	
	public static enum DMOAssetDeploymentType {
		AssetTypeEmbedded,
		AssetTypeRequired,
		AssetTypeOptional,
		AssetTypePremium
	}	
	
	/**
	 * Log labels differ from field names: fileName prints as "name", locale as "language" and
	 * isCompoundAsset as "isDirectory". Search logs by the labels, not the fields.
	 */
	public String description() {
		return "DMOAsset [asset=" + assetName + ", ver=" + assetVersion + ", quality=" + assetQuality + ", type=" + userAssetType + ", device=" + device + ", name=" +
				fileName + ", size=" + fileSizeOnServer + ", sizeUncomp=" + fileSizeUncompressed + ", language=" + locale + ", screenSize=" + screenSize + ", isArchive=" + isArchive + 
				", isDirectory=" + isCompoundAsset + ", isDownloaded=" + isDownloaded + ", isVerified=" + isVerified + "]";
	}
	
	/**
	 * @return the assetName
	 */
	public String getAssetName() {
		return assetName;
	}
	/**
	 * @return the assetQuality
	 */
	public String getAssetQuality() {
		return assetQuality;
	}
	/**
	 * @return the assetVersion
	 */
	public String getAssetVersion() {
		return assetVersion;
	}
	/**
	 * @return the deploymentType
	 */
	public DMOAssetDeploymentType getDeploymentType() {
		return deploymentType;
	}
	
	/**
	 * @return the device
	 */
	public String getDevice() {
		return device;
	}
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @return the fileSizeOnServer
	 */
	public long getFileSizeOnServer() {
		return fileSizeOnServer;
	}
	/**
	 * @return the fileSizeUncompressed
	 */
	public long getFileSizeUncompressed() {
		return fileSizeUncompressed;
	}
	/**
	 * @return the locale
	 */
	public String getLocale() {
		return locale;
	}
	/**
	 * @return the screenSize
	 */
	public String getScreenSize() {
		return screenSize;
	}
	/**
	 * @return the userAssetType
	 */
	public String getUserAssetType() {
		return userAssetType;
	}
	/**
	 * @return the isArchive
	 */
	public boolean isArchive() {
		return isArchive;
	}
	/**
	 * @return the isCompoundAsset
	 */
	public boolean isCompoundAsset() {
		return isCompoundAsset;
	}
	/**
	 * @return the isDownloaded
	 */
	public boolean isDownloaded() {
		return isDownloaded;
	}
	public boolean isVerified() {
		return isVerified;
	}
	/**
	 * @param isArchive the isArchive to set
	 */
	public void setArchive(boolean isArchive) {
		this.isArchive = isArchive;
	}
	/**
	 * @param assetName the assetName to set
	 */
	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}
	
	/**
	 * @param assetVersion the assetVersion to set
	 */
	public void setAssetVersion(String assetVersion) {
		this.assetVersion = assetVersion;
	}
	/**
	 * @param isCompoundAsset the isCompoundAsset to set
	 */
	public void setCompoundAsset(boolean isCompoundAsset) {
		this.isCompoundAsset = isCompoundAsset;
	}
	/**
	 * @param deploymentType the deploymentType to set
	 */
	public void setDeploymentType(DMOAssetDeploymentType deploymentType) {
		this.deploymentType = deploymentType;
	}	
	/**
	 * @param device the device to set
	 */
	public void setDevice(String device) {
		this.device = device;
	}
	/**
	 * @param isDownloaded the isDownloaded to set
	 */
	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}
	
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * @param fileSizeOnServer the fileSizeOnServer to set
	 */
	public void setFileSizeOnServer(long fileSizeOnServer) {
		this.fileSizeOnServer = fileSizeOnServer;
	}	
	/**
	 * @param fileSizeUncompressed the fileSizeUncompressed to set
	 */
	public void setFileSizeUncompressed(long fileSizeUncompressed) {
		this.fileSizeUncompressed = fileSizeUncompressed;
	}
	/**
	 * @param locale the locale to set
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}	
	/**
	 * @param assetQuality the assetQuality to set
	 */
	public void setQuality(String assetQuality) {
		this.assetQuality = assetQuality;
	}	
	/**
	 * @param screenSize the screenSize to set
	 */
	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}	
	
	/**
	 * @param userAssetType the userAssetType to set
	 */
	public void setUserAssetType(String userAssetType) {
		this.userAssetType = userAssetType;
	}
	/**
	 * @param isVerified the isVerified to set
	 */
	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}
	
}
