/*
 * Checks sharing from the social hub: setup places a pet with fixed weight, happiness and
 * intelligence, empties the status list of the Twitter server that HomeScreenHost holds, and opens
 * SocialHubActivity for the placed widget. The Twitter login and tweet finish asynchronously, so
 * those tests poll with await while delivering main-thread work.
 */
package calvalia.widgets.droidpetwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import calvalia.widgets.droidpetwidget.twitter.PrepareRequestTokenActivity;
import calvalia.widgets.droidpetwidget.twitter.TwitterUtils;
import twitterserver.TwitterServer;

/** The social tab shares the pet on Facebook and on Twitter (through the Twitter stand-in). */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * The exact tweet the setup's stats give: each 0 to 10 stat is shown times ten as a percent,
	 * so happiness 7 becomes 70% and intelligence 3 becomes 30%.
	 */
	static final String TWEET = "My pet 'Rex' is 1 days old, 12kg, is 70% happy, 30% intelligent, 0% strong and 40% spoiled."
			+ " #DroidPetWidget for #Android";
	final HomeScreenHost host = new HomeScreenHost();
	TwitterServer twitter;
	SharedPreferences prefs;

	@Before
	public void openSocialTab() throws Exception {
		Pet pet = host.place(TamagotchiWidgetProvider.class, "Rex", "green");
		twitter = HomeScreenHost.twitter;
		// The server is static and shared by every test, so its statuses are emptied here.
		twitter.statuses.clear();
		pet.weight = 12;
		pet.happiness = 7;
		pet.intelligence = 3;
		prefs = host.app.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
		host.open(new Intent(host.app, SocialHubActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, HomeScreenHost.WIDGET_ID));
	}

	/**
	 * Polls up to 200 times, 25 ms apart (about 5 s), running host.deliver each time so posted
	 * main-thread work happens; fails if the condition never holds.
	 */
	void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			host.deliver();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void facebookLogsInAndPostsThePetsStatistics() throws Exception {
		JSONObject attachment = host.postedAttachment("facebook_button");
		assertEquals("My pet 'Rex' statistics", attachment.getString("caption"));
		assertTrue(attachment.getString("description").contains("Weight 12kg, Happiness 7/10, Intelligence 3/10"));
		assertTrue(attachment.getJSONArray("media").getJSONObject(0).getString("src").endsWith("/droidan/droidan_0.png"));
		assertEquals("Posted on your wall!", ShadowToast.getTextOfLatestToast());
		assertTrue(host.screen() instanceof SocialHubActivity);
	}

	@Test
	public void twitterLogsInFirstThenTweetsStraightAway() throws Exception {
		host.click("twitter_button");
		// With no stored token the click opens the login activity first, which stores the token,
		// sends the pending tweet and then returns to the hub.
		assertTrue(host.screen() instanceof PrepareRequestTokenActivity);
		await(() -> twitter.statuses.size() == 1);
		assertEquals(TWEET, twitter.statuses.get(0));
		assertTrue(TwitterUtils.isAuthenticated(prefs));
		await(() -> host.screen() instanceof SocialHubActivity);

		// Now authenticated, the second click tweets without the login screen, so the server holds
		// two statuses.
		host.click("twitter_button");
		await(() -> "Tweet sent!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, twitter.statuses.size());
	}

	@Test
	public void aTokenTheServerDidNotGiveIsRefused() throws Exception {
		// A token the server never issued; with no state change to wait for, the test gives the
		// send a fixed second and expects nothing recorded.
		prefs.edit().putString(TwitterUtils.OAUTH_TOKEN, "stolen").putString(TwitterUtils.OAUTH_TOKEN_SECRET, "secret").commit();
		host.click("twitter_button");
		Thread.sleep(1000);
		host.deliver();
		assertEquals("Sending tweet...", ShadowToast.getTextOfLatestToast());
		assertTrue(twitter.statuses.isEmpty());
	}

	@Test
	public void aRefusedLoginStoresNoTokenAndSendsNothing() throws Exception {
		host.open(new Intent(host.app, PrepareRequestTokenActivity.class).putExtra("tweet_msg", TWEET));
		for (int i = 0; i < 200 && shadowOf(host.app).peekNextStartedActivity() == null; i++) Thread.sleep(25);
		assertTrue(shadowOf(host.app).getNextStartedActivity().getDataString().contains("/oauth/authorize"));
		// Plays the browser's return to the callback URL with only a denied parameter; the
		// activity must go back to the hub with no token stored.
		host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(TwitterUtils.CALLBACK_URL + "?denied=abc"))
				.setClass(host.app, PrepareRequestTokenActivity.class));
		await(() -> host.screen() instanceof SocialHubActivity);
		assertFalse(TwitterUtils.isAuthenticated(prefs));
		assertTrue(twitter.statuses.isEmpty());
	}

	@Test
	public void withoutAPetTheButtonsDoNothing() throws Exception {
		host.screens.clear();
		// Widget 7 has no pet, so neither button may start an activity or leave the hub.
		host.open(new Intent(host.app, SocialHubActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		host.click("facebook_button");
		host.click("twitter_button");
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertTrue(host.screen() instanceof SocialHubActivity);
	}
}
