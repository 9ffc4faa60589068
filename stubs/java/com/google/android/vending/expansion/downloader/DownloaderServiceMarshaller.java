// Stand-in for Google's APK expansion downloader library: sends a client's requests to the
// service's Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Wraps the service's Messenger so each onClientUpdated sends one message carrying the client's
 * Messenger.
 */
public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CLIENT_UPDATE = 6;
	public static final String PARAM_MESSENGER = "EMH";

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				m.getData().putParcelable(PARAM_MESSENGER, clientMessenger);
				try {
					service.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
