/*
 * Posts a pet's statistics to the user's Facebook wall. onCreate looks up the pet for the widget
 * id in the intent, then asks Facebook to log in with the publish_stream permission. On a valid
 * session, launchPostDialog builds a stream.publish attachment and opens the post dialog. Each
 * failure, cancel or finished post ends the activity, and onActivityResult must forward login
 * results so the authorize listener can fire.
 */
package calvalia.widgets.droidpetwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class SocialActivity extends Activity 
{	
	/**
	 * Static, so the pet is shared by every instance of this activity; onComplete reads it after
	 * login returns.
	 */
	private static Pet pet = null;
	Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		int appWidgetId = -1;
		if (extras != null) {
			// SocialHubActivity sends the id as "appWidgetId", the string behind
			// EXTRA_APPWIDGET_ID, so it is found here; without extras the id stays -1.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		pet = UpdateService.petsHashMap.get(appWidgetId);
		
		mFacebook.authorize(this, 
				new String[] { "publish_stream" }, 
				new Facebook.DialogListener() 
		{
		    @Override
		    public void onComplete(Bundle values) 
		    {
		    	// A completed login dialog does not by itself prove login; only a valid session
		    	// goes on to posting.
		    	if (mFacebook.isSessionValid())
		    		launchPostDialog(pet);
		    	else finish();
		    }

		    @Override
		    public void onFacebookError(FacebookError error) {
		    	Toast.makeText(SocialActivity.this, R.string.facebook_login_error, Toast.LENGTH_LONG).show();
				Log.i("droidan", "ERROR DE FACEBOOK AL INTENTAR LOGIN: " + error.getMessage());
				finish();
		    }

		    @Override
		    public void onError(DialogError e) {
		    	Toast.makeText(SocialActivity.this, R.string.facebook_login_error, Toast.LENGTH_LONG).show();
				Log.i("droidan", "ERROR (no controlado por Facebook) AL INTENTAR LOGIN: " + e.getMessage());
				finish();
		    }

		    @Override
		    public void onCancel() {
		    	finish();
		    }
		});
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // When login runs in another activity, its result arrives here and must be handed to the
	    // Facebook object, or the authorize listener is never called.
	    mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Launch the Facebook Dialog for posting to a user's wall.
	 */
	private void launchPostDialog(Pet pet) 
	{
		Bundle myParams = new Bundle();
		
		// Without a pet or a state there is no image to link, so no dialog is opened.
		if (pet != null && pet.state != null) 
		{
			// For a pet of type droidan in state s the image is .../pets/droidan/droidan_s.png.
			String imageURL = "http://droidpet.example/images/apps/games/droidpetwidget/pets/" +
					pet.type + "/" + pet.type + "_" + pet.state + ".png";

			// JSON attachment for the stream.publish dialog, built by string concatenation; each
			// statistic is shown out of 10, e.g. happiness 7 becomes "7/10".
			String attachment = "{\"name\":\"" + getString(R.string.app_title) + "\",\"href\":\"http://droidpet.example/games.php\"," + 
				"\"caption\":\"" + getString(R.string.my_pet) + " '" + pet.getName().toString()  + "' " + getString(R.string.statistics) + "\"," +
				"\"description\":\""+
					getString(R.string.statistics_age) + " " + pet.getAgeString() + " " + getString(R.string.age_measure) + ", " +
					getString(R.string.statistics_weight) + " " + pet.weight + getString(R.string.weight_measure) + ", " +
			    	getString(R.string.statistics_happiness) + " " + pet.happiness + "/10, " + 
			    	getString(R.string.statistics_intelligence) + " " + pet.intelligence + "/10, " +
			    	getString(R.string.statistics_strength) + " " + pet.strength + "/10, " +
			    	getString(R.string.statistics_evilness) + " " + pet.evilness + "/10, " +
			    	getString(R.string.statistics_food) + " " + pet.food + "/10, " +
			    	getString(R.string.statistics_energy) + " " + pet.energy + "/10." +
				"\"," +
	      		"\"media\":[{\"type\":\"image\",\"src\":\"" + imageURL +"\"," +
	      			      "\"href\":\"http://droidpet.example/games.php\"}]," +
	      		"\"properties\":{\"" + getString(R.string.create_your_own) + "\":{\"text\":\"" + getString(R.string.app_title) + "\"," +
	    				  "\"href\":\"http://droidpet.example/games.php\"}}}";

			myParams.putString("attachment", attachment);
	   		
	   		mFacebook.dialog(this, "stream.publish", myParams, new Facebook.DialogListener() {
				
				@Override
				public void onFacebookError(FacebookError e) {
					Toast.makeText(SocialActivity.this, R.string.facebook_post_error, Toast.LENGTH_LONG).show();
					Log.i("droidan", "ERROR DE FACEBOOK AL INTENTAR POSTEAR: " + e.getMessage());
					finish();
				}
				
				@Override
				public void onError(DialogError e) {
					Toast.makeText(SocialActivity.this, R.string.facebook_post_error, Toast.LENGTH_LONG).show();
					Log.i("droidan", "ERROR (no controlado por Facebook) AL INTENTAR POSTEAR: " + e.getMessage());
					finish();
				}
				
				@Override
				public void onComplete(Bundle values) {
					Toast.makeText(SocialActivity.this, R.string.facebook_post_complete, Toast.LENGTH_LONG).show();
					finish();
				}
				
				@Override
				public void onCancel() {
					finish();
				}
			});
    	}	
	}
}
