// Stand-in for the TalkingData game analytics SDK (its servers can't be reached here): each call
// is logged under the tag TalkingData with its values.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TalkingDataGA {
	static final String TAG = "TalkingData";

	static void log(String call) {
		Log.i(TAG, call);
	}

	public static void init(Context context, String appId, String channelId) {
		log("init " + appId + " " + channelId);
	}

	public static void onResume(Activity activity) {
		log("onResume " + activity.getClass().getName());
	}

	public static void onPause(Activity activity) {
		log("onPause " + activity.getClass().getName());
	}

	public static void onEvent(String eventId, Map<String, Object> params) {
		log("onEvent " + eventId + " " + params);
	}
}
