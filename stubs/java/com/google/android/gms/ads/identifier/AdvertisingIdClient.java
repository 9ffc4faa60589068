// Stand-in for Google Play services (not on this machine): the advertising id, one per device,
// kept in preferences; without the services it throws as the real client does.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if (status != ConnectionResult.SUCCESS) throw new GooglePlayServicesNotAvailableException(status);
		// Stored per app, so clearing app data renews it, unlike the device-wide real id.
		SharedPreferences p = context.getSharedPreferences("gms_adid", Context.MODE_PRIVATE);
		String id = p.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			p.edit().putString("id", id).commit();
		}
		return new Info(id);
	}
}
