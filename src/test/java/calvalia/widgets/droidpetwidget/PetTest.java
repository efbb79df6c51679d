/*
 * Drives one placed pet by setting its public fields and calling manageLoopAlarm, or host.tick for
 * the timed path, then checks its state, stats, scene and strings. grow forces one evolution per
 * expected state, and stats fixes the traits that pick the branch, so tests grow to "1" first and
 * set stats before each later grow.
 */
package calvalia.widgets.droidpetwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pet's life over time, through the service's loop and Pet's rules. */
@RunWith(RobolectricTestRunner.class)
public class PetTest {
	/**
	 * 86,400,000 ms; the long literal keeps products such as 25 * DAY (2,160,000,000) from
	 * overflowing int.
	 */
	static final long DAY = 1000L * 60 * 60 * 24;
	final HomeScreenHost host = new HomeScreenHost();
	Pet pet;

	@Before
	public void place() throws Exception {
		pet = host.place(TamagotchiWidgetProvider.class, "Rex", "green");
	}

	/** One loop with no random shit or illness: those need an idle or angry scene. */
	void loop() {
		pet.getAnimationsController().setScene("row");
		pet.manageLoopAlarm();
	}

	/**
	 * Backdates nextEvolutionTime by 1 ms so evolution is due, and fills food and energy, as a
	 * hungry pet does not evolve; one loop runs per expected state.
	 */
	void grow(String... states) {
		for (String state : states) {
			pet.nextEvolutionTime = System.currentTimeMillis() - 1;
			pet.food = pet.energy = 10;
			loop();
			assertEquals(state, pet.state);
		}
	}

	/**
	 * evilness takes what good leaves of 10: stats(2, 10) is a light, fully good pet, and
	 * stats(200, 0) a heavy, fully evil one.
	 */
	void stats(int weight, int good) {
		pet.weight = weight;
		pet.happiness = pet.intelligence = pet.strength = good;
		pet.evilness = 10 - good;
	}

	@Test
	public void missedLoopsAreCaughtUpAfterAGap() throws Exception {
		grow("1");
		pet.food = pet.energy = 10;
		pet.getAnimationsController().setScene("row");
		// Puts the alarm 2.5 loop delays in the past; the tick must run the missed loops, taking
		// food and energy from 10 to 7, and then schedule the next alarm after now.
		pet.nextLoopAlarmMillis = System.currentTimeMillis() - (long) (2.5 * pet.getProperLoopDelay());
		host.tick(1);
		assertEquals(7, pet.food);
		assertEquals(7, pet.energy);
		assertTrue(pet.nextLoopAlarmMillis > System.currentTimeMillis());
	}

	@Test
	public void asleepThePetRegainsEnergyAndHungryItDoesNotEvolve() {
		grow("1");
		pet.getAnimationsController().setScene("idle_1");
		pet.sleep();
		pet.energy = 2;
		pet.nextEvolutionTime = System.currentTimeMillis() - 1;
		pet.manageLoopAlarm();
		assertEquals(4, pet.energy);
		assertEquals("1", pet.state);
		pet.wake();
		pet.food = 2;
		loop();
		assertEquals("1", pet.state);
	}

	@Test
	public void thirtyOneBadLoopsKillThePetOnceAndOneGoodLoopResetsTheCount() throws Exception {
		grow("1");
		for (int i = 0; i < 30; i++) {
			pet.food = 0;
			loop();
		}
		// A fed loop resets the bad-loop count, so the 30 bad loops on each side of it never add
		// up.
		pet.food = pet.energy = 10;
		loop();
		for (int i = 0; i < 30; i++) {
			pet.food = 0;
			loop();
		}
		assertEquals("row", pet.getAnimationsController().getScene());
		pet.food = 0;
		loop();
		assertEquals("dead", pet.getAnimationsController().getScene());
		assertFalse(pet.isIdleOrAngry());
		assertEquals("1", pet.getAgeString());
		long died = pet.deadTime;
		// Lets the clock move on, so recording the death a second time would change deadTime.
		Thread.sleep(2);
		pet.manageLoopAlarm();
		assertEquals(died, pet.deadTime);
	}

	@Test
	public void aFiniteSceneWhoseFollowUpWasNeverBuiltEndsWithNoFrame() {
		AnimationsController scenes = pet.getAnimationsController();
		scenes.setScene("row", 1, "idle_oldie");
		scenes.getNextDrawable();
		scenes.getNextDrawable();
		assertEquals(-1, scenes.getNextDrawable());
	}

	@Test
	public void theGoodBranchLeadsTo3aAnd4a() {
		grow("1", "2");
		stats(2, 10);
		grow("3a");
		assertTrue(pet.goodBranch);
		stats(2, 10);
		grow("4a");
		long left = pet.nextEvolutionTime - System.currentTimeMillis();
		assertTrue(left > 24 * DAY && left <= 25 * DAY);
		assertEquals("< 25", pet.getNextEvolutionTimeString());
		grow("4a");
		assertEquals("no more evolution", pet.getNextEvolutionTimeString());
	}

	@Test
	public void theBadBranchLeadsTo3bAnd4cAndAMixedTeenTo4b() {
		grow("1", "2");
		stats(200, 0);
		grow("3b");
		assertFalse(pet.goodBranch);
		stats(200, 0);
		grow("4c");
		pet.state = "3a";
		stats(200, 0);
		grow("4b");
		pet.state = "3b";
		stats(2, 10);
		grow("4b");
	}
}
