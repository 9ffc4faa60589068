// Stand-in for Google's APK expansion downloader library: the download service. Before it
// downloads it asks Google's licence server, which can't be reached here; the stand-in server
// always refuses, so the service ends in STATE_FAILED_UNLICENSED and tells each connected client.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private final List<Messenger> clients = new ArrayList<Messenger>();
	private int state = -1;
	private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				Messenger client = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
				clients.add(client);
				if (state >= 0) tell(client);
			}
		}
	});

	public abstract String getPublicKey();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		state = licenceServerAllows(getPublicKey(), getPackageName()) ? IDownloaderClient.STATE_COMPLETED
				: IDownloaderClient.STATE_FAILED_UNLICENSED;
		for (Messenger client : clients) tell(client);
		return START_NOT_STICKY;
	}

	/** The stand-in for Google's licence server: it refuses every app and key. */
	private static boolean licenceServerAllows(String publicKey, String packageName) {
		return false;
	}

	private void tell(Messenger client) {
		Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
		m.getData().putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
		try {
			client.send(m);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return serviceMessenger.getBinder();
	}
}
