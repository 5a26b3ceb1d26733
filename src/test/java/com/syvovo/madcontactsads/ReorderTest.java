/*
 * End-to-end Robolectric tests of the ReorderContacts screen. Before each test, five contacts are
 * seeded and a 4x2 widget is added. Four contact keys and one quick action are stored for that
 * widget, and the widget is drawn once so its spots exist for the screen to read. The screen is
 * opened either through the widget's double-tap options or from the manual sort of MoreContacts.
 * Gestures are driven as raw MotionEvents, and the main looper runs on fake time between steps.
 * Each test then checks three things: the grid order, the answer to the save or trash question,
 * and what that answer wrote to the widget's preferences or the per-group sort keys.
 */
package com.syvovo.madcontactsads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reorder screen end to end: reached from a widget spot's options (ContactDoubleClick) and from
 * the contact list's manual sort (MoreContacts), driven as touch drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReorderTest {

    /**
     * Id of the widget created in setup; it also names the preferences file read by keys().
     */
    private int widgetId;
    private SharedPreferences prefs;
    /**
     * screen and grid are set only by open(), so every test must open the screen before driving
     * it.
     */
    private ActivityController<ReorderContacts> screen;
    private RecyclerView grid;

    @Before
    public void widgetWithFourContacts() throws Exception {
        // Only the first four contacts belong to the Work group; the fifth, Eve Ray, is left for
        // the pick test and for the count of five in the contact list.
        TestHost.contacts("Ann Lee|555 1|||0|Work\nBob Roe|555 2|||0|Work\nCid Poe|555 3|||0|Work\n"
                + "Dee Fox|555 4|||0|Work\nEve Ray|555 5|\n");
        widgetId = TestHost.addWidget("4x2");
        prefs = TestHost.app().getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Spots 0 to 3 get lookup1 to lookup4, matching Ann Lee to Dee Fox in seed order.
        for (int i = 0; i < 4; i++)
            editor.putString("contactKey" + i, "lookup" + (i + 1));
        // The quick action on spot 0 belongs to Ann Lee. The save test checks that it follows her
        // when she moves.
        editor.putString("0quickAction", "Call555 1").putInt("0quickType", 2).commit();
        WidgetProvider4x1.requestWidgetUpdate(TestHost.app(), widgetId);
        // The launcher draws the widget, which leaves its spots in the cache file the screen reads.
        assertEquals(Arrays.asList("Ann Lee", "Bob Roe", "Cid Poe", "Dee Fox", string(R.string.add_contact)), widgetLabels().subList(0, 5));
    }

    /** Double-tap on an empty spot of the widget, then the options' reorder button. */
    private void openFromWidget() {
        // Position 6 is an empty spot. The same contactClick intent is received twice in a row,
        // which the provider takes as a double tap and answers by opening the options screen.
        Intent tap = new Intent("contactClick").putExtra("widgetId", widgetId).putExtra("contactPos", 6);
        new WidgetProvider4x1().onReceive(TestHost.app(), tap);
        new WidgetProvider4x1().onReceive(TestHost.app(), tap);
        Intent options = shadowOf(TestHost.app()).getNextStartedActivity();
        ActivityController<ContactDoubleClick> doubleClick = Robolectric.buildActivity(ContactDoubleClick.class, options).setup();
        doubleClick.get().findViewById(R.id.btnReorderContacts).performClick();
        // The reorder button starts ReorderContacts and closes the options screen.
        open(shadowOf(doubleClick.get()).getNextStartedActivity());
        assertTrue(doubleClick.get().isFinishing());
    }

    private void open(Intent intent) {
        assertEquals(ReorderContacts.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ReorderContacts.class, intent).setup();
        grid = screen.get().findViewById(R.id.recycler_view);
        // Gives the grid a moment to lay out its spots, so findViewByPosition finds views.
        idle(100);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        // All events of one gesture share downTime, so the view treats them as one press; the
        // event goes back to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Press on one spot, hold past the long-press time, move over the other spot and a quarter of a
     * spot beyond its centre (where ItemTouchHelper lets the dragged spot pass it), release.
     */
    private void drag(int from, int to) {
        View a = grid.getLayoutManager().findViewByPosition(from), b = grid.getLayoutManager().findViewByPosition(to);
        float x0 = (a.getLeft() + a.getRight()) / 2f, y = (a.getTop() + a.getBottom()) / 2f;
        // signum sets the overshoot side. Example: with spots 100 px wide, a forward drag to a
        // spot centred at 250 ends at 275, and a backward drag ends at 225.
        float x1 = (b.getLeft() + b.getRight()) / 2f + Math.signum(to - from) * b.getWidth() / 4f;
        long down = SystemClock.uptimeMillis();
        touch(grid, down, MotionEvent.ACTION_DOWN, x0, y);
        idle(300);
        // Ten moves with 20 ms of looper time between them let ItemTouchHelper follow the finger
        // and pass each spot on the way.
        for (int i = 1; i <= 10; i++) {
            touch(grid, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y);
            idle(20);
        }
        touch(grid, down, MotionEvent.ACTION_UP, x1, y);
        // The long idle lets the drop animation and ItemTouchHelper's cleanup finish before the
        // grid is read.
        idle(1000);
    }

    /** The names the grid shows, spot by spot, from the first. */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int p = 0; p < grid.getAdapter().getItemCount(); p++) {
            // Spots that are not laid out give null and are skipped, so the list can be shorter
            // than the item count.
            View spot = grid.getLayoutManager().findViewByPosition(p);
            if (spot != null)
                names.add(name(spot));
        }
        return names;
    }

    private static String name(View spot) {
        return ((TextView) spot.findViewById(R.id.tvContactName)).getText().toString();
    }

    private View spot(int position) {
        // Scrolls first so that a far spot such as 19 is laid out and findViewByPosition can
        // return it.
        grid.scrollToPosition(position);
        idle(100);
        return grid.getLayoutManager().findViewByPosition(position);
    }

    private List<String> keys(int count) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < count; i++)
            keys.add(prefs.getString("contactKey" + i, ""));
        return keys;
    }

    /** The save/trash question the screen shows, answered by tapping Yes or No. */
    private static String answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if nothing is showing, for example when the screen finished without
        // asking.
        assertTrue(dialog.isShowing());
        String question = ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
        dialog.findViewById(button).performClick();
        return question;
    }

    private static String string(int id) {
        return TestHost.app().getString(id);
    }

    private List<String> widgetLabels() throws Exception {
        // Runs the pending widget update before reading rows, so the labels reflect the latest
        // save.
        TestHost.idle();
        List<String> labels = new ArrayList<>();
        for (View row : TestHost.widgetRows(widgetId))
            labels.add(((TextView) row.findViewById(R.id.contactname)).getText().toString());
        return labels;
    }

    @Test
    public void dragShiftsAndYesSavesTheOrderQuickActionsAndRedrawsTheWidget() throws Exception {
        openFromWidget();
        assertEquals(Arrays.asList("Ann Lee", "Bob Roe", "Cid Poe", "Dee Fox"), shown().subList(0, 4));
        // In the default shift mode, dragging spot 0 onto spot 2 slides Bob and Cid up and puts
        // Ann third.
        drag(0, 2);
        assertEquals(Arrays.asList("Bob Roe", "Cid Poe", "Ann Lee", "Dee Fox"), shown().subList(0, 4));
        // The stored keys are unchanged until the order is confirmed.
        assertEquals(Arrays.asList("lookup1", "lookup2", "lookup3", "lookup4"), keys(4));

        screen.get().onClickConfirm(null);
        assertEquals(string(R.string.reorder_save), answer(R.id.tvYes));
        assertTrue(screen.get().isFinishing());
        assertEquals(Arrays.asList("lookup2", "lookup3", "lookup1", "lookup4"), keys(4));
        // The quick action moved with Ann from spot 0 to spot 2, and the key at its old spot was
        // removed.
        assertEquals("Call555 1", prefs.getString("2quickAction", ""));
        assertEquals(2, prefs.getInt("2quickType", 0));
        assertFalse(prefs.contains("0quickAction"));
        // Saving also stores the spot count, which is 20 here.
        assertEquals(20, prefs.getInt("totalContacts", 0));
        assertEquals(Arrays.asList("Bob Roe", "Cid Poe", "Ann Lee", "Dee Fox"), widgetLabels().subList(0, 4));
    }

    @Test
    public void dragSwapsOnDropAndNoKeepsTheOldOrder() throws Exception {
        openFromWidget();
        // The switch-mode checkbox makes a drop trade two spots: Ann and Cid change places and Bob
        // stays put.
        screen.get().findViewById(R.id.cbSwitchMode).performClick();
        drag(0, 2);
        assertEquals(Arrays.asList("Cid Poe", "Bob Roe", "Ann Lee", "Dee Fox"), shown().subList(0, 4));
        // Back asks the same question as Confirm, and the screen stays until it is answered.
        PreferencesTest.back(screen.get());
        assertFalse(screen.get().isFinishing());
        assertEquals(string(R.string.reorder_save), answer(R.id.tvNo));
        assertTrue(screen.get().isFinishing());
        assertEquals(Arrays.asList("lookup1", "lookup2", "lookup3", "lookup4"), keys(4));
        assertEquals("Call555 1", prefs.getString("0quickAction", ""));
    }

    @Test
    public void trashEmptiesSelectedSpotsAtTheEndOrInPlace() throws Exception {
        openFromWidget();
        View trash = screen.get().findViewById(R.id.trashBtn), removeDeleted = screen.get().findViewById(R.id.cbRemoveDeletedSpots);
        // Trash stays disabled until at least one spot is selected.
        assertFalse(trash.isEnabled());
        spot(1).performClick();
        spot(2).performClick();
        assertTrue(trash.isEnabled());
        // A selected spot shows its name on a translucent red background.
        assertEquals(0xCCFF0000, ((android.graphics.drawable.ColorDrawable) spot(1)
                .findViewById(R.id.tvContactName).getBackground()).getColor());
        trash.performClick();
        assertEquals(string(R.string.reorder_trash), answer(R.id.tvYes));
        idle(500);
        assertFalse(trash.isEnabled());
        String add = string(R.string.add_contact);
        // "Remove deleted spots" is on: the gap closes, the emptied spots go before the settings spot.
        assertEquals(Arrays.asList("Ann Lee", "Dee Fox", add, add), shown().subList(0, 4));
        // Twenty spots with the settings spot last: Bob and Cid's spots were removed and two empty
        // ones were inserted at 17 and 18, just before settings at 19.
        assertEquals(add, name(spot(17)));
        assertEquals(add, name(spot(18)));
        assertEquals(string(R.string.prefs), name(spot(19)));

        spot(0).performClick();
        // The remove-deleted checkbox is enabled only while a selection exists; here it is
        // switched off.
        assertTrue(removeDeleted.isEnabled());
        removeDeleted.performClick();
        // Tapping a selected spot again unselects it; trash then has nothing to remove.
        spot(1).performClick();
        spot(1).performClick();
        trash.performClick();
        assertEquals(string(R.string.reorder_trash), answer(R.id.tvYes));
        idle(500);
        assertEquals(Arrays.asList(add, "Dee Fox", add, add), shown().subList(0, 4));

        screen.get().onClickConfirm(null);
        answer(R.id.tvYes);
        assertEquals(Arrays.asList("", "lookup4", "", ""), keys(4));
        // The settings spot is stored under a fixed key at the last position, and noWidgetPrefs
        // stays false.
        assertEquals("applicationPreferences", prefs.getString("contactKey19", ""));
        assertFalse(prefs.getBoolean("noWidgetPrefs", false));
    }

    @Test
    public void tappingAnEmptySpotPicksAContactIntoIt() throws Exception {
        openFromWidget();
        // Spot 5 is empty, so a tap starts ContactClick to pick a contact instead of selecting the
        // spot.
        spot(5).performClick();
        Intent pick = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ContactClick.class.getName(), pick.getComponent().getClassName());
        ActivityController<ContactClick> click = Robolectric.buildActivity(ContactClick.class, pick).setup();
        Intent picker = shadowOf(click.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(click.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/5")));
        assertTrue(click.get().isFinishing());
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, null);
        idle(500);
        assertEquals("Eve Ray", name(spot(5)));
        // The pick fills exactly the tapped spot; the empty spot 4 before it stays empty.
        assertEquals(string(R.string.add_contact), name(spot(4)));

        screen.get().onClickConfirm(null);
        assertEquals(string(R.string.reorder_save), answer(R.id.tvYes));
        assertEquals("lookup5", prefs.getString("contactKey5", ""));
        assertEquals("Eve Ray", widgetLabels().get(5));
    }

    @Test
    public void countFieldAndSeekBarResizeTheListWithTheSettingsSpotLast() throws Exception {
        openFromWidget();
        EditText field = screen.get().findViewById(R.id.etContactQuantProgress);
        // The field starts at the widget's stored count of 20.
        assertEquals("20", field.getText().toString());
        field.requestFocus();
        field.setText("8");
        // The new count applies only on the editor's Done action, not while typing.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        assertEquals(8, grid.getAdapter().getItemCount());
        assertEquals(string(R.string.prefs), name(spot(7)));

        SeekBar bar = screen.get().findViewById(R.id.sbContactQuant);
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        touch(bar, down, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        // Dragging the bar from its middle to three quarters of its width sets some count above
        // 20; the test reads the value back from the field.
        touch(bar, down, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4f, y);
        touch(bar, down, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, y);
        idle(500);
        int count = Integer.parseInt(field.getText().toString());
        assertTrue(count > 20);
        assertEquals(count, grid.getAdapter().getItemCount());
        // The settings spot moves to the new last position whatever the count is.
        assertEquals(string(R.string.prefs), name(spot(count - 1)));
        // The old settings spot became an empty one.
        assertEquals(string(R.string.add_contact), name(spot(7)));

        screen.get().onClickConfirm(null);
        assertEquals(string(R.string.reorder_save), answer(R.id.tvYes));
        assertEquals(count, prefs.getInt("totalContacts", 0));
        // The saved settings key follows the new last index, and the old settings position 7 is
        // saved as empty.
        assertEquals("applicationPreferences", prefs.getString("contactKey" + (count - 1), ""));
        assertEquals("", prefs.getString("contactKey7", ""));
    }

    @Test
    public void typedCountAloneIsSavedAndWithoutSettingsSpotNoneIsAdded() throws Exception {
        // With noWidgetPrefs set the widget has no settings spot, so growing the list to 24 adds
        // only empty spots.
        prefs.edit().putBoolean("noWidgetPrefs", true).commit();
        openFromWidget();
        EditText field = screen.get().findViewById(R.id.etContactQuantProgress);
        field.requestFocus();
        field.setText("24");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        assertEquals(24, grid.getAdapter().getItemCount());
        assertEquals(string(R.string.add_contact), name(spot(23)));
        screen.get().onClickConfirm(null);
        assertEquals(string(R.string.reorder_save), answer(R.id.tvYes));
        assertEquals(24, prefs.getInt("totalContacts", 0));
    }

    /** Runs the main looper until the contact list's background load has shown what it found. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The load runs off the main thread, so each of up to 200 rounds idles the main looper and
        // then sleeps 50 ms of real time, about ten seconds in all.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> listed(GridView contacts) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < contacts.getAdapter().getCount(); i++)
            names.add(((MoreContacts.ContactItem) contacts.getAdapter().getItem(i)).displayName);
        return names;
    }

    @Test
    public void manualOrderFromTheContactListIsSavedAndShown() throws Exception {
        ActivityController<IconApp> launcher = Robolectric.buildActivity(IconApp.class).setup();
        launcher.get().onClickMoreContacts(null);
        ActivityController<MoreContacts> list = Robolectric.buildActivity(MoreContacts.class,
                shadowOf(launcher.get()).getNextStartedActivity()).setup();
        GridView contacts = list.get().findViewById(R.id.gridMoreContacts);
        // The list first shows all five contacts; choosing the Work group leaves four.
        await(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 5);
        Spinner groups = list.get().findViewById(R.id.spChooseGroup);
        for (int i = 0; i < groups.getCount(); i++)
            if (groups.getItemAtPosition(i).toString().startsWith("Work"))
                groups.setSelection(i);
        await(() -> contacts.getAdapter().getCount() == 4);
        ((Spinner) list.get().findViewById(R.id.spSortBy)).setSelection(4);
        View manual = list.get().findViewById(R.id.btnReorderContacts);
        await(() -> manual.getVisibility() == View.VISIBLE);
        manual.performClick();
        // Pausing the list here means the later resume reloads it, which the last check depends
        // on.
        list.pause();
        open(shadowOf(list.get()).getNextStartedActivity());
        // From the list, the widget-only options are hidden and the grid starts in the list's
        // order.
        assertEquals(View.GONE, screen.get().findViewById(R.id.llOptions).getVisibility());
        assertEquals(listed(contacts), shown());
        // Taps neither select nor add here.
        spot(1).performClick();
        // Nothing is started: in this mode taps neither pick a contact nor select a spot.
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        drag(3, 0);
        assertEquals(Arrays.asList("Dee Fox", "Ann Lee", "Bob Roe", "Cid Poe"), shown());

        screen.get().onClickConfirm(null);
        assertEquals(string(R.string.reorder_save), answer(R.id.tvYes));
        assertTrue(screen.get().isFinishing());
        // The manual order is saved to a file with the -1 suffix, not to a widget's file. Each key
        // is the group id plus ManSort plus the lookup key, and the value is the contact's
        // position.
        SharedPreferences listPrefs = TestHost.app().getSharedPreferences("com.example.maddial.preferences-1", Context.MODE_PRIVATE);
        String work;
        // The Work group's id is looked up in the contacts provider because it forms part of the
        // saved key.
        try (Cursor group = TestHost.app().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID}, ContactsContract.Groups.TITLE + "=?", new String[]{"Work"}, null)) {
            group.moveToFirst();
            work = group.getString(0);
        }
        assertEquals(0, listPrefs.getInt(work + "ManSortlookup4", -1));
        assertEquals(3, listPrefs.getInt(work + "ManSortlookup3", -1));

        // The old adapter is kept so the wait can tell when the reload has built a new one.
        Object before = contacts.getAdapter();
        list.resume();
        await(() -> contacts.getAdapter() != before);
        assertEquals(Arrays.asList("Dee Fox", "Ann Lee", "Bob Roe", "Cid Poe"), listed(contacts));
    }
}
