package com.syvovo.madcontactsads;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The widget's jobs, driven the way the launcher and the user drive them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WidgetTest.HostWidgetManager.class)
public class WidgetTest {

    /**
     * Folder that load resolves photo file names against; ann.png from CONTACTS is read from here
     * when loading and again as the reference image in assertSpots.
     */
    static final File PHOTOS = new File("stubs/com/android/providers/contacts");
    static final String CONTACTS = "Ann Lee | +1 555 0101, +1 555 0102 | ann@example.org | | 1 | Family | ann.png\n"
            + "Bob Roe | +1 555 0201 | bob@example.org\n"
            + "Cid Poe | +1 555 0301 | | 22 Oak Road\n";
    /**
     * Display names in load order; assertSpots requires each to appear exactly once.
     */
    static final String[] NAMES = {"Ann Lee", "Bob Roe", "Cid Poe"};

    /** Robolectric's AppWidgetManager drops partial updates; the home screen applies them to the widget it shows. */
    @Implements(AppWidgetManager.class)
    public static class HostWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int widgetId, RemoteViews views) {
            // reapply runs the update's actions on the view already shown instead of inflating a
            // new one, so spots the partial update leaves alone keep what the last full update
            // drew.
            views.reapply(TestHost.app(), getViewFor(widgetId));
        }
    }

    /**
     * Every test starts here; photo names in the lines are read from PHOTOS.
     */
    static ContactsProvider contacts(String lines) throws Exception {
        return TestHost.contacts(new StringReader(lines), PHOTOS);
    }

    static void runLooper() {
        // Runs only the main-looper tasks due at the current clock; posts with a delay stay queued
        // until a test calls idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds a widget as the launcher does; before Confirm the user picks the size's first fixed
     * layout in PrefWidgetLayout and/or links "All contacts" once in PrefContacts.
     */
    static int addWidget(String size, boolean fixedLayout, boolean allContacts) throws Exception {
        int widgetId = TestHost.bindWidget(size);
        ActivityController<Preferences> configure = TestHost.configure(widgetId);
        Preferences prefs = configure.get();
        // PrefWidgetLayout is started for a result, so the test builds it from the recorded
        // request, clicks grid position 1, confirms and passes the child's result code back with
        // no data intent.
        if (fixedLayout) {
            prefs.findViewById(R.id.flWidgetLayout).performClick();
            ShadowActivity.IntentForResult request = shadowOf(prefs).getNextStartedActivityForResult();
            PrefWidgetLayout layout = Robolectric.buildActivity(PrefWidgetLayout.class, request.intent).setup().get();
            ((GridView) layout.findViewById(R.id.gridContactsLayoutID)).performItemClick(null, 1, 1);
            layout.onClickConfirm(null);
            shadowOf(prefs).receiveResult(request.intent, shadowOf(layout).getResultCode(), null);
        }
        if (allContacts) {
            // Selection 1 of the group spinner is the entry the method comment calls All contacts.
            prefs.findViewById(R.id.flContactGroup).performClick();
            PrefContacts group = Robolectric.buildActivity(PrefContacts.class, shadowOf(prefs).getNextStartedActivity()).setup().get();
            ((Spinner) group.findViewById(R.id.spGroup)).setSelection(1);
            group.onClickConfirm(null);
            // Lets what PrefContacts posted on the main looper run before Preferences is
            // confirmed.
            runLooper();
        }
        prefs.onClickConfirm(null);
        configure.pause().stop().destroy();
        TestHost.idle();
        // Drops activities started while configuring, so a test's later getNextStartedActivity
        // sees only what its own tap or update starts, as the null check in the single-tap test
        // needs.
        shadowOf(TestHost.app()).clearNextStartedActivities();
        return widgetId;
    }

    static SharedPreferences prefs(int widgetId) {
        // One preferences file per widget, named by a fixed prefix plus the id, so widgets 1 and
        // 11 read different files; mode 0 is MODE_PRIVATE.
        return TestHost.app().getSharedPreferences("com.example.maddial.preferences" + widgetId, 0);
    }

    static <T extends View> T spot(View widget, String name) {
        // Resolves an id from its resource name at run time, since layouts number their spots
        // contact1, contact1name and so on; the loop in everySizeDrawsItsContacts stops at the
        // first number this does not find.
        return widget.findViewById(widget.getResources().getIdentifier(name, "id", TestHost.app().getPackageName()));
    }

    static List<String> names(List<View> spots) {
        List<String> names = new ArrayList<>();
        for (View spot : spots) {
            // A list row holds a contactname view, while a fixed-layout spot found by spot is
            // itself the name TextView, so both kinds give their text.
            TextView name = spot.findViewById(R.id.contactname) != null ? spot.findViewById(R.id.contactname) : (TextView) spot;
            names.add(name.getText().toString());
        }
        return names;
    }

    static int centre(ImageView view) {
        // Any drawable other than a BitmapDrawable fails this cast.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Each contact once, the rest empty (plus the settings spot last on scrollable widgets), Ann with her photo. */
    static void assertSpots(List<String> names, int totalSpots, boolean settingsSpot, ImageView annPhoto) throws Exception {
        assertEquals(totalSpots, names.size());
        for (String name : NAMES) assertEquals(names.toString(), 1, Collections.frequency(names, name));
        if (settingsSpot) assertEquals("Settings", names.get(totalSpots - 1));
        // For example, a 20-spot scrollable widget with its settings spot leaves 20 - 3 - 1 = 16
        // spots that must read Add contact.
        int empty = totalSpots - NAMES.length - (settingsSpot ? 1 : 0);
        assertEquals(names.toString(), empty, Collections.frequency(names, "Add contact"));
        byte[] png = Files.readAllBytes(new File(PHOTOS, "ann.png").toPath());
        Bitmap ann = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Ann's photo counts as drawn when the drawn bitmap's centre pixel equals pixel (48, 48)
        // of ann.png decoded from the file.
        assertEquals(ann.getPixel(48, 48), centre(annPhoto));
    }

    @Test
    public void everySizeDrawsItsContacts() throws Exception {
        contacts(CONTACTS);
        for (String size : TestHost.SIZES) {
            // 4x1 and resizable are added without a fixed layout and read as list rows; every
            // other size takes a fixed layout and is read spot by spot.
            boolean scrollOnly = size.equals("4x1") || size.equals("resizable");
            int widgetId = addWidget(size, !scrollOnly, true);
            // The expected spot count comes from the widget's own totalContacts; -1 when absent
            // makes the size check in assertSpots fail.
            int totalSpots = prefs(widgetId).getInt("totalContacts", -1);
            List<View> spots = new ArrayList<>();
            if (scrollOnly) {
                spots = TestHost.widgetRows(widgetId);
            } else {
                View widget = TestHost.widgetView(widgetId);
                for (int k = 1; spot(widget, "contact" + k + "name") != null; k++) spots.add(spot(widget, "contact" + k + "name"));
            }
            List<String> names = names(spots);
            int ann = names.indexOf("Ann Lee");
            // Rows count from 0 but spot names from 1, so Ann at index 2 would have her photo in
            // contact3. If Ann is missing, indexOf gives -1 and this lookup fails before
            // assertSpots.
            ImageView photo = scrollOnly ? spots.get(ann).findViewById(R.id.contact) : spot(TestHost.widgetView(widgetId), "contact" + (ann + 1));
            assertSpots(names, totalSpots, scrollOnly, photo);
        }
    }

    @Test
    public void anUpdateAfterAContactIsAddedShowsIt() throws Exception {
        ContactsProvider provider = contacts(CONTACTS);
        int widgetId = addWidget("4x2", true, false);
        provider.load(new StringReader("Dan New | +1 555 0401"), null);
        // The user puts the new contact on the first spot, as ContactClick's picker does, and the widget is updated.
        prefs(widgetId).edit().putString("contactKey0", "lookup4").commit();
        WidgetProvider4x1.requestWidgetUpdate(TestHost.app(), widgetId);
        TestHost.idle();
        // contactKey0 is drawn in the spot named contact1name, since keys count from 0 and spot
        // names from 1.
        assertEquals("Dan New", ((TextView) spot(TestHost.widgetView(widgetId), "contact1name")).getText().toString());
    }

    @Test
    public void aResizeRedrawsTheBackground() throws Exception {
        contacts(CONTACTS);
        int widgetId = TestHost.addWidget("resizable");
        for (int spans : new int[]{3, 4}) {   // Samsung's launcher resizes twice, to 3x2 then 4x3 cells
            // Each broadcast gives cell spans, 3x2 then 4x3, and goes straight to a new provider
            // instance.
            new WidgetProviderResizable().onReceive(TestHost.app(), new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE")
                    .putExtra("widgetId", widgetId).putExtra("widgetspanx", spans).putExtra("widgetspany", spans - 1));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            // The stored width is 88 per horizontal cell: 264 after 3 cells, 352 after 4.
            assertEquals(spans * 88, prefs(widgetId).getInt("portWidth", -1));
        }
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 310);
        // Options in dp, 300 to 400 wide and 200 to 310 tall, as a launcher sends after a resize.
        new WidgetProviderResizable().onReceive(TestHost.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Bitmap background = ((BitmapDrawable) ((ImageView) TestHost.widgetView(widgetId).findViewById(R.id.background)).getDrawable()).getBitmap();
        float density = TestHost.app().getResources().getDisplayMetrics().density;
        // With density 1 this expects a background of round(193.3) = 193 by 200 pixels.
        assertEquals(Math.round(290 / 1.5f * density), background.getWidth());
        assertEquals(Math.round(300 / 1.5f * density), background.getHeight());
    }

    @Test
    public void deletingTheWidgetClearsItsPrefsAndCacheFile() throws Exception {
        contacts(CONTACTS);
        int widgetId = addWidget("4x2", false, true);
        // Building the rows leaves the widget's cache file, named by the widget id, in the app's
        // files folder.
        TestHost.widgetRows(widgetId);
        File cache = new File(TestHost.app().getFilesDir(), String.valueOf(widgetId));
        assertTrue(cache.exists());
        // Sent straight to a provider with no idle afterwards, so prefs and cache file must be
        // gone once onReceive returns.
        new WidgetProvider4x2().onReceive(TestHost.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertTrue(prefs(widgetId).getAll().isEmpty());
        assertFalse(cache.exists());
    }

    @Test
    public void aTapOpensContactClickForThatSpotAfterTheSingleTapDelay() throws Exception {
        contacts(CONTACTS);
        int widgetId = addWidget("4x2", true, true);
        spot(TestHost.widgetView(widgetId), "contact2").performClick();
        // The spot's PendingIntent sends a broadcast; contactPos 1 is the second spot because
        // positions count from 0.
        List<Intent> sent = shadowOf(TestHost.app()).getBroadcastIntents();
        Intent tap = sent.get(sent.size() - 1);
        assertEquals("contactClick", tap.getAction());
        assertEquals(1, tap.getIntExtra("contactPos", -1));
        runLooper();
        // Nothing opens while the clock stands still: the single tap waits before starting
        // ContactClick, and 300 ms covers that wait.
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent opened = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(ContactClick.class.getName(), opened.getComponent().getClassName());
        assertEquals(widgetId, opened.getIntExtra("widgetId", -1));
        assertEquals(1, opened.getIntExtra("contactPos", -1));
    }

    @Test
    public void aDoubleTapOpensContactDoubleClick() throws Exception {
        contacts(CONTACTS);
        int widgetId = addWidget("4x2", true, true);
        View spot = spot(TestHost.widgetView(widgetId), "contact3");
        spot.performClick();
        // Both taps land at the same clock time, so they count as a double tap; the third spot is
        // position 2.
        runLooper();
        spot.performClick();
        runLooper();
        Intent opened = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(ContactDoubleClick.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("contactPos", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The first tap's delayed single-tap handling must open nothing after the double tap.
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
    }

    @Test
    public void aTapReachesTheWidgetAndSpotItWasMadeFor() throws Exception {
        contacts(CONTACTS);
        int first = TestHost.addWidget("4x2");
        TestHost.addWidget("4x2");
        TestHost.widgetView(first).findViewById(R.id.background).performClick();
        List<Intent> sent = shadowOf(TestHost.app()).getBroadcastIntents();
        // The background tap carries the first widget's id, not that of the widget added last.
        assertEquals("updateWidget", sent.get(sent.size() - 1).getAction());
        assertEquals(first, sent.get(sent.size() - 1).getIntExtra("widgetId", -1));
        // Spot 12 of widget 1 and spot 2 of widget 11.
        PendingIntent spot = new WidgetProvider4x4().createContactClickIntent(TestHost.app(), 1, 12);
        // The pairs (1, 12) and (11, 2) both run together to the digits 112; this second call must
        // leave the first PendingIntent's extras unchanged.
        new WidgetProvider4x4().createContactClickIntent(TestHost.app(), 11, 2);
        assertEquals(1, shadowOf(spot).getSavedIntent().getIntExtra("widgetId", -1));
        assertEquals(12, shadowOf(spot).getSavedIntent().getIntExtra("contactPos", -1));
    }

    @Test
    public void anAppSpotWhoseAppIsGoneBecomesEmpty() throws Exception {
        contacts(CONTACTS);
        int widgetId = addWidget("4x2", true, false);
        // An application-prefixed key naming a package that is not installed, with the spot's
        // 0PicId entry removed.
        prefs(widgetId).edit().putString("contactKey0", "applicationcom.example.gone").remove("0PicId").commit();
        WidgetProvider4x1.requestWidgetUpdate(TestHost.app(), widgetId);
        TestHost.idle();
        assertEquals("Add contact", ((TextView) spot(TestHost.widgetView(widgetId), "contact1name")).getText().toString());
        // Besides drawing the spot empty, the update rewrites its stored key to an empty string.
        assertEquals("", prefs(widgetId).getString("contactKey0", null));
    }

    /** Taps a row of a scrollable widget as the home screen does. */
    static void tapRow(int widgetId, int position) {
        // Rebuilds the rows on each call; once widgetRows sets the adapter and lays out the
        // widget, a row's parent is the GridView, which gets the position as both position and id.
        View row = TestHost.widgetRows(widgetId).get(position);
        ((AdapterView<?>) row.getParent()).performItemClick(row, position, position);
    }

    @Test
    public void theSettingsSpotOpensPreferences() throws Exception {
        contacts(CONTACTS);
        int widgetId = TestHost.addWidget("4x1");
        // The last row of a scrollable widget is its settings spot, at totalContacts - 1.
        int last = prefs(widgetId).getInt("totalContacts", -1) - 1;
        tapRow(widgetId, last);
        runLooper();
        // Like contact taps, the settings tap starts its activity only after the single-tap delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent opened = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), opened.getComponent().getClassName());
        assertEquals(widgetId, opened.getIntExtra("widgetId", -1));
    }

    @Test
    public void withNoContactsTheWidgetDrawsItsEmptySpotsWithoutWaiting() throws Exception {
        contacts("");
        int widgetId = TestHost.addWidget("4x2");
        Instant start = Instant.now();
        // Only building the rows is timed; the widget was already added.
        List<String> names = names(TestHost.widgetRows(widgetId));
        long millis = Duration.between(start, Instant.now()).toMillis();
        // A 4x2 scrollable widget has 20 rows: 19 empty spots, then Settings.
        assertEquals(Collections.nCopies(19, "Add contact"), names.subList(0, 19));
        assertEquals("Settings", names.get(19));
        // The rows used to wait out loadSlots' 10 s limit for a contact list that never came.
        assertTrue(millis + " ms", millis < 5000);
    }

    @Test
    public void aFreshRowFactoryReadsTheSlotFile() throws Exception {
        contacts(CONTACTS);
        int widgetId = addWidget("4x2", false, true);   // linked to a group: the spots past its end are padding
        // The first build leaves the slot file behind for the fresh factory below.
        TestHost.widgetRows(widgetId);
        // The home screen binds the service again, e.g. after the app's process was ended: no update, so the file is read.
        List<View> rows = TestHost.widgetRows(widgetId);
        // Ann, first in the group, must fill row 0, among 20 spots with Settings last.
        assertSpots(names(rows), 20, true, rows.get(0).findViewById(R.id.contact));
    }

    @Test
    public void withoutContactsAccessAnUpdateAsksForItAndDrawsOnceGranted() throws Exception {
        contacts(CONTACTS);
        int widgetId = addWidget("4x2", true, false);
        // Access is withdrawn only after the widget is added, so configuring ran with contacts
        // readable.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // lookup1 is Ann, the first contact loaded.
        prefs(widgetId).edit().putString("contactKey0", "lookup1").commit();
        WidgetProvider4x1.requestWidgetUpdate(TestHost.app(), widgetId);
        runLooper();
        // With access denied, the update starts PermissionsCheck for this widget and leaves the
        // spot undrawn.
        Intent ask = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(PermissionsCheck.class.getName(), ask.getComponent().getClassName());
        assertEquals(widgetId, ask.getIntExtra("widgetId", -1));
        assertEquals("Add contact", ((TextView) spot(TestHost.widgetView(widgetId), "contact1name")).getText().toString());
        PermissionsCheck check = Robolectric.buildActivity(PermissionsCheck.class, ask).setup().get();
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The test grants access on the shadow application and then calls the result callback
        // itself with request code 0.
        check.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestHost.idle();
        // Once access is granted, PermissionsCheck finishes and the widget is redrawn with Ann in
        // the first spot.
        assertTrue(check.isFinishing());
        assertEquals("Ann Lee", ((TextView) spot(TestHost.widgetView(widgetId), "contact1name")).getText().toString());
    }
}
