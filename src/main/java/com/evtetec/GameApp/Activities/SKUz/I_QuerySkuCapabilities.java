/*
 * Lets code ask an activity such as WMWActivity for its AppPackageInfo.
 */
package com.evtetec.GameApp.Activities.SKUz;

import com.evtetec.GameApp.Activities.Info.AppPackageInfo;

public interface I_QuerySkuCapabilities
 {
	public AppPackageInfo SkuQuery_GetPackageInfo();
 }
