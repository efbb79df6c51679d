/*
 * Drives the app the way the home screen and the system would, and other tests reuse it through
 * place and tick. bind registers the widget with the shadow widget manager and creates
 * UpdateService, and configure fills in the configuration screen. Every step ends in deliver,
 * which pumps the main looper and routes what was started: service intents go to the two services,
 * the app's activities go onto the screens stack, http views go to browse, and anything else is
 * recorded. show prints the widget and the top screen, plus the notifications, toasts, log lines
 * and outside intents that are new since the last print.
 */
package calvalia.widgets.droidpetwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import calvalia.widgets.droidpetwidget.notifications.PetNotificationsService;
import rankingserver.RankingServer;
import twitterserver.TwitterServer;

/**
 * The start: plays the home screen and the system for the app under Robolectric. It binds one
 * widget (-Dhost.size=normal|big|huge), configures it (-Dhost.name, -Dhost.background=green|blue|
 * pink|purple|yellow|motherboard|grass), delivers the intents the app starts and runs the commands
 * of -Dhost.commands (separated by ';') or of the file -Dhost.file, printing what is shown after
 * each. Not part of the normal test run: its name matches no test pattern.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenHost {
	/**
	 * The single widget id that is bound, configured and targeted by every command.
	 */
	static final int WIDGET_ID = 1;
	/** The stand-ins started here when no setting points the app at running ones. */
	public static RankingServer ranking;
	static TwitterServer twitter;

	final Application app = RuntimeEnvironment.getApplication();
	final Resources res = app.getResources();
	final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	final ShadowAppWidgetManager shadowManager = shadowOf(manager);
	/**
	 * Open activities in start order. The last one is the top screen that screen() returns.
	 */
	final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Descriptions of intents aimed outside the app. show prints them once and clears the list.
	 */
	final List<String> outside = new ArrayList<String>();
	/**
	 * Activities opened as tab contents. tabs() uses this list to tell that the top screen sits
	 * inside a TabActivity.
	 */
	final List<Activity> tabContents = new ArrayList<Activity>();
	ServiceController<UpdateService> service;
	ServiceController<PetNotificationsService> notifier;
	/**
	 * Counts of notifications, toasts and log lines already printed, so each show prints only the
	 * new ones.
	 */
	int notificationsShown = 0;
	/**
	 * One counter shared by both services, raised before each start command so every start gets a
	 * new id.
	 */
	int startId = 0;
	/**
	 * Only run sets this, so tests that call tick advance looper time without sleeping.
	 */
	boolean realTime = false;
	int logsShown = 0;
	int toastsShown = 0;
	/**
	 * The network info remembered at the first network command, so "network on" can restore it
	 * after "network off" set it to null.
	 */
	NetworkInfo network;

	@Test
	public void run() throws Exception {
		// Real sleeps let code that reads the wall clock see the same seconds pass as the looper
		// does.
		realTime = true;
		// Qualifiers choose which resources apply, so they are set before anything is bound or
		// inflated.
		if (System.getProperty("host.qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("host.qualifiers"));
		String size = System.getProperty("host.size", "normal");
		// Any size other than big or huge falls back to the normal provider.
		bind(size.equals("big") ? TamagotchiWidgetProviderBig.class
				: size.equals("huge") ? TamagotchiWidgetProviderHuge.class : TamagotchiWidgetProvider.class);
		configure(System.getProperty("host.name", "Droidy"), System.getProperty("host.background", "green"));
		// One tick lets the service draw the freshly configured pet before the first print.
		tick(1);
		System.out.println("> placed a " + size + " widget");
		show();
		String commands = System.getProperty("host.commands", "");
		if (System.getProperty("host.file") != null) {
			// The file replaces the -Dhost.commands list rather than adding to it.
			commands = new String(Files.readAllBytes(Paths.get(System.getProperty("host.file"))), "UTF-8");
		}
		// Commands split on ';' or newlines, and blank ones are skipped; for example "wait 5;tap
		// X" runs two commands.
		for (String command : commands.split("[;\n]")) {
			if (command.trim().length() == 0) continue;
			System.out.println("> " + command.trim());
			// Words split on whitespace, and the first word is the verb.
			execute(command.trim().split("\\s+"));
			show();
		}
	}

	/** The home screen binds a widget of the provider's kind, with the info from its meta-data. */
	void bind(Class<?> provider) throws Exception {
		// The servers must be running and their properties set before any app class reads the
		// addresses.
		standIns();
		// UpdateService keeps its pets in static maps, so they are cleared to stop an earlier
		// binding's pets from leaking into this one.
		UpdateService.petsHashMap.clear();
		UpdateService.resumedHashMap.clear();
		UpdateService.isLooping = false;
		ComponentName component = new ComponentName(app, provider);
		// The widget info XML is found through the receiver's meta-data, as a launcher finds it.
		int xml = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA)
				.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = component;
		XmlResourceParser parser = res.getXml(xml);
		// Skips ahead to the root element, whose attributes hold the initial layout and the
		// configure activity.
		while (parser.next() != XmlResourceParser.START_TAG) { }
		String ns = "http://schemas.android.com/apk/res/android";
		info.initialLayout = parser.getAttributeResourceValue(ns, "initialLayout", 0);
		// The configure attribute holds a class name. It is joined with the app's package so
		// configure() can target the activity.
		info.configure = new ComponentName(app.getPackageName(), parser.getAttributeValue(ns, "configure"));
		shadowManager.addBoundWidget(WIDGET_ID, info);
		// until the app draws it, the home screen shows the initial layout
		manager.updateAppWidget(WIDGET_ID, new RemoteViews(app.getPackageName(), info.initialLayout));
		// One service instance serves the whole run, and deliver hands every UpdateService intent
		// to it.
		service = Robolectric.buildService(UpdateService.class).create();
	}

	/** A widget bound, configured and drawn once: its pet. */
	Pet place(Class<?> provider, String name, String background) throws Exception {
		bind(provider);
		configure(name, background);
		tick(1);
		return UpdateService.petsHashMap.get(WIDGET_ID);
	}

	/** The app reads the stand-ins' addresses once: they are started before it runs, on loopback ports. */
	public static void standIns() throws IOException {
		// A server is started only when its property is unset. A property that is already set
		// points the app at a server that is already running.
		if (System.getProperty("droidpet.ranking.url") == null) {
			// Port 0 lets the server pick a free port, which start returns and the address embeds.
			ranking = new RankingServer(0);
			System.setProperty("droidpet.ranking.url", "http://127.0.0.1:" + ranking.start() + "/gateway.php");
		}
		if (System.getProperty("droidpet.twitter.url") == null) {
			twitter = new TwitterServer(0);
			System.setProperty("droidpet.twitter.url", "http://127.0.0.1:" + twitter.start());
		}
	}

	/** The configure activity: types the name, picks the background, presses OK. */
	void configure(String name, String background) throws Exception {
		// The configure component comes from the widget info set in bind, so bind has to run
		// first.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(manager.getAppWidgetInfo(WIDGET_ID).configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
		open(intent);
		Activity configuration = screen();
		// Prints the configuration screen before anything is typed or picked.
		showViews(configuration.getWindow().getDecorView());
		((EditText) configuration.findViewById(R.id.pet_name_edittext)).setText(name);
		// The radio button id is the background name plus "_radiobutton"; for example, "blue"
		// gives blue_radiobutton.
		click(background + "_radiobutton");
		click("configuration_ok_button");
		deliver();
	}

	void execute(String[] command) throws Exception {
		String verb = command[0];
		if (verb.equals("wait")) {
			tick(Integer.parseInt(command[1]));
		} else if (verb.equals("tap")) {
			// Clicks a view inside the widget as the shadow manager renders it from the app's
			// RemoteViews.
			shadowManager.getViewFor(WIDGET_ID).findViewById(id(command[1])).performClick();
		} else if (verb.equals("action")) {
			// Starts UpdateService with the given action for the widget directly, without going
			// through a button.
			app.startService(new Intent(app, UpdateService.class).setAction(command[1])
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID));
		} else if (verb.equals("click")) {
			click(command[1]);
		} else if (verb.equals("menu")) {
			shadowOf(screen()).clickMenuItem(id(command[1]));
		} else if (verb.equals("back")) {
			// Back runs through the activity's own handling. The deliver at the end then removes
			// the screen if it finished.
			screen().onBackPressed();
		} else if (verb.equals("age")) {
			// time passing: the pet was born N days ago
			UpdateService.petsHashMap.get(WIDGET_ID).creationTime -= Long.parseLong(command[1]) * 24 * 60 * 60 * 1000;
		} else if (verb.equals("tab")) {
			// The current tab content is torn down before the switch, and openTab then opens the
			// new tab's activity.
			screens.remove(screens.size() - 1).pause().stop().destroy();
			((TabActivity) screen()).getTabHost().setCurrentTab(Integer.parseInt(command[1]));
			openTab();
		} else if (verb.equals("network")) {
			ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The first network command remembers the active network, and later ones reuse it.
			if (network == null) network = connectivity.getActiveNetworkInfo();
			shadowOf(connectivity).setActiveNetworkInfo(command[1].equals("off") ? null : network);
			// The broadcast lets the app's connectivity receivers react to the change.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		} else if (verb.equals("restart")) {
			// A null intent is what the system passes when it restarts a sticky service.
			service.get().onStartCommand(null, 0, ++startId);
		} else {
			System.out.println("  unknown command: " + verb);
		}
		// Every command ends by delivering whatever it started.
		deliver();
	}

	/** N seconds (real ones for the start); each one is a second of the main looper too, so the service's task ticks. */
	void tick(int seconds) throws InterruptedException {
		// Each second advances the main looper's clock by one second, runs whatever fell due, and
		// then delivers what that started.
		for (int i = 0; i < seconds; i++) {
			if (realTime) Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			deliver();
		}
	}

	/** Hands every started service intent to its service and opens every started activity. */
	void deliver() {
		// Capped at 100 rounds so intents that keep starting others cannot loop forever. Each
		// round idles the looper and handles one intent, with service intents taken before
		// activities.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				// PetNotificationsService is created on its first intent. Every other service
				// intent goes to UpdateService.
				if (intent.getComponent().getClassName().equals(PetNotificationsService.class.getName())) {
					if (notifier == null) notifier = Robolectric.buildService(PetNotificationsService.class).create();
					notifier.withIntent(intent).startCommand(0, ++startId);
				} else {
					service.withIntent(intent).startCommand(0, ++startId);
				}
				// Going back to the top re-idles the looper and checks for more service intents,
				// so activities open only once no service intent is pending.
				continue;
			}
			intent = shadowOf(app).getNextStartedActivity();
			if (intent == null) break;
			ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
			// Activities that resolve into this app are opened. http views go to the browser, and
			// anything else is only recorded.
			if (target != null && target.activityInfo.packageName.equals(app.getPackageName())) {
				open(intent.setClassName(app, target.activityInfo.name));
			} else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString().startsWith("http")) {
				browse(intent.getDataString());
			} else {
				outside.add(describe(intent));
			}
		}
		// Finishing screens are torn down from the top, so one that finished in onCreate or in a
		// handler leaves the stack.
		while (!screens.isEmpty() && screen().isFinishing()) {
			// a tab's activity finishing (back) finishes its tabs screen, as a child activity does
			if (tabs() != null) tabs().finish();
			screens.remove(screens.size() - 1).pause().stop().destroy();
		}
	}

	/** The browser: fetches the page; an answer that sends it back to the app is delivered as an intent. */
	void browse(String url) {
		try {
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are not followed, so the Location header, such as an OAuth callback, can
			// be handed back to the app as an intent.
			page.setInstanceFollowRedirects(false);
			String location = page.getHeaderField("Location");
			System.out.println("  browser: " + url + " -> " + page.getResponseCode() + (location == null ? "" : " " + location));
			// NEW_TASK is used because the start comes from the application context. deliver then
			// opens the intent if it resolves to one of the app's activities.
			if (location != null) app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (IOException e) {
			System.out.println("  browser: " + url + " -> " + e);
		}
	}

	/** A single-task or single-top activity already open gets the intent; else a new one opens. */
	@SuppressWarnings("unchecked")
	void open(Intent intent) {
		// Looks for a live open screen of the same class whose launch mode is not standard. That
		// screen gets onNewIntent instead of a second instance being created.
		for (ActivityController<? extends Activity> screen : screens) {
			ActivityInfo info;
			try {
				info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (screen.get().getClass().getName().equals(intent.getComponent().getClassName()) && !screen.get().isFinishing()
					&& info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
				screen.newIntent(intent);
				return;
			}
		}
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup takes the activity through create, start and resume to visible, as a launch
			// does.
			screens.add(Robolectric.buildActivity(type, intent).setup());
			// A tabs screen gets its current tab's content opened on top right away.
			if (screen() instanceof TabActivity && !screen().isFinishing()) openTab();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** As the platform would: the tabs screen shows the current tab's activity, built from the tab's intent. */
	void openTab() {
		TabHost tabHost = ((TabActivity) screen()).getTabHost();
		// The tab's content intent is read from its spec through the shadow and opened as the next
		// screen, then recorded as tab content.
		Intent content = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		open(content);
		tabContents.add(screen());
	}

	/** The tabs screen under the top one, or null. */
	TabActivity tabs() {
		// Non-null only when the top screen is tab content with something below it. The screen
		// just below is taken as its TabActivity.
		return screens.size() > 1 && tabContents.contains(screen()) ? (TabActivity) screens.get(screens.size() - 2).get() : null;
	}

	Activity screen() {
		// The top of the screens stack, or null when it is empty.
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	void click(String viewId) {
		// Finds the view on the top screen by resource name, clicks it, and delivers what the
		// click started.
		screen().findViewById(id(viewId)).performClick();
		deliver();
	}

	/** Clicks the view and reads back the attachment of the post it puts on the Facebook stand-in's wall. */
	JSONObject postedAttachment(String viewId) throws JSONException {
		// Clearing the log and resetting its counter makes the first "Facebook" line the one this
		// click writes.
		ShadowLog.clear();
		logsShown = 0;
		click(viewId);
		// The line is "wall post " followed by a JSON post whose attachment field is itself JSON
		// text, which is why it is parsed twice.
		String post = ShadowLog.getLogsForTag("Facebook").get(0).msg.replace("wall post ", "");
		return new JSONObject(new JSONObject(post).getString("attachment"));
	}

	int id(String name) {
		int id = res.getIdentifier(name, "id", app.getPackageName());
		// getIdentifier returns 0 for an unknown name, so failing here names the bad id instead of
		// returning a null view later.
		if (id == 0) throw new IllegalArgumentException("no view id " + name);
		return id;
	}

	String describe(Intent intent) {
		// A chooser is described by its title and, recursively, by its target intent.
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			return "chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + describe(target);
		}
		return intent.getAction() + " " + intent.getDataString();
	}

	String drawable(ImageView view) {
		// Reads the ImageView's mResource field through reflection. It is 0 when no resource id
		// was set through it, and the output then shows the layout's drawable.
		int id = (Integer) ReflectionHelpers.getField(view, "mResource");
		return id == 0 ? "(layout's)" : res.getResourceEntryName(id);
	}

	String visible(View root, String name) {
		View view = root.findViewById(id(name));
		// Anything other than VISIBLE, including INVISIBLE, prints as "gone".
		return view.getVisibility() == View.VISIBLE ? "shown" : "gone";
	}

	void show() {
		View widget = shadowManager.getViewFor(WIDGET_ID);
		System.out.println("  widget: name '" + ((TextView) widget.findViewById(R.id.petNameTextView)).getText()
				+ "', age " + ((TextView) widget.findViewById(R.id.calendarTextView)).getText()
				+ ", pet " + drawable((ImageView) widget.findViewById(R.id.mainImageView))
				+ ", background " + drawable((ImageView) widget.findViewById(R.id.mainBackgroundImage))
				+ ", overlay " + drawable((ImageView) widget.findViewById(R.id.backgroundImageView))
				+ ", light " + drawable((ImageView) widget.findViewById(R.id.lightButton)));
		System.out.println("  rows: main " + visible(widget, "mainButtonsLayout") + ", feed " + visible(widget, "feedButtonsLayout")
				+ ", education " + visible(widget, "educationButtonsLayout") + "; illness " + visible(widget, "illnessLayout"));
		Activity screen = screen();
		if (screen != null) {
			if (tabs() != null) {
				TabHost tabHost = tabs().getTabHost();
				// The tab specs are read from the TabHost shadow by reflection to print each tab's
				// label.
				List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(tabHost), "tabSpecs");
				StringBuilder labels = new StringBuilder();
				for (TabHost.TabSpec spec : specs) labels.append(" [").append(shadowOf(spec).getIndicatorLabel()).append("]");
				System.out.println("  tabs screen:" + labels + ", current tab " + tabHost.getCurrentTab());
			}
			System.out.println("  screen " + screen.getClass().getSimpleName() + ":");
			showViews(screen.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only the latest dialog is checked.
			if (dialog != null && dialog.isShowing()) System.out.println("    a dialog (the spinner) is showing");
		}
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only notifications posted since the last show are printed. Each content view is applied
		// to a throwaway parent so its title and text can be read.
		for (Notification notification : notifications.subList(notificationsShown, notifications.size())) {
			View content = notification.contentView.apply(app, new FrameLayout(app));
			System.out.println("  notification: icon " + res.getResourceEntryName(notification.icon)
					+ ", title '" + ((TextView) content.findViewById(R.id.notification_title)).getText()
					+ "', text '" + ((TextView) content.findViewById(R.id.notification_text)).getText()
					+ "', image " + drawable((ImageView) content.findViewById(R.id.notification_image)));
		}
		notificationsShown = notifications.size();
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (Toast toast : toasts.subList(toastsShown, toasts.size())) {
			System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		toastsShown = toasts.size();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Facebook");
		for (ShadowLog.LogItem log : logs.subList(logsShown, logs.size())) {
			System.out.println("  stand-in " + log.tag + ": " + log.msg);
		}
		logsShown = logs.size();
		// Outside intents are printed once and then cleared.
		for (String intent : outside) {
			System.out.println("  outside the app: " + intent);
		}
		outside.clear();
	}

	void showViews(View view) {
		// A hidden view's whole subtree is skipped.
		if (view.getVisibility() != View.VISIBLE) return;
		// Entry names are looked up only for ids in the app's own package, whose top byte is 0x7f.
		// Other ids print with an empty name.
		String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? res.getResourceEntryName(view.getId()) : "";
		// Determinate bars print progress over max, text views print only when they have text, and
		// images print only when they have an app id.
		if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() == false) {
			ProgressBar bar = (ProgressBar) view;
			System.out.println("    bar " + name + " " + bar.getProgress() + "/" + bar.getMax());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("    " + (view instanceof Button ? "button " : "text ") + name + " '" + ((TextView) view).getText() + "'"
					+ (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " (checked)" : " (unchecked)") : "")
					+ (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof ImageView && !name.isEmpty()) {
			System.out.println("    image " + name + " " + drawable((ImageView) view) + (view.isEnabled() ? "" : " (disabled)"));
		}
		// A list also prints its item count and selection, on top of any line above.
		if (view instanceof ListView) {
			System.out.println("    list of " + ((ListView) view).getCount() + ", selected " + ((ListView) view).getSelectedItemPosition());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) showViews(group.getChildAt(i));
		}
	}
}
