/*
 * Builds and shows a modal alert on the UI thread, whatever thread the game calls from. Only the
 * positive button reports back, by running VelverelActivity.sendEvent with cb, itemid and cbstr on
 * the GL thread.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The game's alert: one button per comma-separated label; only the first reports back to the game.
 */
public class CSAlertView {

	public CSAlertView(final Activity activity, final String title, final String content, final int itemid,
			final String ids, final int cb, final String cbstr) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] labels = ids.split(",");
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				b.setTitle(title);
				b.setMessage(content);
				// split always yields at least one label, so the positive button always exists; an
				// empty ids gives it an empty label.
				b.setPositiveButton(labels[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Cocos2dxHelper.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								VelverelActivity.sendEvent(cb, itemid, cbstr);
							}
						});
					}
				});
				// Labels past the third are ignored.
				if (labels.length > 1) b.setNegativeButton(labels[1], null);
				if (labels.length > 2) b.setNeutralButton(labels[2], null);
				AlertDialog dialog = b.create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
	}
}
