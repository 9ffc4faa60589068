// Stand-in for the Cocos2d-x engine's helper: posts tasks to the "GL thread" (the main looper).
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	public static void runOnGLThread(Runnable r) {
		Cocos2dxGLSurfaceView.postToGLThread(r);
	}

	public static void runOnGLInnerThread(Runnable r, boolean sync) {
		Cocos2dxGLSurfaceView.postToGLThread(r);
	}
}
