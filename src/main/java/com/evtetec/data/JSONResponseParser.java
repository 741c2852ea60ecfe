/*
 * Handles two response shapes, chosen by the command given at construction. The IAP promo command
 * goes to IAPPromoParse, and on success the promotion times are added. Every other command reads
 * the ad array and the two level-of-week ordering arrays into lists. Call parse before
 * getResponse, which returns null until then; each parse replaces the previous result.
 */
package com.evtetec.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the JSON body of a NetworkController request into a NetworkResponse for its command.
 */
public class JSONResponseParser {
	private int cmd;
	private NetworkResponse resp;
	
	public JSONResponseParser(int cmd) {
		this.cmd = cmd;
	}
	
	public void parse(JSONObject jobj) {
		if (cmd == NetworkController.CMD_IAP_PROMO) {
			resp = new IAPPromoParse(jobj, cmd).getResult();
			// Start, end and now are read only when IAPPromoParse reports success; otherwise
			// response2 stays as that parse left it.
			if (resp.responseStatus == NetworkController.NET_RES_SUCCESS) {
				JSONObject promotion = ParseUtil.getObjectFromJSON(jobj, "promotion");
				resp.response2 = new IAPPromoDataModel(ParseUtil.getLongFromJSON(promotion, "start"),
						ParseUtil.getLongFromJSON(promotion, "end"), ParseUtil.getLongFromJSON(promotion, "now"));
			}
			return;
		}
		
		resp = new NetworkResponse();
		resp.cmd = cmd;
		// optJSONArray gives null for a missing key or a non-array value. So a null body, no
		// iap_ad_info, or a value of the wrong type all end as failure with NET_ERROR_NULL and no
		// lists.
		JSONArray adInfo = (jobj == null) ? null : jobj.optJSONArray("iap_ad_info");
		if (adInfo == null) {
			resp.responseStatus = NetworkController.NET_RES_FAILURE;
			resp.errorCode = NetworkController.NET_ERROR_NULL;
			return;
		}
		
		List<IAPAdDataModel> ads = new ArrayList<IAPAdDataModel>();
		for (int i = 0; i < adInfo.length(); i++) {
			JSONObject ad = adInfo.optJSONObject(i);
			ads.add(new IAPAdDataModel(ParseUtil.getStringFromJSON(ad, "screen"), ParseUtil.getIntFromJSON(ad, "show"),
					ParseUtil.getStringFromJSON(ad, "type"), ParseUtil.getIntFromJSON(ad, "style"),
					ParseUtil.getIntFromJSON(ad, "display_frequency")));
		}
		
		List<LoWOrderDataModel> lowOrder = new ArrayList<LoWOrderDataModel>();
		// low_order and low_hub_order are optional: when absent their lists stay empty and the
		// result is still success, so {"iap_ad_info":[]} yields three empty lists.
		JSONArray orders = jobj.optJSONArray("low_order");
		for (int i = 0; orders != null && i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			lowOrder.add(new LoWOrderDataModel(ParseUtil.getStringFromJSON(order, "screen"), ParseUtil.getIntFromJSON(order, "order")));
		}
		
		List<LoWHubOrderDataModel> hubOrder = new ArrayList<LoWHubOrderDataModel>();
		JSONArray hubOrders = jobj.optJSONArray("low_hub_order");
		for (int i = 0; hubOrders != null && i < hubOrders.length(); i++) {
			JSONObject order = hubOrders.optJSONObject(i);
			hubOrder.add(new LoWHubOrderDataModel(ParseUtil.getStringFromJSON(order, "screen"), ParseUtil.getIntFromJSON(order, "order")));
		}
		
		resp.responseStatus = NetworkController.NET_RES_SUCCESS;
		// Callers read response1 as ads, response2 as the low order list and response3 as the hub
		// order list.
		resp.response1 = ads;
		resp.response2 = lowOrder;
		resp.response3 = hubOrder;
	}
	
	public NetworkResponse getResponse() {
		return resp;
	}
}
