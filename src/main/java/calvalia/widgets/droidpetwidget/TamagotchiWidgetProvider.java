package calvalia.widgets.droidpetwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The normal-size widget. The pets themselves live in UpdateService; the provider only hands the
 * system's update (sent at boot for the placed widgets) to the service as a RESUME.
 */
public class TamagotchiWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// All the ids the system updates go in one RESUME, so the service resumes every placed
		// widget from a single start.
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(UpdateService.RESUME);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	/**
	 * Starts UpdateService with the given action for one widget. The widget id is the request
	 * code and the action differs per button, so each button of each widget has its own
	 * PendingIntent.
	 */
	public static PendingIntent makeControlPendingIntent(Context context, String action, int appWidgetId) {
		Intent intent = new Intent(context, UpdateService.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intents that differ only in extras count as the same PendingIntent, so the widget id as
		// request code keeps widgets apart, and FLAG_UPDATE_CURRENT refreshes the extras of one
		// already made.
		return PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
