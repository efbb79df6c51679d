/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that
 * StatisticsActivity and SocialActivity call. See stubs/ in the README.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import calvalia.widgets.droidpetwidget.R;

/**
 * Logs in when there is no session and out when there is one, and shows which it will do.
 */
public class LoginButton extends Button {

	private Facebook facebook;
	private Activity activity;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final Activity activity, final Facebook facebook) {
		this.activity = activity;
		this.facebook = facebook;
		showState();
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (LoginButton.this.facebook.isSessionValid()) {
					logout();
				} else {
					login();
				}
			}
		});
	}

	private void login() {
		facebook.authorize(activity, new String[] {}, new BaseDialogListener() {
			public void onComplete(Bundle values) {
				SessionStore.save(facebook, getContext());
				showState();
				SessionEvents.onLoginSuccess();
			}

			public void onFacebookError(FacebookError e) {
				SessionEvents.onLoginError(e.getMessage());
			}

			public void onError(DialogError e) {
				SessionEvents.onLoginError(e.getMessage());
			}
		});
	}

	private void logout() {
		SessionEvents.onLogoutBegin();
		new AsyncFacebookRunner(facebook).logout(getContext(), new BaseRequestListener() {
			public void onComplete(String response) {
				SessionStore.clear(getContext());
				showState();
				SessionEvents.onLogoutFinish();
			}
		});
	}

	private void showState() {
		boolean loggedIn = facebook.isSessionValid();
		setBackgroundResource(loggedIn ? R.drawable.logout_button : R.drawable.login_button);
		setText(loggedIn ? R.string.facebook_logout : R.string.facebook_login);
	}
}
