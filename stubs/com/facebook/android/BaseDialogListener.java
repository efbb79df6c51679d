/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that
 * StatisticsActivity and SocialActivity call. See stubs/ in the README.
 */
package com.facebook.android;

import android.util.Log;

/**
 * Its error callbacks only log.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	public void onFacebookError(FacebookError e) {
		Log.w("Facebook", "dialog: " + e.getMessage());
	}

	public void onError(DialogError e) {
		Log.w("Facebook", "dialog: " + e.getMessage());
	}

	public void onCancel() {
	}
}
