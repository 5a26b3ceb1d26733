/*
 * Checks that the group, sort order and options picked in PrefContacts decide which contacts fill
 * a widget's spots, and whether contacts added later join them. CONTACTS is loaded into the
 * contacts store; each line holds a name, numbers, a mail, an empty field, a favourite flag of 1
 * or 0, and groups. openFromPreferences reaches PrefContacts through the widget's settings screen
 * so the intent carries what that screen adds. choose picks a spinner entry by its label, and rows
 * reads the names the widget draws.
 */
package com.syvovo.madcontactsads;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** PrefContacts: the group and sort a widget's spots follow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrefContactsTest {

    /**
     * Three contacts are favourites, three are in Family, and one has no phone number; numbers and
     * groups are comma-separated.
     */
    static final String CONTACTS = "Zed Ames | +1 555 0101 | | | 1 | Family\n"
            + "Bob Roe | +1 555 0201 | | | 0 | Work\n"
            + "Amy Zorn | +1 555 0301, +1 555 0302 | amy@example.org | | 1 | Family\n"
            + "Cid Poe | +1 555 0401 | | | 0 | Family, Work\n"
            + "Eve Ray | | eve@example.org | | 1 |\n";

    /** Opens PrefContacts from the Contact group row of the widget's settings, as its settings spot opens them. */
    static PrefContacts openFromPreferences(int widgetId) {
        Preferences settings = Robolectric.buildActivity(Preferences.class,
                new Intent(TestHost.app(), Preferences.class).putExtra("widgetId", widgetId)).setup().get();
        settings.findViewById(R.id.flContactGroup).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        // Fails early if the Contact group row leads to any screen other than PrefContacts.
        assertEquals(PrefContacts.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PrefContacts.class, started).setup().get();
    }

    static void choose(PrefContacts screen, int spinnerId, String label) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the last entry matching the label; the check below fails if none matched.
            if (label.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        assertEquals(label, spinner.getSelectedItem());
    }

    static List<String> rows(int widgetId) {
        return WidgetTest.names(TestHost.widgetRows(widgetId));
    }

    @Test
    public void aGroupChosenThereIsDrawnSortedAsChosenAndFollowed() throws Exception {
        ContactsProvider provider = WidgetTest.contacts(CONTACTS);
        int widgetId = TestHost.addWidget("4x2");
        PrefContacts screen = openFromPreferences(widgetId);
        // Family, sorted by name, linked to the group, kept sorted, with as many spots as the
        // group has members.
        choose(screen, R.id.spGroup, "Family");
        choose(screen, R.id.spSortOrder, "Name");
        screen.findViewById(R.id.cbLinked).performClick();
        screen.findViewById(R.id.cbKeepSorted).performClick();
        screen.findViewById(R.id.cbSpotsGroupSize).performClick();
        screen.onClickConfirm(null);
        TestHost.idle();
        // The three members come in name order, followed by the settings spot, with no empty "Add
        // contact" spots, since the spot count follows the group size.
        assertEquals(Arrays.asList("Amy Zorn", "Cid Poe", "Zed Ames", "Settings"), rows(widgetId));
        assertEquals("Family", ((TextView) TestHost.widgetView(widgetId).findViewById(R.id.groupName)).getText().toString());

        // Linked: a contact who joins the group later takes his place in the order on the next update.
        provider.load(new StringReader("Ben Fox | +1 555 0501 | | | 0 | Family"), null);
        WidgetProvider4x1.requestWidgetUpdate(TestHost.app(), widgetId);
        TestHost.idle();
        // On the next update the new member takes its place in name order, because the widget is
        // linked.
        assertEquals(Arrays.asList("Amy Zorn", "Ben Fox", "Cid Poe", "Zed Ames", "Settings"), rows(widgetId));
    }

    @Test
    public void favouritesWithNumbersByFamilyNameFilledOnce() throws Exception {
        ContactsProvider provider = WidgetTest.contacts(CONTACTS);
        int widgetId = TestHost.addWidget("4x2");
        PrefContacts screen = openFromPreferences(widgetId);
        choose(screen, R.id.spGroup, "Favourites");
        // Family-name order puts Ames before Zorn; only-numbers drops the favourite who has no
        // number.
        choose(screen, R.id.spSortOrder, "Family name");
        screen.findViewById(R.id.cbOnlyNumbers).performClick();
        screen.onClickConfirm(null);
        TestHost.idle();
        List<String> expected = Arrays.asList("Zed Ames", "Amy Zorn");
        assertEquals(expected, rows(widgetId).subList(0, 2));
        // The other spots stay empty, 17 of them showing "Add contact".
        assertEquals(17, Collections.frequency(rows(widgetId), "Add contact"));

        // Filled once: a later favourite is not added, and the widget is not linked.
        provider.load(new StringReader("Abe Bell | +1 555 0601 | | | 1 |"), null);
        WidgetProvider4x1.requestWidgetUpdate(TestHost.app(), widgetId);
        TestHost.idle();
        List<String> after = rows(widgetId);
        assertEquals(expected, after.subList(0, 2));
        assertFalse(after.contains("Abe Bell"));
        // lockToGroup is false because the linked box was left unticked.
        assertFalse(WidgetTest.prefs(widgetId).getBoolean("lockToGroup", true));
    }
}
