/*
 * Holds comScore customer and secret key constants, plus a static, reassignable rate link that
 * starts empty.
 */
package com.evtetec.GameApp.App.GlobalInfo;

public final class ThirdPartyAppIdents_Mickey
 {
	
	public static final String COMSCORE_KEY_CUSTOMER		= "YOUR_COMSCORE_CUSTOMER_ID";
	public static final String COMSCORE_KEY_SECRET_ID		= "YOUR_COMSCORE_SECRET";
	
	
	public static String RATELINK			= "";
	
 }
