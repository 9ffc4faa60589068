/*
 * Reacts to an Instance ID token refresh by fetching a fresh GCM token with the messaging scope
 * and giving it to AppsFlyer as the uninstall-tracking token.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService
{
	public MyInstanceIDListenerService()
	{
		super();
	}

	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();
		InstanceID instanceID = InstanceID.getInstance(this.getApplicationContext());
		try {
			// getToken can block on network I/O. A null token leaves AppsFlyer's stored token as
			// it was, and any failure is only logged.
			String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
												GoogleCloudMessaging.INSTANCE_ID_SCOPE,
												null);
			if (token == null) {
				return;
			}
			AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
		}
		catch (Throwable e) {
			Log.e("MyInstanceIdService", "onTokenRefresh: Couldn't get the refreshed token.", e);
		}
	}
}
