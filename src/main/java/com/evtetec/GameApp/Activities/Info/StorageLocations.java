/*
 * Derives two paths from the held Context: the main OBB file named after the installed version
 * code, and the app's internal files folder.
 */
package com.evtetec.GameApp.Activities.Info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

/**
 * Where the app's data lives: the main expansion (OBB) file and the private files folder.
 */
public class StorageLocations
 {
	private Context context;
	
	
	public StorageLocations(Context context)
	 {
		this.context = context;
	 }
	
	
	public String AppDataPath_PackageFilename()
	 {
		String pkgName = context.getPackageName();
		// Stays 0 if the package lookup fails, so the name then reads main.0.<package>.obb;
		// version 5 of package p gives <external root>/Android/obb/p/main.5.p.obb.
		int versionCode = 0;
		try
		 { versionCode = context.getPackageManager().getPackageInfo(pkgName, 0).versionCode; }
		catch (PackageManager.NameNotFoundException e)
		 { e.printStackTrace(); }
		
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + pkgName + "/main." + versionCode + "." + pkgName + ".obb";
	 }
	
	
	public String AppDataPath_PrivateDir()
	 {
		return context.getFilesDir().getAbsolutePath();
	 }
 }
