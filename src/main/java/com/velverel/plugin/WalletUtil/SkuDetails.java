/*
 * Parses a store product listing's JSON; productId is required and throws when absent, while a
 * missing price becomes an empty string.
 */
package com.velverel.plugin.WalletUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it.
 */
public class SkuDetails {
	final String sku;
	private final String price;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.optString("price");
	}

	public String getPrice() {
		return price;
	}
}
