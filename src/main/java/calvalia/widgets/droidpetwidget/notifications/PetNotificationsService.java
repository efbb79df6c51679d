package calvalia.widgets.droidpetwidget.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import calvalia.widgets.droidpetwidget.R;

public class PetNotificationsService extends IntentService {
	//Notification types
	final static public int STARVING_NOTIFICATION_TYPE = 0;
	final static public int ILL_NOTIFICATION_TYPE = 1;
	final static public int SAD_NOTIFICATION_TYPE = 2;
	final static public int TIRED_NOTIFICATION_TYPE = 3;
	
	/**
	 * Static, so it keeps counting across service instances in the same process. It restarts at 0
	 * with a new process, and notify with an ID already showing replaces that notification.
	 */
	private static int notificationID = 0;	//each notification will be created with a different ID, avoiding notifications to get overwritten
	
	//Pet notification color and text size
	private Integer notification_text_color = null;
	private float notification_text_size = 11;
	private final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";	//This text is used for dynamically recognizing the text color and size corresponding to the notifications in the current Android version
	
	public PetNotificationsService() {
		super("PetNotificationsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//Get pet details from the Intent
		Bundle extras = intent.getExtras();
		// A missing "notificationType" reads as 0, which is STARVING_NOTIFICATION_TYPE.
		int notificationType = extras.getInt("notificationType");
		String petName = extras.getString("petName");
		String petType = extras.getString("petType");
		String petState = extras.getString("petState");

		//Make the Service to wait until the last notifications launched is showed (prevents the user from getting INDIVIDUALLY overwhelmed by notifications)
		waitForNotifiying();

		//Start notifications
		showPetNotification(notificationType, petName, petType, petState);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per service instance, before any intent is handled, so the color is set before
		// showPetNotification reads it.
		extractColors();
	}
	

	/**
	 * 'showPetNotification': Shows a Pet notification
	 * @param notificationType: type of notification (can be 'STARVING', 'ILL', 'SAD' or 'TIRED')
	 * @param petName: pet's name
	 * @param petType: pet's type (e.g. "catiger")
	 * @param petState: pet's state
	 */
	public void showPetNotification(int notificationType, String petName, String petType, String petState)
	{
		//Prepare notification environment
		String ns = Context.NOTIFICATION_SERVICE;		//System service 'notifications'
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);	//Retrieve notification manager
	    String iconUri = "drawable/notification_icon_bar_" + petType;	//Status bar icon from drawable folder
	    // getIdentifier returns 0 when no drawable matches, so every petType needs a
	    // notification_icon_bar_ drawable.
	    int icon = getResources().getIdentifier(iconUri, null, getPackageName());
	    // String.valueOf turns a null name into the text "null" rather than throwing.
	    CharSequence tickerText = new StringBuilder(String.valueOf(petName)).append(" ").append(getString(R.string.needs_you)).append("!").toString();
	    long when = System.currentTimeMillis();			//Notification creation time
	    Notification notification = new Notification(icon, tickerText, when);	//By default, that's the status bar icon you'll see

	    //Prepare notifications, with a custom layout
	    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
	    // A drawable must exist for each type and state pair; a missing one resolves to 0.
	    String petImageUri = "drawable/notification_icon_" + petType + "_" + petState;	//From drawable folder
	    int petImage = getResources().getIdentifier(petImageUri, null, getPackageName());
	    contentView.setImageViewResource(R.id.notification_image, petImage);	//Add the image
	    contentView.setTextViewText(R.id.notification_title, new StringBuilder(String.valueOf(petName)).append(" ").append(getString(R.string.says)).append(":").toString()); //Add Pet name as title
	    contentView.setTextColor(R.id.notification_title, notification_text_color);	//Make the text color dynamic
	    contentView.setFloat(R.id.notification_title, "setTextSize", notification_text_size); //Make the text size dynamic
	    contentView.setTextViewText(R.id.notification_text, petMessage(notificationType));	//Customize the pet message
	    contentView.setTextColor(R.id.notification_text, notification_text_color);	//Make the text color dynamic
	    contentView.setFloat(R.id.notification_text, "setTextSize", notification_text_size); //Make the text size dynamic
	    notification.contentView = contentView;
	    Intent notificationIntent = new Intent(this, PetNotificationsService.class);	//Intent used when the notification is tapped
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    notification.contentIntent = contentIntent;
	    
	    //Notification behavior:
	    notification.flags = Notification.FLAG_AUTO_CANCEL;	//The notification is cleared when the user taps it
	    //Notification sound will depend on the Pet's type
	    if (petType.equalsIgnoreCase("catiger")) notification.sound = Uri.parse("android.resource://calvalia.widgets.droidpetwidget/2131099650"); else notification.sound = Uri.parse("android.resource://calvalia.widgets.droidpetwidget/2131099651");
	    // Only vibration comes from the defaults; adding DEFAULT_SOUND would replace the per-type
	    // sound set above.
	    notification.defaults = Notification.DEFAULT_VIBRATE;	//Notifications vibrate
		notification.ledARGB = 0xff98cc26;	//Phone led parameters
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		// This is added with |= after the plain assignment of FLAG_AUTO_CANCEL above, since that
		// assignment would clear it if moved after.
		notification.flags |= (Notification.FLAG_SHOW_LIGHTS);	//Turn the phone led on
		
		//...and go! Send the notifications!
		mNotificationManager.notify(notificationID, notification);
		
		//Increase the 'notificationID'
		notificationID++;
	}

	
	/**
	 * 'petMessage': Computes the notification message for each notification type
	 * @param notificationType: one of the 4 possible notification types
	 * @return type-specific message for the notification text
	 */
	private String petMessage(int notificationType){
		String message;		//Pet message
		
		//Select the proper message depending on the notification type
		switch (notificationType)
		{
			//If the Pet is STARVING, ILL, SAD or TIRED
			case STARVING_NOTIFICATION_TYPE: message = getString(R.string.starving_notification); break;
			case ILL_NOTIFICATION_TYPE: message = getString(R.string.ill_notification); break;
			case SAD_NOTIFICATION_TYPE: message = getString(R.string.sad_notification); break;
			case TIRED_NOTIFICATION_TYPE: message = getString(R.string.tired_notification); break;
			// Any value other than the four type constants gets the default message.
			default: message = getString(R.string.default_notification); break;	//Other cases
		}
		
		//Return the notification message
		return message;
	}
	
	
	/**
	 * 'waitForNotifiying': Blocks the Service for about 6 seconds before notifying
	 */
	private void waitForNotifiying()
	{
		// IntentService handles one intent at a time on its worker thread, so this pause spaces
		// queued notifications at least 6 seconds apart.
		long endTimeOvrFlw = System.currentTimeMillis() + 6000;	//Wait before notifying pets (avoids the user to be overwhelmed)
		while(System.currentTimeMillis() < endTimeOvrFlw) {	//Keep waiting until the end time is reached
			synchronized (this) {
				try {
					// wait(0) would block with no timeout, so the remaining time is clamped to at
					// least 1 ms. The loop re-checks the clock because wait can return early, and
					// a swallowed interrupt never shortens the pause.
					wait(Math.max(1, endTimeOvrFlw - System.currentTimeMillis()));	//Wait for the remaining time (0 would wait forever)
				} catch(Exception e) {}
			}
		}
	}
	
	
	/**
	 * 'extractColors': Extracts the notifications color and text size
	 */
	private void extractColors()	//Get the colour used by system notifications (arbitrary depending on version, device, etc.)
	{
		//Only if this method has not been run before...
		if(notification_text_color == null)
		{
			try{
				//Create a view to hold our notification and add it to the Relative Layout
				Notification ntf = new Notification();
				// A throwaway standard notification whose title is the marker text. Inflating its
				// content view lets the TextView holding the marker show the platform's title
				// color and size.
				ntf.setLatestEventInfo(this, COLOR_SEARCH_RECURSE_TIP, "Utest", null);
				LinearLayout group = new LinearLayout(this);
				ViewGroup event = (ViewGroup)ntf.contentView.apply(this, group);	//Text color will be found there
				// When no marker is found, the color falls back to black and the size keeps its
				// default of 11.
				if (!recurseGroup(event)) notification_text_color = Color.BLACK;	//Extract the system color recursively, black (TextView standard) if not found
				group.removeAllViews();
			}
			catch (Exception e) {
				//Force default color to black (TextView standard) upon error
				notification_text_color = Color.BLACK;
			}
		}
	}

	
	/**
	 * 'recurseGroup': Recursive method to get the notifications color
	 * @param gp: view where to seek notifications color
	 * @return true if the seeked text has been found, false otherwise
	 */
	private boolean recurseGroup(ViewGroup gp)
	{
		//Get number of views
		final int count = gp.getChildCount();

		//Parse all entries seeking for notification color and size
		for(int i=0; i<count;i++)
		{
			// The search is depth-first and stops at the first TextView whose text equals the
			// marker. A TextView is never a ViewGroup, so the other branch only descends into
			// containers.
			if (gp.getChildAt(i) instanceof TextView)
			{
				TextView text=(TextView)gp.getChildAt(i);		//TextView is always a notification entry			
				String szText = text.getText().toString();		//Get entry as String
				if(COLOR_SEARCH_RECURSE_TIP.equals(szText))
				{
					notification_text_color = text.getTextColors().getDefaultColor();	//Get notifications color			
					notification_text_size = text.getTextSize();	//Get notifications size and transform it from pixels to scale-dependent pixels
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager systemWM = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
					systemWM.getDefaultDisplay().getMetrics(metrics);
					// getTextSize returns pixels, but the "setTextSize" float call on the
					// RemoteViews is read as scaled pixels, so the size is divided by
					// scaledDensity: 16.5 px at a scaledDensity of 1.5 gives 11 sp.
					notification_text_size = notification_text_size / metrics.scaledDensity;
					return true;
				}
			}
			else if(gp.getChildAt(i) instanceof ViewGroup)	//If our entry is a view group...
			{
				if (recurseGroup((ViewGroup)gp.getChildAt(i))) return true;	//Seek inside for the notification (recursive)
			}
		}
		return false;	//Notification text not found
	}
}
