// Stand-in for the Google Play Store app behind the billing service (the store can't be reached
// here). It answers unpaid: it lists no products and owns none, and its purchase screen ends
// cancelled, unless a test's own call lists a product (listProduct) or pays for one (setPaid).
// It has no signing key, so the purchases it reports carry no valid signature.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	private final Set<String> paid = new HashSet<String>();
	// purchase token -> [type, purchase JSON]
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private Intent purchaseScreen;

	public PlayStore(Context context) {
		this.context = context;
	}

	/** A test's call: the store sells sku at price. */
	public void listProduct(String sku, String price) {
		prices.put(sku, price);
	}

	/** A test's call: the next purchase screen for sku ends paid. */
	public void setPaid(String sku) {
		paid.add(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (!prices.containsKey(sku)) continue;
			try {
				details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku))
						.toString());
			} catch (JSONException e) {
				return response(ERROR);
			}
		}
		Bundle b = response(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!prices.containsKey(sku)) return response(ITEM_UNAVAILABLE);
		for (String[] purchase : owned.values()) {
			if (purchase[1].contains("\"productId\":" + JSONObject.quote(sku))) return response(ITEM_ALREADY_OWNED);
		}
		purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE)
				.putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", developerPayload);
		Bundle b = response(OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	/** What the purchase screen of the last buy intent hands back when the buyer leaves it. */
	public Instrumentation.ActivityResult purchaseScreenResult() {
		String sku = purchaseScreen.getStringExtra("sku");
		if (!paid.remove(sku)) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
					new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
		}
		String token = UUID.randomUUID().toString();
		String json;
		try {
			json = new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", purchaseScreen.getStringExtra("developerPayload"))
					.put("purchaseToken", token).toString();
		} catch (JSONException e) {
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", ERROR));
		}
		owned.put(token, new String[] {purchaseScreen.getStringExtra("type"), json});
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", ""));
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// The continuation token is ignored and every purchase comes in one page; the real service
		// can page with INAPP_CONTINUATION_TOKEN.
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			if (!purchase[0].equals(type)) continue;
			try {
				skus.add(new JSONObject(purchase[1]).getString("productId"));
			} catch (JSONException e) {
				return response(ERROR);
			}
			data.add(purchase[1]);
			signatures.add("");
		}
		Bundle b = response(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
