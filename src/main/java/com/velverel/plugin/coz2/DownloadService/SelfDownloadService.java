/*
 * Started service that coordinates a multi-file download. ACTION_DOWNLOAD_UPDATE decodes the file
 * list and starts at most one SelfDownloadThread. That thread reports back by starting this
 * service again with ACTION_DOWNLOAD_PROGRESS or ACTION_DOWNLOAD_ERROR, and the service
 * rebroadcasts these app-wide with the extras "total" and "finish" or "reason". mThread is the
 * running marker shared by all three commands. The service stops itself after an error or once the
 * finished count reaches the total. Every start intent must carry an action, since getAction() is
 * dereferenced directly.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.List;

// 文件下载Service服务.
public class SelfDownloadService extends Service {
	public static final String EXTRA_DOWNLOAD_FILES = "EXT_DOWNLOAD_FILES";
	public static final String EXTRA_DOWNLOAD_TOTAL = "EXTRA_DOWNLOAD_TOTAL";
	public static final String EXTRA_DOWNLOAD_FINISHED = "EXTRA_DOWNLOAD_FINISHED";
	public static final String EXTRA_ERROR_REASON = "EXTRA_ERROR_REASON";
	public static final String EXTRA_PENDING_INTENT = "EXT_PENDING_INTENT";
	public static final String ACTION_DOWNLOAD_UPDATE = "ACTION_DOWNLOAD_UPDATE";
	public static final String ACTION_DOWNLOAD_PROGRESS = "ACTION_DOWNLOAD_PROGRESS";
	public static final String ACTION_DOWNLOAD_ERROR = "ACTION_DOWNLOAD_ERROR";

	private List<DownloaderFile> mDownloadFiles = null;

	private SelfDownloadThread mThread = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getAction().equals(ACTION_DOWNLOAD_UPDATE)) {
			String files = intent.getStringExtra(EXTRA_DOWNLOAD_FILES);

			// The list is replaced on every update, but a thread that is already running keeps the
			// list it was built with, and no second thread starts.
			mDownloadFiles = DownloaderFile.decodeFiles(files);

			if (mDownloadFiles != null && mDownloadFiles.size() > 0 && mThread == null) {
				mThread = new SelfDownloadThread(this, mDownloadFiles);
				mThread.start();
			}
		}
		else if (intent.getAction().equals(ACTION_DOWNLOAD_ERROR)) {
			String reason = intent.getStringExtra(EXTRA_ERROR_REASON);

			Intent i = new Intent(ACTION_DOWNLOAD_ERROR);
			i.putExtra("reason", reason);
			this.getApplicationContext().sendBroadcast(i);

			// Clearing the reference before stopSelf keeps onDestroy from broadcasting a second,
			// generic error.
			if (mThread != null) {
				mThread = null;
			}
			stopSelf();
		}
		else if (intent.getAction().equals(ACTION_DOWNLOAD_PROGRESS)) {
			// Missing extras default to 0, and 0 >= 0 counts as done, so such a message stops both
			// the thread and the service.
			int total = intent.getIntExtra(EXTRA_DOWNLOAD_TOTAL, 0);
			int finished = intent.getIntExtra(EXTRA_DOWNLOAD_FINISHED, 0);

			Intent i = new Intent(ACTION_DOWNLOAD_PROGRESS);
			i.putExtra("total", total);
			i.putExtra("finish", finished);
			this.getApplicationContext().sendBroadcast(i);

			// The final report ends the download thread; a progress message with no running thread
			// closes the service once the final report is broadcast.
			if (finished >= total && mThread != null) {
				mThread.stopThread();
				mThread = null;
			}
			if (mThread == null) {
				stopSelf();
			}
		}
		// The service is not recreated after its process is killed. The next update command
		// resumes from the ranges that the thread stored through its DAO.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Listeners receive an error broadcast if the service is destroyed while a thread
		// reference is still held.
		if (mThread != null) {
			Intent i = new Intent(ACTION_DOWNLOAD_ERROR);
			i.putExtra("reason", "Service stoped!");
			this.getApplicationContext().sendBroadcast(i);
		}
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}
}
