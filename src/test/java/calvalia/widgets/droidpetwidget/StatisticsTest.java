/*
 * Checks the statistics screen and the screens it opens. Setup places a pet whose name holds
 * double quotes, fixes weight, happiness and energy, clicks the widget's statistics button in the
 * view the shadow widget manager holds, and delivers the queued intent, so each test starts with
 * host.screen() on that screen.
 */
package calvalia.widgets.droidpetwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calvalia.widgets.droidpetwidget.instructions.AboutUsActivity;

/** The statistics screen from the widget's statistics button. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	final HomeScreenHost host = new HomeScreenHost();
	Pet pet;

	@Before
	public void open() throws Exception {
		// The quotes check that the name reaches the views and the post caption unchanged.
		pet = host.place(TamagotchiWidgetProvider.class, "Rex \"the\" dog", "green");
		pet.weight = 12;
		pet.happiness = 7;
		pet.energy = 3;
		host.shadowManager.getViewFor(HomeScreenHost.WIDGET_ID).findViewById(R.id.statisticsButton).performClick();
		host.deliver();
	}

	String text(int id) {
		return ((TextView) host.screen().findViewById(id)).getText().toString();
	}

	@Test
	public void theScreenShowsNameAgeWeightBarsAndNextEvolution() {
		assertTrue(host.screen() instanceof StatisticsActivity);
		assertEquals("Rex \"the\" dog", text(R.id.statistics_name));
		assertEquals("1", text(R.id.statistics_age));
		assertEquals("12 kg", text(R.id.statistics_weight));
		assertEquals(7, ((ProgressBar) host.screen().findViewById(R.id.statistics_happiness)).getProgress());
		assertEquals(3, ((ProgressBar) host.screen().findViewById(R.id.statistics_energy)).getProgress());
		// A freshly placed pet is under a day from its next evolution.
		assertEquals("Next evolution in < 1 days", text(R.id.evolution_tree_button));
	}

	@Test
	public void theEvolutionTreeShowsEachStateAndBothAdultBranches() {
		// Each row is state, goodBranch and expected picture; 4b appears twice, so goodBranch
		// chooses between its two pictures, while 3a and 3b carry the branch that leads to them.
		String[][] cases = { { "0", "false", "evolution_tree_0" }, { "1", "false", "evolution_tree_1" },
				{ "2", "false", "evolution_tree_2" }, { "3a", "true", "evolution_tree_3a" }, { "3b", "false", "evolution_tree_3b" },
				{ "4a", "true", "evolution_tree_4a" }, { "4b", "true", "evolution_tree_4b_good" },
				{ "4b", "false", "evolution_tree_4b_bad" }, { "4c", "false", "evolution_tree_4c" } };
		for (String[] c : cases) {
			pet.state = c[0];
			pet.goodBranch = Boolean.parseBoolean(c[1]);
			host.click("evolution_tree_button");
			assertTrue(host.screen() instanceof EvolutionTreeActivity);
			assertEquals(c[2], host.drawable((ImageView) host.screen().findViewById(R.id.evolution_tree_img)));
			// Goes back to the statistics screen so the next click finds its button there.
			host.screen().onBackPressed();
			host.deliver();
		}
	}

	@Test
	public void theMenuOpensAboutUs() {
		shadowOf(host.screen()).clickMenuItem(R.id.about_us_menu);
		host.deliver();
		assertTrue(host.screen() instanceof AboutUsActivity);
	}

	@Test
	public void afterLoginThePostPutsThePetsAttachmentOnTheWall() throws Exception {
		// Keeps the post button of the first statistics screen, then reopens the screen; that old
		// button stays disabled after login, so login enables only the screen now showing.
		View closedPost = host.screen().findViewById(R.id.postButton);
		host.screen().onBackPressed();
		host.deliver();
		host.shadowManager.getViewFor(HomeScreenHost.WIDGET_ID).findViewById(R.id.statisticsButton).performClick();
		host.deliver();
		assertFalse(host.screen().findViewById(R.id.postButton).isEnabled());
		assertEquals("Log in", ((TextView) host.screen().findViewById(R.id.login)).getText().toString());
		// Login toggles: this click logs in, and the later click on the same button logs out
		// again.
		host.click("login");
		assertTrue(host.screen().findViewById(R.id.postButton).isEnabled());
		assertEquals("Log out", ((TextView) host.screen().findViewById(R.id.login)).getText().toString());
		assertFalse(closedPost.isEnabled());
		JSONObject attachment = host.postedAttachment("postButton");
		assertEquals("My pet 'Rex \"the\" dog' statistics", attachment.getString("caption"));
		assertTrue(attachment.getString("description").contains("Weight 12kg, Happiness 7/10"));
		host.click("login");
		assertFalse(host.screen().findViewById(R.id.postButton).isEnabled());
	}
}
