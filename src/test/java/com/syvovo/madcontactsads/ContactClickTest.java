/*
 * Robolectric tests follow a widget spot from the user's touch to the intent that leaves the app,
 * reading results from per-widget preferences and from the intent queues. The helpers run in a
 * fixed order: widget() or scrollable() rebuilds the contacts provider from PEOPLE and places
 * contacts in spots, tap() or doubleTap() simulates the touch, open() builds the activity the
 * touch started, and sent() reads what that activity launched. The shared state is the static
 * provider, which tests edit after setup, and WidgetProvider4x1's static lastClickTime and
 * clickTask, which the helpers read and move by reflection. Single taps and double taps are told
 * apart only by the time that passes on the looper and wall clocks.
 */
package com.syvovo.madcontactsads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.*;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.StringReader;
import java.time.Duration;
import java.util.concurrent.CancellationException;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A widget spot tap opens ContactClick, whose buttons leave the app; and the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class ContactClickTest {

    /** lookup1 Ann, lookup2 Bob, lookup3 Cid, lookup4 Eve (e-mail only), lookup5 Zed (nothing to offer). */
    static final String PEOPLE = "Ann Lee | +1 555 0102:1, +1 555 0101:2 | ann@example.org | 1 Main Street, Springfield | 1 | Family | ann.png\n"
            + "Bob Roe | +1 555 0201:3 | bob@example.org | | 1 | Work\n"
            + "Cid Poe | +1 555 0301:2 | | | 0 | Family, Work\n"
            + "Eve Ray | | eve@example.org | | 0 | Work\n"
            + "Zed Nil | | | | 0 |\n";
    /**
     * Replaced by every people() call; tests insert and delete rows through it after the widget
     * exists, so the card sees those changes on the next tap.
     */
    static ContactsProvider provider;

    /** A fresh process (the app's statics as at start) with PEOPLE. */
    static void people() throws Exception {
        // Rebuilt on each call, so every test starts from the same five contacts; the line order
        // of PEOPLE gives contact ids 1 to 5, which is why contact(1) is Ann and contact(3) is
        // Cid.
        provider = TestHost.contacts(new StringReader(PEOPLE), new File("stubs/com/android/providers/contacts"));
    }

    /** A 4x2 widget added as a launcher does, set to its fixed five-spot layout, spots filled. */
    static int widget(String... keys) throws Exception {
        people();
        // The widget is bound like a launcher would bind it, and then its settings screen is
        // driven by hand.
        int id = TestHost.bindWidget("4x2");
        ActivityController<Preferences> settings = TestHost.configure(id);
        // Request code 101 carries the layout picker's answer into the settings activity.
        settings.get().onActivityResult(101, 1, null);   // PrefWidgetLayout's answer: layout position 1
        settings.get().onClickConfirm(null);
        // The settings activity is torn down before the spots are filled, so its lifecycle cannot
        // write over the keys that fill() stores.
        settings.pause().stop().destroy();
        // The keys go in through preferences, not through the settings screen.
        return fill(id, keys);
    }

    /** The same on the default scrollable layout. */
    static int scrollable(String... keys) throws Exception {
        people();
        // addWidget skips the configure step, so the widget keeps the default scrollable layout.
        return fill(TestHost.addWidget("4x2"), keys);
    }

    static int fill(int id, String... keys) throws Exception {
        SharedPreferences.Editor editor = prefs(id).edit();
        // Key index equals spot position, so widget("a", "b") puts a in spot 0 and b in spot 1; an
        // empty string stands for an empty spot.
        for (int i = 0; i < keys.length; i++) editor.putString("contactKey" + i, keys[i]);
        // commit, not apply, so the write is finished before update() redraws the widget from
        // these preferences.
        editor.commit();
        update(id);
        return id;
    }

    static void update(int id) throws Exception {
        WidgetProvider4x1.requestWidgetUpdate(TestHost.app(), id);
        // After idling, the loop below drops every activity the update started, so a later
        // started() returns only what a tap starts.
        TestHost.idle();
        while (started() != null) ;
    }

    static SharedPreferences prefs(int id) {
        // The file name is the fixed prefix plus the widget id, so two widgets never share spot
        // keys.
        return TestHost.app().getSharedPreferences("com.example.maddial.preferences" + id, 0);
    }

    static String spot(int id, int pos) {
        // nameViewIds is indexed by spot position, the same index fill() uses.
        return ((TextView) TestHost.widgetView(id).findViewById(WidgetProvider4x1.nameViewIds[pos])).getText().toString();
    }

    static int badge(int id) {
        ImageView quick = TestHost.widgetView(id).findViewById(R.id.contact1quick);
        // getCreatedFromResId gives the drawable's resource id, which tests compare with
        // R.drawable values to see which quick-action badge the spot shows.
        return shadowOf(quick.getDrawable()).getCreatedFromResId();
    }

    static void looper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Time passes on both clocks: the looper's, and the wall clock WidgetProvider4x1 times taps with. */
    static void later(long ms) {
        // lastClickTime is read by reflection because the tap timing depends on it.
        long last = ReflectionHelpers.getStaticField(WidgetProvider4x1.class, "lastClickTime");
        // Moving the stored press time back by ms makes the provider's next wall-clock check see
        // ms more elapsed without really waiting. For example, a press recorded at T becomes T-300
        // after later(300). The value -1 means no press has been recorded yet, so it is left
        // alone.
        if (last != -1) ReflectionHelpers.setStaticField(WidgetProvider4x1.class, "lastClickTime", last - ms);
        // The looper then runs anything posted within ms, such as the delayed start of a single
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The user touches a spot of the widget: its pending intent reaches WidgetProvider4x1.onReceive. */
    static void press(int id, int pos) {
        View widget = TestHost.widgetView(id);
        // Widget view ids are one-based (contact1 to contact5), while spot positions start at 0,
        // hence pos + 1.
        widget.findViewById(widget.getResources().getIdentifier("contact" + (pos + 1), "id", TestHost.app().getPackageName())).performClick();
        looper();
    }

    /** A single tap: press, preload, 300 ms; returns the screen it starts. */
    static Intent tap(int id, int pos) throws Exception {
        // More than a second after any earlier press, so this press is never ignored as too close
        // to the last accepted one (see tapsAreToldApartByTheirTiming).
        later(1100);
        press(id, pos);
        try {
            // Waits for the background preload the press started, so the card's data is ready
            // before the delayed start.
            if (WidgetProvider4x1.clickTask != null) WidgetProvider4x1.clickTask.get();
        } catch (CancellationException ignored) {
        }
        looper();
        // 300 ms is exactly when a lone press becomes a single tap; at 299 ms nothing has started
        // yet.
        later(300);
        return started();
    }

    /** Two presses close together; returns the screen the second starts. */
    static Intent doubleTap(int id, int pos) {
        later(1100);
        press(id, pos);
        // The second touch follows at once, however long the first took to draw on a slow machine.
        ReflectionHelpers.setStaticField(WidgetProvider4x1.class, "lastClickTime", System.currentTimeMillis());
        press(id, pos);
        // No 300 ms wait is needed, because the second press starts ContactDoubleClick at once.
        return started();
    }

    /** A scrollable widget's row in its list. Not TestHost.widgetRows: a host marks collection rows (flag 2) or drops their fill-in. */
    static View row(int id, int pos) {
        // The index is the row's position in the widget's list, the same as the spot position.
        return TestHost.widgetRows(id).get(pos);
    }

    /** The host fills the list's template intent with the touched row's. */
    static void press(View row) {
        ((AdapterView<?>) row.getParent()).performItemClick(row, 0, 0);
        // The looper is run so the receiver handles the item click's pending intent before the
        // caller checks for it.
        looper();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early if the touch started some other screen than the one the test expects to
        // open.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views and listeners
        // exist on return.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        looper();   // the first layout pass, which lets the spinners report their selection
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the service button that starts a row of the card (its android:onClick). */
    static void row(Activity card, int rowId) {
        ((ViewGroup) card.findViewById(rowId)).getChildAt(0).performClick();
    }

    static Intent started() {
        // Each call removes one intent from the application's queue and returns null once the
        // queue is empty.
        return shadowOf(TestHost.app()).getNextStartedActivity();
    }

    static Intent sent(Activity activity) {
        // Same queue logic, but for what a single activity started, for example a card's call
        // button.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Action, data and e-mail recipient of an outgoing intent. */
    static String describe(Intent intent) {
        String[] to = intent == null ? null : intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        return intent == null ? null : intent.getAction() + " " + intent.getDataString() + (to == null ? "" : " " + to[0]);
    }

    /** The app's screen an intent opens, with its widget and spot. */
    static String where(Intent intent) {
        // -9 marks a missing extra; ".Preferences 7/-9" means widget 7 with no spot.
        return intent.getComponent().getShortClassName() + " " + intent.getIntExtra("widgetId", -9) + "/" + intent.getIntExtra("contactPos", -9);
    }

    static Uri contact(long id) {
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
    }

    /** A contact's data row: data1 value, data2 type, data3 label. */
    static ContentValues data(long contact, String mimeType, String... data) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contact);
        row.put("mimetype", mimeType);
        // Values fill data1, data2, data3 in order, and null entries are kept. data(1, mime, null,
        // null, "Message +15550101") sets only the label in data3.
        for (int i = 0; i < data.length; i++) row.put("data" + (i + 1), data[i]);
        return row;
    }

    // ---- a tap opens the contact card ----

    @Test
    public void tapOpensTheCardAndCallDialsTheChosenNumber() throws Exception {
        // Ann sits in spot 0 of a fixed five-spot widget.
        int id = widget("lookup1");
        Intent start = tap(id, 0);
        assertEquals(".ContactClick " + id + "/0", where(start));
        ContactClick card = open(ContactClick.class, start);

        assertEquals("Ann Lee", text(card, R.id.contactName));
        assertNotNull(((ImageView) card.findViewById(R.id.contactPhoto)).getDrawable());
        Spinner numbers = card.findViewById(R.id.callSpinner);
        // PEOPLE gives Ann 0102 of type 1 and then 0101 of type 2; the spinner keeps that order.
        assertEquals(2, numbers.getCount());
        // The preselection skips index 0 and lands on the type-2 number at index 1.
        assertEquals(1, numbers.getSelectedItemPosition());   // the mobile number comes first
        assertEquals("Mobile", text(card, R.id.callType));
        ViewGroup bar = card.findViewById(R.id.llPhoneBar);
        assertEquals(View.VISIBLE, card.findViewById(R.id.hsvPhoneBar).getVisibility());
        assertEquals(3, bar.getChildCount());   // two numbers and the fold arrow

        card.findViewById(R.id.callBtn).performClick();
        // The call button dials the spinner's selected number, 0101.
        assertEquals(Intent.ACTION_CALL + " tel:+1 555 0101", describe(sent(card)));
        // The phone bar dials its own entry directly: child 0 is the first number, 0102.
        bar.getChildAt(0).performClick();
        assertEquals("tel:+1 555 0102", sent(card).getDataString());
        later(25);
        assertTrue(card.isFinishing());   // any action closes the card
    }

    @Test
    public void eachButtonOfTheCardStartsItsIntent() throws Exception {
        int id = widget("lookup1");
        // Messenger rows appear only for the keys switched on here.
        prefs(id).edit().putBoolean("whatsappEnabled", true).putBoolean("telegramEnabled", true)
                .putBoolean("viberEnabled", true).putBoolean("skypeEnabled", true).commit();
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        // The Telegram package is installed in the shadow package manager so the card can offer
        // it.
        shadowOf(TestHost.app().getPackageManager()).installPackage(telegram);
        // The row id is kept because the Telegram button is expected to view this exact data row.
        long telegramRow = ContentUris.parseId(provider.insert(Data.CONTENT_URI,
                data(1, "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile", null, null, "Message +15550101")));
        ContentValues skype = data(1, StructuredName.CONTENT_ITEM_TYPE);
        skype.put("account_type", "com.skype.contacts.sync");
        // The sourceid on a Skype-synced name row becomes the Skype address, giving
        // skype:ann.lee?chat.
        skype.put("sourceid", "ann.lee");
        provider.insert(Data.CONTENT_URI, skype);
        // A second address, added to Ann's address from PEOPLE, turns the map button into a list
        // of choices.
        provider.insert(Data.CONTENT_URI, data(1, StructuredPostal.CONTENT_ITEM_TYPE, "2 Dock Lane"));
        ContactClick card = open(ContactClick.class, tap(id, 0));

        row(card, R.id.smsLayout);
        assertEquals(Intent.ACTION_SENDTO + " sms:+1 555 0101", describe(sent(card)));
        row(card, R.id.whatsappLayout);
        Intent whatsapp = sent(card);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // WhatsApp gets the number as it stands, while Viber gets it through Uri.encode.
        assertEquals(Intent.ACTION_VIEW + " http://api.whatsapp.com/send?phone=+1 555 0101", describe(whatsapp));
        row(card, R.id.telegramLayout);
        assertEquals(Intent.ACTION_VIEW + " content://com.android.contacts/data/" + telegramRow, describe(sent(card)));
        row(card, R.id.viberLayout);
        Intent viber = sent(card);
        assertEquals("com.viber.voip", viber.getComponent().getPackageName());
        assertEquals(Intent.ACTION_VIEW + " tel:" + Uri.encode("+1 555 0101"), describe(viber));
        row(card, R.id.skypeLayout);
        assertEquals(Intent.ACTION_VIEW + " skype:ann.lee?chat", describe(sent(card)));
        row(card, R.id.emailLayout);
        Intent email = sent(card);
        assertEquals(Intent.ACTION_SEND + " null ann@example.org", describe(email));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Sent with Mad Contacts"));

        assertEquals(View.VISIBLE, card.findViewById(R.id.mapContact).getVisibility());
        card.findViewById(R.id.mapContact).performClick();   // two addresses: a list to choose from
        ListView addresses = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvAdresses);
        assertEquals(2, addresses.getCount());
        addresses.performItemClick(null, 0, 0);
        // Item 0 is the PEOPLE address, URL-encoded into the daddr query.
        assertEquals("http://maps.google.com/maps?daddr=1%20Main%20Street%2C%20Springfield", sent(card).getDataString());
        ViewGroup buttons = card.findViewById(R.id.rlBtns);
        buttons.getChildAt(0).performClick();
        IntentForResult edit = shadowOf(card).getNextStartedActivityForResult();
        // The edit screen is started for a result with request code 1002, so the card can react
        // when editing ends.
        assertEquals(1002, edit.requestCode);
        assertEquals(Intent.ACTION_EDIT + " " + contact(1), describe(edit.intent));
        buttons.getChildAt(1).performClick();
        Intent settings = sent(card);
        // Settings opened from the card carry the widget id but no spot.
        assertEquals(".Preferences " + id + "/-9", where(settings));
        assertTrue(settings.getBooleanExtra("fromContactClick", false));
        buttons.getChildAt(2).performClick();
        assertEquals(".ContactDoubleClick " + id + "/0", where(sent(card)));
    }

    @Test
    public void aContactWithoutNumberLosesThePhoneRows() throws Exception {
        // Eve has only an e-mail address, Zed has nothing, and Bob has one number.
        int id = widget("lookup4", "lookup5", "lookup2");
        ContactClick card = open(ContactClick.class, tap(id, 0));
        assertEquals("Eve Ray", text(card, R.id.contactName));
        // findViewById returns null, so the phone rows are removed from the layout, not merely
        // hidden.
        assertNull(card.findViewById(R.id.callLayout));
        assertNull(card.findViewById(R.id.smsLayout));
        assertEquals(View.GONE, card.findViewById(R.id.hsvPhoneBar).getVisibility());
        assertEquals(1, ((Spinner) card.findViewById(R.id.emailSpinner)).getCount());

        // nothing to call or write: the system's contact screen instead of the card
        ContactClick none = open(ContactClick.class, tap(id, 1));
        // The contact is viewed through its lookup URI, built from the key stored in the spot.
        assertEquals(Intent.ACTION_VIEW + " content://com.android.contacts/contacts/lookup/lookup5", describe(sent(none)));

        // with the call row switched off, a single number still gets the phone bar
        prefs(id).edit().putBoolean("callEnabled", false).commit();
        ContactClick bob = open(ContactClick.class, tap(id, 2));
        assertNull(bob.findViewById(R.id.callLayout));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.hsvPhoneBar).getVisibility());
        ((ViewGroup) bob.findViewById(R.id.llPhoneBar)).getChildAt(0).performClick();
        assertEquals("tel:+1 555 0201", sent(bob).getDataString());
    }

    // ---- quick actions ----

    @Test
    public void aQuickActionSetFromTheOptionsRunsOnTheNextTap() throws Exception {
        int id = widget("lookup1");
        // The options screen comes from a double tap, not from the card.
        ContactDoubleClick options = open(ContactDoubleClick.class, doubleTap(id, 0));
        assertEquals("Set quick action", text(options, R.id.tvQuickAction));
        options.findViewById(R.id.flQuickAction).performClick();
        Intent choose = sent(options);
        // The quickAction extra puts the card into choosing mode.
        assertTrue(choose.getBooleanExtra("quickAction", false));
        // The controller is kept so the card can be torn down by hand later.
        ActivityController<ContactClick> controller = Robolectric.buildActivity(ContactClick.class, choose).setup();
        ContactClick card = controller.get();
        AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        // The card first shows the quick-action explanation in a dialog.
        assertEquals(card.getString(R.string.quick_action_message), ((TextView) message.findViewById(R.id.tvMessage)).getText().toString());
        message.findViewById(R.id.tvOk).performClick();

        // In choosing mode a button only records its action.
        card.findViewById(R.id.callBtn).performClick();
        assertNull(sent(card));   // chosen, not dialled
        // The key is prefixed with the spot position; the value is the action name followed by the
        // URI it would start.
        assertEquals("Calltel:+1 555 0101", prefs(id).getString("0quickAction", ""));
        // The action's type is stored alongside it as a number.
        assertEquals(2, prefs(id).getInt("0quickType", 0));
        controller.pause().stop().destroy();
        // Two seconds of looper time plus an idle let the widget redraw after the card is gone,
        // and the badge then shows the phone icon.
        later(2000);
        TestHost.idle();
        assertEquals(R.drawable.cellphone_small, badge(id));

        ContactClick again = open(ContactClick.class, tap(id, 0));
        assertNull(again.findViewById(R.id.contactName));   // no card
        // The tap skips the card and starts the stored action straight away.
        assertEquals(Intent.ACTION_CALL + " tel:+1 555 0101", describe(sent(again)));
    }

    @Test
    public void everyQuickActionReplaysWhatItsButtonStarts() throws Exception {
        int id = widget("lookup2");
        prefs(id).edit().putBoolean("whatsappEnabled", true).putBoolean("viberEnabled", true).putBoolean("skypeEnabled", true).commit();
        // Each of these rows is pressed once directly and once through a stored quick action, and
        // the two results must match.
        int[] rows = {R.id.smsLayout, R.id.whatsappLayout, R.id.viberLayout, R.id.skypeLayout, R.id.emailLayout};
        ContactClick card = open(ContactClick.class, tap(id, 0));
        String[] direct = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            row(card, rows[i]);
            // The direct results are kept as the reference for the replay loop below.
            direct[i] = describe(sent(card));
        }
        assertEquals(Intent.ACTION_VIEW + " tel:+1 555 0201", direct[3]);   // Bob has no Skype account
        ContactDoubleClick options = open(ContactDoubleClick.class, doubleTap(id, 0));
        options.findViewById(R.id.flQuickAction).performClick();
        Intent choose = sent(options);
        for (int i = 0; i < rows.length; i++) {
            // Every pass opens a fresh card from the same choosing intent, so each row in turn
            // overwrites the stored action.
            row(open(ContactClick.class, choose), rows[i]);
            // tap() waits 1100 ms first, so each replay press is far from the one before it.
            ContactClick replay = open(ContactClick.class, tap(id, 0));
            assertEquals(direct[i], describe(sent(replay)));
        }
    }

    // ---- rules the jobs rest on ----

    @Test
    public void phoneAndEmailTypesAreNamedByTheirIndex() throws Exception {
        // lookup6 does not exist yet; the widget is bound to it first and Gus is added as contact
        // 6 on the next line.
        int id = widget("lookup6");
        // Each number is followed by its type after the colon: 1, 3, 17 and 25.
        provider.load(new StringReader("Gus Hay | 11:1, 33:3, 1717:17, 2525:25\n"), null);
        // Type 0 takes its name from the label column, here "Boat".
        provider.insert(Data.CONTENT_URI, data(6, Phone.CONTENT_ITEM_TYPE, "99", "0", "Boat"));
        provider.insert(Data.CONTENT_URI, data(6, Email.CONTENT_ITEM_TYPE, "g@work.org", "2"));
        provider.insert(Data.CONTENT_URI, data(6, Email.CONTENT_ITEM_TYPE, "g@cell.org", "4"));
        provider.insert(Data.CONTENT_URI, data(6, Email.CONTENT_ITEM_TYPE, "g@club.org", "0", "Club"));
        ContactClick card = open(ContactClick.class, tap(id, 0));

        ViewGroup bar = card.findViewById(R.id.llPhoneBar);
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) names[i] = ((TextView) ((ViewGroup) ((ViewGroup) bar.getChildAt(i)).getChildAt(1)).getChildAt(0)).getText().toString();
        assertArrayEquals(new String[]{"Home", "Work", "Work mobile", "", "Boat"}, names);   // type 25 is past the table: no name
        Spinner numbers = card.findViewById(R.id.callSpinner);
        // Spinner items read "number - type name".
        assertEquals("1717 - Work mobile", numbers.getItemAtPosition(2));
        assertEquals("99 - Boat", numbers.getItemAtPosition(4));
        assertEquals("Home", text(card, R.id.callType));   // no mobile number: the first one
        numbers.setSelection(4);
        looper();
        assertEquals("Boat", text(card, R.id.callType));
        // The choice is saved under "defaultCall" plus the lookup key, with the spinner index as
        // its value.
        assertEquals(4, prefs(id).getInt("defaultCalllookup6", -1));

        Spinner emails = card.findViewById(R.id.emailSpinner);
        assertEquals("g@work.org - Work", emails.getItemAtPosition(0));
        assertEquals("g@cell.org - Mobile", emails.getItemAtPosition(1));
        assertEquals("g@club.org - Club", emails.getItemAtPosition(2));
        // With no saved choice, the first e-mail address is shown.
        assertEquals("Work", text(card, R.id.emailType));
    }

    @Test
    public void aRemovedContactLeavesItsSpotToBeFilledAgain() throws Exception {
        int id = widget("lookup2", "lookup1");
        // A quick action is stored so the test can show that replacing the contact removes it.
        prefs(id).edit().putString("0quickAction", "Smssms:+1 555 0201").commit();
        // Bob is deleted behind the widget's back; his key stays in the spot.
        provider.delete(contact(2), null, null);

        ContactDoubleClick options = open(ContactDoubleClick.class, doubleTap(id, 0));
        assertNull(options.findViewById(R.id.flRemoveContact));   // the empty spot's menu
        assertNotNull(options.findViewById(R.id.flContact));

        ContactClick card = open(ContactClick.class, tap(id, 0));
        // Tapping a spot whose contact is gone starts the contact picker with request code 1001.
        IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1001, pick.requestCode);
        // The picked URI is turned into Cid's lookup key and stored in the spot.
        shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact(3)));
        assertEquals("lookup3", prefs(id).getString("contactKey0", ""));
        // The old contact's quick action does not carry over to the new one.
        assertFalse(prefs(id).contains("0quickAction"));
        TestHost.idle();
        assertEquals("Cid Poe", spot(id, 0));

        // removed while the system editor had it open
        ContactClick ann = open(ContactClick.class, tap(id, 1));
        ((ViewGroup) ann.findViewById(R.id.rlBtns)).getChildAt(0).performClick();
        IntentForResult edit = shadowOf(ann).getNextStartedActivityForResult();
        // Ann is deleted after the edit screen is started and before its result arrives.
        provider.delete(contact(1), null, null);
        shadowOf(ann).receiveResult(edit.intent, Activity.RESULT_OK, null);
        // An edit result for a contact that no longer exists empties the spot.
        assertEquals("", prefs(id).getString("contactKey1", null));
        TestHost.idle();
        assertEquals(ann.getString(R.string.add_contact), spot(id, 1));
    }

    @Test
    public void tapsAreToldApartByTheirTiming() throws Exception {
        int id = widget("lookup1", "lookup2");
        // The double-tap screen opens at once with the spot's position.
        assertEquals(".ContactDoubleClick " + id + "/1", where(doubleTap(id, 1)));
        later(300);
        assertNull(started());   // the double tap's first press opens nothing

        // The second press of a double tap does not start the one-second gap.
        press(id, 0);   // right after a double tap a press counts again
        later(299);
        assertNull(started());
        later(1);
        // The card starts at exactly 300 ms after the press.
        assertEquals(".ContactClick " + id + "/0", where(started()));

        later(200);   // 500 ms after the accepted press: ignored
        press(id, 1);
        later(300);
        assertNull(started());
        later(600);   // past a second
        press(id, 1);
        later(300);
        assertEquals(".ContactClick " + id + "/1", where(started()));
    }
}
