/*
 * Routes numbered commands from PluginUtils to Google sign-in, sign-out, revoke-access and
 * instance-ID token get and delete calls, and reports each outcome through
 * PluginUtils.onPluginResultAsync with a result code. sendCommand stores the caller's request code
 * in one of two pending slots and chooses an operation number in curRequestType. It then runs that
 * operation through doRequest or, when Play services is not available, fails it or shows a
 * recovery dialog. Results for the registered sign-in and recovery codes come back through
 * onActivityResult, which finishes the sign-in or replays the stored operation. changeConfigs must
 * supply a SenderId first; until then sign-in and token operations only fail.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Google sign-in and instance-ID push tokens to PluginUtils callers. curRequestCode serves
 * sign-in commands (type 4) and curTokenRequestCode serves token commands (type 3), so one call
 * of each kind can be pending at the same time.
 */
public class PluginGooglePlus implements InterfacePlugin {
	
	private static final String LOG_TAG = "GooglePlus";
	
	// cur plus data
	private Activity mContext = PluginUtils.getInstance().getMainActivity();
	/**
	 * Request code of the pending sign-in command, or -1 when none; it goes back to -1 once a
	 * result for it has been reported.
	 */
	private int curRequestCode = -1;
	/**
	 * Request code of the pending token command, or -1 when none; it is cleared the same way, on
	 * the main or a background thread.
	 */
	private int curTokenRequestCode = -1;
	/**
	 * Code registered with PluginUtils under tag 20 for the sign-in activity; onActivityResult
	 * matches it and resets it to -1.
	 */
	private int signInRequestCode = -1;
	private int recoverRequestCode = -1;
	/**
	 * Types 1 to 3 answer to curRequestCode and types 4 to 6 to curTokenRequestCode; onNormalFail
	 * chooses the slot to fail by this split.
	 */
	private int curRequestType = 0; // 1: login 2: revoke access 3: sign out; 4: request token 5: delete token 6: token check only
	private boolean bDebug = true;
	
	// google
    private GoogleSignInClient mGoogleSignInClient;
    private String mGoogleSenderId;
    private String mGooglePushToken = null;
    /**
     * Holds a ConnectionResult status; any value other than SUCCESS stops every command in
     * sendCommand before doRequest.
     */
    private int googleAvaliable;
    
    // callback
    private boolean mIntentInProgress = false;
    
    /**
     * Field initializers run before this body, so the main activity must already be set in
     * PluginUtils when the plugin is constructed.
     */
    public PluginGooglePlus() {
    	googleAvaliable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(mContext);
    }
    
    @Override
    public void changeConfigs(JSONObject params) {
    	// Only a params object containing SenderId changes state; each such call builds a new
    	// sign-in client that replaces the old one, and a missing key leaves everything as it was.
    	try {
    		// get senderId
			if(params.has("SenderId")) { 
				mGoogleSenderId = params.getString("SenderId");
				Log.e("PluginGooglePlus", "changeConfigs" + mGoogleSenderId);
				initGoogle();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Until this runs, mGoogleSignInClient stays null and login, signOut and revokeAccess fail
     * through onNormalFail.
     */
    private void initGoogle() {
    	if(mGoogleSenderId != null) {
	        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
	        		.requestEmail()
	                .build();
	        mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
	        LogD("initGoogle" + mGoogleSenderId);
    	}
	}
	
	private void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}
	
	private void LogD(String msg) {
		if(bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	@Override
	public int getPluginFunc() {
		return 24;
	}
	
	@Override
	public void setDebugMode(boolean bDebug) {
		this.bDebug = bDebug;
	}

	/**
	 * Command type 4 takes the sign-in slot and type 3 the token slot; a second command for a busy
	 * slot gets result 2 at once. Any other type leaves the slots and curRequestType as they are,
	 * so doRequest reruns the stored type.
	 */
	@Override
	public void sendCommand(int requestCode, int commandType, JSONObject commandParams) { // call below:login, logout, sign out, token requests
		LogD("params" + commandParams);
		
		// Only sign-in commands can set this; when true and Play services is unavailable, the user
		// sees a recovery dialog instead of an immediate failure.
		boolean clickError= false;
		// curRequestType is shared by both slots, so the sign-in type is saved here and restored
		// after a token command.
		int lastRequestType = curRequestType;
		if(commandType == 4) {
			// do some check
			if(curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			curRequestCode = requestCode; 

			// Login is the default; logout is checked before signout, so
			// {"logout":true,"signout":true} gives type 2.
			curRequestType = 1;
			// params spec
			if(commandParams != null) {
				// A flag that is not a boolean throws midway and leaves the type as set so far,
				// for example the default login.
				try {
					if(commandParams.has("click")) {
						clickError = commandParams.getBoolean("click"); 
					}
					if(commandParams.has("logout") && commandParams.getBoolean("logout")) {
						curRequestType = 2;
					}
					else if(commandParams.has("signout") && commandParams.getBoolean("signout")) { 
						curRequestType = 3;
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else if(commandType == 3) {
			// do some check
			if(curTokenRequestCode >= 0) { 
				PluginUtils.onPluginResultAsync(requestCode, 2, null);
				return;
			}
			curTokenRequestCode = requestCode; 
			
			// Check only is the default and answers without touching the token; init is checked
			// before delete.
			curRequestType = 6;
			// params spec
			if(commandParams != null) {
				try {
					if(commandParams.has("init") && commandParams.getBoolean("init")) {
						curRequestType = 4; 
					}
					else if(commandParams.has("delete") && commandParams.getBoolean("delete")) {
						curRequestType = 5;
					}
				} catch (JSONException e) {  
					LogE("JSON Error", e);
				}
			}
		}
		
        if(googleAvaliable != ConnectionResult.SUCCESS) {
        	LogD("googleAvaliable != ConnectionResult.SUCCESS");
			if(clickError) {
				// The dialog must be built and shown on the UI thread; its recovery code brings
				// the result back to onActivityResult.
				mContext.runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						// Errors the user cannot resolve fail the request the same way as a
						// command without the click flag.
						if (GoogleApiAvailability.getInstance().isUserResolvableError(googleAvaliable)) {
		                    recoverRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 10);
							Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(mContext, googleAvaliable, recoverRequestCode);
		                    dialog.show();
		                    mIntentInProgress = true;
		                }
		                else {
		                	onNormalFail();
		                }
		            }
				});
			}
			else { 
				onNormalFail();
			}
			// A token command is done here, so a sign-in waiting on the recovery dialog keeps
			// its own type for the replay.
			if(commandType == 3) curRequestType = lastRequestType;
			return;
		}
		
		// Example: a login is pending with type 1, and a token check sets type 6, runs, and then
		// type 1 is put back on the next line.
		doRequest();
		if(commandType == 3) curRequestType = lastRequestType;
	}
	
	/**
	 * The initial type 0 matches no case, so nothing runs and no result is sent.
	 */
	private void doRequest() {
		switch(curRequestType) {
    	case 1: login(); break;
    	case 2: revokeAccess(); break;// logout
    	case 3: signOut(); break; // sign out
    	case 4: requestToken(); break; // subscribe && getToken
    	case 5: deleteToken(); break; // unsubscribe
    	// Reports result 1 with code 2 and frees the token slot without any Play services call.
    	case 6: PluginUtils.onPluginResultAsync(curTokenRequestCode, 1, "{\"code\":2}");curTokenRequestCode = -1; break;
		}
	}
	
	/**
	 * Reports result 4 with code 1 for the pending request of the current type: sign-in for types
	 * 1 to 3, token otherwise.
	 */
	private void onNormalFail() {
		// A sign-in type with a free sign-in slot falls through to the token slot. Example: type 2
		// with curRequestCode -1 and curTokenRequestCode 7 fails request 7.
		if(curRequestType <= 3 && curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":1}");
			curRequestCode = -1;
		}
		else if(curTokenRequestCode >= 0) {
    		PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, "{\"code\":1}");
    		curTokenRequestCode = -1;
    	}
	}

    private void login() {
    	// Without a sender id there is no sign-in client, and the request fails.
    	if(mGoogleSignInClient == null) {
    		onNormalFail();
    		return;
    	}
    	// The activity is started on the UI thread; tag 20 yields the code that onActivityResult
    	// later matches.
    	mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	signInRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 20);
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		        mContext.startActivityForResult(signInIntent, signInRequestCode);
			}
		});
    }

    private void signOut() {
        if(mGoogleSignInClient == null) {
        	onNormalFail();
        	return;
        }
        // Reports result 0 whether or not the task succeeded, unlike revokeAccess, which reports 4
        // on failure.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                        curRequestCode = -1;
                        LogD("sign out success");
                    }
                });
    }

    private void revokeAccess() {
        if(mGoogleSignInClient == null) {
        	onNormalFail();
        	return;
        }
        mGoogleSignInClient.revokeAccess()
                .addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    	PluginUtils.onPluginResultAsync(curRequestCode, task.isSuccessful() ? 0 : 4, null);
                    	curRequestCode = -1;
                    	LogD("revoke access success");
                    }
                });
    }
    
    private void requestToken() {
    	// With no sender id the pending token request fails, which frees its slot.
    	if(mGoogleSenderId == null) {
    		onNormalFail();
    		return;
    	}
    	
    	// getToken does network I/O, so it runs in doInBackground and its result is reported from
    	// that background thread. The token is kept in mGooglePushToken, which deleteToken reports
    	// later.
    	final AsyncTask<String, Void, String> getTokenTask = new AsyncTask<String, Void, String>() {
        	@Override
            protected String doInBackground(String... params) {
                try {
                	InstanceID instanceID = InstanceID.getInstance(mContext);
    	            mGooglePushToken = instanceID.getToken(mGoogleSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    	            // The slot is checked because it may already have been cleared; a result is
    	            // sent only while a token request is pending.
    	            if(curTokenRequestCode >= 0) {
    	            	PluginUtils.onPluginResultAsync(curTokenRequestCode, 0, mGooglePushToken);
        	            curTokenRequestCode = -1;
        	            LogD("request token success");
    	            }
                } catch (Exception e) {
                	e.printStackTrace();
                	if(curTokenRequestCode >= 0) {
    	            	PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
        	            curTokenRequestCode = -1;
        	            LogD("request token fail");
    	            }
                }
                return mGooglePushToken;
            }
        };
        
        getTokenTask.execute();
    }
    
    private void deleteToken() {
    	if(mGoogleSenderId == null) {
    		onNormalFail();
    		return;
    	}
    	
    	// Deletion also runs off the main thread; on success it reports the last stored token,
    	// possibly null, and then clears it.
    	final AsyncTask<String, Void, String> deleteTokenTask = new AsyncTask<String, Void, String>() {
        	@Override
            protected String doInBackground(String... params) {
                try {
                	InstanceID instanceID = InstanceID.getInstance(mContext);
                	instanceID.deleteToken(mGoogleSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                	if(curTokenRequestCode >= 0) { 
                		PluginUtils.onPluginResultAsync(curTokenRequestCode, 0, mGooglePushToken);
        	            curTokenRequestCode = -1;
        	            LogD("delete token success");
                	}
        	        // Cleared only after a successful delete; on failure the stored token is kept.
        	        mGooglePushToken = null;
                } catch (Exception e) {
                	e.printStackTrace();
                	if(curTokenRequestCode >= 0) {
                		PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
        	            curTokenRequestCode = -1;
        	            LogD("delete token fail");
                	}
                }
                return null;
            }
        };
        
        deleteTokenTask.execute();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogD("onActivityResult" + requestCode + resultCode + data);
        // Results for any other request code are ignored here.
        if((requestCode == signInRequestCode || requestCode == recoverRequestCode)) {
        	mIntentInProgress = false;
            // Without a pending sign-in request only the code cleanup below runs.
            if(curRequestCode >= 0) {
            	// OK from the sign-in activity parses the account, while OK from the recovery
            	// dialog replays doRequest with the stored curRequestType.
            	if(resultCode == Activity.RESULT_OK) {
            		if(requestCode == signInRequestCode) {
                		// Result returned from launching the Intent from GoogleSignInClient.getSignInIntent()
                	    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                	    LogD("task:" + task);
                	    handleSignInResult(task);
                	}
                	else {
                		doRequest();
                	}
                }
            	else {
            		// A cancel gives result 2, the same code used for a busy slot, and any other
            		// result code gives 4.
            		if(resultCode == Activity.RESULT_CANCELED) {
            			LogD("Cancel during resolving recoverable error.");
            			PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                    }
            		else {
            			LogD("Error during resolving recoverable error.");
            			PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
            		}
            		curRequestCode = -1;
            	}
            }
            
            if(requestCode == signInRequestCode) {
            	signInRequestCode = -1; 
	    	}
	    	else {
	    		// Each branch clears the code it handled; a replayed login has just set
	    		// signInRequestCode. After recovery, availability is read again so the next
	    		// command sees the new state.
	    		recoverRequestCode = -1;
	    		this.googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
	    	}
        }
	}
    
	/**
	 * getResult throws ApiException when sign-in failed, which gives result 4 with code 2. On
	 * success the id is formatted into JSON as is, so id 123 gives {"id":"123"}.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String id = account.getId();

            PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", id));
            curRequestCode = -1;
            LogD("success:" + id + "-");
        } catch (ApiException e) {
            PluginUtils.onPluginResultAsync(curRequestCode, 4, "{\"code\":2}");
            curRequestCode = -1;
            LogE("signInResult:failed code=" + e.getStatusCode() + e.getMessage(), e); 
        }
    }

	@Override
	public void onLifeCycle(ActivityLifeCycle status, Bundle params) {
		// Only Resume is handled; availability is read again so that a change made while the app
		// was in the background applies to the next command.
		switch(status) {
		case Resume: 
			googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);	 
			break; 
		}
	}
	
	// get plugin description
		@Override
		public String getPluginInfo() {
			return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:devteam";
		}

}
