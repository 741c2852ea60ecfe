/*
 * Pairs a screen name with an int hub order, both set only by the package-private constructor; the
 * no-argument constructor leaves null and 0.
 */
package com.evtetec.data;

public class LoWHubOrderDataModel {
	
	/**
	 * low_hub_order
	 */
	
	@SuppressWarnings("unused")
	private String strScreen;  
	@SuppressWarnings("unused")
	private int intHubOrder;
	
	
	LoWHubOrderDataModel(){
		
	}
	
	LoWHubOrderDataModel(String strScreen, int intHubOrder){
		this.strScreen = strScreen;
		this.intHubOrder = intHubOrder;
	}

	public int getIntHubOrder() {
		return intHubOrder;
	}

	public String getStrScreen() {
		return strScreen;
	}
	
}
