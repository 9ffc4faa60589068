/*
 * Keeps one shared registry of plugin instances that are created by reflection from class names,
 * and passes Android activity events on to them. getPluginByName caches each plugin it constructs
 * in loadedPlugins. registerLifeCycle names the plugins that onCreate instantiates and notifies,
 * and removePluginByName leaves those loaded. registerRequestCode maps a free request code to a
 * plugin, so that onActivityResult can route the matching result once and then drop the mapping.
 * onCreate has to run first, because it stores the activity and GL view that getMainActivity,
 * runOnGLThread and notifyDownStack rely on.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.velverel.plugin.InterfacePlugin.ActivityLifeCycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginUtils {
	private static final String TAG = "PluginUtils";
	private static PluginUtils sInstance = new PluginUtils();
	
	/**
	 * One-shot routing table from an activity request code to the plugin waiting for that result.
	 */
	private Map<Integer, InterfacePlugin> resultTable = new HashMap<Integer, InterfacePlugin>();
	/**
	 * Keyed by the name exactly as it was passed in, so the slash form and the dotted form are
	 * separate keys. All access synchronizes on this map.
	 */
	private Map<String, InterfacePlugin> loadedPlugins= new HashMap<String, InterfacePlugin>();
	/**
	 * Registered plugin names, kept in order with no duplicates.
	 */
	private List<String> lifeCyclePlugins = new ArrayList<String>();
	
	private GLSurfaceView mGLSurfaceView = null;
	private Activity mActivity = null;
	private PluginUtils() {
	}
	
	public static PluginUtils getInstance() {
		return sInstance;
	}
	
	public static native void onPluginResult(int reqCode, int resultCode, String jsonDetails);
	
	/**
	 * Posts the native callback through Cocos2dxHelper.runOnGLInnerThread, so onPluginResult runs
	 * from that runnable and not on the caller's thread.
	 */
	public static void onPluginResultAsync(final int reqCode, final int resultCode, final String jsonDetails) {
		Cocos2dxHelper.runOnGLInnerThread(new Runnable() {
			@Override
			public void run() {
				onPluginResult(reqCode, resultCode, jsonDetails);
				
			}
		}, false);
	}
	

	
	/**
	 * Probes upward from the requested code until it finds a free one. For example, if 1010 and
	 * 1011 are taken, 1012 is stored and returned, so callers must use the returned value.
	 */
	public int registerRequestCode(InterfacePlugin plugin, int reqCode) {
		while (resultTable.containsKey(reqCode)) ++reqCode;
		resultTable.put(reqCode, plugin);
		return reqCode;
	}
	
	public void registerLifeCycle(String clazz) {
		if (!lifeCyclePlugins.contains(clazz)) {
			lifeCyclePlugins.add(clazz);
		}
	}
	
	/**
	 * Returns the cached instance when there is one. On a miss it turns slashes into dots, so
	 * "a/b/C" loads class "a.b.C", then calls the no-arg constructor and caches the new instance
	 * under the original name. It returns null if the class is missing or construction fails.
	 */
	public InterfacePlugin getPluginByName(String className) {
		InterfacePlugin res = null;
		synchronized (loadedPlugins) {
			if (loadedPlugins.containsKey(className)) res = loadedPlugins.get(className);
		}
		if (res != null) return res;
		Log.i(TAG,"class name : ----"+className+"----");
		Class clz = null;
		 try {
			 clz= Class.forName(className.replace('/', '.'));
			 Log.e("getPluginByName","Class.forName(fullName) success");
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "Class " + className + " not found.");
			e.printStackTrace();
			return null;
		}catch (NoClassDefFoundError e) {
            Log.w(TAG, "Class " + className + " not found.");
            e.printStackTrace();
            return null;
        }
        try {
        	Log.e("getPluginByName","cin");
			// A class that is not an InterfacePlugin throws ClassCastException here, which the
			// catch below turns into a null return.
			res = (InterfacePlugin)clz.getDeclaredConstructor().newInstance();
			if (res != null) {
				Log.e("getPluginByName","success");
				synchronized (loadedPlugins) {
					loadedPlugins.put(className, res);
				}
			}
			return res;
		} catch (Exception e) {
			Log.e("getPluginByName","defult");
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Plugins named in lifeCyclePlugins stay loaded. Any other plugin gets Destroy before it is
	 * removed.
	 */
	public void removePluginByName(String className) {
		synchronized (loadedPlugins) {
			if (loadedPlugins.containsKey(className)) {
				if (lifeCyclePlugins.contains(className)) {
					return;
				}
				InterfacePlugin plugin = loadedPlugins.get(className);
				plugin.onLifeCycle(ActivityLifeCycle.Destroy, null);
				loadedPlugins.remove(className);
			}
		}
	}
	
	public Activity getMainActivity() {
		return mActivity;
	}
	
	public void runOnGLThread(Runnable r) {
		mGLSurfaceView.queueEvent(r);
	}
	
	/**
	 * Goes through the plugins in registration order. A name whose plugin cannot be loaded, or
	 * whose Create call throws, is dropped through the iterator, which avoids
	 * ConcurrentModificationException.
	 */
	public void onCreate(Activity activity, GLSurfaceView glSurfaceView, Bundle b) {
		mActivity = activity;
		mGLSurfaceView = glSurfaceView;
		for (Iterator<String> it = lifeCyclePlugins.iterator(); it.hasNext();) {
			String clazz = it.next();
			InterfacePlugin plugin = getPluginByName(clazz);
			if (plugin != null) {
				try {
					Log.e("plugin.onLifeCycle","ActivityLifeCycle.Create");
					plugin.onLifeCycle(ActivityLifeCycle.Create, b);
				} catch (Exception e) {
					it.remove();
				}
			} else {
				it.remove();
			}
		}
	}
	
	/**
	 * A request-code match goes only to its plugin, removes the entry and returns true. Otherwise
	 * every registered plugin that is still loaded receives the result, names that are no longer
	 * loaded are pruned, and the method returns false.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultTable.containsKey(requestCode)) {
			InterfacePlugin plugin = resultTable.get(requestCode);
			plugin.onActivityResult(requestCode, resultCode, data);
			resultTable.remove(requestCode);
			return true;
		}
		for (Iterator<String> it = lifeCyclePlugins.iterator(); it.hasNext();) {
			String clazz = it.next();
			InterfacePlugin plugin = null;
			synchronized (loadedPlugins) {
				plugin = loadedPlugins.get(clazz);
			}
			if (plugin != null) plugin.onActivityResult(requestCode, resultCode, data);
			else it.remove();
		}
		return false;
	}
	
	
	/**
	 * After Destroy both collections are emptied, so plugins have to register and load again.
	 */
	public void onLifeCycle(ActivityLifeCycle life, Bundle b) {
		synchronized (loadedPlugins) {
			for (String key : loadedPlugins.keySet()) {
				loadedPlugins.get(key).onLifeCycle(life, b);
			}
		}
		if (life == ActivityLifeCycle.Destroy) {
			synchronized (loadedPlugins) {
				loadedPlugins.clear();
			}
			lifeCyclePlugins.clear();
		}
	}
	
	/**
	 * Replaces the main activity's intent with one whose "plugin" and "isDownStack" extras are
	 * true.
	 */
	public static void notifyDownStack() {
		Intent intent = new Intent();
		intent.putExtra("plugin", true);
		intent.putExtra("isDownStack", true);
		sInstance.getMainActivity().setIntent(intent);
	}
	
	/**
	 * Builds the slash form of the class name, so this only matches cache entries stored under
	 * that form.
	 */
	public static void unloadPlugin(InterfacePlugin plugin) {
		sInstance.removePluginByName(plugin.getClass().getName().replace(".", "/"));
	}
	
	public static InterfacePlugin loadPlugin(String name) {
		return sInstance.getPluginByName(name);
	}
}
