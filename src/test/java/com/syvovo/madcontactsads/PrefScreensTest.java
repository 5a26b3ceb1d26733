/*
 * Tests the settings hub's sub-screens for widget layout, colours and the contact screen. Each
 * test opens a sub-screen from the hub, acts on its views, and checks the keys written to the
 * widget's preferences and how the widget or the contact card draws afterwards. layoutScreen runs
 * the layout screen and hands its result back to the hub; confirm confirms the hub and destroys it
 * so the widget update runs. Real spinner selection is switched on before each test and off after
 * it, so spinner listeners fire only on real changes.
 */
package com.syvovo.madcontactsads;

import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.*;
import android.provider.ContactsContract;
import android.view.*;
import android.widget.*;

import com.android.providers.contacts.ContactsProvider;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Consumer;

import static com.syvovo.madcontactsads.PreferencesTest.*;
import static com.syvovo.madcontactsads.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The hub's sub-screens for the widget layout, the colours and the contact screen. */
@RunWith(RobolectricTestRunner.class)
public class PrefScreensTest {

	/**
	 * Kept so a test can insert extra data rows for contact 1.
	 */
	private ContactsProvider contacts;

	@Before
	public void setUp() throws Exception {
		// Else Robolectric's spinner calls the listener in setSelection and after layout: PrefContactLayout's flips twice.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		contacts = contacts("Ann Lee|555 1|ann@x.org\nBob Roe|555 2|\n");
	}

	@After
	public void realSpinnerSelectionOff() {
		// Cleared so the property does not carry over into other test classes run in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	static void idleMain() {
		// Runs the tasks queued on the main looper, such as spinner callbacks posted after
		// setSelection.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the hub's widget-layout row, lets the user act there, confirms and hands the result back to the hub. */
	static void layoutScreen(ActivityController<Preferences> hub, Consumer<PrefWidgetLayout> user) {
		click(hub.get(), R.id.flWidgetLayout);
		// The hub starts the layout screen for a result, which is handed back to it below.
		ShadowActivity.IntentForResult started = shadowOf(hub.get()).getNextStartedActivityForResult();
		PrefWidgetLayout screen = open(PrefWidgetLayout.class, started.intent);
		user.accept(screen);
		// Runs before confirming, so posted spinner callbacks have stored their values first.
		idleMain();
		screen.onClickConfirm(null);
		// The screen's result code reaches the hub's result handler with no data intent.
		shadowOf(hub.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
	}

	static void confirm(ActivityController<Preferences> hub) throws InterruptedException {
		click(hub.get(), R.id.tvConfirmBtn);
		// Destroying the hub after confirming is what lets the widget redraw; idle() then lets
		// that update finish.
		hub.pause().stop().destroy();
		idle();
	}

	private static Bitmap bitmapOf(View widget, int id) {
		return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void aLayoutNamesInsideAndShapeAreStoredAndTheWidgetRedrawsWithThem() throws Exception {
		int widgetId = addWidget("4x3");
		ActivityController<Preferences> hub = hub(widgetId);
		layoutScreen(hub, screen -> {
			((GridView) screen.findViewById(R.id.gridContactsLayoutID)).performItemClick(null, 2, 2);
			assertFalse("the photo size is for the scrollable layout only", screen.findViewById(R.id.sbContactPhotoSize).isEnabled());
			click(screen, R.id.cbNamesInside);
			((Spinner) screen.findViewById(R.id.spContactPhotoAspect)).setSelection(1);
		});
		SharedPreferences prefs = widgetPrefs(widgetId);
		assertEquals(2, prefs.getInt("layoutPos", 0));
		assertEquals(9, prefs.getInt("totalContacts", 0));
		assertTrue(prefs.getBoolean("fitXYPref", false));
		confirm(hub);
		View widget = widgetView(widgetId);
		assertEquals(str(R.string.add_contact), ((TextView) widget.findViewById(R.id.contact9name)).getText().toString());
		assertSame("names inside the photo", widget.findViewById(R.id.contact1).getParent(), widget.findViewById(R.id.contact1name).getParent());
		// A stretched photo is drawn in contact1XY, leaving contact1 without a bitmap.
		assertNull(bitmapOf(widget, R.id.contact1));
		assertNotNull("stretched photo", bitmapOf(widget, R.id.contact1XY));

		layoutScreen(hub(widgetId), screen -> {
			click(screen, R.id.cbHideNames);
			((Spinner) screen.findViewById(R.id.spContactPhotoAspect)).setSelection(3);
		});
		assertTrue(prefs.getBoolean("hideNames", false));
		assertFalse(prefs.getBoolean("fitXYPref", true));
		assertEquals(3, prefs.getInt("photoShape", 0));
	}

	@Test
	public void aPhotoSizeIsStoredAndTheScrollableWidgetRedrawsWithIt() throws Exception {
		int widgetId = addWidget("resizable");
		ActivityController<Preferences> hub = hub(widgetId);
		layoutScreen(hub, screen -> {
			// A resizable widget has no layout grid to choose from.
			assertNull("no layouts to choose", screen.findViewById(R.id.gridContactsLayoutID));
			SeekBar size = screen.findViewById(R.id.sbContactPhotoSize);
			size.setProgress(7);
			// setProgress does not end a touch, so the stop callback is called by hand; that
			// callback is what stores the size.
			shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
		});
		SharedPreferences prefs = widgetPrefs(widgetId);
		assertEquals(7, prefs.getInt("photoSize", 0));
		layoutScreen(hub, screen -> {   // touched and let go without moving
			SeekBar size = screen.findViewById(R.id.sbContactPhotoSize);
			shadowOf(size).getOnSeekBarChangeListener().onStartTrackingTouch(size);
			shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
		});
		// A touch that does not move keeps the stored size of 7.
		assertEquals(7, prefs.getInt("photoSize", 0));
		// layoutId indexes WidgetProvider4x1.layoutIds; a size of 7 selects layoutscroll08.
		assertEquals(R.layout.layoutscroll08, (int) WidgetProvider4x1.layoutIds[prefs.getInt("layoutId", 0)]);
		confirm(hub);
		// The scrollable widget is drawn as 30 rows.
		assertEquals(30, widgetRows(widgetId).size());
	}

	/** Picks a colour in the library's colour dialog the way a finger does, then presses its OK. */
	private static void pickColour() {
		View square = dialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		// A point near the right edge and halfway down the square, so the picked colour differs
		// from the white default checked below.
		float x = square.getWidth() * 0.9f, y = square.getHeight() * 0.5f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time act as a tap.
		square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// The positive button applies the colour, and idling delivers any posted work.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMain();
	}

	@Test
	public void theTextColourCanBeChangedForTheWidgetAndTheContactScreen() throws Exception {
		int widgetId = addWidget("4x2");
		ActivityController<Preferences> hub = hub(widgetId);
		click(hub.get(), R.id.flColors);
		PrefColors colors = open(PrefColors.class, started(hub.get()));
		colors.onClickTextColor(null);
		pickColour();
		// White is the default, so any other value shows the pick was stored.
		int picked = widgetPrefs(widgetId).getInt("textColorPref", Color.WHITE);
		assertNotEquals(Color.WHITE, picked);

		// The right arrow switches to the contact screen's colours, which are stored as
		// textColorCScreen.
		colors.onClickRight(null);
		colors.onClickTextColor(null);
		pickColour();
		assertNotEquals(Color.WHITE, widgetPrefs(widgetId).getInt("textColorCScreen", Color.WHITE));
		colors.onClickConfirm(null);
		assertTrue(colors.isFinishing());
		WidgetProvider4x1.requestWidgetUpdate(app(), widgetId);   // an update draws the background meanwhile
		idle();
		click(hub.get(), R.id.tvConfirmBtn);
		// Confirming the hub after a colour change sets the redraw flag.
		assertTrue("the changed colours are redrawn", WidgetProvider4x1.redraw);
		hub.pause().stop().destroy();
		idle();
		TextView name = widgetRows(widgetId).get(0).findViewById(R.id.contactname);
		// The first row's name is drawn in the colour picked for the widget.
		assertEquals(picked, name.getCurrentTextColor());
	}

	@Test
	public void backgroundAndBorderColoursStayLockedBehindTheRewardFlag() throws Exception {
		int widgetId = addWidget("4x2");
		Intent intent = new Intent(app(), PrefColors.class).putExtra("widgetId", widgetId);
		PrefColors colors = open(PrefColors.class, intent);
		// While locked, the transparency bar and the default-photo spinner are disabled, and both
		// colour buttons show the buy dialog.
		assertFalse(colors.findViewById(R.id.sbBgndTransparency).isEnabled());
		assertFalse(colors.findViewById(R.id.spDefaultContactPhotos).isEnabled());
		colors.onClickBgndColor(null);
		assertEquals(str(R.string.alertdiag_buy), message());
		tap(R.id.tvPurchase);
		// Purchase opens the store page of com.syvovo.madcontacts, a different package id from
		// this app's.
		assertEquals("market://details?id=com.syvovo.madcontacts", started(colors).getDataString());
		colors.onClickBorderColor(null);
		assertEquals(str(R.string.alertdiag_buy), message());
		tap(R.id.tvCancel);
		// The default-photos row still opens a dialog while locked.
		click(colors, R.id.rlDefaultContactPhotos);
		assertTrue(dialog().isShowing());
		// Neither locked colour was stored.
		assertFalse(widgetPrefs(widgetId).contains("backgroundColorPref"));
		assertFalse(widgetPrefs(widgetId).contains("borderColorPref"));

		// The flag, which nothing in the app sets, opens the pickers once set.
		appPrefs().edit().putBoolean("rewardColors", true).commit();
		// Reopened so the flag is read when the screen is created.
		colors = open(PrefColors.class, intent);
		assertTrue(colors.findViewById(R.id.sbBgndTransparency).isEnabled());
		colors.onClickBgndColor(null);
		pickColour();
		assertTrue(widgetPrefs(widgetId).contains("backgroundColorPref"));
	}

	/** The contact card as a single tap on the widget's first spot opens it. */
	private static ContactClick card(int widgetId) {
		// contactPos 0 with no other extra, as a single tap on spot 0 sends.
		return open(ContactClick.class, new Intent(app(), ContactClick.class).putExtra("widgetId", widgetId).putExtra("contactPos", 0));
	}

	@Test
	public void eachContactScreenOptionWritesTheKeyContactClickReads() throws Exception {
		int widgetId = addWidget("4x2");
		SharedPreferences prefs = widgetPrefs(widgetId);
		// Spot 0 holds contact 1, and the inserted data row gives that contact a messenger call
		// entry.
		prefs.edit().putString("contactKey0", "lookup1").commit();
		ContentValues whatsapp = new ContentValues();
		whatsapp.put("contact_id", 1);
		whatsapp.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
		contacts.insert(ContactsContract.Data.CONTENT_URI, whatsapp);

		Preferences hub = hub(widgetId).get();
		click(hub, R.id.flContactScreen);
		PrefContactLayout screen = open(PrefContactLayout.class, started(hub));
		// Each click toggles a box. The checks below show SMS and the sent-with line turn off
		// while the other messengers turn on.
		for (int box : new int[]{R.id.cbSms, R.id.cbWhatsapp, R.id.cbTelegram, R.id.cbViber, R.id.cbSkype, R.id.cbSentWith})
			screen.findViewById(box).performClick();
		for (int spinner : new int[]{R.id.spWhatsappAction, R.id.spTelegramAction, R.id.spButtonPlacment})
			((Spinner) screen.findViewById(spinner)).setSelection(1);
		idleMain();
		assertTrue(prefs.getBoolean("telegramCall", false));

		ContactClick card = card(widgetId);
		assertNull(card.findViewById(R.id.smsLayout));
		for (int row : new int[]{R.id.callLayout, R.id.whatsappLayout, R.id.telegramLayout, R.id.viberLayout, R.id.skypeLayout, R.id.emailLayout})
			assertNotNull(card.findViewById(row));
		ViewGroup call = card.findViewById(R.id.callLayout);
		// With buttons on the right, the call button is the last child of its row.
		assertEquals("buttons on the right", call.getChildCount() - 1, call.indexOfChild(card.findViewById(R.id.callBtn)));
		card.onClickWhatsapp(call);
		// The messenger set to call starts an intent carrying the inserted data row's mime type.
		assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.voip.call", started(card).getType());
		card.onClickEmail(call);
		// The sent-with box was toggled off, so the mail carries no extra text.
		assertFalse("no sent-with line", started(card).hasExtra(Intent.EXTRA_TEXT));

		click(screen, R.id.cbCall);
		click(screen, R.id.cbEmail);
		card = card(widgetId);
		assertNull(card.findViewById(R.id.callLayout));
		assertNull(card.findViewById(R.id.emailLayout));

		// With the default platform contact screen chosen, the card closes at once and sends a
		// VIEW intent.
		click(screen, R.id.cbDefaultAndroid);
		card = card(widgetId);
		assertTrue(card.isFinishing());
		assertEquals(Intent.ACTION_VIEW, started(card).getAction());
	}
}
