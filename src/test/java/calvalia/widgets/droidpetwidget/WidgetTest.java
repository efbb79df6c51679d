/*
 * Checks the placed widget as a user sees it: widget finds a view in the rendering the shadow
 * widget manager holds, image names its drawable, and tap clicks a view and delivers the queued
 * work. hatched places a pet and runs one tick with the loop alarm and evolution both due, so the
 * egg reaches state "1" before the buttons matter. Later tests rebuild pets from preferences and
 * check that pets and their views come back.
 */
package calvalia.widgets.droidpetwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Placing and configuring the widget, its buttons, and the service's restart. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	final HomeScreenHost host = new HomeScreenHost();

	View widget(int id) {
		return host.shadowManager.getViewFor(HomeScreenHost.WIDGET_ID).findViewById(id);
	}

	String image(int id) {
		return host.drawable((ImageView) widget(id));
	}

	/**
	 * deliver runs what the click queued before the test checks the pet.
	 */
	void tap(int id) {
		widget(id).performClick();
		host.deliver();
	}

	Pet hatched() throws Exception {
		Pet pet = host.place(TamagotchiWidgetProvider.class, "Rex", "green");
		// Both times are set 1 ms in the past, so the single tick runs a loop and the egg evolves.
		pet.nextLoopAlarmMillis = pet.nextEvolutionTime = System.currentTimeMillis() - 1;
		host.tick(1);
		assertEquals("1", pet.state);
		return pet;
	}

	@Test
	public void eachSizeIsConfiguredWithNameBackgroundAgeAndTheEgg() throws Exception {
		// One row per widget size: provider, name, chosen background and the drawable it must
		// show; the empty name checks that a blank name is shown blank.
		Object[][] cases = { { TamagotchiWidgetProvider.class, "Rex", "blue", "background_blue" },
				{ TamagotchiWidgetProviderBig.class, "Luna", "motherboard", "background_motherboard" },
				{ TamagotchiWidgetProviderHuge.class, "", "grass", "background_grass" } };
		for (Object[] c : cases) {
			host.place((Class<?>) c[0], (String) c[1], (String) c[2]);
			assertEquals(c[1], ((TextView) widget(R.id.petNameTextView)).getText().toString());
			assertEquals("1", ((TextView) widget(R.id.calendarTextView)).getText().toString());
			assertEquals(c[3], image(R.id.mainBackgroundImage));
			assertTrue(image(R.id.mainImageView).startsWith("droidan_0_idle_"));
		}
	}

	@Test
	public void theEggIgnoresInputUntilItHatches() throws Exception {
		Pet pet = host.place(TamagotchiWidgetProvider.class, "Rex", "green");
		tap(R.id.feedButton);
		tap(R.id.fatFoodButton);
		// Both taps are ignored while an egg, so weight stays at its starting 2; once hatched, fat
		// food adds 5 weight (2 to 7) and 3 food (0 to 3).
		assertEquals(2, pet.weight);
		pet.nextLoopAlarmMillis = pet.nextEvolutionTime = System.currentTimeMillis() - 1;
		host.tick(1);
		assertEquals("1", pet.state);
		assertEquals(0, pet.food);
		tap(R.id.fatFoodButton);
		assertEquals(7, pet.weight);
		assertEquals(3, pet.food);
	}

	@Test
	public void buttonsDriveThePet() throws Exception {
		Pet pet = hatched();
		tap(R.id.feedButton);
		assertEquals(View.VISIBLE, widget(R.id.feedButtonsLayout).getVisibility());
		assertEquals(View.GONE, widget(R.id.mainButtonsLayout).getVisibility());
		tap(R.id.feedBackButton);
		assertEquals(View.VISIBLE, widget(R.id.mainButtonsLayout).getVisibility());

		// The light button puts the pet to sleep and shows light_icon; tapped again it wakes and
		// shows light_on_icon.
		tap(R.id.lightButton);
		assertTrue(pet.isAsleep());
		assertEquals("light_icon", image(R.id.lightButton));
		tap(R.id.lightButton);
		assertEquals("light_on_icon", image(R.id.lightButton));

		pet.putIll();
		assertEquals(View.VISIBLE, widget(R.id.illnessLayout).getVisibility());
		tap(R.id.drugsButton);
		assertEquals(View.GONE, widget(R.id.illnessLayout).getVisibility());
		assertEquals("medicine", pet.getAnimationsController().getScene());

		// Each education tap starts from the idle_1 scene, replacing the scene the previous action
		// left; food and energy are filled before training.
		pet.getAnimationsController().setScene("idle_1");
		tap(R.id.educationButton);
		assertEquals(View.VISIBLE, widget(R.id.educationButtonsLayout).getVisibility());
		pet.energy = 10;
		pet.food = 10;
		tap(R.id.physicTrainingButton);
		assertEquals(1, pet.strength);
		pet.getAnimationsController().setScene("idle_1");
		tap(R.id.mentalTrainingButton);
		assertEquals(1, pet.intelligence);
		pet.getAnimationsController().setScene("idle_1");
		tap(R.id.cuddleButton);
		// Cuddling leaves evilness at 5, and rowing then takes it down by 2 to 3.
		assertEquals(5, pet.evilness);
		pet.getAnimationsController().setScene("idle_1");
		tap(R.id.rowButton);
		assertEquals(3, pet.evilness);
		tap(R.id.educationBackButton);
		assertEquals(View.GONE, widget(R.id.educationButtonsLayout).getVisibility());
	}

	@Test
	public void foodIsRefusedWhenFullOrTooSpoiledAndBathClearsTheShit() throws Exception {
		Pet pet = hatched();
		// At evilness 8 healthy and medium food are both refused with say_no_1; at 5 healthy food
		// is eaten and raises evilness by 1 to 6.
		pet.evilness = 8;
		tap(R.id.healthyFoodButton);
		assertEquals("say_no_1", pet.getAnimationsController().getScene());
		pet.getAnimationsController().setScene("idle_1");
		tap(R.id.mediumFoodButton);
		assertEquals("say_no_1", pet.getAnimationsController().getScene());
		pet.evilness = 5;
		pet.getAnimationsController().setScene("idle_1");
		tap(R.id.healthyFoodButton);
		assertEquals("eathealthy_1", pet.getAnimationsController().getScene());
		assertEquals(6, pet.evilness);

		// resume reads the shit level stored under PREF_SHIT_LEVEL_KEY plus the widget id, so
		// level 2 shows shit_2 until the bath clears it.
		host.app.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(Utils.PREF_SHIT_LEVEL_KEY + HomeScreenHost.WIDGET_ID, 2).commit();
		pet.resume();
		assertEquals("shit_2", image(R.id.backgroundImageView));
		tap(R.id.bathButton);
		assertEquals("transparent", image(R.id.backgroundImageView));
	}

	@Test
	public void theEvolveActionWalksTheChain() throws Exception {
		Pet pet = hatched();
		// Each EVOLVE_BUTTON_CLICKED start moves one step without waiting for nextEvolutionTime: 1
		// to 2, 2 to 3a, 3a to 4b for this pet's stats.
		for (String next : new String[] { "2", "3a", "4b" }) {
			host.app.startService(new Intent(host.app, UpdateService.class).setAction(UpdateService.EVOLVE_BUTTON_CLICKED)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, HomeScreenHost.WIDGET_ID));
			host.deliver();
			assertEquals(next, pet.state);
		}
	}

	@Test
	public void aRestartedServiceRebuildsEveryPetFromThePreferences() throws Exception {
		Pet pet = hatched();
		pet.weight = 42;
		pet.putIll();
		tap(R.id.lightButton);
		host.app.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt(Utils.PREF_SHIT_LEVEL_KEY + HomeScreenHost.WIDGET_ID, 3).commit();
		// A blank layout replaces the widget's views and the service's static maps and looping
		// flag are cleared, so the checks after the restart pass only if the pet is rebuilt from
		// the preferences and redraws the widget.
		host.manager.updateAppWidget(HomeScreenHost.WIDGET_ID, new android.widget.RemoteViews(host.app.getPackageName(),
				R.layout.tamagotchi_appwidget));
		UpdateService.petsHashMap.clear();
		UpdateService.resumedHashMap.clear();
		UpdateService.isLooping = false;

		host.service.get().onStartCommand(null, 0, 99);
		host.tick(1);
		Pet resumed = UpdateService.petsHashMap.get(HomeScreenHost.WIDGET_ID);
		assertTrue(resumed != pet);
		assertEquals("1", resumed.state);
		assertEquals(42, resumed.weight);
		assertTrue(resumed.isIll() && resumed.isAsleep());
		assertEquals("sleep", resumed.getAnimationsController().getScene());
		assertEquals(View.VISIBLE, widget(R.id.illnessLayout).getVisibility());
		assertEquals("light_icon", image(R.id.lightButton));
		assertEquals("shit_3", image(R.id.backgroundImageView));
	}

	@Test
	public void theSystemsUpdateAtBootResumesThePet() throws Exception {
		Pet pet = hatched();
		pet.weight = 30;
		pet.putIll();
		UpdateService.petsHashMap.clear();
		// The system's update broadcast for the big provider, listing the widget id, must rebuild
		// the missing pet with its weight.
		host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(host.app, TamagotchiWidgetProviderBig.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { HomeScreenHost.WIDGET_ID }));
		host.deliver();
		assertEquals(30, UpdateService.petsHashMap.get(HomeScreenHost.WIDGET_ID).weight);
	}
}
