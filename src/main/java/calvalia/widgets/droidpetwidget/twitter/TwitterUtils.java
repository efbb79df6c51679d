/*
 * Holds the OAuth endpoint addresses, callback and preference keys shared by the login activity
 * and the tweet posting, and posts a status with the stored token. Each endpoint is built from
 * BASE_URL once, when the class loads, so the property has to be set before anything first touches
 * this class.
 */
package calvalia.widgets.droidpetwidget.twitter;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Twitter through OAuth 1.0a: the access token is kept in the preferences it is given.
 * -Ddroidpet.twitter.url points it (and PrepareRequestTokenActivity) at another server.
 */
public class TwitterUtils {
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String BASE_URL = System.getProperty("droidpet.twitter.url", "https://api.twitter.com");
	/**
	 * Each endpoint is BASE_URL followed by its fixed path.
	 */
	public static final String REQUEST_URL = BASE_URL + "/oauth/request_token";
	public static final String ACCESS_URL = BASE_URL + "/oauth/access_token";
	public static final String AUTHORIZE_URL = BASE_URL + "/oauth/authorize";
	public static final String UPDATE_URL = BASE_URL + "/1.1/statuses/update.json";
	/**
	 * PrepareRequestTokenActivity passes this when it requests the token and accepts only
	 * returning intents whose data starts with it.
	 */
	public static final String CALLBACK_URL = "droidpet-oauth://callback";
	/**
	 * Preference keys for the access token and secret. PrepareRequestTokenActivity writes both in
	 * one commit.
	 */
	public static final String OAUTH_TOKEN = "twitter_oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "twitter_oauth_token_secret";

	/**
	 * True only when both the token and the secret are stored. If either is missing, the login
	 * flow has to run again.
	 */
	public static boolean isAuthenticated(SharedPreferences prefs) {
		return prefs.getString(OAUTH_TOKEN, null) != null && prefs.getString(OAUTH_TOKEN_SECRET, null) != null;
	}

	/**
	 * Posts the status, signed with the stored access token; throws when Twitter refuses it.
	 */
	public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {
		// A fresh consumer is built for each call and loaded with the stored token, so no OAuth
		// state lives between tweets.
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		consumer.setTokenWithSecret(prefs.getString(OAUTH_TOKEN, ""), prefs.getString(OAUTH_TOKEN_SECRET, ""));
		HttpPost post = new HttpPost(UPDATE_URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("status", msg));
		// The form body is set before signing because OAuth 1.0a signs form parameters, so the
		// status text is part of the signature.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		consumer.sign(post);
		HttpResponse response = new DefaultHttpClient().execute(post);
		// The body is read before the status check so the refusal message can carry the server's
		// answer. Any code other than 200 counts as a refusal.
		String answer = EntityUtils.toString(response.getEntity());
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("Twitter refused the tweet: " + response.getStatusLine() + " " + answer);
		}
	}
}
