/*
 * Mutable result passed to NetResultHandler: status, command code, error details and up to three
 * untyped payloads, all public fields that producers set directly.
 */
package com.evtetec.data;

import android.graphics.Bitmap;

public class NetworkResponse {
	
	public int responseStatus;
	public int cmd;
	public long timeSpan=0;
	public int updateInterval=0;
	public int errorCode;
	public String errorCodeName,message;
	
	public Object response1;
	public Object response2;
	public Object response3;
	
	public NetworkResponse() {
	}
	
	/**
	 * The Bitmap argument is ignored; only success sets responseStatus, and cmd stays 0.
	 */
	public NetworkResponse(Bitmap bm, boolean success) {
		responseStatus = success?NetworkController.NET_RES_SUCCESS:NetworkController.NET_RES_FAILURE;
	}

}
