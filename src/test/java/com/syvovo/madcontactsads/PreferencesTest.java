/*
 * Robolectric tests of the Preferences activity in two roles: configuring a widget that was only
 * just bound, and acting as the hub of a widget that already exists (opened with
 * fromContactClick). They also cover the two prompts the hub can show, one when the full version
 * is installed and one for frequent users. Before each test, contacts are seeded through TestHost.
 * The static helpers are shared with other test classes: ReorderTest calls back. The dialog
 * helpers read the last AlertDialog Robolectric recorded, so they only see a dialog after the
 * action that shows it.
 */
package com.syvovo.madcontactsads;

import android.Manifest;
import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.*;
import android.view.*;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.Arrays;

import static com.syvovo.madcontactsads.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub: configuring a new widget, the hub of an existing one, and its two prompts. Holds the helpers of the area's tests. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Before
	public void setUp() throws Exception {
		// Seeds two contacts before every test, so that screens reading contacts have rows to
		// show.
		contacts("Ann Lee|555 1|ann@x.org\nBob Roe|555 2|\n");
	}

	static String str(int id) {
		return app().getString(id);
	}

	/**
	 * Each widget gets its own preferences file, named by a fixed prefix plus the widget id, so
	 * one widget's settings never touch another's.
	 */
	static SharedPreferences widgetPrefs(int widgetId) {
		return app().getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
	}

	/**
	 * The app-wide file, where the use counter read by the frequent-user prompt lives.
	 */
	static SharedPreferences appPrefs() {
		return app().getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
	}

	/** The hub of an existing widget, started as ContactClick.onClickWidgetPrefs starts it. */
	static ActivityController<Preferences> hub(int widgetId) {
		// setup() runs create, start and resume, so any dialog the hub shows on start is already
		// recorded when this returns.
		Intent intent = new Intent(app(), Preferences.class).putExtra("widgetId", widgetId).putExtra("fromContactClick", true);
		return Robolectric.buildActivity(Preferences.class, intent).setup();
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Checks that the intent targets the expected class before building the screen, so a wrong
		// destination fails by class name instead of launching the wrong activity.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The back key pressed and released, as the window hands both to the activity. */
	static void back(Activity activity) {
		// The up event counts as a finished back press only if the same DispatcherState tracked
		// the down event, so both events share one state object.
		KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
	}

	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Answers the system's permission dialog that the activity opened last, as the system does. */
	static void answerPermission(Activity activity, boolean grant) {
		// The request must be the next activity the screen started; any other intent fails the
		// action check.
		Intent request = started(activity);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
		String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		// A new int array is all zeros, and zero is PERMISSION_GRANTED, so only a denial needs the
		// fill with PERMISSION_DENIED.
		int[] results = new int[names.length];
		// Granting also updates the application's shadow, so later permission checks by the screen
		// see access as granted.
		if (grant) shadowOf(app()).grantPermissions(names);
		else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		// Replies with the names and results extras the system's permission screen sends, which
		// the activity turns into onRequestPermissionsResult.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		// The app's dialogs use a custom layout, so the text is read from its tvMessage view.
		return ((TextView) dialog().findViewById(R.id.tvMessage)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Same as the activity overload, for views such as a dialog's content or a grid spot.
	 */
	static void click(View view, int id) {
		view.findViewById(id).performClick();
	}

	/** Taps a view of the dialog shown last. */
	static void tap(int id) {
		dialog().findViewById(id).performClick();
	}

	@Test
	public void confirmOnANewWidgetAnswersOkWithItsIdAndTheWidgetDraws() throws Exception {
		// bindWidget gives a widget that has not been configured, so Preferences runs in its
		// configuration role.
		int widgetId = bindWidget("4x3");
		ActivityController<Preferences> configure = configure(widgetId);
		click(configure.get(), R.id.tvConfirmBtn);
		ShadowActivity shadow = shadowOf(configure.get());
		assertTrue(configure.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(widgetId, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The widget is drawn only after the configuration screen is destroyed and the pending
		// work is idled.
		configure.pause().stop().destroy();
		idle();
		java.util.List<View> rows = widgetRows(widgetId);
		// With no contacts chosen yet, a 4x3 widget shows 40 rows, and the first is an empty
		// add-contact spot.
		assertEquals(40, rows.size());
		assertEquals(str(R.string.add_contact), ((TextView) rows.get(0).findViewById(R.id.contactname)).getText().toString());
	}

	@Test
	public void backThenNoOnANewWidgetAnswersCanceled() throws Exception {
		int widgetId = bindWidget("4x2");
		Preferences configure = configure(widgetId).get();
		// Back asks whether to remove the widget instead of finishing.
		back(configure);
		assertFalse("the question stays until it is answered", configure.isFinishing());
		assertEquals(str(R.string.message_remove_widget), message());
		tap(R.id.tvNo);
		assertTrue(configure.isFinishing());
		// RESULT_CANCELED tells the host to drop the new widget.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
		// firstStart defaults to true, so this proves the widget was never marked as set up.
		assertTrue(widgetPrefs(widgetId).getBoolean("firstStart", true));
	}

	@Test
	public void confirmOnANewResizableWidgetExplainsResizingFirst() throws Exception {
		Preferences configure = configure(bindWidget("resizable")).get();
		click(configure, R.id.tvConfirmBtn);
		// The OK result is set before the resize explanation, yet the screen waits for that dialog
		// before finishing.
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertFalse(configure.isFinishing());
		assertEquals(str(R.string.resizeInfo), message());
		tap(R.id.tvOk);
		assertEquals(str(R.string.toast_double_tap), ShadowToast.getTextOfLatestToast());
		assertTrue(configure.isFinishing());
	}

	@Test
	public void withoutContactsAccessTheRowsWaitUntilItIsGranted() throws Exception {
		int widgetId = bindWidget("4x2");
		// Contacts access is denied before the screen starts, so it asks at once and keeps its
		// rows disabled until access arrives.
		shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
		Preferences configure = configure(widgetId).get();
		assertFalse(configure.findViewById(R.id.flColors).isEnabled());
		answerPermission(configure, false);
		assertEquals(str(R.string.permissions_contacts), message());
		// Yes on the explanation asks for the permission again; this time it is granted.
		tap(R.id.tvYes);
		answerPermission(configure, true);
		assertTrue(configure.findViewById(R.id.flColors).isEnabled());
		assertFalse(configure.isFinishing());
	}

	@Test
	public void theHubOfAnExistingWidgetOpensEachSubScreen() throws Exception {
		int widgetId = addWidget("4x2");
		ActivityController<Preferences> hub = hub(widgetId);
		Preferences prefs = hub.get();
		// rows and screens are parallel arrays. A 0 in rows marks the info icon, which has no id
		// and is reached through its click handler.
		int[] rows = {R.id.flColors, R.id.flContactScreen, R.id.flContactGroup, R.id.flBackup, 0};
		Class<?>[] screens = {PrefColors.class, PrefContactLayout.class, PrefContacts.class, PrefsBackup.class, Info.class};
		for (int i = 0; i < rows.length; i++) {
			// onClickInfo is called directly; the view argument is only there to satisfy its
			// signature.
			if (rows[i] == 0) prefs.onClickInfo(prefs.findViewById(R.id.tvConfirmBtn)); // the info icon has no id
			else prefs.findViewById(rows[i]).performClick();
			Intent intent = started(prefs);
			assertEquals(widgetId, intent.getIntExtra("widgetId", 0));
			// Each sub-screen is built from the hub's intent and must not close at once, which
			// means it accepted the passed widget id.
			assertFalse(screens[i] + " closed at once", open((Class<? extends Activity>) screens[i], intent).isFinishing());
		}
		click(prefs, R.id.flWidgetLayout);
		// The widget-layout screen is the only one started for a result. For this 4x2 widget the
		// test expects request code 101 and layoutSize 1.
		ShadowActivity.IntentForResult layout = shadowOf(prefs).getNextStartedActivityForResult();
		assertEquals(PrefWidgetLayout.class.getName(), layout.intent.getComponent().getClassName());
		assertEquals(101, layout.requestCode);
		assertEquals(1, layout.intent.getIntExtra("layoutSize", -1));
		click(prefs, R.id.flFullVersion);
		assertEquals("market://details?id=com.syvovo.madcontacts", started(prefs).getDataString());

		click(prefs, R.id.tvConfirmBtn);
		assertTrue(prefs.isFinishing());
		// Clearing the broadcasts first makes the first broadcast recorded afterwards the one sent
		// while the hub is destroyed.
		shadowOf(app()).clearBroadcastIntents();
		hub.pause().stop().destroy();
		Intent update = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals(WidgetProvider4x1.class.getName(), update.getComponent().getClassName());
		// The update goes to WidgetProvider4x1 and lists only this widget's id.
		assertArrayEquals(new int[]{widgetId}, update.getIntArrayExtra("widget_ids"));
	}

	@Test
	public void theFullVersionPromptOffersUninstallAndNeverShowAgain() throws Exception {
		int widgetId = addWidget("4x2");
		PackageInfo full = new PackageInfo();
		full.packageName = "com.syvovo.madcontacts";
		// Registering the full version's package makes the hub show the full-version prompt as
		// soon as it starts.
		shadowOf(app().getPackageManager()).installPackage(full);

		Preferences first = hub(widgetId).get();
		assertEquals(str(R.string.full_version_installed), message());
		tap(R.id.tvUninstall);
		Intent uninstall = started(first);
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
		assertEquals("package:com.syvovo.madcontactsads", uninstall.getDataString());
		assertTrue(first.isFinishing());

		// Each hub call starts a new activity, so the prompt shows again until the never-show flag
		// is stored.
		hub(widgetId);
		tap(R.id.tvCancel);
		// Cancel alone stores nothing; only Cancel with the checkbox ticked sets the flag.
		assertFalse(widgetPrefs(widgetId).getBoolean("fullVersionInstalledChecked", false));
		hub(widgetId);
		tap(R.id.cbNeverShowAgain);
		tap(R.id.tvCancel);
		assertTrue(widgetPrefs(widgetId).getBoolean("fullVersionInstalledChecked", false));
		// reset clears the recorded dialogs, so a null dialog after the next start proves the
		// prompt was skipped.
		ShadowAlertDialog.reset();
		hub(widgetId);
		assertNull(dialog());
	}

	@Test
	public void theFrequentUserPromptShowsPastOneHundredUses() throws Exception {
		int widgetId = addWidget("4x2");
		// At exactly 100 uses confirming finishes with no prompt; at 101 the prompt appears, so
		// the threshold is strictly above 100.
		appPrefs().edit().putInt("timesUsed", 100).commit();
		Preferences hub = hub(widgetId).get();
		click(hub, R.id.tvConfirmBtn);
		assertTrue(hub.isFinishing());
		assertNull(dialog());

		appPrefs().edit().putInt("timesUsed", 101).commit();
		hub = hub(widgetId).get();
		click(hub, R.id.tvConfirmBtn);
		assertEquals(str(R.string.alertdiag_frequent_user), message());
		tap(R.id.btnMaybeLater);
		// Maybe later resets the counter to 0. The default of 5 makes sure a missing key can't
		// pass.
		assertEquals(0, appPrefs().getInt("timesUsed", 5));
		assertTrue(hub.isFinishing());

		appPrefs().edit().putInt("timesUsed", 101).commit();
		hub = hub(widgetId).get();
		// Back leads to the same frequent-user prompt as confirm.
		back(hub);
		tap(R.id.btnRate);
		// Rate stores -1 rather than 0, and it also opens the app's store page.
		assertEquals(-1, appPrefs().getInt("timesUsed", 5));
		assertEquals("market://details?id=com.syvovo.madcontactsads", started(hub).getDataString());
		assertTrue(hub.isFinishing());
	}
}
