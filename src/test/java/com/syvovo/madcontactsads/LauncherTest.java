/*
 * Robolectric tests for the app's entry screens: the launcher screen, Info, the app chooser
 * reached from a spot's options, and the contacts permission screen. Each test seeds a small
 * contacts store in setUp. It then opens each activity from the intent the previous screen
 * started, and checks the extras, stored preferences, toasts, widget views and broadcasts that
 * follow. The chooser test registers fake launchable apps through the shadow package manager so
 * the list has entries to sort. The permission test denies the contacts permission so a widget
 * update has to ask for it.
 */
package com.syvovo.madcontactsads;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;

import static com.syvovo.madcontactsads.PreferencesTest.*;
import static com.syvovo.madcontactsads.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen (IconApp), Info, the app chooser of a widget spot and the contacts permission screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Before
	public void setUp() throws Exception {
		// Two contacts, one per line, as name|number|mail; the second has an empty mail field.
		contacts("Ann Lee|555 1|ann@x.org\nBob Roe|555 2|\n");
	}

	/**
	 * The shadow of the app's package manager, where the fake apps and their filters are
	 * registered.
	 */
	private static ShadowPackageManager packages() {
		return shadowOf(app().getPackageManager());
	}

	/** Installs an app with an icon whose main activity the launcher lists. */
	private static void installLauncherApp(String packageName, String label) {
		// The package is installed first, and its ApplicationInfo is reused by the activity so
		// both report the same label.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.nonLocalizedLabel = label;
		packages().installPackage(info);
		ActivityInfo main = new ActivityInfo();
		main.packageName = packageName;
		main.name = packageName + ".Main";
		main.nonLocalizedLabel = label;
		main.applicationInfo = info.applicationInfo;
		packages().addOrUpdateActivity(main);
		// A MAIN action with the LAUNCHER category is what makes this activity answer a query for
		// launchable apps.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages().addIntentFilterForActivity(new ComponentName(packageName, main.name), filter);
		// A blank 48x48 bitmap gives the app an icon, so the widget test below has a bitmap to
		// find on the spot.
		packages().setApplicationIcon(packageName, new BitmapDrawable(app().getResources(),
				Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
	}

	/** The launcher screen, started from the launch intent the system gives the app's icon. */
	private static IconApp launch() {
		// Going through getLaunchIntentForPackage uses whichever activity the manifest declares as
		// the launcher entry, expected here to be IconApp.
		return open(IconApp.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	@Test
	public void theLauncherScreenLeadsToMoreContactsAndInfoAndCanBeSkipped() throws Exception {
		IconApp howTo = launch();
		assertFalse(howTo.isFinishing());
		// Any view will do, because the click handlers only receive it as the clicked view.
		View any = howTo.findViewById(R.id.layoutIcon);
		howTo.onClickInfo(any);
		Intent info = started(howTo);
		// The default is 0, so a missing extra fails the check instead of passing as -1.
		assertEquals(-1, info.getIntExtra("widgetId", 0));
		assertFalse(open(Info.class, info).isFinishing());
		howTo.onClickMoreContacts(any);
		Intent more = started(howTo);
		assertEquals(-1, more.getIntExtra("widgetId", 0));
		assertEquals(-1, more.getIntExtra("contactPos", 0));
		// Sending the user to the grid also closes the launcher screen.
		assertTrue(howTo.isFinishing());
		assertFalse(open(MoreContacts.class, more).isFinishing());

		howTo = launch();
		// The tick is stored at once under neverShowHowto, so the next launch already reads it.
		click(howTo, R.id.cbNeverShowAgain);
		assertTrue(((CheckedTextView) howTo.findViewById(R.id.cbNeverShowAgain)).isChecked());
		assertTrue(appPrefs().getBoolean("neverShowHowto", false));
		howTo = launch();
		// With the flag set, the launcher screen finishes as soon as it opens and forwards to
		// MoreContacts.
		assertTrue("straight to the contacts", howTo.isFinishing());
		assertEquals(MoreContacts.class.getName(), started(howTo).getComponent().getClassName());
	}

	@Test
	public void infoMailsSupportOpensTheLinksAndShowsTheVersion() throws Exception {
		// Info is opened from the settings hub of a new 4x2 widget.
		Preferences prefs = hub(addWidget("4x2")).get();
		prefs.onClickInfo(prefs.findViewById(R.id.tvConfirmBtn));
		Info info = open(Info.class, started(prefs));
		assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.tvVersion)).getText().toString());
		click(info, R.id.flQuestions);
		Intent mail = started(info);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The mail intent carries exactly one recipient address.
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		// The rows and pages arrays run in parallel: each row must start a VIEW intent whose URI
		// begins with the page at the same index.
		int[] rows = {R.id.flRate, R.id.flFacebook, R.id.flMore};
		String[] pages = {"market://details?id=com.syvovo.madcontactsads", "https://www.facebook.com/", "market://developer?id="};
		for (int i = 0; i < rows.length; i++) {
			info.findViewById(rows[i]).performClick();
			Intent page = started(info);
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertTrue(page.getDataString(), page.getDataString().startsWith(pages[i]));
		}

		// Without a store app the store link falls back to the web page; without a mail app a toast says so.
		shadowOf(app()).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
		packages().addActivityIfNotPresent(browser);
		packages().addIntentFilterForActivity(browser, web);
		click(info, R.id.flRate);
		// The store link falls back to the https page for the same package id.
		assertEquals("https://play.google.com/store/apps/details?id=com.syvovo.madcontactsads", started(info).getDataString());
		click(info, R.id.flQuestions);
		assertEquals("No email client installed.", ShadowToast.getTextOfLatestToast());
		// Cancel ignores its view argument, so null is enough.
		info.onClickCancel(null);
		assertTrue(info.isFinishing());
	}

	@Test
	public void anAppChosenForASpotIsDrawnThereAndATapLaunchesIt() throws Exception {
		// The labels are mixed in case, and the expected order puts the lowercase label first. The
		// order therefore ignores case, and the app itself is listed among the results.
		installLauncherApp("com.zed.mail", "Zed Mail");
		installLauncherApp("com.beta.maps", "Beta Maps");
		installLauncherApp("com.alpha.notes", "alpha Notes");
		int widgetId = addWidget("4x2");
		ActivityController<Preferences> hub = hub(widgetId);
		// Picks the second layout in the widget-layout screen, then confirms the hub so the
		// widget's settings are written and drawn.
		PrefScreensTest.layoutScreen(hub, screen -> ((GridView) screen.findViewById(R.id.gridContactsLayoutID)).performItemClick(null, 1, 1));
		PrefScreensTest.confirm(hub);
		SharedPreferences prefs = widgetPrefs(widgetId);
		// Spot 1 is given a quick action first, so the test can see that choosing an app removes
		// it.
		prefs.edit().putString("1quickAction", "Smssms:5551").commit();

		// A double tap on spot 1 opens its options screen, whose "another app" choice starts the
		// chooser.
		Intent doubleTap = new Intent(app(), ContactDoubleClick.class).putExtra("widgetId", widgetId).putExtra("contactPos", 1);
		ContactDoubleClick options = open(ContactDoubleClick.class, doubleTap);
		options.onClickAnotherApp(options.getWindow().getDecorView());
		AppChooser chooser = open(AppChooser.class, started(options));
		ListView list = chooser.findViewById(R.id.listView);
		String[] labels = new String[list.getCount()];
		for (int i = 0; i < labels.length; i++) labels[i] = (String) list.getItemAtPosition(i);
		assertArrayEquals(new String[]{"alpha Notes", "Beta Maps", str(R.string.app_name), "Zed Mail"}, labels);

		// Position 1 of the sorted list is the second app. It is stored as "application" plus its
		// package name under contactKey1.
		list.performItemClick(null, 1, 1);
		assertTrue(chooser.isFinishing());
		assertEquals("applicationcom.beta.maps", prefs.getString("contactKey1", ""));
		assertFalse(prefs.contains("1quickAction"));
		// Lets the widget update run before its views are read.
		idle();
		View widget = widgetView(widgetId);
		// Spot key 1 is drawn in the views named contact2, because view ids count from 1 while
		// keys count from 0.
		assertEquals("Beta Maps", ((TextView) widget.findViewById(R.id.contact2name)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) widget.findViewById(R.id.contact2)).getDrawable()).getBitmap());

		// Cleared so the next started activity can only come from the tap below.
		shadowOf(app()).clearNextStartedActivities();
		click(widget, R.id.contact2);
		// The tap launches only after a delay, so the main looper is run 400 ms ahead before the
		// launch is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals("com.beta.maps", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void thePermissionScreenAsksForContactsAndThenUpdatesTheWidget() throws Exception {
		int widgetId = addWidget("4x2");
		// With the permission denied, the update starts the permission screen and passes the
		// widget id to it.
		shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
		WidgetProvider4x1.requestWidgetUpdate(app(), widgetId);
		idle();
		Intent ask = shadowOf(app()).getNextStartedActivity();
		assertEquals(widgetId, ask.getIntExtra("widgetId", 0));

		Activity check = open(PermissionsCheck.class, ask);
		// The screen asks for READ_CONTACTS on its own when it opens.
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
		// Cleared so that only broadcasts caused by the answer are counted.
		shadowOf(app()).clearBroadcastIntents();
		// A refusal only closes the screen; no update is broadcast.
		answerPermission(check, false);
		assertTrue(check.isFinishing());
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());

		check = open(PermissionsCheck.class, ask);
		// A grant closes the screen and broadcasts APPWIDGET_UPDATE for this one widget, under the
		// extra key widget_ids.
		answerPermission(check, true);
		assertTrue(check.isFinishing());
		Intent update = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertArrayEquals(new int[]{widgetId}, update.getIntArrayExtra("widget_ids"));
	}
}
