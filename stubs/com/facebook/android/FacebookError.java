/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that
 * StatisticsActivity and SocialActivity call. See stubs/ in the README.
 */
package com.facebook.android;

public class FacebookError extends Exception {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
