/*
 * Connects store billing through IabHelper to the plugin host. Commands and IabHelper callbacks
 * become RequestListItem entries in workList, and doWorks runs these one at a time through
 * workingItem. A purchase first fetches an invoice from generateUrl and then launches the store
 * flow. A finished purchase becomes a verify item posted to verifyUrl, and after a successful
 * verify request a consume item follows. Inventory queries refresh productInv and queue
 * verification for purchases the user still holds. changeConfigs must supply secret and verifyUrl
 * before IabHelper exists; until then sendCommand replies with code 1.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.WalletUtil.IabHelper;
import com.velverel.plugin.WalletUtil.IabResult;
import com.velverel.plugin.WalletUtil.Inventory;
import com.velverel.plugin.WalletUtil.Purchase;
import com.velverel.plugin.WalletUtil.SkuDetails;
import com.velverel.plugin.helper.MoYuLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWallet implements InterfacePlugin, IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {

	/**
	 * Internal work types for RequestListItem. They are separate from the func numbers that
	 * sendCommand receives.
	 */
	private static final int Func_GetItems = 1;
	private static final int Func_Purchase = 2;
	private static final int Func_Verify = 3;
	private static final int Func_Consume = 4;
	private static final String TAG_WALLET = "PluginWallet";

	/**
	 * Sent as "func" to both the invoice server and the verify server.
	 */
	private static final String PayFunc = "google";
	// 公钥匙
	private String key = null;
	// 验证地址
	private String verifyUrl = null;
	private String generateUrl;
	/**
	 * The item in progress. While it is non-null doWorks starts nothing else, and each async
	 * completion clears it and calls doWorks.
	 */
	private RequestListItem workingItem = null;
	// GooglePlay支付帮助类
	private IabHelper iabHelper = null;
	// GooglePlay可购买商品
	private Inventory productInv = null;
	/**
	 * Set when a purchase is queued. It is cleared when that purchase finishes, fails, or is
	 * rejected because the service is not connected.
	 */
	private boolean inPurchase = false;
	/**
	 * While this is false, only Func_Verify items run; every other item is answered with code 4.
	 */
	private boolean serviceConnected = false;
	// cocos的ClientId
	private int clientId;
	// 购买做的任务列表
	private Queue<RequestListItem> workList = new ConcurrentLinkedQueue<RequestListItem>();
	// 商品列表
	private List<String> products;
	// 商品名称
	private Map<String, String> productNames = new HashMap<String, String>();

	/**
	 * func 0 queues a purchase and func 3 queues an item-list query; any other func only drains
	 * the queue. A purchase requested while another is in progress gets code 2 right away.
	 */
	@Override
	public void sendCommand(final int requestCode, int func, JSONObject params) {
		MoYuLog.i("params:" + params);
		// 支付尚未初始化
		if (iabHelper == null) {
			PluginUtils.onPluginResultAsync(requestCode, 1, null);
			return;
		}
		// 购买商品
		if (func == 0) {
			if (inPurchase == true) {
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			inPurchase = true;
			RequestListItem inPluginParam = new RequestListItem(requestCode, Func_Purchase,
					params.optString("itemType", null), params);
			workList.add(inPluginParam);
		} else if (func == 3) {
			// 获取用户的商品列表
			RequestListItem inPluginParam = new RequestListItem(requestCode, Func_GetItems, "Init", null);
			workList.add(inPluginParam);
		}
		doWorks();
	}

	@Override
	public void changeConfigs(JSONObject configs) {
		if (configs != null) {
			try {
				if (configs.has("secret")) key = configs.getString("secret");
				if (configs.has("verifyUrl")) verifyUrl = configs.getString("verifyUrl");
				if (configs.has("generateUrl")) generateUrl = configs.getString("generateUrl");
				if (configs.has("products")) {
					JSONArray array = configs.getJSONArray("products");
					products = new ArrayList<String>();
					for (int i = 0; i < array.length(); ++i) {
						products.add(array.getString(i));
					}
					if (configs.has("productNames")) {
						array = configs.getJSONArray("productNames");
						productNames.clear();
						for (int i = 0; i < products.size(); ++i) {
							if (i >= array.length()) {
								productNames.put(products.get(i), products.get(i));
							} else {
								productNames.put(products.get(i), array.getString(i));
							}
						}
					}
				}
				if (configs.has("clientId")) clientId = configs.getInt("clientId");
				Activity mainActivity = PluginUtils.getInstance().getMainActivity();
				mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initIabHelper();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	// 初始化Google Play支付
	private void initIabHelper() {
		if (key == null || verifyUrl == null) return;
		// The helper is created only once. An internal GetItems item with request code -1 is
		// queued first, so the first doWorks after setup queries the inventory.
		if (iabHelper == null) {
			if (iabHelper == null) {
				// 初始化工作作列表
				RequestListItem work = new RequestListItem(-1, Func_GetItems, "Init", null);
				workList.add(work);
				// 创建Google Play支付帮助类
				Activity mainActivity = PluginUtils.getInstance().getMainActivity();
				iabHelper = new IabHelper(mainActivity, key);
				iabHelper.enableDebugLogging(false);
				// 开始初始化
				iabHelper.startSetup(this);
			}
		}
	}
	// 回应商品列表
	private void answerSkuList() {
		// Items with a negative request code are internal and get no reply. The reply maps each
		// display name to its price, with "" when the store gave no details, and is an empty
		// object when productInv is null. workingItem is cleared in every case.
		if (workingItem != null && workingItem.getRequestCode() >= 0) {
			try {
				JSONObject obj = new JSONObject();
				if (productInv != null) {
					for (String product : products) {
						SkuDetails detial = productInv.getSkuDetails(product);
						String name = product;
						if (productNames.containsKey(product)) {
							name = productNames.get(product);
						}
						if (detial != null) {
							obj.put(name, detial.getPrice());
						} else {
							obj.put(name, "");
						}

					}
				}
				workingItem.result(0, obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				workingItem.result(4, null);
			}
		}
		workingItem = null;
	}
	@Override
	// 处理购买商品的结果
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// A failure reports code 4 and re-queries the inventory when needed.
		if (result.isFailure()) {
			if (workingItem != null) workingItem.result(4, null);
			// 重新查询商品列表
			if (productInv == null || result.getResponse() == 7) {
				// The cached inventory is dropped so the re-query asks the store again, prices
				// included, and finds the purchase that is already owned.
				productInv = null;
				RequestListItem work = new RequestListItem(-1, Func_GetItems, "Init", null);
				workList.add(work);
			}
		} else {
			// On success a verify item is queued with the caller's request code, so the caller's
			// answer comes from verification.
			if (workingItem != null) {
				RequestListItem work = new RequestListItem(workingItem.getRequestCode(), Func_Verify, info,
						workingItem.getParams());
				workList.add(work);
			}
		}
		inPurchase = false;
		workingItem = null;
		doWorks();
	}
	@Override
	// 获取商品列表结果, 更新商品状态
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isFailure()) {
			productInv = null;
		} else {
			productInv = inv;
		}
		// Each purchase held for a configured product is queued for verification with code -1. It
		// is also erased from the cached inventory so a cache answer does not queue it twice.
		if (productInv != null) {
			for (String product : products) {
				Purchase pu = productInv.getPurchase(product);
				if (pu != null) {
					RequestListItem work = new RequestListItem(-1, Func_Verify, pu, null);
					workList.add(work);
					productInv.erasePurchase(pu.getSku());
				}
			}
		}
		answerSkuList();
		doWorks();
	}

	@Override
	// 更新Google Play支付连接情况
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			serviceConnected = true;
		} else {
			// The current item, if any, gets code 1 for billing unavailable or response 4, and
			// code 4 otherwise. Since serviceConnected is false, the doWorks call below then fails
			// every later non-verify item.
			if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE || result.getResponse() == 4) {
				if (workingItem != null) workingItem.result(1, null);
			} else {
				if (workingItem != null) workingItem.result(4, null);
			}
			serviceConnected = false;
			workingItem = null;
		}
		doWorks();
	}

	// Google Play支付消息返回
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MoYuLog.i("requestCode:" + requestCode + "resultCode:" + resultCode + "data:" + data);
		// IabHelper matches the request code that was registered when the purchase flow launched.
		iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public String getPluginInfo() {
		return "Bried: Android Google Wallet Plugin; PluginVersion:" + "1.0" + "; SDK Version:" + "3.0" + "; Platform:"
				+ "Android" + "; Programmer:" + "jdoe";
	}

	/**
	 * Items that cannot run are answered and skipped. Items that start async work break out of the
	 * loop with workingItem still set, and their callback resumes the loop. A GetItems item
	 * answered from the cache loops straight on.
	 */
	private void doWorks() {
		// 执行工作列表动作
		while (workingItem == null) {
			workingItem = workList.poll();
			if (workingItem == null) { return; }
			if (serviceConnected || workingItem.getFunc() == Func_Verify) {
				MoYuLog.i("func:" + workingItem.getFunc());
				if (workingItem.getFunc() == Func_GetItems) {
					// GetItems items are created with "Init" as their plugin parameter, so the
					// first argument is true for them.
					if (productInv == null) {
						// 查询Google Play商品
						PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// 获取商品列表
								iabHelper.queryInventoryAsync(workingItem.getPluginParam() != null, products,
										PluginWallet.this);
							}
						});
						break;
					} else {
						// 回复商品列表
						answerSkuList();
					}
				} else if (workingItem.getFunc() == Func_Purchase) {
					// 向cocos服务器请求订单号
					final RequestListItem myWorkItem = workingItem;
					PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 处理订单号请求的成功或失败结果
							TaskCallback cb = new TaskCallback() {
								@Override
								public void onTaskCallback(boolean success, String response) {
									MoYuLog.i("func:"+(workingItem!=myWorkItem)+success+response+generateUrl);
									if (workingItem != myWorkItem) return;

									if (success) {
										try {
											String productId;
											String paidExt;
											// The server may reply with JSON that has an "invoice"
											// and an optional "product", or with a bare invoice. A
											// reply of "ABC" gives the payload {"invoice":"ABC"},
											// and the product then comes from the caller's params.
											if(response.startsWith("{")){
												JSONObject jResponse = new JSONObject(response);
												if (jResponse.has("product")) {
													productId = jResponse.getString("product"); 
												}else{
													productId = null;
												}
												paidExt = String.format(
														"{\"invoice\":\"%s\"}",
														jResponse.getString("invoice"));
											}else{
												productId = null;
												paidExt = String.format("{\"invoice\":\"%s\"}", response);
											}
											
											if (productId == null) {
												productId = workingItem.getParams().getString("product");
											}
											// Registering under this plugin lets PluginUtils route
											// the store's activity result back here. Codes are
											// probed upward from 1010.
											int reqCode = PluginUtils.getInstance().registerRequestCode(
													PluginWallet.this, 1010);
											String strItemType = (String) workingItem.getPluginParam();
											// A null or in-app item type uses the in-app flow; any
											// other string uses the subscription flow.
											if (strItemType == null || IabHelper.ITEM_TYPE_INAPP.equals(strItemType)) {
												iabHelper.launchPurchaseFlow(PluginUtils.getInstance()
														.getMainActivity(), productId, reqCode, PluginWallet.this,
														paidExt);
											} else {
												MoYuLog.i("productId:" + productId + "extraString:" + paidExt);
												iabHelper.launchSubscriptionPurchaseFlow(PluginUtils.getInstance()
														.getMainActivity(), productId, reqCode, PluginWallet.this,
														paidExt);
											}
											// 等待用户确认后, 进入到
											// onActivityResult回调函数
											return;
										} catch (Exception e) {
											MoYuLog.e("Exception", e);
											workingItem.result(4, "{\"reason\":\"JSON error!\"}");
											workingItem = null;
										}
									} else {
										workingItem.result(4, response);
										workingItem = null;
									}
									// Reached only when invoice handling failed: the purchase slot
									// is freed and the queue moves on.
									inPurchase = false;
									doWorks();
								}
							};
							// 获取cocos服务器返回的invoice, 显示到android的购买界面
							HttpRequestTask getInvoice = new HttpRequestTask(generateUrl, cb);
							getInvoice.setGenerateParams(clientId, PayFunc, workingItem.getParams());
							getInvoice.execute();
						}
					});
					break;
				} else if (workingItem.getFunc() == Func_Verify) {
					// 验证已购物品
					final RequestListItem myWorkingItem = workingItem;
					PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (myWorkingItem != workingItem) return;
							final Purchase purchase = (Purchase) workingItem.getPluginParam();
							// 由cocos2d-x服务器验证购买结果
							TaskCallback cb = new TaskCallback() {
								@Override
								public void onTaskCallback(boolean success, String response) {
									// The SKU is erased from the cache whatever the outcome.
									if (productInv != null) productInv.erasePurchase(purchase.getSku());
									if (success) {
										// Only the exact reply "success" gives code 0, but a
										// consume is queued whenever the HTTP request itself
										// succeeded.
										if ("success".equals(response)) {
											workingItem.result(0, null);
										} else {
											workingItem.result(4, null);
										}
										// 加入消耗任务
										RequestListItem work = new RequestListItem(-1, Func_Consume, purchase,
												null);
										workList.add(work);
									} else {
										// No consume is queued here, so the purchase stays owned
										// at the store.
										workingItem.result(4, response);
									}
									workingItem = null;
									doWorks();
								}
							};
							// 发送购买信息给cocos2d-x服务器验证
							HttpRequestTask verifyTask = new HttpRequestTask(verifyUrl, cb);
							Map<String, String> params = new HashMap<String, String>();
							params.put("clientId", String.valueOf(clientId));
							params.put("func", PayFunc);
							params.put("signature", purchase.getSignature());
							params.put("response", purchase.getOriginalJson());
							// The payload is the JSON sent when the purchase flow launched. An
							// invoice is forwarded if present, otherwise roleId and sid.
							// Unparsable JSON just leaves these fields out.
							String devParam = purchase.getDeveloperPayload();
							try {
								JSONObject result = new JSONObject(devParam);
								if (result.has("invoice")) {
									params.put("invoice", result.optString("invoice"));
								} else {
									params.put("uid", result.optString("roleId"));
									params.put("sid", result.optString("sid"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							verifyTask.setParams(params);
							verifyTask.execute();
						}
					});
					break;
				} else if (workingItem.getFunc() == Func_Consume) {
					// 消耗已购物品
					PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							IabHelper.OnConsumeFinishedListener listener = new IabHelper.OnConsumeFinishedListener() {
								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result) {
									// The consume result is not inspected; the queue continues
									// either way.
									workingItem = null;
									doWorks();
								}
							};
							// 消耗购买项, 订阅不消耗
							Purchase purchase = (Purchase) workingItem.getPluginParam();
							// Subscriptions are not consumed, so the item is finished here.
							if (IabHelper.ITEM_TYPE_SUBS.equals(purchase.getItemType())) {
								workingItem = null;
								doWorks();
								return;
							}
							iabHelper.consumeAsync(purchase, listener);
						}
					});
					break;
				}
			} else {
				// The service is not connected: the item fails with code 4, and a purchase also
				// frees the purchase slot.
				workingItem.result(4, null);
				if (workingItem.getFunc() == Func_Purchase) inPurchase = false;
				workingItem = null;
			}
		}

	}
	@Override
	public void onLifeCycle(ActivityLifeCycle life, Bundle b) {

	}
	@Override
	public void setDebugMode(boolean b) {

	}
	@Override
	public int getPluginFunc() {
		return 9;
	}

}
