/*
 * Builds the pet's tab screen for one widget: statistics, social and settings tabs always, plus a
 * ranking tab only when a pet exists for the widget id. Each tab runs its own activity from an
 * intent carrying the widget id. The ranking intent instead carries a snapshot of the pet's
 * statistics and widget settings, plus a per-widget UUID created on first use. The tab named by
 * selected_tab_index is shown at the end.
 */
package calvalia.widgets.droidpetwidget;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import java.util.UUID;

import calvalia.widgets.droidpetwidget.ranking.RankingActivity;

public class TabsActivity extends TabActivity 
{
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_layout);
		
		Intent incomingIntent = getIntent();
		Bundle extras = incomingIntent.getExtras();
		
		int appWidgetId = -1;
		int currentTab = 0;
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// selected_tab_index counts tabs as they are added, so with a pet the settings tab is
			// index 3, but without one ranking is missing and settings is index 2.
			currentTab = extras.getInt("selected_tab_index", 0);
		}
	    
	    /** TabHost will have Tabs */
	    final TabHost tabHost = getTabHost();
	    
	    /** TabSpec used to create a new tab. 
	     *  By using TabSpec only we can able to setContent to the tab.
	     *  By using TabSpec setIndicator() we can set name to tab. */
	    TabSpec tabSpec;
	    Intent intent;
    	
	    intent = new Intent().setClass(this, StatisticsActivity.class);
	    // Tab activities read this key through EXTRA_APPWIDGET_ID, which is the same string.
	    intent.putExtra("appWidgetId", appWidgetId);
    	tabSpec = tabHost.
    		newTabSpec("statistics").
    		setIndicator(getString(R.string.statistics_title), getResources().getDrawable(R.drawable.ic_menu_sort_by_size)).
    		setContent(intent);
    	tabHost.addTab(tabSpec);

	    intent = new Intent().setClass(this, SocialHubActivity.class);
	    intent.putExtra("appWidgetId", appWidgetId);
    	tabSpec = tabHost.
    		newTabSpec("social").
    		setIndicator(getString(R.string.social_hub_title), getResources().getDrawable(R.drawable.ic_menu_allfriends)).
    		setContent(intent);
    	tabHost.addTab(tabSpec);
    	
    	// Only add the ranking tab if we really have a pet assigned in this activity
    	Pet pet = UpdateService.petsHashMap.get(appWidgetId);
    	// The ranking needs the pet's live stats, so with no pet for this widget id the tab is
    	// left out entirely.
    	if (pet != null) {
    		intent = new Intent().setClass(this, RankingActivity.class);
    		
    		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("calvalia.widgets.droidpetwidget.TamagotchiWidgetProvider", Context.MODE_PRIVATE);
		    
		    // Si no existe aun un UUID con el que identificar a este widget, lo generamos
    	    if (sharedPrefs.getString("uuid_" + appWidgetId, null) == null) {
    		    SharedPreferences.Editor editor;
    		    editor = sharedPrefs.edit();
    		    editor.putString("uuid_" + appWidgetId, UUID.randomUUID().toString());
    		    editor.commit();
    	    }
    	    
            // Read back after the commit so both the new and the existing case go through one
            // path.
            String uuid = sharedPrefs.getString("uuid_" + appWidgetId, null);
    	    
            // Absent settings become empty strings rather than null.
            String widgetType = sharedPrefs.getString("widget_type_" + appWidgetId, "");
            String widgetBackground = sharedPrefs.getString("background_" + appWidgetId, "");
    	    
            intent.putExtra("type", pet.type);
            intent.putExtra("state", pet.state);
            intent.putExtra("name", pet.getName());
            intent.putExtra("uuid", uuid);
            intent.putExtra("age", pet.getAgeString());
            // Statistics travel as strings, e.g. happiness 7 as "7".
            intent.putExtra("happiness", Integer.toString(pet.happiness));
            intent.putExtra("intelligence", Integer.toString(pet.intelligence));
            intent.putExtra("strength", Integer.toString(pet.strength));
            intent.putExtra("evilness", Integer.toString(pet.evilness));
            // Country code of the locale of the pet's context, e.g. ES for a Spain locale.
            intent.putExtra("country", pet.getContext().getResources().getConfiguration().locale.getCountry());
            intent.putExtra("widget_type", widgetType);
            intent.putExtra("widget_background", widgetBackground);
            intent.putExtra("use_notifications", pet.useNotifications);
            
	    	tabSpec = tabHost.
	    		newTabSpec("Ranking").
	    		setIndicator(getString(R.string.ranking_button), getResources().getDrawable(R.drawable.ic_menu_mapmode)).
	    		setContent(intent);
	    	tabHost.addTab(tabSpec);
    	}
    	
	    intent = new Intent().setClass(this, SettingsActivity.class);
	    intent.putExtra("appWidgetId", appWidgetId);
    	tabSpec = tabHost.
    		newTabSpec("settings").
    		setIndicator(getString(R.string.settings_title), getResources().getDrawable(R.drawable.ic_menu_settings)).
    		setContent(intent);
    	tabHost.addTab(tabSpec);
    	
    	/** Make the initial tab visible on start-up */ 
	    tabHost.setCurrentTab(currentTab);
	}
}
