package com.velverel.plugin.WalletUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the store's details of the products asked for, and the verified purchases.
 */
public class Inventory {
	/**
	 * Both keyed by SKU; a second entry for the same SKU replaces the first.
	 */
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public void erasePurchase(String sku) {
		purchaseMap.remove(sku);
	}

	void addSkuDetails(SkuDetails d) {
		skuMap.put(d.sku, d);
	}

	void addPurchase(Purchase p) {
		purchaseMap.put(p.getSku(), p);
	}
}
