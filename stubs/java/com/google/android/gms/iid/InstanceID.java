// Stand-in for Google Play services (not on this machine): one token per sender and scope, kept in
// preferences until deleted; without the services getToken fails as the real one does.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final Context context;
	private final SharedPreferences tokens;

	private InstanceID(Context context) {
		this.context = context.getApplicationContext();
		tokens = this.context.getSharedPreferences("gms_iid_tokens", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException("MISSING_INSTANCEID_SERVICE");
		}
		String key = authorizedEntity + "|" + scope;
		String token = tokens.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			tokens.edit().putString(key, token).commit();
		}
		return token;
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		tokens.edit().remove(authorizedEntity + "|" + scope).commit();
	}
}
