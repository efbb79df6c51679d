/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members that
 * StatisticsActivity and SocialActivity call. See stubs/ in the README.
 */
package com.facebook.android;

import java.util.LinkedList;

public final class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();
		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();
		void onLogoutFinish();
	}

	private static final LinkedList<AuthListener> authListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> logoutListeners = new LinkedList<LogoutListener>();

	private SessionEvents() {
	}

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		logoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners) listener.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : authListeners) listener.onAuthFail(error);
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : logoutListeners) listener.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : logoutListeners) listener.onLogoutFinish();
	}
}
