/*
 * Tests for the double-tap options screen, showing that each choice writes the per-widget
 * preference keys the widget reads back when it redraws. They reuse ContactClickTest's helpers and
 * its static provider through a static import, so each test first calls widget() or scrollable()
 * to reset the contacts. The usual path is: double-tap a spot, press an option, then check the
 * preferences, the intent sent, or the spot text after TestHost.idle().
 */
package com.syvovo.madcontactsads;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static com.syvovo.madcontactsads.ContactClickTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A double tap on a widget spot opens ContactDoubleClick, whose choices rewrite the spot. */
@RunWith(RobolectricTestRunner.class)
public class ContactDoubleClickTest {

    @Test
    public void openingTheContactSkipsItsQuickActionWhichCanBeRemoved() throws Exception {
        int id = widget("lookup1");
        // The quick action is stored under both the spot-keyed name and the lookup-keyed name, so
        // the test can check that both are removed.
        prefs(id).edit().putString("0quickAction", "Smssms:+1 555 0101").putString("lookup1quickAction", "Smssms:+1 555 0101").commit();
        // The widget is redrawn so the SMS badge appears before the options screen opens.
        update(id);
        assertEquals(R.drawable.sms_small, badge(id));
        ContactDoubleClick options = open(ContactDoubleClick.class, doubleTap(id, 0));
        assertEquals("Ann Lee", text(options, R.id.tvContactName));
        assertEquals("Remove quick action", text(options, R.id.tvQuickAction));

        options.findViewById(R.id.flOpenContact).performClick();
        Intent intent = sent(options);
        // The bypassQA extra lets the card open even though a quick action is set.
        assertTrue(intent.getBooleanExtra("bypassQA", false));
        assertTrue(options.isFinishing());
        ContactClick card = open(ContactClick.class, intent);
        assertEquals("Ann Lee", text(card, R.id.contactName));   // the card, no SMS
        assertNull(sent(card));

        options = open(ContactDoubleClick.class, doubleTap(id, 0));
        options.findViewById(R.id.flQuickAction).performClick();
        assertFalse(prefs(id).contains("0quickAction"));
        // Removing the quick action clears both keys.
        assertFalse(prefs(id).contains("lookup1quickAction"));
        assertEquals("Set quick action", text(options, R.id.tvQuickAction));
        TestHost.idle();
        // After the redraw the spot no longer shows the SMS badge.
        assertNotEquals(R.drawable.sms_small, badge(id));
    }

    @Test
    public void removingEmptiesTheSpotWithTheKeysThatBelongToIt() throws Exception {
        // Spot 1 holds a group in the form "morecontacts" name ";" id, spots 2 and 3 are empty,
        // and spot 4 holds the settings shortcut.
        int id = widget("lookup1", "morecontactsFamily;1", "", "", "applicationPreferences");
        // The group's extra keys are prefixed with the spot index, except groupIsFav, which takes
        // the index as a suffix.
        prefs(id).edit().putInt("1groupId", 1).putBoolean("1onlyNumbers", true).putBoolean("groupIsFav1", false).commit();
        ContactDoubleClick options = open(ContactDoubleClick.class, doubleTap(id, 0));
        options.findViewById(R.id.flRemoveContact).performClick();
        assertTrue(options.isFinishing());
        // Removal stores an empty string rather than deleting the key.
        assertEquals("", prefs(id).getString("contactKey0", null));
        TestHost.idle();
        assertEquals(options.getString(R.string.add_contact), spot(id, 0));

        options = open(ContactDoubleClick.class, doubleTap(id, 1));
        assertEquals("Family", text(options, R.id.tvContactName));
        assertNull(options.findViewById(R.id.flOpenContact));   // a group has no card to open
        options.findViewById(R.id.flRemoveContact).performClick();
        SharedPreferences prefs = prefs(id);
        assertEquals("", prefs.getString("contactKey1", null));
        // Removing a group also drops every extra key that belongs to it.
        assertFalse(prefs.contains("1groupId") || prefs.contains("1onlyNumbers") || prefs.contains("groupIsFav1"));

        open(ContactDoubleClick.class, doubleTap(id, 4)).findViewById(R.id.flRemoveContact).performClick();
        // Removing the settings shortcut sets a flag instead of just emptying the spot.
        assertTrue(prefs.getBoolean("noWidgetPrefs", false));   // the settings shortcut in the last spot
    }

    @Test
    public void fillChoicesWriteTheKeysTheWidgetReads() throws Exception {
        int id = widget("lookup1", "lookup2");
        ContactDoubleClick options = open(ContactDoubleClick.class, doubleTap(id, 0));
        // Reordering is hidden on the fixed layout and offered on the scrollable one (see
        // aScrollableWidgetOffersReordering).
        assertEquals(View.GONE, options.findViewById(R.id.btnReorderContacts).getVisibility());   // fixed layout
        options.findViewById(R.id.flContactGroup).performClick();
        // "All Contacts" is written as a group with id -1.
        assertEquals("morecontactsAll Contacts;-1", prefs(id).getString("contactKey0", ""));
        options = open(ContactDoubleClick.class, doubleTap(id, 1));
        options.findViewById(R.id.flWidgetPrefs).performClick();
        assertEquals("applicationPreferences", prefs(id).getString("contactKey1", ""));
        TestHost.idle();
        assertEquals("All Contacts", spot(id, 0));
        assertEquals(options.getString(R.string.widget_prefs), spot(id, 1));

        options = open(ContactDoubleClick.class, doubleTap(id, 1));
        assertEquals("Preferences", text(options, R.id.tvContactName));
        options.findViewById(R.id.flChooseApp).performClick();
        // The app chooser is told which widget and which spot to fill.
        assertEquals(".AppChooser " + id + "/1", where(sent(options)));

        ViewGroup header = (ViewGroup) options.findViewById(R.id.tvTitle).getParent();
        // Children 1 and 2 of the title's parent are the settings and info buttons.
        header.getChildAt(1).performClick();
        assertEquals(".Preferences " + id + "/-9", where(sent(options)));
        header.getChildAt(2).performClick();
        assertEquals(".Info " + id + "/-9", where(sent(options)));
    }

    @Test
    public void aScrollableWidgetOffersReordering() throws Exception {
        int id = scrollable("lookup1", "lookup2");
        View row = row(id, 1);
        // Two item clicks with no time between them count as a double tap on the list row.
        press(row);
        press(row);
        ContactDoubleClick options = open(ContactDoubleClick.class, started());
        assertEquals("Bob Roe", text(options, R.id.tvContactName));
        options.findViewById(R.id.btnReorderContacts).performClick();
        assertEquals(".ReorderContacts " + id + "/-9", where(sent(options)));
    }

    @Test
    public void anEmptySpotIsFilledWithAPickedContact() throws Exception {
        // No keys are given, so every spot is empty.
        int id = widget();
        ContactDoubleClick options = open(ContactDoubleClick.class, doubleTap(id, 0));
        // An empty spot's menu has no contact name.
        assertNull(options.findViewById(R.id.tvContactName));
        options.findViewById(R.id.flContact).performClick();
        // Filling a spot opens the card, which then asks the picker for a contact.
        ContactClick card = open(ContactClick.class, sent(options));
        IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(1001, pick.requestCode);
        shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact(2)));
        assertEquals("lookup2", prefs(id).getString("contactKey0", ""));
        TestHost.idle();
        assertEquals("Bob Roe", spot(id, 0));
    }
}
