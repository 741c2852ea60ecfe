/*
 * Carries one ad-display setting: a screen, a show flag, a type, a style and a display frequency.
 * Values enter only through the package-private constructor and leave through getters, since there
 * are no setters.
 */
package com.evtetec.data;

public class IAPAdDataModel {
	
	/**
	 * iap_ad_info
	 */
	
	@SuppressWarnings("unused")
	private String strScreen;  
	@SuppressWarnings("unused")
	private int bShow;
	@SuppressWarnings("unused")
	private String strType;
	@SuppressWarnings("unused")
	private int intStyle;
	@SuppressWarnings("unused")
	private int intDisplayFrequency;
	
	
	/**
	 * Leaves both strings null and the three ints at 0.
	 */
	IAPAdDataModel(){
		
	}
	
	IAPAdDataModel(String strScreen, int bShow, String strType, int intStyle, int intDisplayFrequency){
		this.strScreen = strScreen;
		this.bShow = bShow;
		this.strType = strType;
		this.intStyle = intStyle;
		this.intDisplayFrequency = intDisplayFrequency;
	}


	public int getBShow() {
		return bShow;
	}
	
	public int getIntDisplayFrequency() {
		return intDisplayFrequency;
	}
	
	public int getIntStyle() {
		return intStyle;
	}
	
	public String getStrScreen() {
		return strScreen;
	}
	
	public String getStrType() {
		return strType;
	}
}
