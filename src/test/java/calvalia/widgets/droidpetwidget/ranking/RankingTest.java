/*
 * Checks the ranking list against a ranking server on a loopback port: open builds a
 * RankingActivity for one pet, which posts the pet and fetches the ranking in the background, and
 * await idles the main looper until the list adapter arrives. The server is a static field of
 * HomeScreenHost, so a test that stops it must start a new one.
 */
package calvalia.widgets.droidpetwidget.ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import calvalia.widgets.droidpetwidget.HomeScreenHost;
import calvalia.widgets.droidpetwidget.R;
import rankingserver.RankingServer;

/** The ranking tab, through RankingActivity and the ranking stand-in on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
	/**
	 * Only uuid, name, age, state and country vary; the stats and widget extras are fixed.
	 */
	static RankingActivity open(String uuid, String name, String age, String state, String country) throws Exception {
		HomeScreenHost.standIns();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankingActivity.class)
				.putExtra("type", "droidan").putExtra("state", state).putExtra("name", name).putExtra("uuid", uuid)
				.putExtra("age", age).putExtra("happiness", "5").putExtra("intelligence", "3").putExtra("strength", "2")
				.putExtra("evilness", "4").putExtra("country", country).putExtra("widget_type", "")
				.putExtra("widget_background", "greenBackground").putExtra("use_notifications", true);
		return Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
	}

	/**
	 * Up to 100 tries 50 ms apart (about 5 s); idling the main looper lets the result posted back
	 * from the background run. Returns null if no list arrived.
	 */
	static ListAdapter await(RankingActivity activity) throws InterruptedException {
		for (int i = 0; i < 100 && activity.getListAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity.getListAdapter();
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> row(ListAdapter adapter, int i) {
		return (Map<String, String>) adapter.getItem(i);
	}

	/**
	 * Resource id by name; the image and country columns hold such ids as decimal strings.
	 */
	int drawable(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable", "calvalia.widgets.droidpetwidget");
	}

	@Test
	public void thePetIsPostedAndTheRankingListedWithPositionsImagesAndFlags() throws Exception {
		// Three pets are posted; in this data the order follows age (9, 5, 2), with Midá at
		// position 2 and its 3a picture, flag_es for ES and flag_unknown for FR. The accented name
		// checks the round trip.
		await(open("uuid-old", "Old Timer", "9", "4b", "ES"));
		await(open("uuid-young", "Kid", "2", "1", "US"));
		RankingActivity activity = open("uuid-mid", "Midá", "5", "3a", "FR");
		ListAdapter adapter = await(activity);
		assertEquals(3, adapter.getCount());
		assertEquals("Old Timer", row(adapter, 0).get("name"));
		assertEquals("Midá", row(adapter, 1).get("name"));
		assertEquals("2", row(adapter, 1).get("position"));
		assertEquals("5", row(adapter, 1).get("age"));
		assertEquals(Integer.toString(drawable("droidan_3a_idle_1")), row(adapter, 1).get("image"));
		assertEquals(Integer.toString(drawable("flag_es")), row(adapter, 0).get("country"));
		assertEquals(Integer.toString(drawable("flag_unknown")), row(adapter, 1).get("country"));
		// The list selects the posting pet's own row, and the loading dialog is gone.
		assertEquals(1, activity.getListView().getSelectedItemPosition());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		// Reposting uuid-young with age 12 updates that pet rather than adding one: still three
		// rows, and Kid now leads.
		await(open("uuid-young", "Kid", "12", "2", "US"));
		adapter = await(open("uuid-mid", "Midá", "5", "3a", "FR"));
		assertEquals(3, adapter.getCount());
		assertEquals("Kid", row(adapter, 0).get("name"));
	}

	@Test
	public void anAnswerThatIsNoRankingListsNothing() throws Exception {
		RankingActivity activity = open("uuid-x", "X", "1", "1", "ES");
		int listed = await(activity).getCount();
		// With the adapter cleared, an HTML answer sets no list; an error object does set one,
		// with the same count as the server's list.
		activity.setListAdapter(null);
		activity.handleHttpTaskResult("<html>down</html>");
		assertNull(activity.getListAdapter());
		activity.handleHttpTaskResult("{\"error\":\"no pets\"}");
		assertEquals(listed, activity.getListAdapter().getCount());
	}

	@Test
	public void withTheServerDownTheSpinnerGoesAndNothingIsListed() throws Exception {
		HomeScreenHost.standIns();
		// Stops the shared server; the finally block starts a new one on the port of SERVER_URL so
		// later tests still reach it, and the sleep gives the failing request time to end.
		HomeScreenHost.ranking.stop();
		try {
			RankingActivity activity = open("uuid-y", "Y", "1", "1", "ES");
			Thread.sleep(500);
			assertNull(await(activity));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			HomeScreenHost.ranking = new RankingServer(Uri.parse(RankingActivity.SERVER_URL).getPort());
			HomeScreenHost.ranking.start();
		}
	}

	@Test
	public void theBannerFollowsTheConnectivity() throws Exception {
		Activity activity = open("uuid-z", "Z", "1", "1", "ES");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		View banner = activity.findViewById(R.id.noConnectionLayout);
		assertEquals(View.GONE, banner.getVisibility());
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Dropping the active network and broadcasting the change shows the no-connection banner;
		// restoring the saved network hides it again.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());
	}
}
