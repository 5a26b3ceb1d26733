/*
 * Robolectric tests of the MoreContacts grid, opened either from the launcher screen (widget id
 * -1) or from a widget's group spot. The helpers open the grid, wait for its background load by
 * watching the wait dialog, read the shown names from the adapter, and tap items or pick spinner
 * entries. Every spinner change starts a new load, so choose waits again after it. The tests cover
 * group lists and counts, sort modes, the only-numbers filter, manual order set in
 * ReorderContacts, reloading after a pause, and quick actions stored per contact. The launcher
 * grid keeps its settings under id -1, with keys prefixed "-1".
 */
package com.syvovo.madcontactsads;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.syvovo.madcontactsads.ContactClickTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The MoreContacts grid, from the launcher screen and from a group spot of the widget. */
@RunWith(RobolectricTestRunner.class)
public class MoreContactsTest {

    /** The launcher screen's button, then the grid once its background load is done. */
    static ActivityController<MoreContacts> fromLauncher() throws Exception {
        // setup() takes the launcher screen through create, start and resume, as a real launch
        // does.
        IconApp launcher = Robolectric.buildActivity(IconApp.class).setup().get();
        launcher.onClickMoreContacts(null);
        Intent intent = sent(launcher);
        // -1 marks the grid as tied to no widget.
        assertEquals(-1, intent.getIntExtra("widgetId", 0));
        ActivityController<MoreContacts> screen = Robolectric.buildActivity(MoreContacts.class, intent).setup();
        // setup() only starts the load; the grid stays empty until loaded() sees the wait dialog
        // closed.
        loaded();
        return screen;
    }

    /** Waits for the grid's background load: its "Please wait..." dialog closes when it is done. */
    static void loaded() throws Exception {
        // At most ten rounds of idling. If the dialog still shows after that, the method returns
        // anyway and later name checks fail instead.
        for (int i = 0; i < 10; i++) {
            TestHost.idle();
            // Relies on the latest dialog being the wait dialog, which holds as long as the load
            // opens the newest dialog.
            if (!ShadowAlertDialog.getLatestAlertDialog().isShowing()) return;
        }
    }

    /** The names in the grid, in its order. */
    static String names(MoreContacts screen) {
        Adapter grid = ((GridView) screen.findViewById(R.id.gridMoreContacts)).getAdapter();
        StringBuilder names = new StringBuilder();
        // Each item is a ContactItem. Joining displayName with ", " lets a whole grid be compared
        // as one string, so three items give "A, B, C".
        for (int i = 0; i < grid.getCount(); i++) names.append(i > 0 ? ", " : "").append(((MoreContacts.ContactItem) grid.getItem(i)).displayName);
        return names.toString();
    }

    static void touch(MoreContacts screen, int pos) {
        GridView grid = screen.findViewById(R.id.gridMoreContacts);
        // The item view is built from the adapter so the click listener gets a real view; the
        // position doubles as the id.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
    }

    static void choose(MoreContacts screen, int spinnerId, int pos) throws Exception {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(pos);
        // Running the looper delivers the spinner's selection callback, which starts a reload;
        // loaded() then waits for it to finish.
        looper();
        loaded();
    }

    @Test
    public void theLauncherScreenListsEveryoneAndATapOpensTheCard() throws Exception {
        people();
        MoreContacts screen = fromLauncher().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.topMenu).getVisibility());
        assertEquals("Ann Lee, Bob Roe, Cid Poe, Eve Ray, Zed Nil", names(screen));
        Spinner groups = screen.findViewById(R.id.spChooseGroup);
        String entries = "";
        for (int i = 0; i < groups.getCount(); i++) entries += groups.getItemAtPosition(i) + ";";
        // Each group shows its member count. The counts add to more than five, so one contact can
        // belong to several groups.
        assertEquals("All contacts (5);Favourites (2);Family (2);Work (3);", entries);

        touch(screen, 1);
        // A single tap acts only after a delay, so 300 ms are let pass before the started intent
        // is read.
        later(300);
        Intent intent = sent(screen);
        // Grid position 1 is the contact with lookup key lookup2.
        assertEquals("lookup2", intent.getStringExtra("contactKey"));
        assertTrue(intent.getBooleanExtra("fromMoreContacts", false));
        assertTrue(screen.isFinishing());
        assertEquals("Bob Roe", text(open(ContactClick.class, intent), R.id.contactName));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGroupSpotShowsTheGroupChosenForIt() throws Exception {
        // Spot 1 holds a group entry of the form "morecontacts" + group name + ";" + group id.
        // Here it is all contacts with id -1; later it becomes Family;1 or Favourites;-3.
        int id = widget("lookup1", "morecontactsAll Contacts;-1");
        File saved = new File(TestHost.app().getFilesDir(), "group_photos/groupPhoto1");   // as MoreContacts saves Family's photo
        saved.getParentFile().mkdirs();
        // A known image is copied there, so the spot's centre pixel can be compared with it.
        Files.copy(new File(WidgetTest.PHOTOS, "ann.png").toPath(), saved.toPath());
        // Tapping spot 1 opens MoreContacts for that spot, passing contactPos 1.
        Intent intent = tap(id, 1);
        assertEquals(1, intent.getIntExtra("contactPos", -1));
        MoreContacts screen = open(MoreContacts.class, intent);
        loaded();
        assertEquals("Ann Lee, Bob Roe, Cid Poe, Eve Ray, Zed Nil", names(screen));

        // Spinner entry 2 is Family, as listed in the launcher test. The choice is written back to
        // the spot: its key, group id 1, a false favourite flag, and the label drawn on the spot.
        choose(screen, R.id.spChooseGroup, 2);
        assertEquals("Ann Lee, Cid Poe", names(screen));
        assertEquals("morecontactsFamily;1", prefs(id).getString("contactKey1", ""));
        assertEquals(1, prefs(id).getInt("1groupId", 0));
        assertFalse(prefs(id).getBoolean("groupIsFav1", true));
        assertEquals("Family", spot(id, 1));
        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        // Pixel (48, 48) of the saved image must match the spot's centre, which shows that the
        // spot is drawn from that file.
        assertEquals(photo.getPixel(48, 48), WidgetTest.centre(TestHost.widgetView(id).findViewById(R.id.contact2)));

        // Entry 1 is Favourites, which sets groupIsFav1 and stores group id -3.
        choose(screen, R.id.spChooseGroup, 1);
        assertEquals("Ann Lee, Bob Roe", names(screen));
        assertTrue(prefs(id).getBoolean("groupIsFav1", false));
        assertEquals("morecontactsFavourites;-3", prefs(id).getString("contactKey1", ""));
    }

    @Test
    public void sortModesAndOnlyNumbersReorderAndFilterTheGrid() throws Exception {
        // Puts lookup2 on spot 0 so its card can place calls.
        int id = widget("lookup2");
        ContactClick card = open(ContactClick.class, tap(id, 0));
        card.findViewById(R.id.callBtn).performClick();   // Bob is called twice
        card.findViewById(R.id.callBtn).performClick();
        // The added contact has a mail address but no number, which matters for the only-numbers
        // filter below.
        provider.load(new StringReader("Dan New | | dan@example.org"), null);   // not yet in the widget's contact cache
        MoreContacts screen = fromLauncher().get();

        // Entry 1 puts the twice-called contact first and the rest by name. The mode is stored as
        // -1sortOrder.
        choose(screen, R.id.spSortBy, 1);
        assertEquals(1, prefs(-1).getInt("-1sortOrder", 0));
        assertEquals("Bob Roe, Ann Lee, Cid Poe, Dan New, Eve Ray, Zed Nil", names(screen));
        choose(screen, R.id.spSortBy, 3);
        assertEquals("Ann Lee, Dan New, Zed Nil, Cid Poe, Eve Ray, Bob Roe", names(screen));
        choose(screen, R.id.spSortBy, 2);
        // Entry 2 also starts with the called contact.
        assertTrue(names(screen).startsWith("Bob Roe"));
        // Back to entry 0, name order, so the filtered list below is checked in that order.
        choose(screen, R.id.spSortBy, 0);

        // Only-numbers drops contacts without a phone number and leaves three. The choice is
        // stored as -1onlyNumbers.
        screen.findViewById(R.id.cbOnlyNumbers).performClick();
        loaded();
        assertTrue(prefs(-1).getBoolean("-1onlyNumbers", false));
        assertEquals("Ann Lee, Bob Roe, Cid Poe", names(screen));
    }

    @Test
    public void leavingDuringTheLoadClosesItsDialogAndComingBackLoadsAgain() throws Exception {
        people();
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);   // the load waits until let go
        IconApp launcher = Robolectric.buildActivity(IconApp.class).setup().get();
        launcher.onClickMoreContacts(null);
        ActivityController<MoreContacts> controller = Robolectric.buildActivity(MoreContacts.class, sent(launcher)).setup();
        // The wait dialog that the load opened.
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wait.isShowing());
        // Pausing the screen dismisses the wait dialog while the load is still held back.
        controller.pause();
        assertFalse(wait.isShowing());
        // Resuming starts the load again.
        controller.resume();
        looper();
        // size() is read on every pass, so tasks queued while earlier ones run are also run.
        for (int i = 0; i < background.size(); i++) background.get(i).run();
        loaded();
        assertEquals("Ann Lee, Bob Roe, Cid Poe, Eve Ray, Zed Nil", names(controller.get()));
    }

    @Test
    public void manualOrderIsSetInReorderContacts() throws Exception {
        people();
        ActivityController<MoreContacts> controller = fromLauncher();
        MoreContacts screen = controller.get();
        // Entry 4 is manual order, the only mode checked here that shows the reorder button.
        choose(screen, R.id.spSortBy, 4);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnReorderContacts).getVisibility());
        screen.findViewById(R.id.btnReorderContacts).performClick();
        Intent intent = sent(screen);
        assertTrue(intent.getBooleanExtra("fromMoreContacts", false));
        // groupID -1 means the whole contact list is reordered.
        assertEquals(-1, intent.getIntExtra("groupID", 0));
        // Paused now, so the later resume reloads the grid with the new order.
        controller.pause();

        ReorderContacts reorder = open(ReorderContacts.class, intent);
        reorder.getContactData().moveItem(4, 0);   // Zed dragged to the top
        reorder.onClickConfirm(null);
        // The Yes button of the confirm dialog saves the order and closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvYes).performClick();
        assertTrue(reorder.isFinishing());
        // Each contact's manual position is stored as -1ManSort plus its lookup key; the dragged
        // contact now sits at 0.
        assertEquals(0, prefs(-1).getInt("-1ManSortlookup5", -1));

        // On resume the grid reloads: the moved contact comes first and the others keep their
        // order.
        controller.resume();
        loaded();
        assertEquals("Zed Nil, Ann Lee, Bob Roe, Cid Poe, Eve Ray", names(screen));
    }

    @Test
    public void aContactsOwnQuickActionRunsFromTheGridUnlessLongPressed() throws Exception {
        people();
        MoreContacts screen = fromLauncher().get();
        touch(screen, 1);
        // Two quick taps on one item count as a double tap and open that contact's options.
        touch(screen, 1);   // a double tap
        Intent intent = sent(screen);
        assertEquals("lookup2", intent.getStringExtra("contactKey"));
        ContactDoubleClick options = open(ContactDoubleClick.class, intent);
        assertNull(options.findViewById(R.id.flRemoveContact));   // no spot to empty
        options.findViewById(R.id.flQuickAction).performClick();
        ContactClick choose = open(ContactClick.class, sent(options));
        // The dialog shown on the card is dismissed; choosing the SMS row then stores the action.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        row(choose, R.id.smsLayout);
        // The action is stored under the contact's lookup key, not under a spot, so the spot-style
        // key -1quickAction stays absent.
        assertEquals("Smssms:+1 555 0201", prefs(-1).getString("lookup2quickAction", ""));
        assertFalse(prefs(-1).contains("-1quickAction"));

        screen = fromLauncher().get();
        GridView grid = screen.findViewById(R.id.gridMoreContacts);
        ImageView badge = grid.getAdapter().getView(1, null, grid).findViewById(R.id.ivContactQuick);
        // A fresh grid shows the stored action as a small SMS badge on that contact's item.
        assertEquals(R.drawable.sms_small, shadowOf(badge.getDrawable()).getCreatedFromResId());
        touch(screen, 1);
        later(300);
        ContactClick quick = open(ContactClick.class, sent(screen));
        // With a quick action set, a single tap sends the SMS straight away and no card is drawn,
        // so contactName is missing.
        assertEquals(Intent.ACTION_SENDTO + " sms:+1 555 0201", describe(sent(quick)));
        assertNull(quick.findViewById(R.id.contactName));

        screen = fromLauncher().get();
        grid = screen.findViewById(R.id.gridMoreContacts);
        // A long press skips the quick action: the full card opens and starts nothing.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        ContactClick card = open(ContactClick.class, sent(screen));
        assertEquals("Bob Roe", text(card, R.id.contactName));
        assertNull(sent(card));
    }
}
