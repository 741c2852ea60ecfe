/*
 * Holds one app build's store and link settings: an integer market/type id plus rate, visit and
 * upsell URLs and a bundle info tag. They are filled by a constructor, by the setters, or by
 * PopulateFromAndroidManifest, which reads application meta-data and turns the market and type
 * strings into an id through ConvertMarketAndTypeToEnum. The two AsString getters turn the id back
 * into a market name and a free/premium label. The constructors and the manifest loader log a
 * warning on a null string and store an empty one instead; the setters store whatever they are
 * given.
 */
package com.evtetec.GameApp.Activities.SKUz;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkuMetaConfig
 {
	
	public final static String TAG_BUNDLE_INFO	= "BundleInfo";
	@Deprecated
	public final static String TAG_SKU_MARKET	= "SKUMarket";
	@Deprecated
	public final static String TAG_SKU_TYPE		= "SKUType";
	
	public final static String TAG_RATE_LINK	= "RateLink";
	public final static String TAG_APP_LINK		= "WMWAppLink";
	
	public final static String VALUE_MARKET_GOOGLE	= "google";
	public final static String VALUE_MARKET_AMAZON	= "amazon";
	
	public final static String VALUE_TYPE_FREE		= "free";
	public final static String VALUE_TYPE_PAID		= "premium";
	
	
	private String bundleInfoTag;
	/**
	 * Encoded market and type: 10 google paid, 11 amazon paid, 12 google free, 13 amazon free, 0
	 * for an unrecognized market; the AsString getters also treat 1 to 4 as generic.
	 */
	private int skuMarketTypeId;
	private String urlRateApp;
	private String urlVisitApp;
	private String urlUpsellLink;
	
	
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	
	/**
	 * Leaves the id at 0 and every string null until a setter or PopulateFromAndroidManifest fills
	 * them.
	 */
	public SkuMetaConfig()
	 {
		
	 }

	
	/**
	 * The id is stored without any range check; each null string triggers the warning, then is
	 * stored as an empty string.
	 */
	public SkuMetaConfig(int skuMarketTypeId, String urlRateApp, String urlVisitApp, String urlUpsellLink, String bundleInfoTag)
	 {
		this.skuMarketTypeId = skuMarketTypeId;
		
		if(urlRateApp == null || urlVisitApp == null || urlUpsellLink == null || bundleInfoTag == null)
			log.warn("Inconsistent/Incomplete Meta Config Initializes for SKU - cannot be null");
		
		this.urlRateApp		= (urlRateApp == null) ? "" : urlRateApp;
		this.urlVisitApp	= (urlVisitApp == null) ? "" : urlVisitApp;
		this.urlUpsellLink	= (urlUpsellLink == null) ? "" : urlUpsellLink;
		this.bundleInfoTag	= (bundleInfoTag == null) ? "" : bundleInfoTag;
	 }
	
	
	/**
	 * Derives the id from names, e.g. ("Amazon", "FREE") gives 13 because both comparisons ignore
	 * case. urlUpsellLink is not assigned here.
	 */
	@Deprecated
	public SkuMetaConfig(String skuMarketName, String skuTypeName, String urlRateApp, String urlVisitApp, String bundleInfoTag)
	 {
		this.skuMarketTypeId = ConvertMarketAndTypeToEnum(skuMarketName, skuTypeName);
		
		if(urlRateApp == null || urlVisitApp== null || bundleInfoTag == null)
			log.warn("Inconsistent/Incomplete Meta Config Initializes for SKU - cannot be null");
		
		this.urlRateApp		= (urlRateApp == null) ? "" : urlRateApp;
		this.urlVisitApp	= (urlVisitApp == null) ? "" : urlVisitApp;
		this.bundleInfoTag	= (bundleInfoTag == null) ? "" : bundleInfoTag;
	 }
	
	
	/**
	 * Case-insensitive mapping: google+free gives 12, google with any other type 10, amazon+free
	 * 13, amazon otherwise 11. Any type other than "free" counts as paid. An unknown market leaves
	 * 0, and so does a missing market; a missing type counts as paid.
	 */
	private int ConvertMarketAndTypeToEnum(String skuMarketName, String skuTypeName)
	 {
		// equalsIgnoreCase is called on the constants, so a null type or market is just a
		// non-match rather than a NullPointerException.
		int isPaidApp = 1;
		int retSkuId = 0;
		
		// Determine the SKU type (free/paid) setting
		if(VALUE_TYPE_FREE.equalsIgnoreCase(skuTypeName))
			isPaidApp = 0;
		
		
		// Determine the SKU Id setting
		if(VALUE_MARKET_GOOGLE.equalsIgnoreCase(skuMarketName))
			retSkuId = (isPaidApp!=0) ? 10 : 12;
		else
		if(VALUE_MARKET_AMAZON.equalsIgnoreCase(skuMarketName))
			retSkuId = (isPaidApp!=0) ? 11 : 13;
		else
			log.warn("Unrecognized SKU market ("+skuMarketName+") or type ("+skuTypeName+")");
		
		return(retSkuId);
	 }
	
	
	public String GetBundleInfoTag()
	 {
		return bundleInfoTag;
	 }
	
	
	public String GetSkuIdAsString()
	 {
		String retSkuDebug;
		
		// Both ids of a market give its name, e.g. 12 gives "google"; 0 to 4 give "Generic" and
		// any other id "Unknown".
		switch(skuMarketTypeId)
		 {
			case 10:
			case 12:
				retSkuDebug = VALUE_MARKET_GOOGLE;
				break;
			
			case 11:
			case 13:
				retSkuDebug = VALUE_MARKET_AMAZON;
				break;
			
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				retSkuDebug = "Generic";
				break;
			
			default:
				retSkuDebug = "Unknown";
				break;
		 }
		
		return (retSkuDebug);
	 }
	
	
	public String GetSkuIsPaidAppAsString()
	 {
		String retSkuDebug;
		
		switch(skuMarketTypeId)
		 {
			case 12:
			case 13:
				retSkuDebug = VALUE_TYPE_FREE;
				break;
			
			
			case 10:
			case 11:
				retSkuDebug = VALUE_TYPE_PAID;
				break;
			
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				retSkuDebug = "Generic";
				break;
			
			default:
				retSkuDebug = "Unknown";
				break;
		 }
		
		return (retSkuDebug);
	 }
	
	
	public int GetSkuMarketTypeId()
	 {
		return this.skuMarketTypeId;
	 }
	
	
	public String GetUrlRateApp()
	 {
		return this.urlRateApp;
	 }
	
	
	
	public String GetUrlUpsellLink()
	 {
		return this.urlUpsellLink;
	 }
	
	
	public String GetUrlVisitApp()
	 {
		return(this.urlVisitApp);
	 }
	
	
	public void PopulateFromAndroidManifest(Activity targetActivity)
	 {
		log.trace("Loading Meta Config info from Manifest");
		// GET_META_DATA is required for ApplicationInfo.metaData to be filled; the package is
		// taken from the activity's own component.
		PackageManager activityPkgInfoReqr	= targetActivity.getPackageManager();
		ComponentName cmpNamePkgRequestor	= targetActivity.getComponentName();
		String pkgNameReqr					= cmpNamePkgRequestor.getPackageName();
		ApplicationInfo aiAppInfo			= null;
		
		
		try
		 { aiAppInfo = activityPkgInfoReqr.getApplicationInfo(pkgNameReqr, PackageManager.GET_META_DATA);	} 
		catch (PackageManager.NameNotFoundException e) 
		 { e.printStackTrace(); }
		
		
		Bundle bundleVars		= aiAppInfo.metaData;
		String skuMarketName	= bundleVars.getString(TAG_SKU_MARKET);
		String skuTypeName		= bundleVars.getString(TAG_SKU_TYPE);
		if(skuMarketName == null || skuTypeName == null)
			log.warn("Undefined SKU market type settings");
		// The deprecated market and type keys still drive the id here, so a missing market yields
		// 0 and a missing type with a known market yields a paid id.
		skuMarketTypeId = ConvertMarketAndTypeToEnum(skuMarketName, skuTypeName);
		
		
		// Bundle.getString gives null for an absent key, which the lines below turn into an empty
		// string. No upsell link is read, so urlUpsellLink keeps its previous value.
		String	rateLink	= bundleVars.getString(TAG_RATE_LINK);
		String	appLink		= bundleVars.getString(TAG_APP_LINK);
		String	bundleInfo	= bundleVars.getString(TAG_BUNDLE_INFO);
		
		
		// Test for NULL
		if(rateLink == null || appLink == null || bundleInfo == null)
			log.warn("Inconsistent/Incomplete Manifest Meta Data for SKU");
		
		urlRateApp		= (rateLink == null) ? "" : rateLink;
		urlVisitApp		= (appLink == null) ? "" : appLink;
		bundleInfoTag	= (bundleInfo == null) ? "" : bundleInfo;
	 }
	
	
	/**
	 * Setters store values as given, null included, with no warning or empty-string substitution.
	 */
	public void SetBundleInfoTag(String bundleInfoTag)
	 {
		this.bundleInfoTag = bundleInfoTag;
	 }
	
	
	public void SetSkuMarketTypeId(int skuMarketTypeId)
	 {
		this.skuMarketTypeId = skuMarketTypeId;
	 }
	
	
	public void SetUrlRateApp(String urlRateApp)
	 {
		this.urlRateApp = urlRateApp;
	 }
	
	
	public void SetUrlUpsellLink(String urlUpsellLink)
	 {
		this.urlUpsellLink = urlUpsellLink;
	 } 
	
	
	public void SetUrlVisitApp(String urlVisitApp)
	 {
		this.urlVisitApp = urlVisitApp;
	 }
 }
