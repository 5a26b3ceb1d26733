/*
 * Robolectric tests that drive the backup screens through their buttons and dialogs, using helpers
 * statically imported from PreferencesTest and TestHost. Each test adds a widget, stores a known
 * textColorPref, opens the backup screen from the hub, saves, changes the value, restores, and
 * checks that the saved value came back. Slot backups, a restore across widget sizes, deleting a
 * slot, saving to and restoring from a file through OpenFileDialog, writes that fail, an
 * unreadable file and a refused storage permission are covered.
 */
package com.syvovo.madcontactsads;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.*;

import static com.syvovo.madcontactsads.PreferencesTest.*;
import static com.syvovo.madcontactsads.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Backups of a widget's settings: the four slots of PrefsBackup, and files through OpenFileDialog. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * Two distinct values: a restore is proven by the value going from OTHER back to CHOSEN.
	 */
	private static final int CHOSEN = 0xFF123456, OTHER = 0xFF654321;

	@Before
	public void setUp() throws Exception {
		// Seeds one contact before every test.
		contacts("Ann Lee|555 1|ann@x.org\n");
	}

	/** The backup screen as the hub's Backup row opens it. */
	private static PrefsBackup backupScreen(int widgetId) {
		// Clicks the Backup row and opens the activity the hub started, so the screen gets the
		// same intent a user would.
		Preferences prefs = hub(widgetId).get();
		click(prefs, R.id.flBackup);
		return open(PrefsBackup.class, started(prefs));
	}

	private static String[] row(PrefsBackup screen, int slot) {
		ListView list = screen.findViewById(R.id.listView);
		// Builds the row directly from the list's adapter with no view to recycle, and returns
		// name, size and date.
		View row = list.getAdapter().getView(slot, null, list);
		return new String[]{text(row, R.id.tvBackupName), text(row, R.id.tvBackupSize), text(row, R.id.tvBackupDate)};
	}

	/**
	 * Clicks the slot with no row view, using the slot as both position and id.
	 */
	private static void select(PrefsBackup screen, int slot) {
		((ListView) screen.findViewById(R.id.listView)).performItemClick(null, slot, slot);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Fills the name field of the open dialog and taps its save text.
	 */
	private static void nameAndSave(String name) {
		((EditText) dialog().findViewById(R.id.etBackupName)).setText(name);
		tap(R.id.tvBackup);
	}

	@Test
	public void aSlotBackupIsListedAndRestoredIntoTheWidget() throws Exception {
		int widgetId = addWidget("4x2");
		SharedPreferences prefs = widgetPrefs(widgetId);
		prefs.edit().putInt("textColorPref", CHOSEN).commit();
		PrefsBackup screen = backupScreen(widgetId);
		// Slot 0 is selected first and still empty, so restore starts disabled.
		assertFalse(screen.findViewById(R.id.restoreBtn).isEnabled());
		click(screen, R.id.backupBtn);
		nameAndSave("Home");
		// The size column shows the widget size the backup was made for, and the date is today's.
		assertArrayEquals(new String[]{"Home", "4x2", PrefsBackup.currentDate()}, row(screen, 0));
		assertEquals(str(R.string.empty), row(screen, 1)[0]);
		assertTrue(screen.findViewById(R.id.restoreBtn).isEnabled());

		prefs.edit().putInt("textColorPref", OTHER).commit();
		screen = backupScreen(widgetId);
		assertEquals("Home", row(screen, 0)[0]);
		click(screen, R.id.restoreBtn);
		// The confirmation wraps the slot name between two strings.
		assertEquals(str(R.string.message_backup_restore1) + " Home" + str(R.string.message_backup_restore2), message());
		// Cleared so the only broadcast left after Yes is the widget update.
		shadowOf(app()).clearBroadcastIntents();
		tap(R.id.tvYes);
		assertEquals(CHOSEN, prefs.getInt("textColorPref", 0));
		assertTrue(prefs.getBoolean("backupRestored", false));
		assertFalse(prefs.getBoolean("firstStart", true));
		assertEquals(str(R.string.backup_restored), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// The update goes to WidgetProvider4x1 for just this widget id.
		Intent update = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals(WidgetProvider4x1.class.getName(), update.getComponent().getClassName());
		assertArrayEquals(new int[]{widgetId}, update.getIntArrayExtra("widget_ids"));
	}

	@Test
	public void restoringAnotherSizeWarnsFirstAndDeleteEmptiesTheSlot() throws Exception {
		// The backup goes to slot index 2, stored in the file backup3.
		int small = addWidget("4x2");
		widgetPrefs(small).edit().putInt("textColorPref", CHOSEN).commit();
		PrefsBackup screen = backupScreen(small);
		select(screen, 2);
		click(screen, R.id.backupBtn);
		nameAndSave("Small");

		int large = addWidget("4x3");
		screen = backupScreen(large);
		// Another widget still lists the slot, with the size it was made for.
		assertEquals("4x2", row(screen, 2)[1]);
		select(screen, 2);
		click(screen, R.id.restoreBtn);
		assertTrue(message(), message().startsWith("The backup was made for another widget size. Restore"));
		tap(R.id.tvYes);
		assertEquals(CHOSEN, widgetPrefs(large).getInt("textColorPref", 0));
		// The restored settings do not change the widget's stored layoutSize.
		assertEquals("the widget keeps its size", 2, widgetPrefs(large).getInt("layoutSize", 0));

		screen = backupScreen(large);
		select(screen, 2);
		click(screen, R.id.deleteBtn);
		assertTrue(message().endsWith(" Small?"));
		tap(R.id.tvYes);
		assertFalse(new File(app().getFilesDir(), "backup3").exists());
		// An emptied slot shows the empty label with blank size and date, and delete becomes
		// disabled.
		assertArrayEquals(new String[]{str(R.string.empty), "", ""}, row(screen, 2));
		assertFalse(screen.findViewById(R.id.deleteBtn).isEnabled());
	}

	/** Grants the storage permission the screen asked for, as the system's dialog does, and returns what the screen then starts. */
	private static Intent grantStorage(PrefsBackup screen, int requestCode) {
		// Request code 1000 is used for saving to a file and 1001 for restoring from one.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(requestCode, request.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		answerPermission(screen, true);
		return started(screen);
	}

	/** Taps the row of the file dialog's list that shows the name. */
	private static void tapRow(OpenFileDialog files, String name) {
		RecyclerView list = files.findViewById(R.id.recycler_view);
		// The main looper is idled so the RecyclerView lays out its rows before the search and
		// handles the click after it; the test fails naming the missing row.
		PrefScreensTest.idleMain();
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(text(list.getChildAt(i), R.id.open_file_dialog_item_text_view))) {
				list.getChildAt(i).performClick();
				PrefScreensTest.idleMain();
				return;
			}
		fail("no row " + name);
	}

	private static String path(OpenFileDialog files) {
		// The current folder is read from the dialog's path label.
		return text(files.getWindow().getDecorView(), R.id.tvPath);
	}

	private static File downloads() {
		return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
	}

	@Test
	public void settingsGoToAFileAndComeBackFromIt() throws Exception {
		File folder = new File(downloads(), "Backups");
		assertTrue(folder.mkdirs());
		int widgetId = addWidget("4x2");
		SharedPreferences prefs = widgetPrefs(widgetId);
		prefs.edit().putInt("textColorPref", OTHER).commit();

		PrefsBackup screen = backupScreen(widgetId);
		click(screen, R.id.saveToFileBtn);
		// Saving asks for the permission first and starts the file dialog only once it is granted.
		Intent save = grantStorage(screen, 1000);
		assertTrue(save.getBooleanExtra("saveMode", false));
		OpenFileDialog files = open(OpenFileDialog.class, save);
		assertEquals(downloads().getAbsolutePath(), path(files));
		tapRow(files, "Backups");
		// The "..." row goes up one folder.
		tapRow(files, "...");
		assertEquals(downloads().getAbsolutePath(), path(files));
		tapRow(files, "Backups");
		assertEquals(folder.getAbsolutePath(), path(files));
		click(files, R.id.addBtn);
		nameAndSave("mine");
		File file = new File(folder, "mine");
		assertTrue(file.exists());
		assertEquals(str(R.string.backup_created) + " " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertTrue(files.isFinishing());

		prefs.edit().putInt("textColorPref", CHOSEN).commit();
		files = open(OpenFileDialog.class, save);
		tapRow(files, "Backups");
		// Go stays disabled until a file is chosen.
		assertFalse(files.findViewById(R.id.btnGo).isEnabled());
		tapRow(files, "mine");
		click(files, R.id.btnGo);
		// Choosing an existing file in save mode asks before overwriting.
		assertEquals(str(R.string.overwrite_question), message());
		tap(R.id.tvYes);
		assertTrue(files.isFinishing());

		prefs.edit().putInt("textColorPref", OTHER).commit();
		screen = backupScreen(widgetId);
		click(screen, R.id.restoreFromFileBtn);
		// Restoring starts the dialog for a result, not in save mode.
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertFalse(pick.intent.getBooleanExtra("saveMode", true));
		files = open(OpenFileDialog.class, pick.intent);
		tapRow(files, "Backups");
		tapRow(files, "mine");
		click(files, R.id.btnGo);
		assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
		// The dialog's result is handed back to the backup screen, which then asks to restore the
		// chosen path.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(files).getResultIntent());
		assertTrue(message().contains(file.getAbsolutePath()));
		tap(R.id.tvYes);
		// CHOSEN comes back only if the overwrite stored the newer value.
		assertEquals("the overwritten file", CHOSEN, prefs.getInt("textColorPref", 0));
		assertEquals(str(R.string.backup_restored), ShadowToast.getTextOfLatestToast());
	}

	/** A file whose writes fail as on a full disk: the data only reaches it when the buffer is flushed. */
	private static File full(File file) throws IOException {
		// Writes to /dev/full fail on hosts that provide it, so this runs there only.
		Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
		return file;
	}

	@Test
	public void aBackupThatCannotBeWrittenIsReportedAndTheScreensStay() throws Exception {
		int widgetId = addWidget("4x2");
		PrefsBackup screen = backupScreen(widgetId);
		// Slot 0's file is replaced first, so saving to that slot fails.
		full(new File(app().getFilesDir(), "backup1"));
		click(screen, R.id.backupBtn);
		nameAndSave("Home");
		assertEquals(str(R.string.bak_unable), ShadowToast.getTextOfLatestToast());
		// A failed save leaves the slot empty, so restore stays disabled.
		assertFalse(screen.findViewById(R.id.restoreBtn).isEnabled());

		assertTrue(downloads().mkdirs());
		full(new File(downloads(), "full"));
		click(screen, R.id.saveToFileBtn);
		OpenFileDialog files = open(OpenFileDialog.class, grantStorage(screen, 1000));
		tapRow(files, "full");
		click(files, R.id.btnGo);
		tap(R.id.tvYes);
		assertEquals(str(R.string.bak_unable), ShadowToast.getTextOfLatestToast());
		// After a failed file save the dialog stays open.
		assertFalse(files.isFinishing());
	}

	@Test
	public void anUnreadableFileOrADeniedPermissionIsReported() throws Exception {
		assertTrue(downloads().mkdirs());
		try (FileOutputStream out = new FileOutputStream(new File(downloads(), "junk"))) {
			// Three bytes that are no backup.
			out.write(new byte[]{0, 9, 'x'});
		}
		int widgetId = addWidget("4x2");
		widgetPrefs(widgetId).edit().putInt("textColorPref", CHOSEN).commit();

		PrefsBackup screen = backupScreen(widgetId);
		click(screen, R.id.restoreFromFileBtn);
		answerPermission(screen, false);
		assertEquals(str(R.string.storage_permission), ShadowToast.getTextOfLatestToast());
		// With the permission refused, only the storage toast appears and no dialog is started.
		assertNull(started(screen));

		click(screen, R.id.restoreFromFileBtn);
		Intent pick = grantStorage(screen, 1001);
		OpenFileDialog files = open(OpenFileDialog.class, pick);
		tapRow(files, "junk");
		click(files, R.id.btnGo);
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(files).getResultIntent());
		tap(R.id.tvYes);
		assertEquals(str(R.string.bak_unable_restore), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// A failed restore keeps the screen open and the widget's settings unchanged.
		assertEquals(CHOSEN, widgetPrefs(widgetId).getInt("textColorPref", 0));
	}
}
