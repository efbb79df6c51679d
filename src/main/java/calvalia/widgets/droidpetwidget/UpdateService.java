/*
 * Runs every placed pet widget from one background service. A handler loop on the main thread
 * sends this service an UPDATE intent that carries all widget ids, about once per second. Button
 * presses arrive as intents that carry a single widget id. onStartCommand sends a single-id intent
 * to the matching action on that widget's Pet, and a multi-id intent to a full redraw of each
 * widget, creating a Pet the first time an id appears. Pets sit in a static map keyed by widget
 * id, and resumedHashMap decides which pets animate; retrieveAllWidgets supplies the merged id
 * list to both the loop and the restart path.
 */
package calvalia.widgets.droidpetwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.HashMap;

public class UpdateService extends Service {
	public static final String BATH_BUTTON_CLICKED = "bath_button_clicked";
	public static final String CUDDLE_BUTTON_CLICKED = "cuddle_button_clicked";
	public static final String DRUGS_BUTTON_CLICKED = "drugs_button_clicked";
	public static final String EDUCATION_BACK_BUTTON_CLICKED = "education_back_button_clicked";
	public static final String EDUCATION_BUTTON_CLICKED = "education_button_clicked";
	public static final String EVOLVE_BUTTON_CLICKED = "evolve_button_clicked";
	public static final String FAT_FOOD_BUTTON_CLICKED = "fat_food_button_clicked";
	public static final String FEED_BACK_BUTTON_CLICKED = "feed_back_button_clicked";
	public static final String FEED_BUTTON_CLICKED = "feed_button_clicked";
	public static final String HEALTHY_FOOD_BUTTON_CLICKED = "healthy_food_button_clicked";
	public static final String LIGHT_BUTTON_CLICKED = "light_button_clicked";
	public static final String MEDIUM_FOOD_BUTTON_CLICKED = "medium_food_button_clicked";
	public static final String MENTAL_BUTTON_CLICKED = "mental_button_clicked";
	public static final String PHYSIC_BUTTON_CLICKED = "physic_button_clicked";
	public static final String ROW_BUTTON_CLICKED = "row_button_clicked";
	public static final String STATISTICS_BUTTON_CLICKED = "statistics_button_clicked";
	/**
	 * UPDATE is the action of the periodic redraw sent by the loop. RESUME is the action built
	 * when the service is restarted with a null intent, and it restores each pet before drawing.
	 */
	public static final String UPDATE = "update";	
	public static final String RESUME = "resume";
	/**
	 * Delay in milliseconds between loop passes.
	 */
	public static final int UPDATE_RATE = 1000;
	/**
	 * Pet per widget id, held statically so it outlives a single service instance in the process.
	 * Entries are added the first time an id shows up in a multi-id intent; a button press for an
	 * id not yet here is ignored.
	 */
	static HashMap<Integer, Pet> petsHashMap = new HashMap<Integer, Pet>();
	/**
	 * Marks ids whose pets were created or resumed; UPDATE passes animate and run catch-up alarms
	 * only for ids present here. Every put in this class stores true, so only key presence is
	 * tested.
	 */
	public static HashMap<Integer, Boolean> resumedHashMap = new HashMap<Integer, Boolean>();
	/**
	 * Set while mUpdateTimeTask keeps rescheduling itself; onStartCommand reads it so it does not
	 * start the loop again while it is already running.
	 */
	public static Boolean isLooping = false;
	
	public Handler mHandler = new Handler();   // Handler used to execute code on the UI thread
 	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Each run asks the service to redraw every widget by sending itself an UPDATE intent, then
	 * queues itself again UPDATE_RATE ms later. With no widgets placed it clears isLooping and
	 * stops rescheduling, so the next onStartCommand restarts it.
	 */
	public Runnable mUpdateTimeTask = new Runnable() {
	   public void run() {
		   isLooping = true;
		   int[] appWidgetIds = retrieveAllWidgets();
			
			Intent refreshIntent = new Intent(UpdateService.this,UpdateService.class);
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			refreshIntent.setAction(UPDATE);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras with the current id list on each pass.
			PendingIntent refreshPendingIntent = PendingIntent.getService(UpdateService.this, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			if (appWidgetIds.length > 0) {
			
			 try {
			     // Delivery reaches onStartCommand later through the system, so the redraw happens
			     // after this run returns.
			     refreshPendingIntent.send();// Start the Service
			 } catch (PendingIntent.CanceledException e) {
			     e.printStackTrace();
			 }
			mHandler.postDelayed(this,UPDATE_RATE);
			
			} else {
				isLooping = false;
			}
	   }
	};
	
	/**
	 * Removing any pending run first keeps at most one copy of the task queued, even when called
	 * while the loop is active; the first pass fires after 100 ms.
	 */
	public void startHandler() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (!isLooping) {
			startHandler();
		}
		
		// A null intent means the system restarted this sticky service. A RESUME intent with all
		// widget ids is built so each pet is restored below, and isLooping is cleared before
		// startHandler, which replaces any queued run, so the loop restarts either way.
		if (intent == null) {
			
			intent = new Intent(UpdateService.this,UpdateService.class);
			int[] appWidgetIds = retrieveAllWidgets();
			
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			intent.setAction(RESUME);
			isLooping = false;
			startHandler();
			
		}
		
		String action = intent.getAction();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		// Which of these two extras is set picks the block below: a single id is a button press,
		// and an id array is a redraw pass. A missing single id reads as 0, the value of
		// INVALID_APPWIDGET_ID. An intent with both or neither falls through both blocks and only
		// returns.
		int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetIds == null) {
			Pet pet = petsHashMap.get(appWidgetId);
			if (pet == null) {
				return START_STICKY;
			}
			
			RemoteViews views = null;
			
			try {
				// Views are rebuilt from the widget's initial layout. If its widget info cannot be
				// read, the exception is caught and the press is dropped.
				views = new RemoteViews(getApplicationContext().getPackageName(), appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout);
			} catch (Exception e) {
				e.printStackTrace();
				return START_STICKY;
			}
			
			// This action is matched as a literal rather than a constant of this class, and it
			// advances the pet by one loop step.
			if (action.equals("loopAlarmAction")) {
				pet.manageLoopAlarm();
			} else if (action.equals(FEED_BACK_BUTTON_CLICKED) || action.equals(EDUCATION_BACK_BUTTON_CLICKED)) {
				views.setViewVisibility(R.id.mainButtonsLayout, View.VISIBLE);
				views.setViewVisibility(R.id.feedButtonsLayout, View.GONE);
				views.setViewVisibility(R.id.educationButtonsLayout, View.GONE);
			} else if (action.equals(LIGHT_BUTTON_CLICKED)) {
				// The light toggles only from asleep to awake, or from idle or angry to asleep. In
				// any other state the press changes nothing, but the widget is still updated
				// below.
				if (pet.isAsleep()) {
					pet.wake();
					views.setImageViewResource(R.id.lightButton, R.drawable.light_on_icon);
				} else if (pet.isIdleOrAngry()) {
					pet.sleep();
					views.setImageViewResource(R.id.lightButton, R.drawable.light_icon);
				}
			} else if (action.equals(DRUGS_BUTTON_CLICKED)) {
				pet.cure();
			} else if (action.equals(FEED_BUTTON_CLICKED)) {
				views.setViewVisibility(R.id.mainButtonsLayout, View.GONE);
				views.setViewVisibility(R.id.feedButtonsLayout, View.VISIBLE);
				views.setViewVisibility(R.id.educationButtonsLayout, View.GONE);
			} else if (action.equals(FAT_FOOD_BUTTON_CLICKED)) {
				pet.eat(Utils.FAT_FOOD);
			} else if (action.equals(MEDIUM_FOOD_BUTTON_CLICKED)) {
				pet.eat(Utils.MEDIUM_FOOD);
			} else if (action.equals(HEALTHY_FOOD_BUTTON_CLICKED)) {
				pet.eat(Utils.HEALTHY_FOOD);
			} else if (action.equals(BATH_BUTTON_CLICKED)) {
				pet.bath();
			} else if (action.equals(EDUCATION_BUTTON_CLICKED)) {
				views.setViewVisibility(R.id.mainButtonsLayout, View.GONE);
				views.setViewVisibility(R.id.feedButtonsLayout, View.GONE);
				views.setViewVisibility(R.id.educationButtonsLayout, View.VISIBLE);
			} else if (action.equals(PHYSIC_BUTTON_CLICKED)) {
				pet.workPhysic();
			} else if (action.equals(MENTAL_BUTTON_CLICKED)) {
				pet.workMental();
			} else if (action.equals(ROW_BUTTON_CLICKED)) {
				pet.row();
			} else if (action.equals(CUDDLE_BUTTON_CLICKED)) {
				pet.cuddle();
			} else if (action.equals(EVOLVE_BUTTON_CLICKED)) {
				// Evolution follows the chain 1, 2, 3a, 4b. The third test checks pet.state, not
				// nextState, so a pet in state 2 moves only to 3a. From any other state nextState
				// stays empty and evolve receives an empty string.
				String nextState = "";
				if (pet.state.equals("1")) {
					nextState = "2";
				} else if (pet.state.equals("2")) {
					nextState = "3a";
				} if (pet.state.equals("3a")) {
					nextState = "4b";
				}
				pet.evolve(nextState);
			} 
			
			// Replaces the widget's views with the initial layout plus the edits above; the next
			// UPDATE pass redraws name, background and image.
			appWidgetManager.updateAppWidget(appWidgetId, views);	
		} 
		
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetIds != null) {
			for (int currentWidgetId : appWidgetIds) {
				// Ids whose widget no longer exists are skipped.
				if (AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetInfo(currentWidgetId) == null) {
					continue;
				}
				RemoteViews views = null;
				
				try {
					views = new RemoteViews(getApplicationContext().getPackageName(), appWidgetManager.getAppWidgetInfo(currentWidgetId).initialLayout);
				} catch (Exception e) {
					e.printStackTrace();
					// A failure here ends the whole call, so widgets later in the array are not
					// drawn on this pass.
					return START_STICKY;
				}
				
				SharedPreferences settings = getApplicationContext().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
				// Settings are keyed by a prefix plus the widget id, so widget 42 reads name_42; a
				// missing name shows as NULL.
				String petName = settings.getString(Utils.PREF_NAME_KEY + Integer.toString(currentWidgetId), "NULL");
				views.setTextViewText(R.id.petNameTextView, petName);
				String background = settings.getString(Utils.PREF_BACKGROUND_KEY + Integer.toString(currentWidgetId), "NULL");

				// An unknown or missing background leaves the layout's default image.
				if (background.equals(Utils.GREEN_BACKGROUND)) {
					views.setImageViewResource(R.id.mainBackgroundImage, R.drawable.background_green);
				} else if (background.equals(Utils.BLUE_BACKGROUND)) {
					views.setImageViewResource(R.id.mainBackgroundImage, R.drawable.background_blue);
				} else if (background.equals(Utils.PINK_BACKGROUND)) {
					views.setImageViewResource(R.id.mainBackgroundImage, R.drawable.background_pink);
				} else if (background.equals(Utils.PURPLE_BACKGROUND)) {
					views.setImageViewResource(R.id.mainBackgroundImage, R.drawable.background_purple);
				} else if (background.equals(Utils.YELLOW_BACKGROUND)) {
					views.setImageViewResource(R.id.mainBackgroundImage, R.drawable.background_yellow);
				} else if (background.equals(Utils.MOTHERBOARD_BACKGROUND)) {
					views.setImageViewResource(R.id.mainBackgroundImage, R.drawable.background_motherboard);
				} else if (background.equals(Utils.GRASS_BACKGROUND)) {
					views.setImageViewResource(R.id.mainBackgroundImage, R.drawable.background_grass);
				}
				
				if (!petsHashMap.containsKey(currentWidgetId)) {

					// The first time a widget is seen, its pet is created with the droidan type
					// and marked resumed, so it animates on the next UPDATE pass.
					Pet pet = new Pet(getApplicationContext(),"droidan",currentWidgetId);
					petsHashMap.put(currentWidgetId,pet);
					resumedHashMap.put(currentWidgetId,true);
					Log.i("droidan","AÑADIDO " + currentWidgetId + " AL HASH");
				
				} 
				
				Pet pet = petsHashMap.get(currentWidgetId);
				
				views.setTextViewText(R.id.calendarTextView, pet.getAgeString());
				
				if (action.equals(RESUME)) {
					
					pet.resume();
					resumedHashMap.put(currentWidgetId,true);
					Log.i("droidan", "PET " + Integer.toString(currentWidgetId) + " RESUMED, STATE " + pet.state);
				
				} else if (action.equals(UPDATE) && resumedHashMap.containsKey(currentWidgetId)) {
										
					// -1 from the animations controller means there is no new frame, and the
					// current image is kept.
					int resId = pet.getAnimationsController().getNextDrawable();
					
						if (resId != -1) {
							views.setImageViewResource(R.id.mainImageView, resId);		
						}	

					
					// AQUI EMPIEZAN LAS ACCIONES AUTOMATICAS DURANTE EL USO
					Calendar now = Calendar.getInstance();
			
					// Catches up on alarms missed since the one that was due: the time past it is
					// divided by the loop delay, and manageLoopAlarm runs once for the due alarm
					// plus once per whole delay. For example, being 25000 ms late with a 10000 ms
					// delay gives 25000/10000 = 2, so it runs 3 times. A stored time of 0 or less
					// skips this step.
					if (now.getTimeInMillis() > pet.nextLoopAlarmMillis && pet.nextLoopAlarmMillis > 0) {
						// Attention, this works only if the alarm was set before!!
						long difference = now.getTimeInMillis() - pet.nextLoopAlarmMillis;
						int managementsNumber = (int)(difference/pet.getProperLoopDelay());
						Log.i("droidan", "MANAGEMENTS NUMBER " + managementsNumber);
						
						for (int i = 0; i <= managementsNumber; i++) {
							pet.manageLoopAlarm();
						}
					}
				}
					
				// SETTING THE CLICK EVENTS AGAIN //
				
				views.setOnClickPendingIntent(R.id.feedBackButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), FEED_BACK_BUTTON_CLICKED, currentWidgetId));
				// Every pass rebuilds the views from the initial layout and updateAppWidget
				// replaces them, so all click intents are attached again here or the buttons would
				// lose their actions.
				views.setOnClickPendingIntent(R.id.educationBackButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), EDUCATION_BACK_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.lightButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), LIGHT_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.drugsButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), DRUGS_BUTTON_CLICKED, currentWidgetId)); 
				views.setOnClickPendingIntent(R.id.feedButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), FEED_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.bathButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), BATH_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.educationButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), EDUCATION_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.fatFoodButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), FAT_FOOD_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.mediumFoodButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), MEDIUM_FOOD_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.healthyFoodButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), HEALTHY_FOOD_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.physicTrainingButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), PHYSIC_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.mentalTrainingButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), MENTAL_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.rowButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), ROW_BUTTON_CLICKED, currentWidgetId));
				views.setOnClickPendingIntent(R.id.cuddleButton, TamagotchiWidgetProvider.makeControlPendingIntent(getApplicationContext(), CUDDLE_BUTTON_CLICKED, currentWidgetId));
				
				//------STATISTICS-----------------//
				
				// the widget id is used as request code, so every widget gets its own PendingIntent
				Intent statisticsIntent = new Intent();
				statisticsIntent.setClass(getApplicationContext(), TabsActivity.class);
				statisticsIntent.setAction(Intent.ACTION_VIEW);				
				statisticsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentWidgetId);
				PendingIntent statisticsPendingIntent = PendingIntent.getActivity(getApplicationContext(), currentWidgetId, statisticsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.statisticsButton, statisticsPendingIntent);
				appWidgetManager.updateAppWidget(currentWidgetId, views);	
			}	

			}
		
		return START_STICKY;
	}
	
	/**
	 * Concatenates the ids of the normal, big and huge providers in that order. For example,
	 * lengths 2, 1 and 3 give 6 slots: i 0 and 1 come from the first, i 2 from big[0], and i 3 to
	 * 5 from huge[0] to huge[2]. With nothing placed the result is empty, which stops the loop.
	 */
	private int[] retrieveAllWidgets() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdateService.this);
		ComponentName thisWidget = new ComponentName(UpdateService.this, TamagotchiWidgetProvider.class);
		ComponentName thisWidgetBig = new ComponentName(UpdateService.this, TamagotchiWidgetProviderBig.class);
		ComponentName thisWidgetHuge = new ComponentName(UpdateService.this, TamagotchiWidgetProviderHuge.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		int[] appWidgetIdsbig = appWidgetManager.getAppWidgetIds(thisWidgetBig);
		int[] appWidgetIdshuge = appWidgetManager.getAppWidgetIds(thisWidgetHuge);
		int[] allAppWidgetIds = new int[appWidgetIds.length + appWidgetIdsbig.length + appWidgetIdshuge.length];
		for (int i = 0; i < allAppWidgetIds.length; i++) {
			if (i < appWidgetIds.length) {
				allAppWidgetIds[i] = appWidgetIds[i];
			} else if (i - appWidgetIds.length < appWidgetIdsbig.length) {
				allAppWidgetIds[i] = appWidgetIdsbig[i - appWidgetIds.length];
			} else if (i - (appWidgetIds.length + appWidgetIdsbig.length) < appWidgetIdshuge.length) {
				allAppWidgetIds[i] = appWidgetIdshuge[i - (appWidgetIds.length + appWidgetIdsbig.length)];
			}			
		}
		
		return allAppWidgetIds;
	}
	
}
