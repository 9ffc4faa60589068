/*
 * Forwards game analytics calls to the TalkingData game analytics SDK. The constructor reads the
 * app and channel ids from string resources, and onLifeCycle initializes the SDK on Create and
 * forwards Resume and Pause. sendCommand handles only command type 3 and picks a reporting method
 * by the integer callKey in its params. No result is sent back for the request code.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;
import com.dramerix.coz2c1.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin {

	private static final String TAG_TALKING_DATA = "PluginTalkingData"; // TalkingData
	
	/**
	 * Guards the SDK init so a repeated Create or a direct call initializes only once.
	 */
	private boolean inited = false;
	/**
	 * Set by the first setUserInfos call; later calls only update its level.
	 */
	private TDGAAccount mAccount = null;
	private int curRequestCode = -1;
	/**
	 * Resolved at construction, so the main activity must exist before this plugin is created.
	 */
	private Activity mContext = PluginUtils.getInstance().getMainActivity();
	private String appId = "";
	private String channelId = "";
	
	public PluginTalkingData(){
		appId = mContext.getResources().getString(R.string.talking_data_app_id);
		channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
	}
	@Override
	public void setDebugMode(boolean bDebug) {
		
	}

	@Override
	public void changeConfigs(JSONObject params) {
		
	}

	@Override
	public int getPluginFunc() {
		return 8;
	}

	@Override
	public void sendCommand(int requestCode, int commandType,
			JSONObject commandParams) {
		switch(commandType) {
		case 3: 
			try {
				// A missing or non-integer callKey throws, the exception is printed, and no
				// handler runs.
				switch(commandParams.getInt("callKey")) {
				case 0: {
					setUserInfos(commandParams);
				} break;
				case 1: {
					onReward(commandParams);
				} break;
				case 2: {
					onPurchase(commandParams);
				} break;
				case 3: {
					onUse(commandParams);
				} break;
				case 4: {
					onGameTask(commandParams);
				} break;
				case 5: {
					onEvent(commandParams);
				} break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
	public void PluginTalkingDataInit(){
		if(!inited){
			inited = true;
			TalkingDataGA.init(mContext, appId, channelId);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle status, Bundle params) {
		switch(status) {
		case Create:
			PluginTalkingDataInit();
			MoYuLog.i("PluginTalkingDataInit");
		break;
		case Resume:
			TalkingDataGA.onResume(mContext);
			MoYuLog.i("TalkingDataGA.onResume(mContext);");
			break;
		case Pause: 
			TalkingDataGA.onPause(mContext);
			MoYuLog.i("TalkingDataGA.onPause(mContext);");
			break;
		default:
			break;
		}
	}
	
	/**
	 * optString gives an empty string for a missing uid or sid, but aType and level are required.
	 * Example: {"uid":"u1","level":3} throws at aType before level is read, so type stays "type7"
	 * and level stays 0.
	 */
	public void setUserInfos(JSONObject params) { 
		String accountId = null;
		String gameServer = null;
		String type = "type7";
		int level = 0;
		try {  
			accountId = params.optString("uid");
			gameServer = params.optString("sid"); // server id
			type = params.getString("aType");
			level = params.getInt("level");
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		// account is set only once
		TDGAAccount account = mAccount;
		// Only the first call creates the account. The type string maps to an index and then to an
		// enum, so "gamecenter" becomes 6 and then TYPE2, while an unknown string becomes -1 and
		// sets no type.
		if(mAccount == null) {
			account = TDGAAccount.setAccount(accountId);
			mAccount = account;
			account.setGameServer(gameServer);
			int accountType = 0;
			switch(type) {
			case "Anonymous": accountType = 1; break;
			case "type3": accountType = 2; break;
			case "type4": accountType = 3; break;
			case "type5": accountType = 4 ; break;
			case "type7": accountType = 5; break;
			case "facebook": accountType = 0; break;
			case "gamecenter": accountType = 6; break;
			default: accountType = -1; break;
			}
			switch(accountType) {
			case 0: account.setAccountType(TDGAAccount.AccountType.TYPE1); break;
			case 1: account.setAccountType(TDGAAccount.AccountType.TYPE3); break;
			case 2: account.setAccountType(TDGAAccount.AccountType.TYPE4); break;
			case 3: account.setAccountType(TDGAAccount.AccountType.TYPE5); break;
			case 4: account.setAccountType(TDGAAccount.AccountType.TYPE6); break;
			case 5: account.setAccountType(TDGAAccount.AccountType.TYPE7); break;
			case 6: account.setAccountType(TDGAAccount.AccountType.TYPE2); break;
			default: break;
			}
		}
		// The level is set on every call, for a new or an existing account.
		account.setLevel(level);
	}
	
	public void onReward(JSONObject params) {
		try { 
			// Both number and reason are required; if either is missing nothing is reported.
			TDGAVirtualCurrency.onReward(params.getDouble("number"), params.getString("reason"));
		} catch(JSONException e)  {
			e.printStackTrace();
		}
	}
	
	public void onPurchase(JSONObject params) {
		try {
			TDGAItem.onPurchase(params.getString("item"), params.getInt("itemNumber"), params.getDouble("itemPrice"));
		} catch(JSONException e)  {
			e.printStackTrace();
		}
	}
	
	public void onUse(JSONObject params) {
		try {
			TDGAItem.onUse(params.getString("item"), params.getInt("itemNumber"));
		} catch(JSONException e)  {
			e.printStackTrace();
		}
	}
	
	public void onGameTask(JSONObject params) {
		try {
			// taskType is matched case-sensitively; Failed also requires cause, while missionId
			// becomes an empty string when missing.
			switch(params.getString("taskType")) {
			case "Begin": TDGAMission.onBegin(params.optString("missionId")); break;
			case "Completed": TDGAMission.onCompleted(params.optString("missionId")); break;
			case "Failed": TDGAMission.onFailed(params.optString("missionId"), params.getString("cause")); break;
			default: break;
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The id and the params are parsed separately, so a bad params object still sends the event.
	 * The map is created before params is read, so {"eventId":"e"} is sent with an empty map; only
	 * a missing eventId stops the event.
	 */
	public void onEvent(JSONObject params) {
		String eventId = null;
		try {
			eventId = params.getString("eventId");
		} catch(JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> paramsMap = null;
		try {
			paramsMap = new HashMap<String, Object>();
			JSONObject eventParams = params.getJSONObject("params");
			for(Iterator<String> iter = eventParams.keys(); iter.hasNext();) {
				String key = iter.next();
				paramsMap.put(key, eventParams.get(key));
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		if(eventId != null) {
			TalkingDataGA.onEvent(eventId, paramsMap);
		}
	}
	
	@Override
	public String getPluginInfo() {
		return TAG_TALKING_DATA;
	}
	
}
