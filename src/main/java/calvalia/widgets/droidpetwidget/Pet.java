/*
 * Models the virtual pet shown by one home-screen widget instance, identified by appWidgetId: its
 * stats, its life stage in `state`, and absolute times for the next tick and the next evolution.
 * The constructor starts a new pet at stage "0". manageLoopAlarm is the periodic tick: it decays
 * stats, may add dirt or illness, counts dying ticks, asks PetNotificationsService for a
 * notification, evolves when due and records the next tick time. User actions such as eat, cure or
 * bath only act while isIdleOrAngry holds. Every change is written through saveStats to
 * SharedPreferences keys suffixed with the widget id, and resume reads them back and redraws the
 * widget's overlays.
 */
package calvalia.widgets.droidpetwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import calvalia.widgets.droidpetwidget.notifications.PetNotificationsService;

public class Pet {
	
	public static final String EVOLUTION_ACTION = "evolutionAction";
	public static final String LOOP_ALARM_ACTION = "loopAlarmAction";
	
	/**
	 * Tick spacing per stage, in milliseconds: 30 s for stage "0", 30 min, 90 min, 3 h and 6 h for
	 * the later stages.
	 */
	private final static int EGG_ALARM_LOOP_DELAY = 1000*30;
	private final static int GRUB_ALARM_LOOP_DELAY = 1000*60*30;
	private final static int CHILD_ALARM_LOOP_DELAY = 1000*60*90;
	private final static int TEEN_ALARM_LOOP_DELAY = 1000*60*60*3;
	private final static int ADULT_ALARM_LOOP_DELAY = 1000*60*60*6;
	
	/**
	 * One second shorter than the 30 s stage "0" tick, so a tick made at the recorded loop time
	 * finds this evolution already due.
	 */
	private static final long EGG_EVOLUTION_DELAY = 1000*29;
	private static final long GRUB_EVOLUTION_DELAY = 1000*60*60*3;
	private static final long CHILD_EVOLUTION_DELAY = 1000*60*60*24*2;
	/**
	 * The L literal keeps the product in long; 25 days is 2,160,000,000 ms, which is above the int
	 * maximum of 2,147,483,647.
	 */
	private static final long TEEN_EVOLUTION_DELAY = 1000L*60*60*24*7;
	private static final long ADULT_EVOLUTION_DELAY = 1000L*60*60*24*25;
	
	private static final int NUM_LOOPS_UNTIL_DEAD = 30;
	
	private static final double CHILD_ESTIMATED_WEIGHT = 54.4;
	private static final double TEEN_ESTIMATED_WEIGHT = 95.2;
	
	public long creationTime;
	public long deadTime = 0;
	/**
	 * Absolute wall-clock milliseconds; -1 means no further evolution and makes manageLoopAlarm
	 * skip its evolution block.
	 */
	public long nextEvolutionTime;
	public int alarmLoopDelay = 15;
	/**
	 * Absolute time of the next tick in milliseconds, or -1 after stopLoopAlarm; the constructor
	 * and resume replace this initializer.
	 */
	public long nextLoopAlarmMillis = alarmLoopDelay;
	private long nextLoopManagemenTime;
	private PendingIntent evolutionPendingIntent; 
	private PendingIntent loopAlarmPendingIntent; 
	private Intent evolutionIntent;
	private Intent loopAlarmIntent;
	private Context context;
	private int appWidgetId;
	
	/**
	 * manageLoopAlarm evolves a due pet only when food and energy are both at least these values.
	 */
	private static final int evolutionFoodNeeded = 3;
	private static final int evolutionEnergyNeeded = 3;
	/**
	 * Lower bound for weight in manageStatsLimits; weight has no upper bound.
	 */
	private int minWeight = 2;
	
	/**
	 * Per-action deltas applied by workPhysic, workMental, row, cuddle, the tick and sleeping.
	 */
	private int foodConsumedWorkingPhysics = 1;
	private int energyConsumedWorkingPhysics = 1;
	private int weightConsumedWorkingPhysics = 1;
	private int strengthGainedWorkingPhysics = 1;
	private int intelligenceGainedWorkingMental = 1;
	private int energyConsumedWorkingMental = 1;
	
	private int evilnessConsumedWithRow = 2;
	private int happinessConsumedWithRow = 1;
	private int evilnessGainedWithCuddle = 1;
	private int happinessGainedWithCuddle = 2;
	
	private int foodConsumed = 1;
	private int energyConsumed = 1;
	
	private int energyGainedSleeping = 2;
	
	public boolean goodBranch = false;
	/**
	 * Set in the settings tab, which also stores it as "use_notifications_<widgetId>".
	 */
	public boolean useNotifications = true;
			
	public int age = 0;
	public int weight = 2;
	public int happiness = 5;
	public int intelligence = 0;
	public int food = 5;
	public int energy = 5;
	public int strength = 0;
	public int evilness = 4;
	/**
	 * Consecutive ticks with food 0, energy 0 or illness. saveStats does not store it, so each new
	 * Pet object starts counting from 0.
	 */
	private int numLoopsDying = 0;
	
	/**
	 * True only until the first manageLoopAlarm call on this object; it stops that first tick from
	 * replacing the scene. resume does not touch it.
	 */
	private Boolean firstLoopManaged = true;
	
	private boolean asleep = false;
	private boolean ill = false;
	private boolean dead = false;
	/**
	 * Ranges 0 to 3: the tick raises it, bath resets it, and it drives both happiness loss and
	 * illness odds.
	 */
	private int shitLevel = 0;
	
	public final static double probIllness = 0.1; // Probabilidad de una enfermedad cada loop. Esta variará si hay mierda acumulada.
	public final static double probShit = 0.2; // Probabilidad de echar cagada cada loop.
	
	/**
	 * Values tested in this class: "0", "1", "2", "3a", "3b", "4a", "4b", "4c" and "oldie".
	 */
	public String state = "0";
	public String type;
	
	private AnimationsController animationsController;
	
	/**
	 * Nothing is written to SharedPreferences here; the first saveStats call comes from a later
	 * action or tick.
	 */
	public Pet(Context context, String type, int appWidgetId) {
		this.type = type;
		this.context = context;
		animationsController = new AnimationsController(this.context, this.type);
		animationsController.setScene("idle_" + this.state);
		this.appWidgetId = appWidgetId;
		
		Calendar cal = Calendar.getInstance();
		this.creationTime = cal.getTimeInMillis();
		
		startLoopAlarm(EGG_ALARM_LOOP_DELAY);
		setNextEvolutionDelay(EGG_EVOLUTION_DELAY);
	}
	
	public Context getContext() {
		return this.context;
	}
	
	public AnimationsController getAnimationsController() {
		return this.animationsController;
	}
	
	/**
	 * Age in days counts the current day: 36 hours gives 129,600,000 / 86,400,000 = 1, plus 1 = 2.
	 * A dead pet's age is frozen at deadTime, and more than 99 days shows "-".
	 */
	public String getAgeString() {
		Calendar cal = Calendar.getInstance();
		Long nowMillis = cal.getTimeInMillis();
		
		Long millisElapsed;
		
		if (!this.dead) {
			millisElapsed = nowMillis-this.creationTime;
		}
		else {
			millisElapsed = this.deadTime - this.creationTime;
		}
		
		Long days = millisElapsed/(1000*60*60*24)+1;
		if (days<0) days = Long.parseLong("0");
		String ageFormatted = Long.toString(days);
		if (days>99) ageFormatted = "-";
		
		return ageFormatted;
	}
	
	/**
	 * Shows an upper bound in days. With 30 hours left, 108,000,000 / 86,400,000 = 1 and the text
	 * is "< 2". An overdue time is clamped to 0 and shows "< 1".
	 */
	public String getNextEvolutionTimeString() {
		Calendar cal = Calendar.getInstance();
		String nextEvolutionFormatted = "no more evolution";
		
		if (this.nextEvolutionTime==-1) {
			nextEvolutionFormatted = "no more evolution";
		}
		else {
			Long nextEvolutionMillis = this.nextEvolutionTime - cal.getTimeInMillis();
			
			if (nextEvolutionMillis<0) {
				nextEvolutionMillis = Long.parseLong("0");
			}
			Long days = nextEvolutionMillis/(1000*60*60*24);
			nextEvolutionFormatted = "< " + Long.toString(days+1);
		}
		
		return nextEvolutionFormatted;
	}
	
	/**
	 * Reads the same preferences file as saveStats; an unnamed pet gives the empty string.
	 */
	public CharSequence getName() {
		SharedPreferences statsPrefs = context.getSharedPreferences("calvalia.widgets.droidpetwidget.TamagotchiWidgetProvider", Context.MODE_PRIVATE);
		String storedName = statsPrefs.getString("name_"+appWidgetId, "");
		
		return storedName;
	}
	
	/**
	 * After manageStatsLimits the "< 1" tests mean "== 0"; any such stat or illness chooses the
	 * angry variant of the current stage.
	 */
	private String getNextIdle() {
		String nextIdle = "idle_" + this.state;
		
		if (this.ill||this.happiness<1||this.food<1||this.energy<1) {
			nextIdle = "angry_" + this.state;
		}
		
		return nextIdle;
	}
	
	/**
	 * Gate for every user action. It fails for a dead pet, at stage "0", and while any other scene
	 * plays, such as eating or "sleep", so a sleeping pet refuses actions until wake.
	 */
	public Boolean isIdleOrAngry() {
		return (!this.dead&&!this.state.equals("0")&&(this.animationsController.getScene().startsWith("idle")||this.animationsController.getScene().startsWith("angry")) ? true : false);
	}
	
	/**
	 * Only stores the absolute time; no system alarm is set here.
	 */
	private void startLoopAlarm(long delayMillis) {
		Calendar cal = Calendar.getInstance();
		this.nextLoopAlarmMillis = cal.getTimeInMillis() + delayMillis;
	}
	
	public void manageLoopAlarm() {
		// A sleeping pet gains 2 energy, or 4 at stages 3 and 4, and loses food only with
		// probability 0.6; an awake pet loses 1 food and 1 energy.
		if (this.asleep) {
			this.energy+=this.energyGainedSleeping;
			if (this.state.equals("3a")||this.state.equals("3b")||this.state.equals("4a")||this.state.equals("4b")||this.state.equals("4c")) this.energy += this.energyGainedSleeping;
			if (Math.random()>0.4) this.food-=this.foodConsumed;
		}
		else {
			this.energy-=this.energyConsumed;
			this.food-=this.foodConsumed;
		}
		// Each dirt level costs one happiness per tick, illness costs one more, and even a clean
		// healthy pet has a 25% chance to lose one.
		this.happiness-=this.shitLevel;
		if (this.ill) this.happiness--;
		if (this.shitLevel==0&&!ill&&Math.random()<0.25) this.happiness--;
		if (Math.random()<0.25) this.strength--;
		if (Math.random()<0.25) this.intelligence--;
		
		// Dirt appears with probability 0.2 only during an idle or angry scene. At level 3 the
		// level stops rising, but the drawing is still refreshed.
		if (Math.random()<Pet.probShit&&this.state!="0"&&isIdleOrAngry()) {
			if (this.shitLevel<3) {
				this.shitLevel++;
			}
			drawShit(this.shitLevel);
		}
		// Illness odds grow with dirt: 0.1 × (shitLevel + 1), so 0.1 when clean and 0.4 at level
		// 3.
		if (Math.random()<(Pet.probIllness*(this.shitLevel+1))&&this.state!="0"&&isIdleOrAngry()) {
			putIll();
		}
		
		// Clamping runs before the dying test, so a food value driven to -1 counts as 0 here.
		manageStatsLimits();
		
		// A single good tick resets the count, so only an unbroken run of bad ticks kills.
		if (this.food==0||this.ill||this.energy==0) {
			this.numLoopsDying++;
		}
		else {
			this.numLoopsDying = 0;
		}
		
		// The test is strictly greater than, so death needs 31 consecutive bad loops, not 30. A
		// dead pet does not die again, so its death time stays.
		if (this.numLoopsDying>Pet.NUM_LOOPS_UNTIL_DEAD&&!this.dead) {
			die();
			setDeadTime();
		}
		
		// A living pet that needs its owner says so, once a loop at most, while notifications are
		// on: starving first, then ill, sad and tired.
		if (!this.dead&&this.useNotifications) {
			int notificationType = -1;
			if (this.food==0) notificationType = PetNotificationsService.STARVING_NOTIFICATION_TYPE;
			else if (this.ill) notificationType = PetNotificationsService.ILL_NOTIFICATION_TYPE;
			else if (this.happiness==0) notificationType = PetNotificationsService.SAD_NOTIFICATION_TYPE;
			else if (this.energy==0) notificationType = PetNotificationsService.TIRED_NOTIFICATION_TYPE;
			if (notificationType!=-1) {
				Intent notificationIntent = new Intent(this.context, PetNotificationsService.class);
				notificationIntent.putExtra("notificationType", notificationType);
				notificationIntent.putExtra("petName", getName().toString());
				notificationIntent.putExtra("petType", this.type);
				notificationIntent.putExtra("petState", this.state);
				this.context.startService(notificationIntent);
			}
		}
		
		// When evolution is due but food, energy, illness or sleep block it, nothing changes and
		// the next tick tries again. When it is not due, the idle or angry scene is refreshed to
		// follow the new stats.
		Calendar cal = Calendar.getInstance();
		if (this.nextEvolutionTime!=-1) {
			if (cal.getTimeInMillis()>this.nextEvolutionTime) {
				if (this.food>=evolutionFoodNeeded&&this.energy>=evolutionEnergyNeeded&&!this.ill&&!this.asleep) manageEvolution();
			}
			else {
				if (this.isIdleOrAngry()&&!this.firstLoopManaged) this.animationsController.setScene(getNextIdle());
			}
		}
		if (this.firstLoopManaged||!this.state.equals("0")) {
			this.firstLoopManaged = false;
		}
		
		saveStats();
		
		// Uses the stage after any evolution made above, replacing the loop time that evolve
		// recorded.
		startLoopAlarm(getProperLoopDelay());
	}
	
	public long getProperLoopDelay() {
		// Stage "1", "oldie" and any unmatched value, "0" included, get the 30 min grub delay; for
		// example "3b" gives 3 h, or 10,800,000 ms.
		return (this.state.equals("1") ? GRUB_ALARM_LOOP_DELAY : (this.state.equals("2") ? CHILD_ALARM_LOOP_DELAY : (this.state.equals("3a")||this.state.equals("3b") ? TEEN_ALARM_LOOP_DELAY : (this.state.equals("4a")||this.state.equals("4b")||this.state.equals("4c") ? ADULT_ALARM_LOOP_DELAY : (this.state.equals("oldie") ? GRUB_ALARM_LOOP_DELAY : GRUB_ALARM_LOOP_DELAY)))));
	}
	
	public void stopLoopAlarm() {
		// -1 is the "no loop scheduled" sentinel that saveStats stores.
		this.nextLoopAlarmMillis = -1;
	}
	
	/**
	 * Eating needs a healthy pet with food below 10. Fat food ignores evilness. Medium food is
	 * refused above evilness 7, and healthy food above 5, where it also raises evilness. For
	 * example, food 9 plus fat food gives 12, which is clamped to 10. Weight has no cap.
	 */
	public void eat(String foodType) {
		if (isIdleOrAngry()) {
			if (!this.ill&&this.food<10) {
				if (foodType.equals("fatFood")) {
					this.weight+=5;
					this.food+=3;
					this.happiness++;
					this.animationsController.setScene("eatfat_" + this.state, 1, getNextIdle());
				}
				else if (foodType.equals("mediumFood")) {
					if (this.evilness>7) this.animationsController.setScene("say_no_" + this.state, 3, getNextIdle());
					else {
						this.weight+=3;
						this.food+=2;
						this.animationsController.setScene("eatmedium_" + this.state, 1, getNextIdle());
					}
				}
				else if (foodType.equals("healthyFood")) {
					if (this.evilness>5) this.animationsController.setScene("say_no_" + this.state, 3, getNextIdle());
					else {
						this.weight+=1;
						this.food+=1;
						this.evilness++;
						this.animationsController.setScene("eathealthy_" + this.state, 1, getNextIdle());
					}
				}
				
				manageStatsLimits();
				
				saveStats();
			}
			else {
				this.animationsController.setScene("say_no_" + this.state, 3, getNextIdle());
			}
		}
	}
	
	public boolean isAsleep() {
		return this.asleep;
	}
	
	/**
	 * Only an idle or angry pet can fall asleep, and the "sleep" scene then blocks other actions.
	 */
	public void sleep() {
		if (isIdleOrAngry()&&!this.asleep) {
			this.asleep = true;
			this.animationsController.setScene("sleep");
			
			saveStats();
		}
	}
	
	/**
	 * Not gated by isIdleOrAngry, so waking works from the "sleep" scene.
	 */
	public void wake() {
		if (this.asleep) {
			this.asleep = false;
			this.animationsController.setScene(getNextIdle());
			
			saveStats();
		}
	}
	
	public boolean isIll() {
		return this.ill;
	}
	
	/**
	 * This shows the illness overlay in the widget. It also sets the angry scene directly, unless
	 * the pet sleeps, and persists the flag.
	 */
	public void putIll() {
		AppWidgetManager myAppWidgetManager = AppWidgetManager.getInstance(this.context);
		
		RemoteViews updateViews;
		// Builds a RemoteViews from the widget's initialLayout and pushes it with updateAppWidget.
		updateViews = new RemoteViews(this.context.getPackageName(), myAppWidgetManager.getAppWidgetInfo(this.appWidgetId).initialLayout);
		updateViews.setViewVisibility(R.id.illnessLayout, View.VISIBLE);
		myAppWidgetManager.updateAppWidget(this.appWidgetId, updateViews);
		
		if (!this.asleep) this.animationsController.setScene("angry_" + this.state);
		
		this.ill = true;
		
		saveStats();
	}
	
	/**
	 * A healthy pet refuses medicine. Curing hides the illness overlay, clears the flag and plays
	 * "medicine" before returning to the idle or angry scene.
	 */
	public void cure() {
		if (this.isIdleOrAngry()) {
			if (!this.ill) this.animationsController.setScene("say_no_" + this.state, 3, getNextIdle());
			else {
				AppWidgetManager myAppWidgetManager = AppWidgetManager.getInstance(this.context);
				
				RemoteViews updateViews;
				updateViews = new RemoteViews(this.context.getPackageName(), myAppWidgetManager.getAppWidgetInfo(this.appWidgetId).initialLayout);
				updateViews.setViewVisibility(R.id.illnessLayout, View.GONE);
				myAppWidgetManager.updateAppWidget(this.appWidgetId, updateViews);
				
				this.ill = false;
				
				this.animationsController.setScene("medicine", 1, getNextIdle());
				
				saveStats();
			}
		}
	}
	
	/**
	 * Training needs a healthy pet with strength below 10, evilness at most 8, energy at least 2
	 * and food at least 1. For example, energy 2 and food 1 become 1 and 0, and weight drops by 1
	 * but never below minWeight.
	 */
	public void workPhysic() {
		if (isIdleOrAngry()) {
			if (!this.ill&&strength<10&&evilness<=8&&energy>=2&&food>=1) {
				this.strength+=this.strengthGainedWorkingPhysics;
				this.food-=this.foodConsumedWorkingPhysics;
				this.energy-=this.energyConsumedWorkingPhysics;
				this.weight-=weightConsumedWorkingPhysics;
				
				this.animationsController.setScene("physic_" + this.state, 3, getNextIdle());
				
				manageStatsLimits();
				
				saveStats();
			}
			else {
				this.animationsController.setScene("say_no_" + this.state, 3, getNextIdle());
			}
		}
	}
	
	/**
	 * Same gate as workPhysic, including food at least 1, but only energy is spent.
	 */
	public void workMental() {
		if (isIdleOrAngry()) {
			if (!this.ill&&intelligence<10&&evilness<=8&&energy>=2&&food>=1) {
				this.intelligence+=this.intelligenceGainedWorkingMental;
				this.energy-=this.energyConsumedWorkingMental;
				
				this.animationsController.setScene("mental_" + this.state, 3, getNextIdle());
				
				manageStatsLimits();
				
				saveStats();
			}
			else {
				this.animationsController.setScene("say_no_" + this.state, 3, getNextIdle());
			}
		}
	}
	
	/**
	 * Raises evilness by 1 and happiness by 2, both clamped to 10.
	 */
	public void cuddle() {
		if (isIdleOrAngry()) {
			this.evilness+=this.evilnessGainedWithCuddle;
			this.happiness+=this.happinessGainedWithCuddle;
			
			this.animationsController.setScene("cuddle", 3, getNextIdle());
			
			manageStatsLimits();
			
			saveStats();
		}
	}
	
	/**
	 * Lowers evilness by 2 and happiness by 1, both clamped at 0.
	 */
	public void row() {
		if (isIdleOrAngry()) {
			this.evilness-=this.evilnessConsumedWithRow;
			this.happiness-=this.happinessConsumedWithRow;
			
			this.animationsController.setScene("row", 3, getNextIdle());
			
			manageStatsLimits();
			
			saveStats();
		}
	}
	
	/**
	 * Clears all dirt and its background image, but leaves illness unchanged.
	 */
	public void bath() {
		if (isIdleOrAngry()) {
			this.shitLevel = 0;
			
			AppWidgetManager myAppWidgetManager = AppWidgetManager.getInstance(this.context);
			
			RemoteViews updateViews;
			updateViews = new RemoteViews(this.context.getPackageName(), myAppWidgetManager.getAppWidgetInfo(this.appWidgetId).initialLayout);
			updateViews.setImageViewResource(R.id.backgroundImageView, android.R.color.transparent);
			myAppWidgetManager.updateAppWidget(this.appWidgetId, updateViews);
			
			this.animationsController.setScene("shower", 3, getNextIdle());
			
			saveStats();
		}
	}
	
	/**
	 * Levels 1 to 3 choose matching drawables; any other value falls back to shit_1.
	 */
	private void drawShit(int shitLevel) {
		AppWidgetManager myAppWidgetManager = AppWidgetManager.getInstance(this.context);
		
		RemoteViews updateViews;
		updateViews = new RemoteViews(this.context.getPackageName(), myAppWidgetManager.getAppWidgetInfo(this.appWidgetId).initialLayout);
		
		int backgroundDrawableId = R.drawable.shit_1;
		
		switch (shitLevel) {
			case 1:
				backgroundDrawableId = R.drawable.shit_1;
				break;
			case 2:
				backgroundDrawableId = R.drawable.shit_2;
				break;
			case 3:
				backgroundDrawableId = R.drawable.shit_3;
				break;
			default:
				break;
		}
		
		updateViews.setImageViewResource(R.id.backgroundImageView, backgroundDrawableId);
		myAppWidgetManager.updateAppWidget(this.appWidgetId, updateViews);
	}
	
	/**
	 * The dead flag is saved before the widget is redrawn. The illness and dirt overlays are
	 * hidden and the loop time is cleared.
	 */
	private void die() {
		this.dead = true;
		saveStats();
		
		AppWidgetManager myAppWidgetManager = AppWidgetManager.getInstance(this.context);
		
		RemoteViews updateViews;
		updateViews = new RemoteViews(this.context.getPackageName(), myAppWidgetManager.getAppWidgetInfo(this.appWidgetId).initialLayout);
		updateViews.setViewVisibility(R.id.illnessLayout, View.GONE);
		updateViews.setImageViewResource(R.id.backgroundImageView, android.R.color.transparent);
		myAppWidgetManager.updateAppWidget(this.appWidgetId, updateViews);
		
		this.animationsController.setScene("dead");
		
		stopLoopAlarm();
	}
	
	/**
	 * Called right after die, so the stats are saved a second time with the time of death.
	 */
	private void setDeadTime() {
		Calendar cal = Calendar.getInstance();
		this.deadTime = cal.getTimeInMillis();
		saveStats();
	}
	
	/**
	 * -1 passes through unchanged as the "no more evolution" sentinel; any other value becomes an
	 * absolute time from now.
	 */
	private void setNextEvolutionDelay(long delayMillis) {
		if (delayMillis==-1) {
			this.nextEvolutionTime = -1;
		}
		else {
			Calendar cal = Calendar.getInstance();
			this.nextEvolutionTime = cal.getTimeInMillis() + delayMillis;
		}
	}
	
	private void manageEvolution() {
		// Leaving stage "0" empties food.
		if (this.state.equals("0")) {
			this.food = 0;
			evolve("1");
		}
		else if (state.equals("1")) {
			evolve("2");
		}
		else if (this.state.equals("2")) {
			// Five tests each add one point, and more than 3 means at least 4 of the 5. For
			// example, weight 40, happiness 6, intelligence 5, strength 2 and evilness 7 score 3,
			// which gives "3b".
			int globalScore = 0;
			double estimatedWeight = Pet.CHILD_ESTIMATED_WEIGHT;
			if (this.weight<estimatedWeight) globalScore++;
			if (this.happiness>4) globalScore++;
			if (this.intelligence>4) globalScore++;
			if (this.strength>4) globalScore++;
			if (this.evilness<6) globalScore++;
			
			if (globalScore>3) evolve("3a");
			else evolve("3b");
		}
		else if (this.state.equals("3a")) {
			int globalScore = 0;
			double estimatedWeight = Pet.TEEN_ESTIMATED_WEIGHT;
			if (this.weight<estimatedWeight) globalScore++;
			if (this.happiness>4) globalScore++;
			if (this.intelligence>4) globalScore++;
			if (this.strength>4) globalScore++;
			if (this.evilness<6) globalScore++;
			
			// From "3a", four or more points give "4a" and fewer give "4b"; from "3b" the choices
			// are "4b" and "4c".
			if (globalScore>3) evolve("4a");
			else evolve("4b");
		}
		else if (this.state.equals("3b")) {
			int globalScore = 0;
			double estimatedWeight = Pet.TEEN_ESTIMATED_WEIGHT;
			if (this.weight<estimatedWeight) globalScore++;
			if (this.happiness>4) globalScore++;
			if (this.intelligence>4) globalScore++;
			if (this.strength>4) globalScore++;
			if (this.evilness<6) globalScore++;
			
			if (globalScore>3) evolve("4b");
			else evolve("4c");
		}
		else if (this.state.equals("4a")||this.state.equals("4b")||this.state.equals("4c")) {
			evolve("oldie");
		}
	}
	
	/**
	 * Public entry point, also reached from manageEvolution. Each branch sets state before calling
	 * getNextIdle so the scene matches the new stage, then records the new loop cadence and
	 * evolution time.
	 */
	public void evolve(String nextState) {
		if (nextState.equals("1")) {
			String temporalState = "0b"; // Al evolucionar, siempre se mostrará el estado 0b
			
			this.state = "1";
			
			this.animationsController.setScene("idle_" + temporalState, 1, getNextIdle());
			
			stopLoopAlarm();
			startLoopAlarm(GRUB_ALARM_LOOP_DELAY);
			setNextEvolutionDelay(GRUB_EVOLUTION_DELAY);
		}
		
		else if (nextState.equals("2")) {
			this.state = "2";
			
			this.animationsController.setScene(getNextIdle());
			
			stopLoopAlarm();
			startLoopAlarm(CHILD_ALARM_LOOP_DELAY);
			setNextEvolutionDelay(CHILD_EVOLUTION_DELAY);
		}
		
		else if (nextState.equals("3a")) {
			this.state = "3a";
			
			this.goodBranch = true;
			
			
			this.animationsController.setScene(getNextIdle());
			
			stopLoopAlarm();
			startLoopAlarm(TEEN_ALARM_LOOP_DELAY);
			setNextEvolutionDelay(TEEN_EVOLUTION_DELAY);
		}
		
		else if (nextState.equals("3b")) {
			this.state = "3b";
			
			this.animationsController.setScene(getNextIdle());
			
			stopLoopAlarm();
			startLoopAlarm(TEEN_ALARM_LOOP_DELAY);
			setNextEvolutionDelay(TEEN_EVOLUTION_DELAY);
		}
		
		else if (nextState.equals("4a")) {
			this.state = "4a";
			
			this.animationsController.setScene(getNextIdle());
			
			stopLoopAlarm();
			startLoopAlarm(ADULT_ALARM_LOOP_DELAY);
			setNextEvolutionDelay(ADULT_EVOLUTION_DELAY);
		}
		
		else if (nextState.equals("4b")) {
			this.state = "4b";
			
			this.animationsController.setScene(getNextIdle());
			
			stopLoopAlarm();
			startLoopAlarm(ADULT_ALARM_LOOP_DELAY);
			setNextEvolutionDelay(ADULT_EVOLUTION_DELAY);
		}
		
		else if (nextState.equals("4c")) {
			this.state = "4c";
			
			this.animationsController.setScene(getNextIdle());
			
			stopLoopAlarm();
			startLoopAlarm(ADULT_ALARM_LOOP_DELAY);
			setNextEvolutionDelay(ADULT_EVOLUTION_DELAY);
		}
		
		else if (nextState.equals("oldie")) {
			stopLoopAlarm();
			startLoopAlarm(GRUB_ALARM_LOOP_DELAY);
			setNextEvolutionDelay(-1);
		}
		
		// Each call, whatever nextState is, costs one intelligence and one strength, clamped at 0.
		this.intelligence--;
		this.strength--;
		
		manageStatsLimits();
		
		saveStats();
	}
	
	/**
	 * Keeps food, happiness, intelligence, energy, strength and evilness within 0 to 10; weight
	 * only gets its lower bound.
	 */
	private void manageStatsLimits() {
		if (this.food>10) this.food = 10;
		if (this.food<0) this.food = 0;
		
		if (this.happiness>10) this.happiness = 10;
		if (this.happiness<0) this.happiness = 0;
		
		if (this.intelligence>10) this.intelligence = 10;
		if (this.intelligence<0) this.intelligence = 0;
		
		if (this.energy>10) this.energy = 10;
		if (this.energy<0) this.energy = 0;
		
		if (this.strength>10) this.strength = 10;
		if (this.strength<0) this.strength = 0;
		
		if (this.evilness>10) this.evilness = 10;
		if (this.evilness<0) this.evilness = 0;
		
		if (this.weight<minWeight) this.weight = minWeight;
	}
	
	/**
	 * Writes one key per field, suffixed with the widget id, and commit() writes synchronously.
	 * useNotifications, numLoopsDying and firstLoopManaged are not stored here.
	 */
	private void saveStats() {
		SharedPreferences.Editor statsPrefs = context.getSharedPreferences("calvalia.widgets.droidpetwidget.TamagotchiWidgetProvider", Context.MODE_PRIVATE).edit();
		statsPrefs.putString("state_"+appWidgetId, this.state);
		statsPrefs.putBoolean("good_branch_"+appWidgetId, this.goodBranch);
		statsPrefs.putLong("creation_time_"+appWidgetId, this.creationTime);
		statsPrefs.putLong("next_evolution_time_"+appWidgetId, this.nextEvolutionTime);
		statsPrefs.putLong("next_loop_time_"+appWidgetId, this.nextLoopAlarmMillis);
		statsPrefs.putInt("weight_"+appWidgetId, this.weight);
		statsPrefs.putInt("happiness_"+appWidgetId, this.happiness);
		statsPrefs.putInt("intelligence_"+appWidgetId, this.intelligence);
		statsPrefs.putInt("food_"+appWidgetId, this.food);
		statsPrefs.putInt("energy_"+appWidgetId, this.energy);
		statsPrefs.putInt("strength_"+appWidgetId, this.strength);
		statsPrefs.putInt("evilness_"+appWidgetId, this.evilness);
		
		statsPrefs.putLong("dead_time_"+appWidgetId, this.deadTime);
		statsPrefs.putBoolean("dead_"+appWidgetId, this.dead);
		statsPrefs.putBoolean("asleep_"+appWidgetId, asleep);
		statsPrefs.putBoolean("ill_"+appWidgetId, ill);
		statsPrefs.putInt("shit_level"+appWidgetId, this.shitLevel);
		statsPrefs.commit();
	}
	
	public void resume() {
		SharedPreferences statsPrefs = context.getSharedPreferences("calvalia.widgets.droidpetwidget.TamagotchiWidgetProvider", Context.MODE_PRIVATE);
		// Missing keys fall back to stage "0" and to 0 for times and stats.
		this.state = statsPrefs.getString("state_"+appWidgetId, "0");
		this.goodBranch = statsPrefs.getBoolean("good_branch_"+appWidgetId, false);
		this.useNotifications = statsPrefs.getBoolean("use_notifications_"+appWidgetId, true);
		
		this.animationsController.setScene("idle_" + this.state);
		
		this.creationTime = statsPrefs.getLong("creation_time_"+appWidgetId, 0);
		this.nextEvolutionTime = statsPrefs.getLong("next_evolution_time_"+appWidgetId, 0);
		this.nextLoopAlarmMillis = statsPrefs.getLong("next_loop_time_"+appWidgetId, 0);
		this.weight = statsPrefs.getInt("weight_"+appWidgetId, 0);
		this.happiness = statsPrefs.getInt("happiness_"+appWidgetId, 0);
		this.intelligence = statsPrefs.getInt("intelligence_"+appWidgetId, 0);
		this.food = statsPrefs.getInt("food_"+appWidgetId, 0);
		this.energy = statsPrefs.getInt("energy_"+appWidgetId, 0);
		this.strength = statsPrefs.getInt("strength_"+appWidgetId, 0);
		this.evilness = statsPrefs.getInt("evilness_"+appWidgetId, 0);
		
		this.deadTime = statsPrefs.getLong("dead_time_"+appWidgetId, 0);
		this.dead = statsPrefs.getBoolean("dead_"+appWidgetId, false);
		this.asleep = statsPrefs.getBoolean("asleep_"+appWidgetId, false);
		
		// A sleeping pet gets the "sleep" scene and the light icon on the button.
		if (this.asleep&&!this.dead) {
			this.animationsController.setScene("sleep");
			
			AppWidgetManager myAppWidgetManager = AppWidgetManager.getInstance(this.context);
			RemoteViews updateViews = new RemoteViews(this.context.getPackageName(), myAppWidgetManager.getAppWidgetInfo(this.appWidgetId).initialLayout);
			updateViews.setImageViewResource(R.id.lightButton, R.drawable.light_icon);
			myAppWidgetManager.updateAppWidget(this.appWidgetId, updateViews);
		}
		this.shitLevel = statsPrefs.getInt("shit_level"+appWidgetId, 0);
		this.ill = statsPrefs.getBoolean("ill_"+appWidgetId, false);
		// putIll() persists the stats itself, so the ill flag and the shit level are restored
		// before the call.
		if (this.ill&&!this.dead) this.putIll();
		if (this.shitLevel>0) drawShit(shitLevel);
		if (this.dead) die();
		
		// The loop time restarts from now at the stage's cadence. Stages without a branch,
		// including "0", stay at -1.
		stopLoopAlarm();
		if (this.state.equals("1")) startLoopAlarm(GRUB_ALARM_LOOP_DELAY);
		else if (this.state.equals("2")) startLoopAlarm(CHILD_ALARM_LOOP_DELAY);
		else if (this.state.equals("3a")||this.state.equals("3b")) startLoopAlarm(TEEN_ALARM_LOOP_DELAY);
		else if (this.state.equals("4a")||this.state.equals("4b")||this.state.equals("4c")) startLoopAlarm(ADULT_ALARM_LOOP_DELAY);
		
		// Picks idle or angry from the reloaded stats once the overlays are restored.
		if (this.isIdleOrAngry()) this.animationsController.setScene(getNextIdle());
		
		saveStats();
	}
}
