// Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project): it shows
// the GL view that the subclass makes and runs tasks on the "GL thread", which here is the main
// looper, since there is no renderer.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	public void runOnGLThread(Runnable r) {
		Cocos2dxHelper.runOnGLThread(r);
	}
}
