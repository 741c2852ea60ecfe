/*
 * Wraps a parsed JSON reply in a NetworkResponse, and does all its work in the constructor. A
 * missing "promotion" entry marks the response failed with NET_ERROR_NULL; otherwise it is marked
 * successful, and getResult returns that same object.
 */
package com.evtetec.data;

import android.util.Log;

import org.json.JSONObject;

public class IAPPromoParse {
	private NetworkResponse resp;
	private int resultStatus;
	private boolean isError = false;
	
	public IAPPromoParse(JSONObject jobj, int cmd){
		resp = new NetworkResponse();
		resp.cmd = cmd;
		//Parse promotion
		Object promotion = ParseUtil.getObjectFromJSON(jobj, "promotion");
		if (promotion == null) {
			Log.e("WMM", "*failure**** ");
			resultStatus = NetworkController.NET_RES_FAILURE;
			resp.errorCode = NetworkController.NET_ERROR_NULL;
			isError = true;
			
		} else {
			Log.i("WMM", "*success****" + "promotion ");
		}
		
		// isError is set only in the missing branch, so any non-null promotion value gives
		// success.
		if (!isError) {
			resultStatus = NetworkController.NET_RES_SUCCESS;
		}
		
		Log.d("WMM", "resultStatus: " + resultStatus);
		
		resp.responseStatus = resultStatus;
		// The whole reply is attached even when the response is marked failed.
		resp.response1 = jobj;
	}
	
	public NetworkResponse getResult(){
		return resp;
	}
}
