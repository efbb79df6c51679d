/*
 * The consumer and provider fields carry the request token from onCreate to onNewIntent, so the
 * browser's callback has to reach this same running instance. Both network steps run on worker
 * threads. The flow ends by finishing the activity, whether it succeeded or not. The stored token
 * and secret are what TwitterUtils later reads to sign tweets.
 */
package calvalia.widgets.droidpetwidget.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import calvalia.widgets.droidpetwidget.Utils;

/**
 * Logs in to Twitter, then sends the "tweet_msg" extra: gets a request token, opens the
 * authorization page in the browser, and when the browser comes back to the callback with the
 * verifier, gets and stores the access token.
 */
public class PrepareRequestTokenActivity extends Activity {
	/**
	 * The consumer keeps the request token from retrieveRequestToken until retrieveAccessToken
	 * swaps it for the access token, so one instance must serve both steps.
	 */
	private final CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(TwitterUtils.CONSUMER_KEY, TwitterUtils.CONSUMER_SECRET);
	private final CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider(TwitterUtils.REQUEST_URL, TwitterUtils.ACCESS_URL, TwitterUtils.AUTHORIZE_URL);
	private String tweetMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tweetMsg = getIntent().getStringExtra("tweet_msg");
		// The request token is fetched off the main thread. On any failure the activity finishes
		// without opening the browser or tweeting.
		new Thread() {
			public void run() {
				try {
					String authUrl = provider.retrieveRequestToken(consumer, TwitterUtils.CALLBACK_URL);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
				} catch (Exception e) {
					Log.e("droidan", "Twitter request token failed", e);
					finish();
				}
			}
		}.start();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		// Intents without data, or whose data does not start with the callback prefix, are
		// ignored, and the activity keeps waiting.
		if (uri == null || !uri.toString().startsWith(TwitterUtils.CALLBACK_URL)) return;
		final String verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);
		new Thread() {
			public void run() {
				try {
					// A callback without a verifier, as when the user refuses, takes the same
					// logging and finish path as a network error.
					if (verifier == null) throw new IllegalStateException("login refused or cancelled");
					provider.retrieveAccessToken(consumer, verifier);
					SharedPreferences prefs = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
					// The access token is stored before the tweet is sent, so a refused tweet
					// still leaves a login that isAuthenticated accepts.
					prefs.edit().putString(TwitterUtils.OAUTH_TOKEN, consumer.getToken())
							.putString(TwitterUtils.OAUTH_TOKEN_SECRET, consumer.getTokenSecret()).commit();
					TwitterUtils.sendTweet(prefs, tweetMsg);
				} catch (Exception e) {
					Log.e("droidan", "Twitter login or tweet failed", e);
				}
				// Reached after success and after any caught failure alike.
				finish();
			}
		}.start();
	}
}
