/*
 * Gives the game's titles for a SKU id: 12 and 13 get the full title with "Free", other ids the
 * plain one; the short title ignores the id.
 */
package com.evtetec.GameApp.App.GlobalInfo;

public class GlobalAppConfigInfo_Mickey
 {
	public static final String GetAppTitle_Internal_Full(int skuId)
	 {
		String retAppTitle;
		
		switch(skuId)
		 {
			case 12:
			case 13:
				retAppTitle	= "Where's My Mickey? Free";
				break;
			default:
				retAppTitle	= "Where's My Mickey?";
				break;
		 }
		
		
		return retAppTitle;
	 }
	
	
	public static final String GetAppTitle_Internal_Short(int skuId)
	 {
		return ("Mickey?");
	 }
 }
