/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that
 * StatisticsActivity and SocialActivity call. See stubs/ in the README.
 */
package com.facebook.android;

import android.content.Context;

import org.json.JSONObject;

/**
 * Answers from the stand-in's wall at once, on the caller's thread.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response);
		void onFacebookError(FacebookError e);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		JSONObject post;
		synchronized (Facebook.WALL) {
			post = Facebook.WALL.get(graphPath);
		}
		if (post != null) {
			listener.onComplete(post.toString());
		} else {
			listener.onComplete("{\"error\":{\"type\":\"GraphMethodException\",\"message\":"
					+ JSONObject.quote("Unknown object: " + graphPath) + "}}");
		}
	}

	/**
	 * Only clears the session here, with no request to Facebook.
	 */
	public void logout(Context context, RequestListener listener) {
		facebook.setSession(null, 0);
		listener.onComplete("true");
	}
}
