/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that
 * StatisticsActivity and SocialActivity call. See stubs/ in the README.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session is granted at once by authorize() (no sign-in page exists here); dialog() keeps each
 * post on an in-memory wall that AsyncFacebookRunner.request() reads back.
 */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	static final Map<String, JSONObject> WALL = new LinkedHashMap<String, JSONObject>();
	private static final long SESSION_MILLIS = 1000L * 60 * 60;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "|" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", Long.toString(SESSION_MILLIS / 1000));
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// authorize() answers at once, so no activity result ever belongs to a login here
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < accessExpires;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onError(new DialogError("No session: log in first"));
			return;
		}
		JSONObject post = new JSONObject();
		String postId;
		synchronized (WALL) {
			postId = "wall_" + (WALL.size() + 1);
			try {
				post.put("id", postId);
				post.put("action", action);
				for (String key : parameters.keySet()) {
					post.put(key, String.valueOf(parameters.get(key)));
				}
			} catch (JSONException e) {
				listener.onFacebookError(new FacebookError(e.getMessage()));
				return;
			}
			WALL.put(postId, post);
		}
		Log.i("Facebook", "wall post " + post);
		Bundle values = new Bundle();
		values.putString("post_id", postId);
		listener.onComplete(values);
	}

	String getAccessToken() {
		return accessToken;
	}

	long getAccessExpires() {
		return accessExpires;
	}

	void setSession(String accessToken, long accessExpires) {
		this.accessToken = accessToken;
		this.accessExpires = accessExpires;
	}
}
