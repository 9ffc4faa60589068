// Stand-in for the LinkedME deep-link SDK (its servers can't be reached here): one instance per
// app; setImmediate says whether a link is handed on at once, and is logged.
package com.microquation.linkedme.android;

import android.content.Context;
import android.util.Log;

public class LinkedME {
	private static LinkedME sInstance;

	private boolean immediate;

	public static LinkedME getInstance(Context context) {
		if (sInstance == null) sInstance = new LinkedME();
		return sInstance;
	}

	public void setImmediate(boolean immediate) {
		this.immediate = immediate;
		Log.i("LinkedME", "setImmediate " + immediate);
	}
}
