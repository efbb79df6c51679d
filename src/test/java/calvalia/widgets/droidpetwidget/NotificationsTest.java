/*
 * Checks when a pet's loop asks PetNotificationsService to notify, and what the service then
 * posts. Each test places a pet named Rex through HomeScreenHost and forces its first evolution.
 * tick does not sleep here, because only run turns on realTime. loop sets the pet's needs, runs
 * one loop alarm directly, and returns the single service intent that loop started, if any.
 */
package calvalia.widgets.droidpetwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import calvalia.widgets.droidpetwidget.notifications.PetNotificationsService;

/** While notifications are on, a pet that needs its owner notifies. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	final HomeScreenHost host = new HomeScreenHost();
	Pet pet;

	@Before
	public void hatch() throws Exception {
		pet = host.place(TamagotchiWidgetProvider.class, "Rex", "green");
		// Both times are in the past, so the next tick runs the loop and the evolution, which the
		// assert checks as state "1".
		pet.nextLoopAlarmMillis = pet.nextEvolutionTime = System.currentTimeMillis() - 1;
		host.tick(1);
		assertEquals("1", pet.state);
	}

	/** One loop with no random shit or illness; the notification it asks for, if any. */
	Intent loop(int food, boolean ill, int happiness, int energy) {
		pet.food = food;
		pet.happiness = happiness;
		pet.energy = energy;
		if (ill) pet.putIll();
		pet.getAnimationsController().setScene("row");
		// The loop runs directly, not through the looper, so the intent it starts stays queued for
		// the next lines to read.
		pet.manageLoopAlarm();
		Intent notification = shadowOf(host.app).getNextStartedService();
		// A loop may start at most one notification intent.
		assertNull(shadowOf(host.app).getNextStartedService());
		return notification;
	}

	List<Notification> posted() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	String text(Notification notification, int id) {
		return ((TextView) notification.contentView.apply(host.app, new FrameLayout(host.app)).findViewById(id)).getText().toString();
	}

	@Test
	public void aStarvingPetNotifiesWithItsNameAndMessage() throws Exception {
		pet.food = 1;
		pet.getAnimationsController().setScene("row");
		// The loop alarm is due now. The tick lets UpdateService run it, and deliver hands the
		// resulting intent to PetNotificationsService.
		pet.nextLoopAlarmMillis = System.currentTimeMillis() - 1;
		host.tick(1);
		// Checks every 100 ms, for up to about ten seconds, until the first notification is
		// posted.
		for (int i = 0; i < 100 && posted().isEmpty(); i++) {
			Thread.sleep(100);
		}
		Notification notification = posted().get(0);
		assertEquals("notification_icon_bar_droidan", host.res.getResourceEntryName(notification.icon));
		assertEquals("Rex says:", text(notification, R.id.notification_title));
		assertEquals("I'm starving! Feed me, please.", text(notification, R.id.notification_text));
	}

	@Test
	public void oneKindALoopInOrderStarvingIllSadTired() {
		// Starving wins over illness when both hold.
		Intent starving = loop(1, true, 5, 5);
		assertEquals(PetNotificationsService.STARVING_NOTIFICATION_TYPE, starving.getIntExtra("notificationType", -1));
		assertEquals("Rex", starving.getStringExtra("petName"));
		assertEquals("droidan", starving.getStringExtra("petType"));
		assertEquals("1", starving.getStringExtra("petState"));
		// With food restored, illness comes next.
		assertEquals(PetNotificationsService.ILL_NOTIFICATION_TYPE, loop(5, true, 5, 5).getIntExtra("notificationType", -1));
		pet.getAnimationsController().setScene("idle_1");
		// The scene reset and the cure clear the illness before the sad and tired cases.
		pet.cure();
		// Happiness 0 with energy 1 notifies as sad, so sadness is checked before tiredness.
		assertEquals(PetNotificationsService.SAD_NOTIFICATION_TYPE, loop(5, false, 0, 1).getIntExtra("notificationType", -1));
		assertEquals(PetNotificationsService.TIRED_NOTIFICATION_TYPE, loop(5, false, 5, 1).getIntExtra("notificationType", -1));
		// With every need met, no notification is asked for.
		assertNull(loop(5, false, 5, 5));
	}

	@Test
	public void offOrDeadThePetIsSilent() {
		// With notifications off the loop still runs but starts no service.
		pet.useNotifications = false;
		assertNull(loop(0, false, 5, 5));
		pet.useNotifications = true;
		// the silent loop was the first of the 31 bad loops that kill the pet
		for (int i = 0; i < 29; i++) {
			assertTrue(loop(0, false, 5, 5) != null);
		}
		// The last loop kills the pet, and that loop asks for no notification.
		assertNull(loop(0, false, 5, 5));
		assertEquals("dead", pet.getAnimationsController().getScene());
	}

	@Test
	public void eachKindHasItsMessage() {
		// The service is called directly. Kinds 0 to 4 each post one notification, so each kind is
		// also its index in the posted list.
		PetNotificationsService service = Robolectric.buildService(PetNotificationsService.class).create().get();
		String[] messages = { "I'm starving! Feed me, please.", "I feel ill… I need my medicine.", "I'm sad. Come and play with me!",
				"I'm so tired… Turn off the light.", "Come and see me!" };
		for (int kind = 0; kind < messages.length; kind++) {
			service.showPetNotification(kind, "Rex", "droidan", "3b");
			assertEquals(messages[kind], text(posted().get(kind), R.id.notification_text));
		}
	}
}
