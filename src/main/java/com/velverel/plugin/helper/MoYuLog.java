package com.velverel.plugin.helper;

import android.util.Log;

/**
 * The plugins' log, all under one tag.
 */
public class MoYuLog {
	/**
	 * One tag, so every plugin message filters together.
	 */
	private static final String TAG = "MoYuLog";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg, Exception e) {
		Log.e(TAG, msg, e);
	}
}
