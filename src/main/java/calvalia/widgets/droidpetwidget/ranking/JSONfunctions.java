package calvalia.widgets.droidpetwidget.ranking;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONfunctions {

	/**
	 * The ranking server's answer as a JSONObject, or null when it is no JSON object.
	 */
	public static JSONObject updateJSONRanking(String serverResponse) {
		// An empty answer or a JSON array throws JSONException too, so it also yields null;
		// callers must check.
		try {
			return new JSONObject(serverResponse);
		} catch (JSONException e) {
			Log.e("JSONfunctions", "Error parsing the ranking: " + e.toString());
			return null;
		}
	}
}
