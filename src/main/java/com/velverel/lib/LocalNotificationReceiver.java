/*
 * Shows a scheduled local notification when its alarm fires, then arms the alarm for the next
 * queued one. The queue lives in the local_notification.xml preferences that
 * VelverelActivity.postNotification fills. Key n holds the count, and n0 to n(count-1) hold
 * "time<TAB>text" entries ordered latest first, so the last entry is the one due next. Each firing
 * removes that last entry and schedules the new last one. It passes on the title, the target
 * activity class and a notification id one higher than its own.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.lang.reflect.Method;

import com.dramerix.coz2c1.R;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		String localClass = intent.getStringExtra("class");
    	SharedPreferences p = context.getSharedPreferences("local_notification.xml", Activity.MODE_PRIVATE);
		// Broadcasts whose class extra differs from the activity name recorded by the last
		// postNotification are ignored.
		if (!p.getString("localClass", "").equals(localClass)) return;
		
		String title = intent.getStringExtra("title");
		if (title == null) title = "";

		int notifyId = intent.getIntExtra("num", 0);
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
		try {
			long when = intent.getLongExtra("when", System.currentTimeMillis());
			String content = intent.getStringExtra("content");
			int icon = R.mipmap.notify_icon;

			// Tapping opens the activity named in the intent; a missing class throws and skips the
			// notification, but the queue below still advances.
			final Intent i = new Intent(context, Class.forName(localClass));
			PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification n = null;
			
			// Before Honeycomb the fields are set directly and setLatestEventInfo is reached by
			// reflection; a failure there is swallowed and the bare notification is still posted.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				n = new Notification();
				n.tickerText = content;
				n.icon = icon;
				n.when = when;
				n.defaults = Notification.DEFAULT_SOUND;
				try {
					Method m = n.getClass().getDeclaredMethod("setLatestEventInfo",
							Context.class, CharSequence.class,
							CharSequence.class, PendingIntent.class);
					
					if (m!=null) {
						m.invoke(n, context, title, content, pi);
					}
					
				} catch (Exception e1) {
				}
			} else {
				Notification.Builder builder = new Notification.Builder(context);
				builder.setContentIntent(pi);
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon));
				builder.setSmallIcon(icon);
				builder.setTicker(content);
				builder.setWhen(when);
				builder.setDefaults(Notification.DEFAULT_SOUND);	
				builder.setContentTitle(title);
				builder.setContentText(content);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) n = builder.getNotification();
				else n = builder.build();
			}
			
			nm.notify(notifyId, n);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {

			// reset next notification
	    	int count = p.getInt("n", 0);
	    	if (count <= 0) return;
	    	Editor e = p.edit();
	    	// The entry that just fired is n(count-1): with count 3 this removes n2 and stores 2.
	    	e.remove("n"+(count-1));
	    	e.putInt("n", --count);
	    	e.commit();
	    
	    	if (count <= 0) return;
	    	
			String t = p.getString("n"+(count-1), null);
			// A null entry, or one shorter than 10 characters, ends the chain with no further
			// alarm.
			if (t == null || t.length() < 10) return;
			
			String[] tt = t.split("\t");
			long when = Long.parseLong(tt[0]);
			
			AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
    		Intent it = new Intent(context, LocalNotificationReceiver.class);
			it.setAction("lib.action.notify");
    		it.putExtra("content", tt[1]);
    		it.putExtra("title", title);
    		it.putExtra("when", when);
    		it.putExtra("icon", R.mipmap.notify_icon);
    		it.putExtra("class", localClass);
			it.putExtra("num", notifyId+1);
    		
        	// Same component, action and request code as postNotification's alarm, so this
        	// replaces that alarm instead of adding a second one.
        	PendingIntent pi = PendingIntent.getBroadcast(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        	am.cancel(pi);
        	am.set(AlarmManager.RTC_WAKEUP, when, pi);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
