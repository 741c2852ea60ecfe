/*
 * Carries three long values (start, end and now), set only by the package-private constructor and
 * read through getters; the no-argument constructor leaves all three at 0.
 */
package com.evtetec.data;

public class IAPPromoDataModel {
	
	/**
	 * iap_promo
	 */
	
	@SuppressWarnings("unused")
	private long lStart;  
	@SuppressWarnings("unused")
	private long lEnd;
	@SuppressWarnings("unused")
	private long lNow;
	
	
	IAPPromoDataModel(){
		
	}
	
	IAPPromoDataModel(long lStart, long lEnd, long lNow){
		this.lStart = lStart;
		this.lEnd = lEnd;
		this.lNow = lNow;
	}

	public long getEnd() {
		return lEnd;
	}

	public long getNow() {
		return lNow;
	}

	public long getStart() {
		return lStart;
	}
}
