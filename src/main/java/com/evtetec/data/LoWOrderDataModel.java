/*
 * Pairs a screen name with an int order value, set only by the package-private constructor; the
 * no-argument constructor leaves null and 0.
 */
package com.evtetec.data;

public class LoWOrderDataModel {
	
	/**
	 * low_order
	 */
	
	@SuppressWarnings("unused")
	private String strScreen;  
	@SuppressWarnings("unused")
	private int intLowOrder;
	
	
	LoWOrderDataModel(){
		
	}
	
	LoWOrderDataModel(String strScreen, int intLowOrder){
		this.strScreen = strScreen;
		this.intLowOrder = intLowOrder;
	}

	public int getIntLowOrder() {
		return intLowOrder;
	}

	public String getStrScreen() {
		return strScreen;
	}
	
}
