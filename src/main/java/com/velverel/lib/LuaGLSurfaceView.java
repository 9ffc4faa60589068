package com.velverel.lib;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's GL view, as VelverelActivity.onCreateView makes it.
 */
public class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {

	/**
	 * Adds nothing to Cocos2dxGLSurfaceView; it behaves exactly as that view.
	 */
	public LuaGLSurfaceView(Context context) {
		super(context);
	}
}
