/*
 * Captures the running app's package name, its SKU settings read from the manifest and a
 * StorageLocations bound to the given activity. Each new instance is published through a static
 * field, so code without the activity can reach it.
 */
package com.evtetec.GameApp.Activities.Info;

import android.app.Activity;

import com.evtetec.GameApp.Activities.SKUz.SkuMetaConfig;

/**
 * The package name, SKU configuration and storage locations of the running app. The activity makes
 * one at start-up; GetPkgInfo returns that instance.
 */
public class AppPackageInfo
 {
	/**
	 * Null until the first constructor runs; each later construction replaces it with the newest
	 * instance.
	 */
	private static AppPackageInfo pkgInfo;
	
	private String packageName;
	private SkuMetaConfig skuMetaConfig = new SkuMetaConfig();
	private StorageLocations storageLocationInfo;
	
	
	public AppPackageInfo(Activity targetActivity)
	 {
		packageName = targetActivity.getPackageName();
		skuMetaConfig.PopulateFromAndroidManifest(targetActivity);
		storageLocationInfo = new StorageLocations(targetActivity);
		pkgInfo = this;
	 }
	
	
	public static AppPackageInfo GetPkgInfo()
	 {
		return pkgInfo;
	 }
	
	
	public String GetPackageName()
	 {
		return packageName;
	 }
	
	
	public String GetSkuIdAsString()
	 {
		return skuMetaConfig.GetSkuIdAsString();
	 }
	
	
	public StorageLocations GetStorageLocationInfo()
	 {
		return storageLocationInfo;
	 }
 }
