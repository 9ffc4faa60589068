/*
 * Downloads a list of files in byte ranges of about 1 MiB, up to five at once, using HTTP Range
 * requests. Data goes into a preallocated temp file named after the target plus ".mtd". Ranges and
 * their progress are stored through SelfDownloadDAO, so a later run resumes where an earlier one
 * stopped. run() prepares a Looper, matches stored ranges against the requested files, queues the
 * ranges and then loops. Workers post MSG_UPDATE and MSG_ERROR to InnerDownloadHandler on this
 * thread, so the queue and the counters change only here. When all ranges of a file are complete,
 * its MD5 is checked and the temp file is renamed to the final name. Progress and errors reach
 * SelfDownloadService through startService.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

// 文件分段下载线程.
public class SelfDownloadThread extends Thread {
	private static final int MSG_UPDATE = 1001;
	private static final int MSG_ERROR = 1002;

	private static String fileTmpSuffix = ".mtd";

	private static int normalParticleSize = 1024 * 1024;
	private static int maxDownloadThreads = 5;

	private List<DownloaderFile> mDownloadFiles = null;
	private List<SelfDownloadModel> mDownloadTasks = null;
	private Queue<SelfDownloadModel> mDownloadQueues = null;
	private SelfDownloadDAO mDAO;
	private Context applicationContext;
	/**
	 * Number of workers started and not yet reported complete; it changes only on the looper
	 * thread.
	 */
	private int currentDownloadThreads = 0;

	private int _totalSize;
	private int _downloadSize;
	/**
	 * Volatile because workers read it in their copy loop. Only onError sets it, and it never goes
	 * back to false.
	 */
	private volatile boolean stopped;
	private boolean looping;
	/**
	 * Set when the service ends the thread; it keeps onError from reporting back to the service
	 * that asked for the stop.
	 */
	private boolean stopByService;
	private Handler mHandler;

	public SelfDownloadThread(Context context, List<DownloaderFile> files) {
		applicationContext = context.getApplicationContext();
		mDownloadFiles = files;
		mDAO = new SelfDownloadDAO(applicationContext);
		stopped = false;
		looping = false;
		stopByService = false;
	}

	/**
	 * Routes the stop through the handler so that onError, and its Looper.myLooper().quit(), run
	 * on this download thread rather than the caller's thread.
	 */
	public void stopThread() {
		if (!stopped && !stopByService) {
			stopByService = true;
			Message.obtain(mHandler, MSG_ERROR, "Service stopped").sendToTarget();
		}
	}

	/**
	 * Does its work only once because of the stopped flag. The looper is quit only if run() has
	 * reached Looper.loop(), because myLooper() is the calling thread's looper.
	 */
	private void onError(String reason) {
		if (!stopped) {
			stopped = true;
			if (looping) {
				Looper.myLooper().quit();
			}

			if (!stopByService) {
				Intent intent = new Intent();
				intent.setClassName(applicationContext.getPackageName(), SelfDownloadService.class.getName());
				intent.putExtra(SelfDownloadService.EXTRA_ERROR_REASON, reason);
				intent.setAction(SelfDownloadService.ACTION_DOWNLOAD_ERROR);
				applicationContext.startService(intent);
			}
		}
	}

	@Override
	public void run() {
		// Prepares this thread's Looper so that the InnerDownloadHandler created below binds to
		// it.
		Looper.prepare();

		// delete all invalid threads
		List<SelfDownloadModel> dbThreads = null;
		try {
			dbThreads = mDAO.selectAllThreads();
		}
		catch (Exception e) {
			onError("full disk maybe");
			return;
		}

		List<SelfDownloadModel> threads = new ArrayList<SelfDownloadModel>();
		Map<String, DownloaderFile> names = new HashMap<String, DownloaderFile>();
		Map<String, Integer> deleted = new HashMap<String, Integer>();
		for (DownloaderFile file : mDownloadFiles) {
			names.put(file.getFileName(), file);
		}

		// A stored range is kept only if its file is still requested with the same MD5. For any
		// other name, the temp file and all rows are removed once, and the deleted map keeps that
		// from repeating for the name's other rows.
		for (SelfDownloadModel thread : dbThreads) {
			String name = thread.getFileName();
			boolean deleteThread = false;
			if (names.containsKey(name) && thread.getMd5().equals(names.get(name).getMd5())) {
				threads.add(thread);
			}
			else {
				deleteThread = true;
			}
			if (deleteThread && !deleted.containsKey(name)) {
				File localTmpFile = new File(name + fileTmpSuffix);
				if (localTmpFile.exists()) {
					// Remove this file
					localTmpFile.delete();
				}
				mDAO.deleteThreadByName(name);
				deleted.put(name, 1);
			}
		}
		// end delete

		int tmpTotalSize = 0;
		int tmpDownloadSize = 0;
		// Stored progress counts toward the download size already reached. Each kept range is
		// pointed at the current DownloaderFile so that workers use its current URL.
		for (DownloaderFile file : mDownloadFiles) {
			int size = file.getFileSize();
			tmpTotalSize += size;
			boolean newlyDownload = true;
			int reallyFinished = 0;
			for (SelfDownloadModel thread : threads) {
				if (thread.getFileName().equals(file.getFileName())) {
					reallyFinished += thread.getFinished();
					tmpDownloadSize += thread.getFinished();
					// use the latest downlodFile info
					thread.setDownloaderFile(file);
					newlyDownload = false;
				}
			}
			if (newlyDownload) {
				List<SelfDownloadModel> newThreads = new ArrayList<SelfDownloadModel>();
				int s = 0;
				// Example for a 3.4 MiB file: from 0 the rest is 3.4 MiB, at least 1.5, so the end
				// is 1; from 1 the rest is 2.4, so the end is 2; from 2 the rest is 1.4, less than
				// 1.5, so the end is 3.4. The last range therefore spans 0.5 to 1.5 MiB, and a
				// size of 0 creates no range. End offsets are exclusive.
				while (s < size) {
					SelfDownloadModel item = new SelfDownloadModel();
					item.setMd5(file.getMd5());
					item.setStart(s);
					if (size - s < normalParticleSize + normalParticleSize / 2) {
						s = size;
					}
					else s += normalParticleSize;
					item.setEnd(s);
					item.setFinished(0);
					item.setFileName(file.getFileName());
					item.setDownloaderFile(file);
					threads.add(item);
					newThreads.add(item);
				}
				mDAO.insertDownloadThreads(newThreads);
			}
			else if (reallyFinished >= size) {
				String md5 = DownloaderFile.md5sum(file.getFileName() + fileTmpSuffix);
				if (md5 == null) {
					// file not exist anymore
					mDAO.deleteThreadByName(file.getFileName());
				}
				else if (md5.equals(file.getMd5())) {
					// finished
					File localFile = new File(file.getFileName());
					if (localFile.exists()) {
						localFile.delete();
					}
					File localTmpFile = new File(file.getFileName() + fileTmpSuffix);
					localTmpFile.renameTo(localFile);
					mDAO.deleteThreadByName(file.getFileName());
				}
				else {
					// md5 check error, delete & retry
					File localTmpFile = new File(file.getFileName() + fileTmpSuffix);
					localTmpFile.delete();
					mDAO.deleteThreadByName(file.getFileName());
					onError("md5 check error, please try again");
				}
			}
		}
		mDownloadTasks = threads;
		mDownloadQueues = new LinkedList<SelfDownloadModel>();
		for (SelfDownloadModel task : threads) {
			mDownloadQueues.add(task);
		}

		// The handler is created after the queue exists, because addDownloadThreads starts workers
		// that post to it at once.
		mHandler = new InnerDownloadHandler();

		_totalSize = tmpTotalSize;
		_downloadSize = tmpDownloadSize;
		addDownloadThreads();

		// If no worker was started and everything is already counted as done, one final progress
		// report is sent, which makes the service stop the thread. Otherwise the thread loops,
		// unless onError has already run during setup.
		if (currentDownloadThreads == 0 && _downloadSize >= _totalSize) {
			Intent intent = new Intent();
			intent.setClassName(applicationContext.getPackageName(), SelfDownloadService.class.getName());
			intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_TOTAL, _totalSize);
			intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_FINISHED, _downloadSize);
			intent.setAction(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS);
			applicationContext.startService(intent);
		}
		else if (!stopped) {
			looping = true;
			Looper.loop();
		}
	}

	/**
	 * Fills free worker slots from the queue, up to maxDownloadThreads. Each file name must
	 * contain a path separator, because otherwise lastIndexOf returns -1 and substring throws. The
	 * temp file is created at the full file size so that any worker can seek into its own range. A
	 * range that is already complete leaves the queue without taking a slot.
	 */
	private void addDownloadThreads() {
		while (currentDownloadThreads < maxDownloadThreads) {
			if (stopped) {
				return;
			}
			SelfDownloadModel task = mDownloadQueues.poll();
			if (task == null) break;
			try {
				// check file and tmp file, make the file proper size
				DownloaderFile downloadFile = task.getDownloaderFile();
				String folder = task.getFileName().substring(0, task.getFileName().lastIndexOf(File.separator));
				File dir = new File(folder);
				if (!dir.exists()) dir.mkdirs();

				File localTmpFile = new File(task.getFileName() + fileTmpSuffix);
				if (!localTmpFile.exists()) {
					try (RandomAccessFile raf = new RandomAccessFile(localTmpFile, "rwd")) {
						raf.setLength(downloadFile.getFileSize());
					}
				}

				if (task.getFinished() + task.getStart() < task.getEnd()) {
					new InnerDownloadThread(task, mHandler).start();
					currentDownloadThreads++;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				onError("File Not Found!");
			} catch (IOException e) {
				e.printStackTrace();
				onError("IO Error, maybe disk full!");
			}
		}
	}

	private class InnerDownloadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// After a stop, every message is ignored, including workers' final reports.
			if (stopped) return;

			switch (msg.what) {
			case MSG_UPDATE:
				// update progress
				DownloaderFile file = (DownloaderFile)msg.obj;
				for (SelfDownloadModel task : mDownloadTasks) {
					// A range is matched by file name and start offset (arg1), and arg2 is the
					// number of bytes done in it. Only forward progress is applied: with 300000
					// bytes stored and arg2 of 500000, the download size grows by 200000, while a
					// stale or repeated report changes nothing.
					if (task.getFileName().equals(file.getFileName()) && task.getStart() == msg.arg1
							&& msg.arg2 > task.getFinished()) {
						// find the task thread
						_downloadSize += msg.arg2 - task.getFinished();
						task.setFinished(msg.arg2);
						mDAO.updateDownloadThread(task.getFinished(), task.getFileName(), task.getStart());
						// The range is full, so its slot is freed. The file is verified only once
						// all of its ranges are full, and a refill follows either way.
						if (task.getFinished() + task.getStart() == task.getEnd()) {
							boolean finished = true;
							for (SelfDownloadModel other : mDownloadTasks) {
								if (other.getFileName().equals(task.getFileName())) {
									if (other.getFinished() + other.getStart() < other.getEnd()) {
										finished = false;
										break;
									}
								}
							}
							currentDownloadThreads--;
							if (finished) {
								// md5 check
								String md5 = DownloaderFile.md5sum(task.getFileName() + fileTmpSuffix);
								if (md5.equals(task.getMd5())) {
									File localFile = new File(task.getFileName());
									if (localFile.exists()) {
										localFile.delete();
									}
									File localTmpFile = new File(task.getFileName() + fileTmpSuffix);
									localTmpFile.renameTo(localFile);
									mDAO.deleteThreadByName(task.getFileName());
								}
								else {
									// md5 check error, delete & retry
									File localTmpFile = new File(task.getFileName() + fileTmpSuffix);
									localTmpFile.delete();
									mDAO.deleteThreadByName(task.getFileName());
									onError("md5 check error, please try again");
								}
							}
							addDownloadThreads();
						}

						// Every accepted update sends a progress report, and the service stops
						// once the finished count reaches the total.
						if (!stopped && !stopByService) {
							Intent intent = new Intent();
							intent.setClassName(applicationContext.getPackageName(), SelfDownloadService.class.getName());
							intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_TOTAL, _totalSize);
							intent.putExtra(SelfDownloadService.EXTRA_DOWNLOAD_FINISHED, _downloadSize);
							intent.setAction(SelfDownloadService.ACTION_DOWNLOAD_PROGRESS);
							applicationContext.startService(intent);
						}
					}
				}
				break;
			case MSG_ERROR:
				onError((String)msg.obj);
				break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Downloads one range into the shared temp file and reports progress and the result to the
	 * handler.
	 */
	private class InnerDownloadThread extends Thread {
		private SelfDownloadModel myDownload;
		private Handler myHandler;

		public InnerDownloadThread(SelfDownloadModel download, Handler handler) {
			myDownload = download;
			myHandler = handler;
		}

		@Override
		public void run() {
			HttpURLConnection con = null;
			InputStream is = null;
			RandomAccessFile raf = null;
			try {
				URL url = new URL(myDownload.getDownloaderFile().getDownloadUrl());
				con = (HttpURLConnection)url.openConnection();
				con.setConnectTimeout(5000);
				con.setRequestMethod("GET");
				// Resuming from start plus finished continues a partial range. Range headers use
				// an inclusive end, hence end - 1: start 0, end 1048576 and nothing finished give
				// "bytes=0-1048575".
				int seek = myDownload.getStart() + myDownload.getFinished();
				con.setRequestProperty("Range", "bytes=" + seek + "-" + (myDownload.getEnd() - 1));

				File localTmpFile = new File(myDownload.getFileName() + fileTmpSuffix);
				raf = new RandomAccessFile(localTmpFile, "rwd");
				raf.seek(seek);

				// Takes an exclusive lock on this range's bytes of the temp file for the length of
				// the copy.
				FileLock lock = raf.getChannel().lock(myDownload.getStart(), myDownload.getEnd() - myDownload.getStart(), false);

				int downloadSize = myDownload.getFinished();
				// Only a 206 reply is accepted. A 200 reply carries the whole file, and writing it
				// at this offset would corrupt the range.
				if (con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) { // 请求全部资源成功，码为：200，请求部分资源成功，码为206
					lock.release();
					raf.close();
					Message.obtain(myHandler, MSG_ERROR, "Do not support particle!").sendToTarget();
					return;
				}
				is = con.getInputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				long time = System.currentTimeMillis();
				while ((len = is.read(buffer)) != -1) {
					if (stopped) {
						break;
					}
					raf.write(buffer, 0, len);
					downloadSize += len;
					// Intermediate reports are sent at most every 500 ms and only while the range
					// is short of full. The completion report is therefore always the single
					// report sent after the loop.
					if (System.currentTimeMillis() - time > 500 && downloadSize < (myDownload.getEnd() - myDownload.getStart())) {
						time = System.currentTimeMillis();
						Message.obtain(myHandler, MSG_UPDATE, myDownload.getStart(), downloadSize, myDownload.getDownloaderFile()).sendToTarget();
					}
				}
				lock.release();
				raf.close();
				Message.obtain(myHandler, MSG_UPDATE, myDownload.getStart(), downloadSize, myDownload.getDownloaderFile()).sendToTarget();
			}
			catch (Exception e) {
				e.printStackTrace();
				// Closing the file frees its range lock before the error is reported, so a retry can
				// lock the range again.
				try {
					if (raf != null)
						raf.close();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
				Message.obtain(myHandler, MSG_ERROR, e.getMessage()).sendToTarget();
			}
			finally {
				// Runs on every path, including the early return after a non-206 reply.
				if (con != null) {
					con.disconnect();
				}
				try {
					if (is != null)
						is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
