/*
 * Supplies device identifiers and routes runtime-permission results to registered callbacks.
 * getDeviceId prefers ANDROID_ID. getUUID keeps a random "UU"-prefixed id in device_uuid.xml and
 * mirrors it to a hidden file in the public Downloads folder, which it reads back when the
 * preference is empty. Both methods use the same uuid preference key, so a generated id is shared
 * between them. requestPermission stores a callback per request code, and
 * onRequestPermissionsResult, called by the activity, looks it up again.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

public class StaticUtil {
    // 初始化权限返回码
    public static final int READ_PHONE_STATE_CODE = 10;

    public static final int WRITE_EXTERNAL_STORAGE_CODE = 20;

    // 存储权限请求回调集合
    static private HashMap<String, ZbPermissionCallback> callbackMap = new HashMap<String, ZbPermissionCallback>();

    // 权限成功失败回调
    public interface ZbPermissionCallback {
        void permissionSuccess(int requestCode);
        void permissionFail(int requestCode);
    }

    /**
     * Static so storeDevideId can use the id and flag that getUUID just set; the uuid_ext
     * preference persists the flag.
     */
    private static String deviceId;
    private static boolean storaged;

    public static String getDeviceId(Context context) {
    	try {
    		String androidId = Secure.getString(context.getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
			Log.e("mDeviceInfo", "deviceId" + androidId);
    		// A null ANDROID_ID or this one fixed value falls back to the stored uuid, which is
    		// created and saved on first use.
    		if (androidId == null || "9774d56d682e549c".equals(androidId)) {
    			SharedPreferences p = context.getSharedPreferences("device_uuid.xml", Activity.MODE_PRIVATE);
    			androidId = p.getString("uuid", null);
    			if (androidId == null) {
    				androidId = "UU"+UUID.randomUUID().toString();
    				Editor e = p.edit();
    				e.putString("uuid", androidId);
    				e.commit();
    			}
    		}
        	return androidId;
    	} catch (Exception e) {
    		// Any exception yields null; VelverelActivity then falls back to getUUID.
    		return null;
    	}
    }
    public static String getUUID(Context context) {
        SharedPreferences p = context.getSharedPreferences("device_uuid.xml", Activity.MODE_PRIVATE);
        deviceId = p.getString("uuid", null);
        storaged = p.getBoolean("uuid_ext", false);
        String status = Environment.getExternalStorageState();
        // 读取外部存储
        if (deviceId == null) {
            if (Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
            	File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".com.velverel.externals");
            	if (f.exists() && f.isFile() && f.canRead()) {
            		try (FileInputStream fis = new FileInputStream(f)) {
            			byte[] tbuf = new byte[128];
            			int len = fis.read(tbuf);
            			// At most 128 bytes are read; 14 bytes or fewer count as no usable id, so
            			// a fresh one is generated below.
            			if (len > 14) {
        					deviceId = new String(tbuf, 0, len, "UTF-8");
        					storaged = true;
            			}
	            	} catch (Exception e) {
	    				Log.e("BdCoz2Activity", "exception1:" + e.toString());
	            		deviceId = null;
	            	}
            	}
            }
            // 指定新的deviceId
            if (deviceId == null) deviceId = "UU"+UUID.randomUUID().toString();
            // 存储到内部存储
            Editor e = p.edit();
            // Runs only when no id was stored, saving the recovered or new id along with whether
            // the external file already holds it.
            e.putString("uuid", deviceId);
            e.putBoolean("uuid_ext", storaged);
            e.commit();
        }
        // Writes the external copy once. It is skipped when uuid_ext is already true or storage is
        // not writable, and on Android 6 and later it also needs WRITE_EXTERNAL_STORAGE already
        // granted, since nothing is requested here.
        if (!storaged && deviceId != null && Environment.MEDIA_MOUNTED.equals(status)) {
        	File d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        	if ((d.mkdirs() || d.isDirectory())) {
        		File f = new File(d, ".com.velverel.externals");
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        				// 存储到外部存储
        				storeDevideId(f, p);
						Log.e("BdCoz2Activity", "permission Success");
        			}
        		} else {
        			// 存储到外部存储
        			storeDevideId(f, p);
					Log.e("BdCoz2Activity", "permission Success");
        		}
        	}
        }
        return deviceId;
    }

    /**
     * Needs deviceId set by getUUID; the flag is saved only after a successful write, so a failed
     * write is retried on the next getUUID call.
     */
    private static void storeDevideId(File f, SharedPreferences p) {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(deviceId.getBytes());
            storaged = true;
            } catch (Exception e) {
            	e.printStackTrace();
            }
        if (storaged) {
            Editor e = p.edit();
            e.putBoolean("uuid_ext", true);
            e.commit();
        }
    }

    public static void requestPermission(Activity activity, String[] permissions, final int requestCode, ZbPermissionCallback callback) {

        // One callback per request code: a different callback for the same code replaces the
        // earlier one, and entries are never removed.
        if (callback != null && callback != callbackMap.get(String.valueOf(requestCode))) {
            callbackMap.put(String.valueOf(requestCode), callback);
        }

        ActivityCompat.requestPermissions(activity, permissions, requestCode);
		Log.e("BdCoz2Activity", "requestPermission");
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        ZbPermissionCallback callback = callbackMap.get(String.valueOf(requestCode));
        // Only the first result decides; a null or empty result counts as failure.
        if (grantResults != null && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.permissionSuccess(requestCode);
            }
        } else {
            if (callback != null) {
                callback.permissionFail(requestCode);
            }

        }

    }
}
