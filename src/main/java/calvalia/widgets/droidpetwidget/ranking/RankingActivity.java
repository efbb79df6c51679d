package calvalia.widgets.droidpetwidget.ranking;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvalia.widgets.droidpetwidget.R;
import calvalia.widgets.droidpetwidget.crypto.CryptoUtils;

public class RankingActivity extends ListActivity {
	//Server URL
	public static final String SERVER_URL = System.getProperty("droidpet.ranking.url", "http://petserver.example/gateway.php");
	
    protected ListView mList;
	//Current Pet
	protected String currentPetUUID;
	private final String UNKNOWN_FLAG = "drawable/flag_unknown";	//If a empty flag is found, the 'unknown' flag must be loaded
	
	//JSON parsing task and UI pieces
	protected AsyncTask<String, Void, String> httpTask = new HTTPTask();
	protected ArrayList<HashMap<String, String>> petList = new ArrayList<HashMap<String, String>>();	//Process the Pets in the JSON
	
	//NoConnection UI and ConnectivityManager
	private LinearLayout mNoConnectionLayout;
	private ConnectivityManager connectivityManager;					//Object to manage connectivity
	
	
	
	/************************
	 * RANKING CONTROL
	 ************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.ranking);
	    mList = getListView();
	    mNoConnectionLayout = (LinearLayout) findViewById(R.id.noConnectionLayout);
	    
	    //Recover Intent's extras
	    Intent sentIntent = getIntent();
	    Bundle extras = sentIntent.getExtras();
	    String petType = extras.getString("type");
	    String petState = extras.getString("state");
	    String petUUID = extras.getString("uuid");
	    currentPetUUID = petUUID;
	    String petName = extras.getString("name");
	    String petAge = extras.getString("age");
	    String petHappiness = extras.getString("happiness");
	    String petIntelligence = extras.getString("intelligence");
	    String petStrength = extras.getString("strength");
	    String petEvilness = extras.getString("evilness");
	    String petCountry = extras.getString("country");
	    String widgetType = extras.getString("widget_type");
	    String widgetBg = extras.getString("widget_background");
	    // A missing flag reads as false and is sent as "0".
	    Boolean useNotifications = extras.getBoolean("use_notifications");
	    // Only an empty type is replaced; a missing one stays null.
	    if("".equals(widgetType)) widgetType = "normal";	//Default widget type
	    String useNotificationsStr = "0";
	    if(useNotifications) useNotificationsStr = "1";
	    
	    //URL-encode the pet name
	    String petNameEncoded = "";
	    try {
			// The name is encoded before being joined into the "&"-separated string, so an "&" or
			// "=" in it cannot split a field. If encoding fails, the name is sent empty. Names
			// read back from the server are URL-decoded to match.
			petNameEncoded = URLEncoder.encode(petName, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	    
	    //Send and read server response
	    httpTask.execute(SERVER_URL, petType, petState, petUUID, petNameEncoded, petAge, petHappiness, petIntelligence, petStrength, petEvilness, petCountry, widgetType, widgetBg, useNotificationsStr);	//Parse the JSON
	}

	
	/**
	 * 'handleHttpTaskResult': perform a pet ranking
	 */
	protected void handleHttpTaskResult(String serverResponse)
	{
		//Get back the JSON
		JSONObject json = JSONfunctions.updateJSONRanking(serverResponse);

		//Process each JSON pet
		int currentPetPosition = -1;
		if (json != null){
			try{
				JSONArray jsonPets = json.getJSONArray("pets");	//Create an JSONArray for Pets
				for(int i=0; i<jsonPets.length(); i++){
					//Save Pet data
					HashMap<String, String> pet = new HashMap<String, String>();
					JSONObject jObject = jsonPets.getJSONObject(i);	//Create an JSONObject for Pet #i
					pet.put("id", String.valueOf(i));
					pet.put("uuid", jObject.getString("uuid"));
					// Index of the current pet in the list, used once the list is shown to scroll
					// to it. It stays -1 when the pet is absent.
					if(currentPetUUID.equals(jObject.getString("uuid"))) currentPetPosition = i;	//Mark the Pet to point out
					pet.put("position", jObject.getString("position"));
					String petName = jObject.getString("name");
					try {
						petName = URLDecoder.decode(petName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					pet.put("name", petName);
					pet.put("age", jObject.getString("age"));
					int petImage = this.getResources().getIdentifier("drawable/" + jObject.getString("type")	+ "_" + jObject.getString("state") + "_idle_1", "drawable", this.getPackageName());
					// Kept as a string because SimpleAdapter binds map values as text; for an
					// ImageView a numeric string is taken as a resource ID.
					pet.put("image", Integer.toString(petImage));
					// Lowercased because Android resource names are lowercase. An unmatched code
					// resolves to 0 and falls back to the unknown flag, which must exist as a
					// drawable.
					String petCountry = "drawable/flag_" + jObject.getString("country_code").toLowerCase();
					int petFlag = this.getResources().getIdentifier(petCountry, "drawable", this.getPackageName());
					if(petFlag == 0) petCountry = UNKNOWN_FLAG;	//Unknown type flag loaded if not found in drawables
					pet.put("country", Integer.toString(this.getResources().getIdentifier(petCountry, "drawable", this.getPackageName())));

					//Add the result to the list!
					this.petList.add(pet);
				}
			}catch(JSONException e)	{
				Log.e("RankingActivity_log", "Error parsing data " + e.toString());
			}
			catch(Exception e){}	//Ignore any other error

			//Display the ranking through a ListAdapter
			ListAdapter adapter = new SimpleAdapter(this, this.petList, R.layout.ranking_list_item, new String[] {"position", "name", "age", "image", "country"}, new int[] { R.id.petPosition, R.id.petName, R.id.petAge, R.id.petImage, R.id.petCountry });	            
			setListAdapter(adapter);
			if(currentPetPosition != (-1)) mList.setSelection(currentPetPosition);	//Screen scrolls to the current Pet position
		}
	}
	
	
	/**
	 * 'onResume': Registers the BroadcastReceiver for connectivity changes
	 */
	@Override
	public void onResume() {
		super.onResume();
		//Start listening for connectivity status changes
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);	//Intent filter to receive connectivity status changes
		// Registering here and unregistering in onPause keeps the two balanced across every resume
		// and pause, since unregistering a receiver that is not registered throws.
		registerReceiver(receiver, intentFilter);
	}
	private final BroadcastReceiver receiver = new BroadcastReceiver(){	//Custom BroadcastReceiver

		@Override
		public void onReceive(Context context, Intent intent) {
	        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); //Create a Connectivity manager for detecting no connexion
	        // A null active network means there is no connection at all, which shows the
	        // no-connection layout.
	        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	        
	        //Show or hide the NoConnection UI
			if(activeNetInfo == null) mNoConnectionLayout.setVisibility(View.VISIBLE);
			else mNoConnectionLayout.setVisibility(View.GONE);
		}};
	
	
	/**
	 * 'onPause': Released resources held by the BroadcastReceiver
	 */
	@Override
	protected void onPause() {
		super.onPause();
        //Unregister receiver
        unregisterReceiver(receiver);
	}
	
	
	/**
	 * 'onDestroy': Dismisses the spinner, so that its window is released with the activity
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((HTTPTask) httpTask).pd.dismiss();
	}
	
	
	
	/**************************
	 * JSON GET/SEND HANDLER
	 **************************/
	class HTTPTask extends AsyncTask<String, Void, String>
	{
		ProgressDialog pd;			//The ProgressDialog containg the spiner to indicate an 'ongoing in silent mode' task to the user
		
		/**
		 * 'onPreExecute': pre-load operations
		 */
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the request starts. It stays until onPostExecute hides
			// it or onDestroy dismisses it.
			pd = ProgressDialog.show(RankingActivity.this, "", getString(R.string.ranking_loading));
		}
		
		/**
		 * 'do in background': run thread
		 */
		@Override
		protected String doInBackground(String... params) 
		{
			//Create the HTTP client
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(params[0]);	//Params[0] is always SERVER_URL

			//Get the result
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Indices 1 to 13 follow the order of the execute call in onCreate, so both lists must
			// be kept in the same order. A null argument is concatenated as the text "null".
			String paramsToProtect = "type=" + params[1] + "&state=" + params[2] + "&uuid=" + params[3] + "&name=" + params[4] + "&age=" + params[5] + "&happiness=" + params[6] + "&intelligence=" + params[7] + "&strength=" + params[8] + "&evilness=" + params[9] + "&country_code=" + params[10] + "&widget_type=" + params[11] + "&widget_background=" + params[12] + "&use_notifications=" + params[13];
			String encryptedParams = CryptoUtils.encryptString(paramsToProtect, true);
			// Only "params" passes through CryptoUtils; "app" and "service" are sent as plain form
			// fields.
			nameValuePairs.add(new BasicNameValuePair("app", "droidpetwidget"));
			nameValuePairs.add(new BasicNameValuePair("service", "ranking"));
			nameValuePairs.add(new BasicNameValuePair("params", encryptedParams));

			//Create POST entity
			try {
				postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			//Response handler
			HttpContext localContext = new BasicHttpContext();	
			try {
				//Execute query
				HttpResponse response = httpClient.execute(postRequest, localContext);
				if (response != null) return EntityUtils.toString(response.getEntity()); //Get server response
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early return of the response body.
				httpClient.getConnectionManager().shutdown();	//Release the connection
			}
			// Reached after a failure or a null response; onPostExecute then skips the handler and
			// only hides the spinner.
			return null;
		}
		
		/**
		 * 'onPostExecute': finish operations
		 */
		@Override
		protected void onPostExecute(String completeResult) {
			if (completeResult!=null)
			{
				//Call the result handler
				handleHttpTaskResult(completeResult);
			}
			//Hide the spinner, also when there is no answer
			pd.hide();
		}	

	}	//End of HTTPTask class	
}
