// Stand-in for Google Play services (not on this machine): the sign-in Intent opens the services'
// sign-in screen; signing out and revoking access always succeed.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	private final GoogleSignInOptions options;

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent(ACTION_SIGN_IN).setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)
				.putExtra("requestEmail", options.email);
	}

	/**
	 * Finishes at once here; the real call completes asynchronously.
	 */
	public Task<Void> signOut() {
		return new Task<Void>(null, null);
	}

	public Task<Void> revokeAccess() {
		return new Task<Void>(null, null);
	}
}
