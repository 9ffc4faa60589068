/*
 * Cocos2d-x host activity that collects device details into a shared JSON object and offers static
 * helpers for URLs, clipboard, email, dialogs, a web view, network type and queued local
 * notifications. The first created instance is kept in the static me, and most helpers act through
 * it, so they rely on onCreate having run. Lifecycle events and activity results are forwarded to
 * PluginUtils. Dialog choices come back through onClick and reach native code as alertCallback on
 * the GL thread.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelverelActivity extends Cocos2dxActivity implements DialogInterface.OnClickListener {
	/**
	 * Set only by the first onCreate and cleared by that same instance's onDestroy.
	 */
	private static VelverelActivity me = null;
	/**
	 * Written on the main thread and by the advertising-id thread, and read as a string through
	 * getDeviceInfo.
	 */
	private static JSONObject mDeviceInfo = new JSONObject();
	private static String mDeviceId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (me == null) me = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final String country = Locale.getDefault().getCountry();
		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai = this.getApplicationInfo();
		try {
			// These puts happen before getAdvertiseId starts its thread, so Thread.start orders
			// them before that thread's write.
			mDeviceInfo.put("platform", "android");
			mDeviceInfo.put("country", country);
			mDeviceInfo.put("language", Locale.getDefault().getLanguage()+"_"+country);
			mDeviceInfo.put("model", android.os.Build.MODEL);
			mDeviceInfo.put("version", android.os.Build.VERSION.SDK_INT);
			mDeviceInfo.put("name", pm.getApplicationLabel(ai).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//获取广告id
		this.getAdvertiseId();
		
		// On Android 6 and later without READ_PHONE_STATE, the telephony id is not read, and
		// ANDROID_ID or the stored uuid is used instead; a null telephony id falls back the same
		// way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            getDeviceInfoMethod(StaticUtil.getDeviceId(this));
			Log.e("BdCoz2Activity", "permission Fail");
        } else {
			String deviceId = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (deviceId == null) {
				deviceId = StaticUtil.getDeviceId(this);
			}
			getDeviceInfoMethod(deviceId);

			Log.e("BdCoz2Activity", "permission Success");
		}

		PluginUtils.getInstance().onCreate(this, Cocos2dxGLSurfaceView.getInstance(), savedInstanceState);
	}

	private void getAdvertiseId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
			        // getAdvertisingIdInfo may not run on the main thread, hence the background
			        // thread; adId is added only on success, so earlier reads of the device info
			        // lack it.
			        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(VelverelActivity.this);
					// mDeviceInfo is shared with the main thread, so each use holds its lock.
					synchronized (mDeviceInfo) {
						mDeviceInfo.put("adId", adInfo.getId());
					}

				} catch (IOException e) {
					// Unrecoverable error connecting to Google Play services.
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					// Google Play services is not available entirely.
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	private static int deleteNum = 0;
	private static int notifyNum = 0;
	private void getDeviceInfoMethod(String deviceId){
		// A null id, which StaticUtil.getDeviceId returns on an exception, falls back to the
		// persistent uuid from getUUID.
		mDeviceId = (deviceId == null) ? StaticUtil.getUUID(this) : deviceId;
		
		Log.e("VelverelActivity", "onCreate");
		synchronized (mDeviceInfo) {
			try {
				mDeviceInfo.put("deviceId", mDeviceId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.e("mDeviceInfo", mDeviceInfo.toString());
		}
	}

	public static String getDeviceId_2() {
		return mDeviceId;
	}
	public static String getDeviceInfo() {
		Log.e("VelverelActivity", "getDeviceInfo");
		synchronized (mDeviceInfo) {
			return mDeviceInfo.toString();
		}
	}

	protected void onDestroy() {
		// Cleared before super.onDestroy when this is the kept instance, so the static helpers that
		// check me do nothing from now on.
		if (me == this) me = null;
		super.onDestroy();
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
	}

	@Override
	protected void onResume() {
		// Each lifecycle callback runs the base class first and then notifies the plugins.
		super.onResume();
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Resume, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Pause, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Stop, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Start, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Save, outState);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		return new LuaGLSurfaceView(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data) {
		// Plugins see the result first; the base class gets it only when no plugin consumes it.
		if (!PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

    public static void openURL(String url) {
        if (url.equals("notification")) return;

		final PackageManager pm = me.getPackageManager();
		final Intent it = new Intent(Intent.ACTION_VIEW);

		// For a profile link ending in id=123, the text after the first = gives 123, and the fb
		// page scheme with that id is tried first; if no installed app resolves it, the web URL is
		// used.
		if (url.contains("https://www.facebook.com/profile.php?id=") ){
		    String id = url.split("=")[1];
			// 先用facebook应用打开
			it.setData(Uri.parse("fb://page/"+id));
			final List<ResolveInfo> fblist = pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
			if (fblist.size() == 0){
				// 没有facebook就用连接打开
				it.setData(Uri.parse(url));
			}
		}else{
			it.setData(Uri.parse(url));
		}

 		// When nothing can handle the final intent the call returns silently; a failing
 		// startActivity is swallowed too.
 		List<ResolveInfo> list = pm.queryIntentActivities(it, 0);
		if (list.size() == 0) return;

		try {
			me.startActivity(it);
		} catch (Exception e) {
		}
	}

    public static void pasteBoardString(final String content) {
    	// Clipboard access is posted to the UI thread; versions before Honeycomb use the older
    	// text ClipboardManager.
    	me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					ClipData clip = ClipData.newPlainText("label", content);
					ClipboardManager cmb = (ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setPrimaryClip(clip);
				}else{
					android.text.ClipboardManager cmb = (android.text.ClipboardManager)me.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(content);
				}
			}
    	});
	}

    /**
     * Implemented in native code; alertCallback receives the which value from onClick.
     */
    public static native void alertCallback(int index);
    public static native void sendEvent(int ev, int param, String data);
	
	public static void sendEmail(String address, String subject, String content) {
		Intent it = new Intent(Intent.ACTION_SENDTO);
		it.setData(Uri.parse("mailto:"+address));
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT, content);
		List<ResolveInfo> list = me.getPackageManager().queryIntentActivities(it, 0);
		if (list.size() == 0) return;

		try {
			me.startActivity(it);
		} catch (Exception e) {
			MoYuLog.e("not found email", e);
		}
	}

    /**
     * Inserts the message into the queue that LocalNotificationReceiver consumes, keeping it
     * ordered latest first, and arms an alarm only when the new entry is due earliest.
     */
    public static void postNotification(int seconds, String text) {
		if (me == null) return;
    	SharedPreferences p = me.getSharedPreferences("local_notification.xml", Activity.MODE_PRIVATE);
    	int count = p.getInt("n", 0);
    	long now = System.currentTimeMillis();
		// Long arithmetic avoids overflow: 3,000,000 seconds times 1000 exceeds the int maximum of
		// 2,147,483,647.
		now += seconds * 1000L;
    	int i = 0;
    	// Finds the first entry due before the new time: with entries at 300 s and 100 s and a new
    	// time of 200 s, i becomes 1. A malformed entry aborts without changing the queue.
    	for (i=0; i<count; ++i) {
    		String t = p.getString("n"+i, null);
    		if (t == null || t.length() < 10) {
    			return;
    		}

			long time = Long.parseLong(t.split("\t")[0]);

			if (time < now) {
				break;
			}
    	}
    	Editor e = p.edit();
    	// Shifts entries i to count-1 up one slot to free n(i); in the example n1 moves to n2 and
    	// the new entry takes n1.
    	for (int j=count; j>i; --j) {
			e.putString("n"+j, p.getString("n"+(j-1), null));
    	}
    	e.putString("n"+i, now+"\t"+text);
    	e.putInt("n", count+1);
		// Recorded so the receiver accepts only alarms that name this activity class.
		e.putString("localClass", me.getClass().getName());
		e.commit();
		
    	// i equals count only when the new entry is last, meaning earliest; otherwise the alarm
    	// already set for an earlier entry stays, and the receiver chains to this one later.
    	if (i == count) {
    		AlarmManager am = (AlarmManager) me.getSystemService(Activity.ALARM_SERVICE);
    		Intent it = new Intent(me, LocalNotificationReceiver.class);
			it.setAction("lib.action.notify");
    		it.putExtra("content", text);
    		it.putExtra("when", now);
			it.putExtra("class", me.getClass().getName());
			it.putExtra("num", 0);
			
			try {
				PackageManager pm = me.getApplicationContext().getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(me.getPackageName(), 0);
				it.putExtra("title", (String) pm.getApplicationLabel(ai));
				it.putExtra("icon", ai.icon);
			} catch (PackageManager.NameNotFoundException e1) {
			}
			
        	// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so cancel plus
        	// set leave a single alarm pending.
        	PendingIntent pi = PendingIntent.getBroadcast(me, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        	am.cancel(pi);
        	am.set(AlarmManager.RTC_WAKEUP, now, pi);
			
    	}
    }
    
    public static void clearLocalNotification() {
		if (me == null) return;
		
		AlarmManager am = (AlarmManager) me.getSystemService(Activity.ALARM_SERVICE);
		Intent it = new Intent(me, LocalNotificationReceiver.class);
		it.setAction("lib.action.notify");
    	// Alarm matching ignores extras, so this bare intent with the same action and component
    	// cancels the pending alarm.
    	PendingIntent pi = PendingIntent.getBroadcast(me, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
    	am.cancel(pi);
		
		((NotificationManager)me.getSystemService(Activity.NOTIFICATION_SERVICE)).cancelAll();

    	SharedPreferences p = me.getSharedPreferences("local_notification.xml", Activity.MODE_PRIVATE);
    	int count = p.getInt("n", 0);
    	Editor e = p.edit();
    	// Removes every queued entry and the count; localClass stays.
    	for (int i=0; i<count; ++i) {
    		e.remove("n"+i);
    	}
    	e.remove("n");
    	e.commit();
	}
	
	public static int checkNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns 0 without an active network, 1 for mobile, 2 for Wi-Fi and 3 for any other
		// connected type.
		int state = 0;
		if (info != null) {
			state = 3;
			switch (info.getType()) {
			case ConnectivityManager.TYPE_MOBILE :
				state = 1;
				break;
			case ConnectivityManager.TYPE_WIFI :
				state = 2;
				break;
			}
		} else {
			state = 0;
		}
		
		return state;
	}
	
	public static void showAlert(String title, String content, int itemid, String ids, int cb, String cbstr) {
		new CSAlertView(me, title, content, itemid,ids,cb, cbstr);
	}

	public static void showWebView(final String title, final String url, final String closeUrl) {
		if (me == null) return;
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new CSWebView(me, title, url, closeUrl).show();
			}
		});
	}

	/**
	 * Expects title, a buttons array of one to three labels mapped to positive, negative and
	 * neutral, and either a list of item labels or msg; any JSON error drops the alert unshown.
	 */
	public static void showAlertJson(final String json) {
		if (me == null) return;
		String title;
		JSONArray buttons;

		try {
			JSONObject jo = new JSONObject(json);
			title = jo.getString("title");
			buttons = jo.getJSONArray("buttons");

			AlertDialog.Builder b = new AlertDialog.Builder(me);
			b.setTitle(title);
			if (jo.has("list")) {
				JSONArray array = jo.getJSONArray("list");
				String list[] = new String[array.length()];
				for (int i=0; i<list.length; ++i) {
					list[i] = array.getString(i);
				}
				// The activity listens to both items and buttons, so every choice reaches onClick.
				b.setItems(list, me);
			} else {
				b.setMessage(jo.getString("msg"));
			}
			b.setPositiveButton(buttons.getString(0), me);
			if (buttons.length() > 1) b.setNegativeButton(buttons.getString(1), me);
			if (buttons.length() > 2) b.setNeutralButton(buttons.getString(2), me);
			
			// Only creating and showing the dialog is posted to the UI thread; parsing and builder
			// setup run on the calling thread.
			me.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog dialog = b.create();
					// Not cancelable, so the dialog closes only through a button or an item, each
					// of which reports to onClick.
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			});
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, final int which) {
		// which is the item index for list items or a negative DialogInterface.BUTTON_ constant
		// for buttons; it is handed to native code on the GL thread.
		runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				alertCallback(which);
			}
		});
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards results so callbacks registered through StaticUtil.requestPermission are
		// invoked.
		StaticUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
}
