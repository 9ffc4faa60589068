// Stand-in for the Cocos2d-x engine's GL view: it keeps the last one made for getInstance(), and
// its "GL thread" is the main looper (there is no renderer), so a queued event runs when that
// looper is idle.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView sInstance;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	@Override
	public void queueEvent(Runnable r) {
		postToGLThread(r);
	}

	static void postToGLThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
