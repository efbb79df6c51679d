/*
 * Shows the sharing tab for one widget's pet and routes a tap to Facebook or Twitter. Both buttons
 * act only when a pet exists for the widget id, play a short squash animation, and then either
 * open SocialActivity or send a tweet. Twitter sending uses a worker thread for the network call
 * and the UI handler for toasts. If TwitterUtils reports no login, PrepareRequestTokenActivity is
 * started with the ready-made tweet text instead.
 */
package calvalia.widgets.droidpetwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import calvalia.widgets.droidpetwidget.twitter.PrepareRequestTokenActivity;
import calvalia.widgets.droidpetwidget.twitter.TwitterUtils;

public class SocialHubActivity extends Activity 
{	
	/**
	 * As in SettingsActivity, each screen keeps its own widget and pet, read by the click
	 * listeners when they fire.
	 */
	private Pet pet = null; 
	private int appWidgetId = -1;
	/**
	 * Static, so it holds the preferences last loaded by any instance; it is passed to
	 * TwitterUtils for both the login check and the send.
	 */
	private static SharedPreferences sharedPrefs = null;
	private Animation animation = null;
	private Button mFacebookButton;
	private Button mTwitterButton;
	/**
	 * Created with the activity on the main thread, so Runnables posted to it from the tweet
	 * thread run on the UI thread where Toasts can be shown.
	 */
	private final Handler mTwitterHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.social_hub);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// Si nos llaman con extras el id del widget, lo cogemos
		if (extras != null)
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		
		/* Cargamos la configuracion personalizada de este widget */
		sharedPrefs = getApplicationContext().getSharedPreferences("calvalia.widgets.droidpetwidget.TamagotchiWidgetProvider", Context.MODE_PRIVATE);
		
		pet = UpdateService.petsHashMap.get(appWidgetId);
		
		TextView shareStatisticsTitleTextView = (TextView) findViewById(R.id.share_statistics_title_textview);
		TextView shareStatisticsFbTextView = (TextView) findViewById(R.id.share_statistics_fb_textview);
		TextView shareStatisticsTwTextView = (TextView) findViewById(R.id.share_statistics_tw_textview);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/vanilla.ttf");
		shareStatisticsTitleTextView.setTypeface(tf);
		shareStatisticsFbTextView.setTypeface(tf);
		shareStatisticsTwTextView.setTypeface(tf);
		
		// X stays at 1.0 while Y is held at 0.925 around the centre, so a 100 px tall button shows
		// as 92.5 px. Reverse mode with one repeat runs the 450 ms animation twice, 900 ms in all,
		// and then the button returns to full size.
		animation = new ScaleAnimation(1.0f, 1.0f, 0.925f, 0.925f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(450);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(1);
		animation.setFillBefore(true);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		
		mFacebookButton = (Button) findViewById(R.id.facebook_button);
		mFacebookButton.setOnClickListener(
				new View.OnClickListener() { 
					@Override
					public void onClick(View v) { 
						if (pet!=null) {
							mFacebookButton.startAnimation(animation);
							Intent i = new Intent(SocialHubActivity.this, SocialActivity.class);
							// SocialActivity reads this key through EXTRA_APPWIDGET_ID, whose
							// value is the same string.
							i.putExtra("appWidgetId", appWidgetId);
				            startActivity(i);	
						}
					}
				}
		);
		
		mTwitterButton = (Button) findViewById(R.id.twitter_button);
		mTwitterButton.setOnClickListener(
				new View.OnClickListener() { 
					@Override
					public void onClick(View v) { 
						if (pet!=null) {
							mTwitterButton.startAnimation(animation);
							// The toast comes first, then the background send; the handler post
							// queues the toast, so it shows after this click returns.
							if (TwitterUtils.isAuthenticated(sharedPrefs))
							{
								mTwitterHandler.post(mUpdatingTwitterNotification);
								sendTweet();
							} else {
								Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
								i.putExtra("appWidgetId", appWidgetId);
								// The message is built now, while the pet is known, so it travels
								// with the login flow.
								i.putExtra("tweet_msg", getTweetMsg());
					            startActivity(i);	
							}
						}
					}
				}
		);
	}
	
	/**
	 * Build the tweet text describing the pet's statistics.
	 */
	private String getTweetMsg() 
	{
		// Statistics kept on a 0-10 scale are turned into percentages, e.g. happiness 7 becomes
		// "70%"; pet must be non-null, which both click paths check first.
		String message = getString(R.string.twitter_my_pet) + " '" + pet.getName().toString() + "' " + getString(R.string.twitter_has) + " " + 
			pet.getAgeString() + " " + getString(R.string.twitter_days) + ", " + 
			pet.weight + getString(R.string.weight_measure) + ", " + 
			getString(R.string.twitter_is) + " " + pet.happiness*10 + "% " + getString(R.string.twitter_happy) + ", " + 
			pet.intelligence*10 + "% " + getString(R.string.twitter_intelligence) + ", " + 
			pet.strength*10 + "% " + getString(R.string.twitter_strength) + " " + getString(R.string.twitter_and) + " " + 
			pet.evilness*10 + "% " + getString(R.string.twitter_spoiled) + ". #DroidPetWidget for #Android";
		
		return message;
	}
	
	public void sendTweet() 
	{
        Thread t = new Thread() 
        {
        	public void run() 
        	{
                try 
                {
                	// The network call runs off the UI thread; the success toast is posted only if
                	// it returns without throwing, and failures are just printed.
                	TwitterUtils.sendTweet(sharedPrefs, getTweetMsg());
                	mTwitterHandler.post(mUpdateTwitterNotification);
                } 
                catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
        };

        t.start();
    }
	
	/**
	 * Notify that the tweet is being sent.
	 */
	final Runnable mUpdatingTwitterNotification = new Runnable() 
	{
        public void run() {
            Toast.makeText(getBaseContext(), "Sending tweet...", Toast.LENGTH_LONG).show();
        }
    };
    
	/**
	 * Notify that the status has been updated.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() 
	{
        public void run() {
            Toast.makeText(getBaseContext(), "Tweet sent!", Toast.LENGTH_LONG).show();
        }
    };
}
