package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What every plugin loaded through PluginUtils offers the game and the host activity.
 */
public interface InterfacePlugin {
	/**
	 * The host activity events passed to onLifeCycle.
	 */
	enum ActivityLifeCycle { Create, Start, Resume, Pause, Stop, Save, Destroy }

	void setDebugMode(boolean bDebug);

	void changeConfigs(JSONObject params);

	int getPluginFunc();

	String getPluginInfo();

	/**
	 * requestCode ties the plugin's answer to this call; the game reads the result under the same
	 * code.
	 */
	void sendCommand(int requestCode, int commandType, JSONObject commandParams);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam);
}
