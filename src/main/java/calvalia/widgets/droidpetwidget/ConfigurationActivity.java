/*
 * Collects a pet name and a background choice for one home-screen widget and saves them to shared
 * preferences when OK is pressed. onCreate first records a cancelled result carrying the widget
 * id, so leaving without OK reports cancellation. OK saves the settings, sends the "update"
 * pending intent from TamagotchiWidgetProvider, and then replaces that result with RESULT_OK. The
 * seven background radio buttons carry name tags and are kept mutually exclusive by their own
 * click listeners.
 */
package calvalia.widgets.droidpetwidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ConfigurationActivity extends Activity{
	/**
	 * Read once in onCreate and used both in the preference keys and in the result intents.
	 */
	private int appWidgetId;
	private Context self = this;
	private ArrayList<RadioButton> radioButtons  = new ArrayList<RadioButton>(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent launchIntent = getIntent();
		// Falls back to INVALID_APPWIDGET_ID when the extra is missing; getExtras itself must
		// return a bundle.
		appWidgetId = launchIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		Intent cancelResultValue = new Intent();
		cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_CANCELED, cancelResultValue);
		setContentView(R.layout.configuration);
		Button ok = (Button) findViewById(R.id.configuration_ok_button);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView petNameTextView = (TextView) findViewById(R.id.pet_name_edittext);
				SharedPreferences sharedPreferences =  
					self.getSharedPreferences("calvalia.widgets.droidpetwidget.TamagotchiWidgetProvider", Context.MODE_PRIVATE);
				Editor prefsEditor = sharedPreferences.edit();
				// Keys carry the widget id, e.g. name_7 and background_7 for widget 7, so several
				// widgets keep separate settings in one file.
				prefsEditor.putString("name_"+appWidgetId, petNameTextView.getText().toString());
				prefsEditor.commit();
				// Stays empty only if no button is checked; green starts checked and the click
				// listeners always leave one checked, so a tag is normally stored.
				String selectedBackground = "";
				for (RadioButton radioButton : radioButtons) {
					if (radioButton.isChecked()) {
						selectedBackground = radioButton.getTag().toString();
						break;
					}
				}
	            prefsEditor.putString("background_"+appWidgetId, selectedBackground);
	            prefsEditor.commit();
				PendingIntent updatepending =TamagotchiWidgetProvider.makeControlPendingIntent(self, "update", appWidgetId);
				try {
					// A cancelled pending intent is only logged; saving and the OK result still go
					// ahead.
					updatepending.send();
				} catch (CanceledException e) {
					e.printStackTrace();
				}
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});
		// The tags set here are the exact strings saved as the background choice.
		RadioButton greenBackgroundRadioButton = (RadioButton)findViewById(R.id.green_radiobutton);
		greenBackgroundRadioButton.setChecked(true);
		greenBackgroundRadioButton.setTag("greenBackground");
		RadioButton blueBackgroundRadioButton = (RadioButton)findViewById(R.id.blue_radiobutton);
		blueBackgroundRadioButton.setTag("blueBackground");
		RadioButton pinkBackgroundRadioButton = (RadioButton)findViewById(R.id.pink_radiobutton);
		pinkBackgroundRadioButton.setTag("pinkBackground");
		RadioButton purpleBackgroundRadioButton = (RadioButton)findViewById(R.id.purple_radiobutton);
		purpleBackgroundRadioButton.setTag("purpleBackground");
		RadioButton yellowBackgroundRadioButton = (RadioButton)findViewById(R.id.yellow_radiobutton);
		yellowBackgroundRadioButton.setTag("yellowBackground");
		RadioButton motherboardBackgroundRadioButton = (RadioButton)findViewById(R.id.motherboard_radiobutton);
		motherboardBackgroundRadioButton.setTag("motherboardBackground");
		RadioButton grassBackgroundRadioButton = (RadioButton)findViewById(R.id.grass_radiobutton);
		grassBackgroundRadioButton.setTag("grassBackground");
		
		radioButtons.add(greenBackgroundRadioButton);
		radioButtons.add(blueBackgroundRadioButton);
		radioButtons.add(pinkBackgroundRadioButton);
		radioButtons.add(purpleBackgroundRadioButton);
		radioButtons.add(yellowBackgroundRadioButton);
		radioButtons.add(motherboardBackgroundRadioButton);
		radioButtons.add(grassBackgroundRadioButton);
		for (RadioButton radioButton : radioButtons) {
			// Clears every button in the list and then checks the clicked one, giving
			// single-choice behaviour across all seven.
			radioButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					for (RadioButton radioButton : radioButtons) {
						radioButton.setChecked(false);
					}
					((RadioButton)v).setChecked(true);
				}
			});
		}
		
	}

}
