/*
 * Binds to the store's billing service, then buys, lists and consumes in-app items and
 * subscriptions, reporting each outcome to a listener as an IabResult. Every billing call goes
 * through mService, which exists only once startSetup's connection is up, so setup must succeed
 * first. A purchase spans two calls: launchPurchaseFlow stores the request code, listener and item
 * type, and handleActivityResult, fed the host's activity result, reads and clears them. Queries
 * and consumes run on a fresh thread and call their listeners on the main thread through mHandler.
 */
package com.velverel.plugin.WalletUtil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for PluginWallet. Each purchase
 * the store reports is checked against the app's public key (SHA1withRSA over the purchase JSON);
 * one that fails the check is a failed purchase and never enters the inventory.
 */
public class IabHelper {
	/**
	 * Codes from 0 up come from the store, and the negative IABHELPER codes are this class's own;
	 * in IabResult only 0 counts as success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Set when setup connects; inventory queries cover subscriptions only while it is true.
	 */
	private boolean mSubscriptionsSupported = false;
	/**
	 * Null until the service connects and again after it disconnects; the billing calls here use
	 * it without a null check, so they need setup to have succeeded.
	 */
	private IInAppBillingService mService;
	private int mRequestCode;
	private String mPurchasingItemType;
	/**
	 * Non-null exactly while a purchase awaits its activity result; a second launch before that
	 * result replaces the first listener.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	/**
	 * Reports unavailable at once if no installed service answers the bind intent or binding
	 * fails; otherwise the listener hears from onServiceConnected.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				// In-app support decides the result; subscription support, asked next, only sets
				// mSubscriptionsSupported and never fails setup.
				int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					listener.onIabSetupFinished(new IabResult(response, "Billing v3 not supported"));
					return;
				}
				mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
						== BILLING_RESPONSE_RESULT_OK;
				logDebug("setup done, subscriptions " + mSubscriptionsSupported);
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// The || short-circuits, so bindService is tried only when some package answers the
		// intent.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Runs on the caller's thread; a non-zero RESPONSE_CODE is handed to the listener with a
		// null purchase, and nothing is stored.
		Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// Stored before the purchase screen starts, since its result comes back only through the
		// host's onActivityResult and is matched by these fields.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		mPurchasingItemType = itemType;
		try {
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Clearing the listener means a later result with the same request code is ignored.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Returns false, leaving the result to others, when it isn't for the pending purchase;
	 * otherwise it clears the listener first, so each purchase is reported once.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK, leaving resultCode to decide.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Example: RESULT_CANCELED with no RESPONSE_CODE gives response 0, so the listener gets
		// USER_CANCELED (1); a non-zero store code is passed through whatever resultCode was.
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
					: BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed"), null);
			return true;
		}
		// The purchase is tagged with the item type stored at launch; a missing or unverifiable
		// signature yields null.
		Purchase purchase = verifiedPurchase(mPurchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"),
				data.getStringExtra("INAPP_DATA_SIGNATURE"));
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	/**
	 * On a new thread, fetches purchases of both types and then, if asked, details of moreSkus;
	 * each step runs only while the code is OK. On failure the listener gets that code and a null
	 * inventory, even if earlier steps found purchases.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				int response = queryPurchases(inv, ITEM_TYPE_INAPP);
				if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
					response = queryPurchases(inv, ITEM_TYPE_SUBS);
				}
				if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
					response = querySkuDetails(inv, ITEM_TYPE_INAPP, moreSkus);
					if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
						response = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSkus);
					}
				}
				final IabResult result = new IabResult(response, "Inventory query");
				final Inventory found = result.isSuccess() ? inv : null;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, found);
					}
				});
			}
		}).start();
	}

	/**
	 * Data and signature lists are paired by index; each entry that verifies is added, others are
	 * dropped without changing the OK result. Any runtime exception, as from a missing list, gives
	 * IABHELPER_REMOTE_EXCEPTION.
	 */
	private int queryPurchases(Inventory inv, String itemType) {
		try {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); ++i) {
				Purchase purchase = verifiedPurchase(itemType, data.get(i), signatures.get(i));
				if (purchase != null) inv.addPurchase(purchase);
			}
			return BILLING_RESPONSE_RESULT_OK;
		} catch (RuntimeException e) {
			return IABHELPER_REMOTE_EXCEPTION;
		}
	}

	private int querySkuDetails(Inventory inv, String itemType, List<String> skus) {
		if (skus == null || skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		try {
			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
			int response = details.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inv.addSkuDetails(new SkuDetails(json));
			}
			return BILLING_RESPONSE_RESULT_OK;
		} catch (Exception e) {
			return IABHELPER_BAD_RESPONSE;
		}
	}

	/**
	 * Consumes on a new thread and reports on the main thread; a purchase without a token
	 * (Purchase then stores an empty string) never reaches the store and gets
	 * IABHELPER_MISSING_TOKEN.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response = purchase.token.isEmpty() ? IABHELPER_MISSING_TOKEN
						: mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.token);
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** The purchase, or null when its data is unreadable or its signature fails the key. */
	private Purchase verifiedPurchase(String itemType, String purchaseData, String signature) {
		try {
			if (purchaseData == null || signature == null || signature.isEmpty()) return null;
			// The key is decoded anew on each call; a malformed key throws into the catch, making
			// every purchase unverified.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(purchaseData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) return null;
			// Parsing can still throw, for instance when productId is missing; the catch turns
			// that into null as well.
			return new Purchase(itemType, purchaseData, signature);
		} catch (Exception e) {
			Log.w(TAG, "purchase not verified: " + e);
			return null;
		}
	}
}
