/*
 * Checks game data files against their md5 sums and downloads the missing or mismatched ones,
 * handling one plugin request at a time. A check request (command 4, rtype 1) hashes every file on
 * a background task, marks stale files state 1, and returns either the bytes still to fetch or the
 * list of good files. A start request (rtype 2) sends state-1 .obb files to the expansion
 * downloader and all other state-1 files to SelfDownloadService, and both channels feed shared
 * size counters into progress events. When a channel finishes, its files are hashed again, and the
 * request is answered only once neither channel has a file left in state 1.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.coz2.DownloadService.DownloaderFile;
import com.velverel.plugin.coz2.DownloadService.GpDownloaderService;
import com.velverel.plugin.coz2.DownloadService.SelfDownloadService;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the plugin interface to receive requests and IDownloaderClient so that the expansion
 * downloader's callbacks arrive here.
 */
public class PluginFileDownloader implements InterfacePlugin, IDownloaderClient
{
	private final static String				TAG_FILE_DOWNLOADER = "PluginFileDownloader";

	/**
	 * Taken from PluginUtils when the plugin is constructed, so that activity must already exist;
	 * every intent, receiver and path helper below uses it.
	 */
	private Activity 						mContext = PluginUtils.getInstance().getMainActivity();
	/**
	 * Download set of the current check: the manifest sent with rtype 1, plus built-in entries and
	 * stray dataN.pkg files that CheckerTask merges in. State 1 means still to download, 0 means
	 * verified, and state -1 files are deleted when a download starts.
	 */
	private ArrayList<DownloaderFile>		_allDownloadFiles = new ArrayList<>();
	/**
	 * Built-in manifest filled by changeConfigs; entries accumulate across calls and are merged
	 * into each check by file name.
	 */
	private ArrayList<DownloaderFile>		_innerDownloadFiles = new ArrayList<>();
	/**
	 * Directory for files that are neither .obb nor patch*.pkg; each rtype-1 request sets it, and
	 * it always ends with a separator.
	 */
	private String 							_myFilePath;
	/**
	 * Code of the request in flight, or -1 when idle; answerRequest resets it.
	 */
	private int 							curRequestCode = -1;
	private boolean							googleServiceStarted = false;
	private boolean							selfServiceStarted = false;
	/**
	 * Set when the expansion downloader reports nothing to fetch, so a failed recheck of .obb
	 * files fails the request instead of restarting the service.
	 */
	private boolean							googleNoDownloadRequired = false;

	/**
	 * Manifest byte sizes of the files still to fetch, split by channel; CheckerTask resets them
	 * on every check.
	 */
	private int 							totalDownloadSize = 0, totalGoogleSize = 0;
	/**
	 * Bytes counted as done for each channel, rebased from each service's own report onto the
	 * totals above.
	 */
	private int 							finishDownloadSize = 0, finishGoogleSize = 0;

	@Override
	public void changeConfigs(JSONObject jsonObject)
	{
		// Each entry of "files" is an array of three strings and an int, in the same layout that
		// sendCommand reads.
		if(jsonObject.has("files"))
		{
			JSONArray fileJoin = jsonObject.optJSONArray("files");
			for(int i = 0; i < fileJoin.length(); ++i)
			{
				JSONArray subArray = fileJoin.optJSONArray(i);

				DownloaderFile downloadFile = new DownloaderFile(subArray.optString(0), subArray.optString(1),
						subArray.optString(2), subArray.optInt(3));

				_innerDownloadFiles.add(downloadFile);
			}
		}

		if(jsonObject.has("secret"))
		{
			// Key handed to the expansion downloader service, which must have it before the
			// service starts.
			GpDownloaderService.setBase64PublicKey(jsonObject.optString("secret"));
		}
	}

	@Override
	public void setDebugMode(boolean isDebug) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public int getPluginFunc() {
		return 16;
	}

	@Override
	public String getPluginInfo() {
		return "Our download plugin; code by robin.";
	}

	@Override
	public void sendCommand(int rcode, int command, JSONObject jsonObject)
	{
		// A second request while one is pending gets result 2 at once and leaves the pending
		// request untouched.
		if(curRequestCode >= 0)
		{
			PluginUtils.onPluginResultAsync(rcode, 2, null);
			return;
		}
		// Only command 4 is handled; other commands get no answer.
		if(command == 4)
		{
			curRequestCode = rcode;
			int rtype = jsonObject.optInt("rtype");
			if(rtype == 1)			// init manifest files.
			{
				_myFilePath = jsonObject.optString("path");
				// Adds the separator so getFilePath can join names by plain concatenation, e.g.
				// "/data/x" becomes "/data/x/".
				if(!_myFilePath.endsWith(File.separator))
				{
					_myFilePath = _myFilePath + File.separator;
				}
				JSONArray fileJoin = jsonObject.optJSONArray("files");

				// Each check replaces the previous download set, including any states an earlier
				// check set.
				_allDownloadFiles.clear();

				for(int i = 0; i < fileJoin.length(); ++i)
				{
					JSONArray subArray = fileJoin.optJSONArray(i);
					DownloaderFile downloadFile = new DownloaderFile(subArray.optString(0), subArray.optString(1),
							subArray.optString(2), subArray.optInt(3));
					_allDownloadFiles.add(downloadFile);
				}

				// Hashing runs on the AsyncTask, and CheckerTask answers the request itself.
				new CheckerTask().execute();
			}
			else if(rtype == 2)		// start download.
			{
				boolean hasGoogleService = false, hasOurService = false;
				// Relies on the states set by the last CheckerTask run, so an rtype-1 request must
				// come first.
				for(DownloaderFile file : _allDownloadFiles)
				{
					if(file.getState() == 1)
					{
						// The file name alone picks the channel: .obb files go to the expansion
						// downloader, everything else to SelfDownloadService.
						if(file.getFileName().endsWith(".obb"))
						{
							hasGoogleService = true;
						}
						else
						{
							hasOurService = true;
						}
					}
					else if(file.getState() == -1)
					{
						// State -1 files are removed so no stale copy stays on disk.
						String staleFilePath = getFilePath(file.getFileName());
						File f = new File(staleFilePath);
						if(f.exists()) f.delete();
					}
				}

				if(hasGoogleService)
				{
					startGoogleService();
				}
				if(hasOurService)
				{
					startOurService();
				}
				// With nothing pending, the good-files list is returned at once and no service
				// starts.
				if(!hasGoogleService && !hasOurService)
				{
					returnOkFiles();
				}
				else
				{
					// Sends progress percentage 0 to the game; the request stays open until a
					// channel finishes or fails.
					VelverelActivity.sendEvent(5, 3, "0");
				}
			}
		}
	}

	/**
	 * Verifies the files owned by one channel (obb when bGoogle is true, the rest otherwise) after
	 * that channel reports completion. Verified files drop to state 0. Any missing file or md5
	 * mismatch restarts the same channel, except an expansion downloader that required no download.
	 * The result is returned only when no state-1 file remains in either channel.
	 */
	private void recheckDownloadResults(boolean bGoogle)
	{
		boolean bRetry = false, bOur = false;
		for(DownloaderFile file : _allDownloadFiles)
		{
			if(file.getState() == 1)
			{
				boolean bFileGoogle = file.getFileName().endsWith(".obb");
				if(bFileGoogle == bGoogle)
				{
					String filePath = getFilePath(file.getFileName());
					File f = new File(filePath);
					if(!f.exists() || !DownloaderFile.md5sum(filePath).equals(file.getMd5()))
					{
						// A bad file keeps bOur true, so the result is held back while the channel
						// restarts.
						bRetry = true;
						bOur = true;
						continue;
					}
					file.setState(0);
				}
				else
				{
					// A pending file of the other channel means that channel has not finished yet.
					bOur = true;
				}
			}
		}

		if(bRetry)
		{
			if(bGoogle && googleNoDownloadRequired)
			{
				// The expansion downloader has nothing left to fetch, so a restart would only report
				// no download required again: the request fails as a failed download does.
				onDownloadStateChanged(STATE_FAILED);
			}
			else if(bGoogle)
			{
				// The flag is cleared first because the start methods return early while it is
				// set.
				googleServiceStarted = false;
				startGoogleService();
			}
			else
			{
				selfServiceStarted = false;
				startOurService();
			}
		}

		// While a retry or the other channel is still running, the answer waits for a later
		// recheck.
		if(!bOur)
		{
			returnOkFiles();
		}
	}

	private void returnOkFiles()
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			JSONArray okFiles = new JSONArray();
			for(DownloaderFile file : _allDownloadFiles)
			{
				// Only verified files are listed; files at state 1 or -1 are left out.
				if(file.getState() == 0)
				{
					String fileName = file.getFileName();
					// Expansion-side files are listed by full path because they live outside
					// _myFilePath, and the rest by bare name relative to it. && binds tighter than
					// ||, so the test reads as: an .obb file, or a pkg file whose name starts with
					// "patch".
					if(fileName.endsWith(".obb")
						|| fileName.startsWith("patch") && fileName.endsWith(".pkg"))
					{
						okFiles.put(getFilePath(fileName));
					}
					else
					{
						okFiles.put(fileName);
					}
				}
			}
			jsonObject.put("okFiles", okFiles);

			answerRequest(0, jsonObject.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// A JSON failure ends the request with result 4 and no details.
			answerRequest(4, null);
		}
	}

	/**
	 * Answers the request in flight. curRequestCode is cleared before the answer is posted, so a
	 * request the game sends on receiving it is not refused and keeps its own code.
	 */
	private void answerRequest(int resultCode, String details)
	{
		int requestCode = curRequestCode;
		curRequestCode = -1;
		PluginUtils.onPluginResultAsync(requestCode, resultCode, details);
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle savedInstanceState) {

		switch (lifeCycle)
		{
			// Reattaches any active channel when the activity returns, matching the detach in
			// Stop.
			case Start:
				if(googleServiceStarted && mDownloaderClientStub != null)
				{
					mDownloaderClientStub.connect(mContext);
				}
				if(selfServiceStarted && mReceiver != null)
				{
					registerSelfServiceReceiver();
				}
				break;
			// Detaches while the activity is hidden; the download services keep running and report
			// again after Start.
			case Stop:
				if(googleServiceStarted && mDownloaderClientStub != null)
				{
					mDownloaderClientStub.disconnect(mContext);
				}
				if(selfServiceStarted && mReceiver != null)
				{
					mContext.unregisterReceiver(mReceiver);
				}
				break;
			case Destroy:
				// A channel that ended in an error kept its stub connected and its receiver
				// registered through Stop; they are released here.
				if(!googleServiceStarted && mDownloaderClientStub != null)
				{
					mDownloaderClientStub.disconnect(mContext);
				}
				if(!selfServiceStarted && mReceiver != null)
				{
					mContext.unregisterReceiver(mReceiver);
				}
				break;
		}

	}

	private String getFilePath(String fileName)
	{
		if(fileName.endsWith(".obb"))
		{
			// Expects names like "main.12.obb": a first part of "main" selects the main expansion
			// file and any other first part the patch file. The second part is parsed as the
			// version code, so "patch.12.obb" gives the patch file for version 12. A non-numeric
			// second part throws NumberFormatException.
			String[] tempSplit = fileName.split("\\.");
			boolean bMain = tempSplit[0].equals("main");
			int version = Integer.parseInt(tempSplit[1]);
			String obbFileName = Helpers.getExpansionAPKFileName(mContext, bMain, version);
			return Helpers.generateSaveFileName(mContext, obbFileName);
		}
		else if(fileName.startsWith("patch") && fileName.endsWith(".pkg"))
		{
			// patch*.pkg files go in the expansion save directory next to the .obb files, e.g.
			// "patch1.pkg" is joined to that directory.
			return Helpers.getSaveFilePath(mContext) + File.separator + fileName;
		}
		else
		{
			// Any other file is resolved under the path from the last rtype-1 request.
			return _myFilePath + fileName;
		}
	}

	private void startGoogleService()
	{
		// Posted to the UI thread; the flag check inside the runnable makes repeated calls do
		// nothing until the flag is cleared.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if(googleServiceStarted) return;

				try {
					Intent launchIntent = mContext.getIntent();
					// Target for a notification tap: it reopens this activity with the launch
					// intent's action and categories and reuses the existing instance through
					// CLEAR_TOP.
					Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
					intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

					if (launchIntent.getCategories() != null) {
						for (String category : launchIntent.getCategories()) {
							intentToLaunchThisActivityFromNotification.addCategory(category);
						}
					}

					PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
							intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

					// The library compares its expansion files with what it expects and starts
					// GpDownloaderService only when something is missing.
					int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext, pendingIntent, GpDownloaderService.class);
					// Set even when nothing is fetched, so a later recheck knows a restart would
					// not help.
					googleNoDownloadRequired = startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
					googleServiceStarted = true;

					if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
					{
						// The stub is created and connected only once; later restarts reuse it,
						// and progress comes back through the IDownloaderClient callbacks in this
						// class.
						if(mDownloaderClientStub == null)
						{
							mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(PluginFileDownloader.this,
									GpDownloaderService.class);
							mDownloaderClientStub.connect(mContext);
						}
					}
					else
					{
						// No download is needed, so the .obb files are hashed again right away on
						// the background task.
						new RecheckTask().execute(true);
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// The exception is only printed, and neither flag changes.
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onServiceConnected(Messenger m)
	{
		// Registers this client's messenger with the service so its state and progress callbacks
		// reach this object; the stub must already exist, and startGoogleService creates it before
		// connecting.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
		switch (newState)
		{
			// Completion counts only after the .obb files hash correctly in
			// recheckDownloadResults.
			case STATE_COMPLETED:
				new RecheckTask().execute(true);
				break;
			case STATE_FAILED_UNLICENSED:
			case STATE_FAILED_FETCHING_URL:
			case STATE_FAILED_CANCELED:
			case STATE_FAILED:
				// Every failure state clears the flag, so a later start request can launch the
				// service again, and ends the request with result 4.
				googleServiceStarted = false;
				answerRequest(4, "Error");
				break;
		}
	}

	@Override
	public void onDownloadProgress(final DownloadProgressInfo progress)
	{
		int gstotal = (int)progress.mOverallTotal;
		// Rebases the service's count onto the manifest total. With totalGoogleSize 1000,
		// mOverallTotal 600 and mOverallProgress 150, finish is 150 + 1000 - 600 = 550, so the
		// 400-byte gap counts as already done. The sizes are cast to int.
		finishGoogleSize =  (int)progress.mOverallProgress + totalGoogleSize - gstotal;

		// Progress goes to the game on the GL thread as event 5/4, with the combined counts of
		// both channels.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("total", totalDownloadSize + totalGoogleSize);
					jsonObject.put("finish", finishDownloadSize + finishGoogleSize);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				VelverelActivity.sendEvent(5, 4, jsonObject.toString());
			}
		});
	}

	/**
	 * Runs on the AsyncTask background thread and changes the download set and size fields that
	 * the start path reads later.
	 */
	private class CheckerTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {

			// The extra 1 keeps the per-file percentage below 100 until the final publish: with 3
			// manifest files and 1 built-in file, progress runs 20, 40, 60, 80, then 100.
			int totalFiles = _allDownloadFiles.size() + _innerDownloadFiles.size() + 1;
			Map<String, Integer> fileMap = new HashMap<String, Integer>();
			int fileIndex = 0;
			for(DownloaderFile file : _allDownloadFiles)
			{
				String filePath = getFilePath(file.getFileName());
				File f = new File(filePath);
				// A missing or md5-mismatched file becomes state 1; a match leaves the state as it
				// was.
				if(!f.exists() || !DownloaderFile.md5sum(filePath).equals(file.getMd5()))
				{
					fileMap.put(file.getFileName(), 3);
					file.setState(1);
				}
				else
				{
					fileMap.put(file.getFileName(), 1);
				}
				fileIndex++;

				publishProgress(fileIndex * 100 / totalFiles);
			}

			for(DownloaderFile file : _innerDownloadFiles)
			{
				// A built-in entry whose name the manifest already lists is skipped but still
				// counts toward progress.
				if(!fileMap.containsKey(file.getFileName()))
				{
					String filePath = getFilePath(file.getFileName());
					File f = new File(filePath);
					if(!f.exists() || !DownloaderFile.md5sum(filePath).equals(file.getMd5()))
					{
						fileMap.put(file.getFileName(), 3);
						file.setState(1);
					}
					else
					{
						fileMap.put(file.getFileName(), 1);
					}

					// The inner list's own object is added, so any state set here carries into
					// later checks.
					_allDownloadFiles.add(file);
				}
				fileIndex++;
				publishProgress(fileIndex * 100 / totalFiles);
			}

			// Scans data6.pkg through data50.pkg in _myFilePath; any that exist but are not listed
			// are added with no md5 or URL and a size of 0.
			for(int i = 6; i <= 50; ++i)
			{
				String fileName = String.format(Locale.US, "data%d.pkg", i);
				if(!fileMap.containsKey(fileName))
				{
					String filePath = getFilePath(fileName);
					File f = new File(filePath);
					if(f.exists())
					{
						fileMap.put(fileName, 2);
						DownloaderFile file = new DownloaderFile(fileName, null, null, 0);
						_allDownloadFiles.add(file);
					}
				}
			}
			publishProgress(100);
			JSONObject jsonObject = new JSONObject();
			try {
				JSONArray okFiles = new JSONArray();
				JSONArray mustFiles = new JSONArray();
				// Totals are recomputed and finished counts reset per check, so both progress
				// formulas match the current download set.
				totalDownloadSize = totalGoogleSize = 0;
				finishDownloadSize = finishGoogleSize = 0;
				for(DownloaderFile file : _allDownloadFiles)
				{
					String fileName = file.getFileName();
					if(file.getState() != 0)
					{
						mustFiles.put(fileName);
					}
					else
					{
						if(fileName.endsWith(".obb")
							|| fileName.startsWith("patch") && fileName.endsWith(".pkg"))
						{
							okFiles.put(getFilePath(fileName));
						}
						else
						{
							okFiles.put(fileName);
						}
					}

					if(file.getState() == 1)
					{
						if(file.getFileName().endsWith(".obb"))
						{
							totalGoogleSize += file.getFileSize();
						}
						else
						{
							totalDownloadSize += file.getFileSize();
						}
					}
				}
				// The game gets either the list to fetch with its byte total, or downloadSize 0
				// with the good-files list, never both.
				if(totalDownloadSize + totalGoogleSize > 0 || mustFiles.length() > 0)
				{
					jsonObject.put("downloadSize", totalDownloadSize + totalGoogleSize);
					jsonObject.put("files", mustFiles);
				}
				else
				{
					jsonObject.put("downloadSize", 0);
					jsonObject.put("okFiles", okFiles);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// The result is sent from the background thread.
			answerRequest(0, jsonObject.toString());

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values[0] is a percentage from 0 to 100, sent to the game on the GL thread as event
			// 5/3 in a plain string.
			final Integer progress = values[0];
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					VelverelActivity.sendEvent(5, 3, progress.toString());
				}
			});
		}
	}

	/**
	 * Runs recheckDownloadResults off the main thread, since it hashes whole files; the serial
	 * executor keeps rechecks and checks in order.
	 */
	private class RecheckTask extends AsyncTask<Boolean, Void, Void>
	{
		@Override
		protected Void doInBackground(Boolean... params) {
			// params[0] is true for the .obb channel and false for SelfDownloadService.
			recheckDownloadResults(params[0]);
			return null;
		}
	}

	/**
	 * Created once in startGoogleService and reused across restarts and lifecycle calls.
	 */
	private IStub mDownloaderClientStub = null;
	private IDownloaderService mRemoteService = null;

	private class SelfServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			// SelfDownloadService broadcasts either integer extras total and finish or, on error,
			// a reason string.
			if(intent.getAction().equals("ACTION_DOWNLOAD_PROGRESS"))
			{
				int total = intent.getIntExtra("total", 0);
				int finish = intent.getIntExtra("finish", 0);
				// Same rebasing as the expansion progress: with totalDownloadSize 800, total 500
				// and finish 500, finish becomes 800, which equals the total and ends the
				// download.
				finishDownloadSize = finish + totalDownloadSize - total;
				Cocos2dxHelper.runOnGLThread(new Runnable() {

					@Override
					public void run() {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("total", totalDownloadSize + totalGoogleSize);
							jsonObject.put("finish", finishDownloadSize + finishGoogleSize);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						VelverelActivity.sendEvent(5, 4, jsonObject.toString());
					}
				});

				// Only an exact match counts as done; the service is stopped before the recheck.
				if(finishDownloadSize == totalDownloadSize)
				{
					Intent stopIntent = new Intent();
					stopIntent.setClassName(mContext.getPackageName(), SelfDownloadService.class.getName());
					mContext.stopService(stopIntent);

					new RecheckTask().execute(false);
				}
			}
			else if(intent.getAction().equals("ACTION_DOWNLOAD_ERROR"))
			{
				String reason = intent.getStringExtra("reason");
				// Clears the flag so a later start can relaunch the service, and returns the error
				// reason with result 4.
				selfServiceStarted = false;
				answerRequest(4, reason);
			}
		}
	}

	/**
	 * Created and registered on the first start; the lifecycle callbacks re-register and
	 * unregister this same instance.
	 */
	private SelfServiceReceiver mReceiver;

	private void registerSelfServiceReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_DOWNLOAD_PROGRESS");
		filter.addAction("ACTION_DOWNLOAD_ERROR");
		// API 33 and later accept an export flag, and RECEIVER_NOT_EXPORTED keeps other apps from
		// delivering these plain action strings.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	private void startOurService()
	{
		mContext.runOnUiThread(new Runnable() {
			public void run()
			{
				// Same UI-thread guard as in startGoogleService.
				if(selfServiceStarted) return;

				Intent launchIntent = mContext.getIntent();
				Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
				intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}

				PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
						intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent serviceIntent = new Intent();
				serviceIntent.setClassName(mContext.getPackageName(), SelfDownloadService.class.getName());
				serviceIntent.putExtra("EXT_PENDING_INTENT", pendingIntent);

				// One entry for each pending non-obb file, holding full path, download URL, md5
				// and size, passed as a JSON string in EXT_DOWNLOAD_FILES.
				JSONArray fileInfo = new JSONArray();
				for(DownloaderFile file : _allDownloadFiles)
				{
					if(file.getState() == 1 && !file.getFileName().endsWith(".obb"))
					{
						JSONArray fileArray = new JSONArray();
						String filePath = getFilePath(file.getFileName());
						fileArray.put(filePath);
						fileArray.put(file.getDownloadUrl());
						fileArray.put(file.getMd5());
						fileArray.put(file.getFileSize());
						fileInfo.put(fileArray);
					}
				}
				serviceIntent.putExtra("EXT_DOWNLOAD_FILES", fileInfo.toString());
				serviceIntent.setAction("ACTION_DOWNLOAD_UPDATE");

				ComponentName comp = mContext.startService(serviceIntent);
				// A null component is only logged; the flag below is still set.
				if(comp == null)
				{
					MoYuLog.i("start service error!");
				}

				selfServiceStarted = true;

				// Registered only once; later starts rely on the existing registration.
				if(mReceiver == null)
				{
					mReceiver = new SelfServiceReceiver();
					registerSelfServiceReceiver();
				}
			}
		});
	}

}
