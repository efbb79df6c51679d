package calvalia.widgets.droidpetwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import calvalia.widgets.droidpetwidget.instructions.AboutUsActivity;

public class SettingsActivity extends Activity 
{	
	/**
	 * Each settings screen keeps its own widget and pet; the listeners below read them when they
	 * fire, not when they are created.
	 */
	private Pet pet = null; 
	private int appWidgetId = -1;
	private static SharedPreferences sharedPrefs = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings);
		
		Intent intent = getIntent();
		// Without extras, appWidgetId stays -1.
		Bundle extras = intent.getExtras();
		
		// Si nos llaman con extras el id del widget, lo cogemos
		if (extras != null)
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		
		/* Cargamos la configuracion personalizada de este widget */
		sharedPrefs = getApplicationContext().getSharedPreferences("calvalia.widgets.droidpetwidget.TamagotchiWidgetProvider", Context.MODE_PRIVATE);
		
		// Same preference file the widget provider uses; per-widget keys end with the widget id.
		// The pet's useNotifications flag sets the checkbox's initial state; a widget with no pet
		// yet starts checked, as a new pet does, and only its stored flag changes.
		pet = UpdateService.petsHashMap.get(appWidgetId);
		
		final CheckBox useNotifications = (CheckBox) findViewById(R.id.use_notifications_checkbox);
		final Button rateAppButton = (Button) findViewById(R.id.rate_this_app_button);
		final Button contactButton = (Button) findViewById(R.id.contact_us_button);
		final Button aboutUsButton = (Button) findViewById(R.id.about_us_button);
		
		// Agrego padding al checkbox de las notificaciones
        final float scale = getResources().getDisplayMetrics().density;
		// Adds 10dp to the left padding, converted to pixels and rounded; for example, density 1.5
		// gives (int)(15.5) = 15 extra pixels.
		useNotifications.setPadding(useNotifications.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
				useNotifications.getPaddingTop(),
				useNotifications.getPaddingRight(),
				useNotifications.getPaddingBottom());
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/vanilla.ttf");
		useNotifications.setTypeface(tf);
		rateAppButton.setTypeface(tf);
		contactButton.setTypeface(tf);
		aboutUsButton.setTypeface(tf);
        
		useNotifications.setChecked(pet == null || pet.useNotifications);
		
		useNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (pet != null) pet.useNotifications = true;
					SharedPreferences.Editor editor = sharedPrefs.edit();
					// For example, widget 42 stores "use_notifications_42". The in-memory pet and
					// the stored flag are always updated together.
					editor.putBoolean("use_notifications_" + appWidgetId, true);
					editor.commit();
				} else {
					if (pet != null) pet.useNotifications = false;
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putBoolean("use_notifications_" + appWidgetId, false);
					editor.commit();
				}
			}
		});
        
		rateAppButton.setOnClickListener(
			new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=calvalia.widgets.droidpetwidget"));
					startActivity(i);
				}
			}
		);
		
		contactButton.setOnClickListener(
			new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
			        Intent send = new Intent(Intent.ACTION_SENDTO);
			        String uriTextTmp = "mailto:contact@droidpet.example" + 
			        		"?subject=Droid Pet Widget - feedback&" + 
			        		"body=";
			        // Spaces are encoded by hand because Uri.parse does not encode them.
			        String uriText = uriTextTmp.replace(" ", "%20");
			        Uri uri = Uri.parse(uriText);
			        send.setData(uri);
			        startActivity(Intent.createChooser(send, "Send email"));
				}
			}
		);

		aboutUsButton.setOnClickListener(
			new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					Intent i = new Intent(getApplicationContext(), AboutUsActivity.class);
		            startActivity(i);	
				}
			}
		);
	}
}
