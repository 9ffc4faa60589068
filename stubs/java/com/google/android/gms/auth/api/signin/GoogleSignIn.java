// Stand-in for Google Play services (not on this machine). The sign-in screen belongs to the
// services: its result Intent, handed back by the host, carries the account's id under
// EXTRA_ACCOUNT_ID, or no account when the sign-in failed.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
	public static final String EXTRA_ACCOUNT_ID = "googleSignInAccountId";
	static final int SIGN_IN_FAILED = 12500;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
		// Every missing account gives 12500 here; the real one gives 12501 when cancelled.
		if (id == null) return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_FAILED, "no account"));
		return new Task<GoogleSignInAccount>(new GoogleSignInAccount(id), null);
	}
}
