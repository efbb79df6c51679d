/*
 * Shows the statistics of one widget pet and lets the user open its evolution tree or share a
 * summary through the Facebook stream.publish dialog. onCreate reads the widget id from the
 * launching intent and takes the pet from UpdateService.petsHashMap. Only when that pet and its
 * state exist does it fill the views, restore the saved Facebook session and wire both buttons.
 * The session listeners enable or disable the post button. A finished dialog makes
 * SampleDialogListener fetch the new post, and WallPostRequestListener parses the reply only to
 * log errors.
 */
package calvalia.widgets.droidpetwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseDialogListener;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.LoginButton;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;

import org.json.JSONException;
import org.json.JSONObject;

import calvalia.widgets.droidpetwidget.instructions.AboutUsActivity;

public class StatisticsActivity extends Activity {

    /**
     * Passed to the Facebook constructor in onCreate; every session and dialog in this activity
     * uses this id.
     */
    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

    private LoginButton mLoginButton;
    private Button mPostButton;
	private Facebook mFacebook;
	/**
	 * Used by SampleDialogListener to fetch the post once the dialog returns a post id.
	 */
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Held in fields so onDestroy can unregister the same instances that onCreate registered.
	 */
	private SampleAuthListener mAuthListener;
	private SampleLogoutListener mLogoutListener;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);

		

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
	
		// Stays -1 when the intent has no extras; if extras exist but lack the key,
		// INVALID_APPWIDGET_ID is used instead.
		int appWidgetId = -1;
		
        if (extras != null) {

        	appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            
        }
		
		
        // Final so the anonymous click listeners below can capture it; the lookup yields null when
        // no pet is stored under this id.
        final Pet pet = UpdateService.petsHashMap.get(appWidgetId);
      

        Button treeButton = (Button) findViewById(R.id.evolution_tree_button);
        
    	
        // All setup below, including Facebook and the statistic views, depends on this check;
        // otherwise the layout keeps its default contents and neither button gets a click
        // listener.
        if (pet != null && pet.state != null){
        	
            treeButton.setOnClickListener(new View.OnClickListener() {
            	
            @Override
            public void onClick(View v) {
            	
    	        		Intent i = new Intent(StatisticsActivity.this, EvolutionTreeActivity.class);
    	        		// The tree screen receives the state and the branch flag as extras rather
    	        		// than the Pet object.
    	        		i.putExtra("state", pet.state);
    	        		i.putExtra("goodBranch", pet.goodBranch);
    	        		startActivity(i);
            	
            }
        });
        
            
            
            
            mFacebook = new Facebook(APP_ID);
            mAsyncRunner = new AsyncFacebookRunner(mFacebook);
            mLoginButton = (LoginButton) findViewById(R.id.login);
            mPostButton = (Button) findViewById(R.id.postButton);
            // Restored before the session check below, so a saved session enables the post button
            // straight away.
            SessionStore.restore(mFacebook, this);
            // These listeners keep the post button's enabled state in step with later logins and
            // logouts; the line below sets only its starting value. onDestroy removes them.
            SessionEvents.addAuthListener(mAuthListener = new SampleAuthListener());
            SessionEvents.addLogoutListener(mLogoutListener = new SampleLogoutListener());
            mLoginButton.init(this, mFacebook);
            
            
            mPostButton.setEnabled(mFacebook.isSessionValid());
            
            mPostButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Bundle myParams = new Bundle();
    				String attachment = "";
    				String imageURL = "";
    				
    	        	if (pet != null && pet.state != null){
        	    		// Each known state string selects an image; an unmatched state leaves
        	    		// imageURL empty, so the media src in the attachment is an empty string.
        	    		if (pet.state.equals("0"))	{
        	    			imageURL = "http://images.example/icon_48.png";
        	    		}	else if(pet.state.equals("1"))	{
        	    			imageURL = "http://images.example/1_idle_1.png";
        	    		}	else if(pet.state.equals("2"))	{
    	    				imageURL = "http://images.example/2_idle_1.png";
        	    		}	else if(pet.state.equals("3a"))	{
        	    			imageURL = "http://images.example/3a_idle_1.png";
        	    		}	else if(pet.state.equals("3b"))	{
        	    			imageURL = "http://images.example/3b_idle_1.png";
        	    		}	else if(pet.state.equals("4a"))	{
    		    			imageURL = "http://images.example/4a_idle_1.png";
        	    		}	else if(pet.state.equals("4b"))	{
        	    			imageURL = "http://images.example/4b_idle_1.png";
        	    		}	else if(pet.state.equals("4c"))	{
        	    			imageURL = "http://images.example/4c_idle_1.png";
        	    		}
        	    		// Attachment for the stream.publish dialog, written as JSON
        	    		attachment = "{\"name\":\""
        	    					+ getString(R.string.app_title)
        	    					+ "\",\"href\":\"http://petwidget.example/p/droid-pet-widget.html\",\"caption\":\""
        	    					+ getString(R.string.my_pet)
        	    					+ " '"
        	    					+ jsonEscape(pet.getName().toString())
        	    					+ "' "
        	    					+ getString(R.string.statistics)
        	    					+ "\",\"description\":\""
        	    					+ getString(R.string.statistics_age)
        	    					+ " "
        	    					+ pet.getAgeString()
        	    					+ " "
        	    					+ getString(R.string.age_measure)
        	    					+ ", "
        	    					+ getString(R.string.statistics_weight)
        	    					+ " "
        	    					+ pet.weight
        	    					+ getString(R.string.weight_measure)
        	    					+", "
        	    					+ getString(R.string.statistics_happiness)
        	    					+ " "
        	    					+ pet.happiness
        	    					+ "/10, "
        	    					+ getString(R.string.statistics_intelligence)
        	    					+ " "
        	    					+ pet.intelligence
        	    					+ "/10, "
        	    					+ getString(R.string.statistics_strength)
        	    					+ " "
        	    					+ pet.strength
        	    					+ "/10, "
        	    					+ getString(R.string.statistics_evilness)
        	    					+ " "
        	    					+ pet.evilness
        	    					+ "/10, "
        	    					+ getString(R.string.statistics_food)
        	    					+ " "
        	    					+ pet.food
        	    					+ "/10, "
        	    					+ getString(R.string.statistics_energy)
        	    					+ " "
        	    					+ pet.energy
        	    					+ "/10.\",\"media\":[{\"type\":\"image\",\"src\":\""
        	    					+ imageURL
        	    					+ "\",\"href\":\"http://petwidget.example/p/droid-pet-widget.html\"}],\"properties\":{\""
        	    					+ getString(R.string.create_your_own)
        	    					+ "\":{\"text\":\""
        	    					+ getString(R.string.app_title)
        	    					+ "\",\"href\":\"http://petwidget.example/p/droid-pet-widget.html\"}}}";
                        
        	    		// Only the pet name passes through jsonEscape; the resource strings and
        	    		// numbers are inserted into the JSON as they are.
        	    		myParams.putString("attachment", attachment);
            
                        // The result of the dialog arrives in SampleDialogListener.onComplete.
                        mFacebook.dialog(StatisticsActivity.this, "stream.publish", myParams, new SampleDialogListener());
        	    		}
    	        	}
    				
			});
            
            TextView name = (TextView) findViewById(R.id.statistics_name);
            // The name text is the toString of whatever getName returns.
            name.setText(pet.getName().toString());
            
            
            TextView age = (TextView) findViewById(R.id.statistics_age);
            String ageString = pet.getAgeString();
            String buttonMSG = getString(R.string.no_more_evolutions);
            
            // getNextEvolutionTimeString signals the end with the literal "no more evolution"; any
            // other value is shown, e.g. a time of 3 gives next_evolution, then 3, then
            // age_measure, separated by spaces.
            if (!pet.getNextEvolutionTimeString().equals("no more evolution")){
                buttonMSG = getString(R.string.next_evolution) + " " + pet.getNextEvolutionTimeString() + " " +  getString(R.string.age_measure);
            }
            
            age.setText(ageString);
            // This is the same button as treeButton, looked up again to set its caption.
            Button tree = (Button) findViewById(R.id.evolution_tree_button);
            tree.setText(buttonMSG);
            
            
            TextView weight = (TextView) findViewById(R.id.statistics_weight);
            // Here a space separates the value from the unit, unlike the shared post text.
            weight.setText(pet.weight + " " + getString(R.string.weight_measure));
            
            
            ProgressBar happinessProgress = (ProgressBar) findViewById(R.id.statistics_happiness);
            // Each bar gets the raw stat value; the bar's maximum comes from the layout.
            happinessProgress.setProgress(pet.happiness);
            
            ProgressBar inteligenceProgress = (ProgressBar) findViewById(R.id.statistics_intelligence);
            inteligenceProgress.setProgress(pet.intelligence);
            
            ProgressBar strengthProgress = (ProgressBar) findViewById(R.id.statistics_strength);
            strengthProgress.setProgress(pet.strength);
            
            ProgressBar evilnessProgress = (ProgressBar) findViewById(R.id.statistics_evilness);
            evilnessProgress.setProgress(pet.evilness);
            
            ProgressBar foodProgress = (ProgressBar) findViewById(R.id.statistics_food);
            foodProgress.setProgress(pet.food);
            
            ProgressBar energyProgress = (ProgressBar) findViewById(R.id.statistics_energy);
            energyProgress.setProgress(pet.energy);
            
            
            }	
	}

	// Escapes a value for use inside a JSON string literal
	private static String jsonEscape(String value) {
		// quote wraps the value in double quotes and escapes it; the substring strips those two
		// quotes, e.g. a"b becomes "a\"b" and then a\"b.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Intent i;
		
		// Only the about item is handled here; any other item goes to the superclass.
		switch (item.getItemId()) {
	        case R.id.about_us_menu:
	        	i = new Intent(this, AboutUsActivity.class);
	            startActivity(i);
	            return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listeners stops SessionEvents from calling into this activity and its post
        // button after it is destroyed.
        SessionEvents.removeAuthListener(mAuthListener);
        SessionEvents.removeLogoutListener(mLogoutListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            // Hands every activity result to the Facebook object so a login started through the
            // login button can complete and fire the auth listeners.
            mFacebook.authorizeCallback(requestCode, resultCode, data);
    }    

    public class SampleDialogListener extends BaseDialogListener {

        public void onComplete(Bundle values) {
            // post_id is present only when the user actually published; the id is then requested
            // through the async runner.
            final String postId = values.getString("post_id");
                if (postId != null) {
                    mAsyncRunner.request(postId, new WallPostRequestListener());
                } else {
                    Log.d("Facebook-Example", "No wall post made");
                }
        }

    }
    
    
    public class WallPostRequestListener extends BaseRequestListener {

        public void onComplete(final String response) {
        	try {
		    	// The parsed result is discarded; the call serves only to turn error replies into
		    	// exceptions, which are logged as warnings.
		    	Util.parseJson(response);
	        } catch (JSONException e) {
	            Log.w("Facebook-Example", "JSON Error in response");
        	} catch (FacebookError e) {
	            Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
	        }
        }
    }
    
    
    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
            
        }
        
        public void onLogoutFinish() {
            // Disabled after logout because posting needs a valid session.
            mPostButton.setEnabled(false);
        }
    }
    
    public class SampleAuthListener implements SessionEvents.AuthListener {
        
        public void onAuthSucceed() {
            // Enabled after a successful login, matching the isSessionValid check done in
            // onCreate.
            mPostButton.setEnabled(true);
        }

        public void onAuthFail(String error) {
        }
    }
    
    public class SampleUploadListener extends BaseRequestListener {
      
        /**
         * Handles a reply in the same way as WallPostRequestListener: it parses the reply and logs
         * JSON or Facebook errors.
         */
        public void onComplete(final String response) {
            try {
                    Util.parseJson(response);
            } catch (JSONException e) {
                    Log.w("Facebook-Example", "JSON Error in response");
            } catch (FacebookError e) {
                    Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
            }
        }
}	

}
