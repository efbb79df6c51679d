/*
 * Checks the tabs screen for a widget: openTabs launches TabsActivity with the widget id and the
 * tab to select, and specs and tab read back the tab list and each tab's content intent from
 * Robolectric's TabHost shadow. Pets live in UpdateService's static petsHashMap, so tests add or
 * clear entries there to set up widgets with and without a pet.
 */
package calvalia.widgets.droidpetwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TabHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import calvalia.widgets.droidpetwidget.instructions.AboutUsActivity;

/** The tabs screen from the widget's statistics button, and the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	final HomeScreenHost host = new HomeScreenHost();

	@Before
	public void place() throws Exception {
		host.place(TamagotchiWidgetProvider.class, "Rex", "green");
	}

	void openTabs(int widgetId, int tab) {
		host.open(new Intent(host.app, TabsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
				.putExtra("selected_tab_index", tab));
	}

	List<TabHost.TabSpec> specs(TabsActivity tabs) {
		// tabSpecs is a private field of the shadow, read by reflection; its order is the tab
		// order.
		return ReflectionHelpers.getField(shadowOf(tabs.getTabHost()), "tabSpecs");
	}

	Intent tab(TabsActivity tabs, int i) {
		return shadowOf(specs(tabs).get(i)).getContentAsIntent();
	}

	@Test
	public void theStatisticsButtonOpensTheFourTabsForItsWidget() {
		host.shadowManager.getViewFor(HomeScreenHost.WIDGET_ID).findViewById(R.id.statisticsButton).performClick();
		host.deliver();
		TabsActivity tabs = (TabsActivity) host.tabs();
		assertEquals(4, specs(tabs).size());
		assertEquals("Ranking", shadowOf(specs(tabs).get(2)).getIndicatorLabel());
		assertTrue(host.screen() instanceof StatisticsActivity);
		Intent ranking = tab(tabs, 2);
		// The ranking tab's intent carries the pet's data as strings, such as happiness "5", with
		// notifications on by default; the settings tab gets the widget id instead.
		assertEquals("Rex", ranking.getStringExtra("name"));
		assertEquals("droidan", ranking.getStringExtra("type"));
		assertEquals("5", ranking.getStringExtra("happiness"));
		assertEquals("US", ranking.getStringExtra("country"));
		assertTrue(ranking.getBooleanExtra("use_notifications", false));
		assertEquals(HomeScreenHost.WIDGET_ID, tab(tabs, 3).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void theSelectedTabOpensAndTheUuidIsKeptAcrossLaunches() {
		openTabs(HomeScreenHost.WIDGET_ID, 2);
		TabsActivity first = (TabsActivity) host.tabs();
		assertEquals(2, first.getTabHost().getCurrentTab());
		openTabs(HomeScreenHost.WIDGET_ID, 0);
		// A UUID in its standard text form is 36 characters (32 hex digits and 4 hyphens); the
		// second launch must hand the ranking tab the same one, not a new one.
		String uuid = tab(first, 2).getStringExtra("uuid");
		assertEquals(36, uuid.length());
		assertEquals(uuid, tab((TabsActivity) host.tabs(), 2).getStringExtra("uuid"));
	}

	@Test
	public void withoutAPetThereIsNoRankingTabAndTheOtherTabsStay() {
		// Widget 7 has no pet: the ranking tab is left out, so Settings moves to index 2, and the
		// screen must stay open.
		openTabs(7, 2);
		TabsActivity tabs = (TabsActivity) host.tabs();
		assertEquals(3, specs(tabs).size());
		assertEquals("Settings", shadowOf(specs(tabs).get(2)).getIndicatorLabel());
		assertFalse(tabs.isFinishing());
		host.click("use_notifications_checkbox");
		// Reading with a default of true shows that the click wrote false for widget 7.
		assertFalse(host.app.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("use_notifications_7", true));
	}

	@Test
	public void eachSettingsScreenChangesItsOwnWidget() {
		// A second pet at id 2 gives two settings screens at once; a click on the first must
		// change only the first widget's pet.
		UpdateService.petsHashMap.put(2, new Pet(host.app, "droidan", 2));
		openTabs(HomeScreenHost.WIDGET_ID, 3);
		Activity first = host.screen();
		openTabs(2, 3);
		first.findViewById(R.id.use_notifications_checkbox).performClick();
		assertFalse(UpdateService.petsHashMap.get(HomeScreenHost.WIDGET_ID).useNotifications);
		assertTrue(UpdateService.petsHashMap.get(2).useNotifications);
	}

	@Test
	public void theNotificationsSettingIsKeptAcrossAResume() {
		openTabs(HomeScreenHost.WIDGET_ID, 3);
		CheckBox notifications = (CheckBox) host.screen().findViewById(R.id.use_notifications_checkbox);
		assertTrue(notifications.isChecked());
		host.click("use_notifications_checkbox");
		assertFalse(UpdateService.petsHashMap.get(HomeScreenHost.WIDGET_ID).useNotifications);

		// Emptying the map and calling onStartCommand with a null intent, as on a service restart,
		// rebuilds the pets from the preferences, and the setting must come back.
		UpdateService.petsHashMap.clear();
		host.service.get().onStartCommand(null, 0, 99);
		host.deliver();
		assertFalse(UpdateService.petsHashMap.get(HomeScreenHost.WIDGET_ID).useNotifications);
		openTabs(HomeScreenHost.WIDGET_ID, 3);
		assertFalse(((CheckBox) host.screen().findViewById(R.id.use_notifications_checkbox)).isChecked());
	}

	@Test
	public void rateContactAndAboutUsLeaveTheApp() {
		openTabs(HomeScreenHost.WIDGET_ID, 3);
		host.click("rate_this_app_button");
		host.click("contact_us_button");
		// host.outside records intents that leave the app, in order: the store page from rate,
		// then an email chooser from contact.
		assertEquals("android.intent.action.VIEW market://details?id=calvalia.widgets.droidpetwidget", host.outside.get(0));
		assertTrue(host.outside.get(1).startsWith("chooser \"Send email\" for android.intent.action.SENDTO mailto:contact@"));
		host.click("about_us_button");
		assertTrue(host.screen() instanceof AboutUsActivity);
	}
}
