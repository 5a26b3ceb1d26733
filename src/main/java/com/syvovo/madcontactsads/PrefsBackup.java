/*
 * Activity that manages four on-device backup slots for one widget's preference store, and also
 * saves or restores that store through the OpenFileDialog activity. onCreate opens the per-widget
 * preferences and builds the slot files. It then styles the window, reads each slot's header, sets
 * up the buttons, the list and the ad, in that order. The parallel arrays backupNames, backupDates
 * and backupSizes are shared state, indexed by selectedIndex. The list click handler, the name
 * dialog and the confirm dialog keep them in step, and they enable the delete and restore buttons
 * only when the selected name differs from the "empty" string. Slot file reads and writes lock on
 * WidgetProvider4x1.fileLock.
 */
package com.syvovo.madcontactsads;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import adapters.BackupListAdapter;

public class PrefsBackup extends AppCompatActivity {

	/**
	 * Per-widget preference store; the dialogs reopen it under the same name built in onCreate.
	 */
	private SharedPreferences prefs;
	/**
	 * Display density, used to turn the dp sizes of corners, strokes and shadow insets into
	 * pixels.
	 */
	private float density;
	/**
	 * Read from prefs in applyStyling and reused by the buttons, the list adapter and both
	 * dialogs, so applyStyling must run before any of them.
	 */
	private int borderColor, textColor;
	/**
	 * Four fixed slot files in internal storage; the index matches the list position and the array
	 * index in the other slot arrays.
	 */
	private File[] backupFiles;
	/**
	 * Slot labels; the localized "empty" string marks a free slot, and every enable/disable
	 * decision compares against it.
	 */
	private String[] backupNames;
	/**
	 * Start blank; loadBackups fills them from each slot header, and a new backup sets them for
	 * the selected slot.
	 */
	private String[] backupDates = new String[]{"", "", "", "", ""};
	private String[] backupSizes = new String[]{"", "", "", "", ""};
	/**
	 * Indexed by the "layoutSize" preference, so value 1 yields "4x2"; the label is stored in each
	 * backup header and compared on restore.
	 */
	private String[] sizeLabels;
	/**
	 * Taken from the launching intent, defaulting to -1; it suffixes the preferences name, goes to
	 * the file picker and gates the update broadcast.
	 */
	private int widgetId;
	private Button deleteButton, restoreButton;
	private int selectedIndex = 0;
	private View mainLayout;
	private BackupListAdapter adapter;
	/**
	 * Both codes serve twice, as permission request codes and as activity request codes, but only
	 * the restore code ever returns an activity result.
	 */
	private final int saveRequestCode = 1000;
	private final int restoreRequestCode = 1001;
	private BackupManager backupManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = this.getIntent().getExtras();
		// With no "widgetId" extra this is -1, and notifyWidgetUpdate then sends nothing.
		widgetId = extras.getInt("widgetId", -1);

		// Each widget has its own store; widget 7 reads "com.example.maddial.preferences7".
		prefs = this.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);

		// Switches to the light theme only when the stored flag is false; this has to happen
		// before setContentView for the theme to apply.
		if (!prefs.getBoolean("bgndIsDark", true)) {
			super.setTheme(R.style.AppCompatThemeLight);
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // must be before adding content


		sizeLabels = new String[]{
				"4x1", "4x2", "4x3", "4x4", getResources().getString(R.string.resizable), "5x2", "5x5"
		};
		// All four slots start as "empty", so any slot whose file fails to parse in loadBackups
		// stays shown as free.
		backupNames = new String[]{
				getResources().getString(R.string.empty),
				getResources().getString(R.string.empty),
				getResources().getString(R.string.empty),
				getResources().getString(R.string.empty)
		};
		backupManager = new BackupManager(this);
        backupFiles = new File[4];
        backupFiles[0] = new File(this.getFilesDir(), "backup1");
        backupFiles[1] = new File(this.getFilesDir(), "backup2");
        backupFiles[2] = new File(this.getFilesDir(), "backup3");
        backupFiles[3] = new File(this.getFilesDir(), "backup4");

		setContentView(R.layout.prefbackup);

		// Order matters: applyStyling sets the colors used later, and loadBackups must run before
		// setupButtons so slot 0's initial button state is right.
		applyStyling();
		loadBackups();
		setupButtons();
		setupList();
		loadAd();
	}
	
	/**
	 * Builds the dialog-like card: a translucent shadow layer under a rounded gradient with a
	 * border stroke, and applies the text color to the header labels.
	 */
	private void applyStyling() {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4f;
		getWindow().setAttributes(lp);

		borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);

		density = getResources().getDisplayMetrics().density;
		GradientDrawable gd = new GradientDrawable(Orientation.LEFT_RIGHT, Preferences.gradientColors);
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setCornerRadius(5f*density);
		gd.setStroke(Math.round(1f*density), borderColor);

		// Eight values give an x and a y radius for each of the four corners, all 5dp.
		float[] radii = new float[]{5f*density, 5f*density, 5f*density, 5f*density, 5f*density, 5f*density, 5f*density, 5f*density};
		RoundRectShape rr = new RoundRectShape(radii, null, null);
		ShapeDrawable shadow = new ShapeDrawable(rr);
		shadow.getPaint().setColor(0x60000000);
		Drawable[] array = {shadow,gd};
		LayerDrawable layerDrawable = new LayerDrawable(array);
		// The shadow is inset 1dp from the top and left and the gradient 3dp from the right and
		// 4dp from the bottom, so the shadow shows below and to the right; at density 2 those are
		// 2, 6 and 8 pixels.
		layerDrawable.setLayerInset(0, Math.round(1f*density),Math.round(1f*density),0,0);
		layerDrawable.setLayerInset(1, 0,0,Math.round(3f*density),Math.round(4f*density));

		mainLayout = this.findViewById(R.id.layoutMain);
		mainLayout.setBackgroundDrawable(layerDrawable);

		findViewById(R.id.line1).setBackgroundColor(borderColor);

		textColor = prefs.getInt("textColorCScreen", 0xFFFFFFFF);

		((TextView) findViewById(R.id.tvTitle)).setTextColor(textColor);
		((TextView) findViewById(R.id.tvName)).setTextColor(textColor);
		((TextView) findViewById(R.id.tvSize)).setTextColor(textColor);
		((TextView) findViewById(R.id.tvDate)).setTextColor(textColor);
	}
	
	private void setupButtons() {
		((Button) findViewById(R.id.backupBtn)).setTextColor(textColor);
		
		deleteButton = ((Button) findViewById(R.id.deleteBtn));
		deleteButton.setTextColor(textColor);
		restoreButton = ((Button) findViewById(R.id.restoreBtn));
		restoreButton.setTextColor(textColor);
		// Only the disabled case is set here; otherwise the buttons keep their layout state until
		// a row click or a backup changes them.
		if (backupNames[selectedIndex].equals(getResources().getString(R.string.empty))) {
			deleteButton.setEnabled(false);
			restoreButton.setEnabled(false);
			deleteButton.setAlpha(0.4f);
			restoreButton.setAlpha(0.4f);
		}

		((Button) findViewById(R.id.saveToFileBtn)).setTextColor(textColor);
		((Button) findViewById(R.id.restoreFromFileBtn)).setTextColor(textColor);
	}


	private void setupList() {
		ListView list = (ListView) this.findViewById(R.id.listView);
		// The adapter receives the same array objects this activity mutates; later edits still
		// call setNames and notifyDataSetChanged to redraw.
		adapter = new BackupListAdapter(this.getApplicationContext(), backupNames, backupDates, backupSizes, textColor, selectedIndex);
		list.setAdapter(adapter);
		// The handler is a field initializer, so it exists before onCreate reaches this call.
		list.setOnItemClickListener(mMessageClickedHandler);
	}

	public void onClickBackup(View v) {
		showBackupNameDialog(getResources().getString(R.string.bak_choose_name));
	}

	public void onClickRestore(View v) {
		String message;
		// Compares the current layout size label with the size recorded in the slot; with
		// layoutSize 1 ("4x2") and a slot saved at "4x1", the warning text is prepended.
		if (sizeLabels[prefs.getInt("layoutSize", 0)].equals(backupSizes[selectedIndex])) {
			message = getResources().getString(R.string.message_backup_restore1) + " " +
					backupNames[selectedIndex] + getResources().getString(R.string.message_backup_restore2);
		}
		else {
			message = getResources().getString(R.string.message_backup_alert) +
					getResources().getString(R.string.message_backup_restore1) + " " +
					backupNames[selectedIndex] + getResources().getString(R.string.message_backup_restore2);
		}
		// A null path tells the confirm dialog to read the selected slot file instead of an
		// external file.
		showConfirmDialog(message, "restore", null);
	}

	public void onClickRestoreFromFile(View v) {
		// Without the permission, the request goes out and onRequestPermissionsResult calls this
		// again with a null view, which takes the branch without an animation.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					restoreRequestCode);
		}
		else {
			Intent filePickerIntent = new Intent(this, OpenFileDialog.class);
			filePickerIntent.putExtra("widgetId", widgetId);
			filePickerIntent.putExtra("saveMode", false);
			if (v != null) {
				ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
				// The picker's result returns to onActivityResult under restoreRequestCode.
				ActivityCompat.startActivityForResult(this, filePickerIntent, restoreRequestCode, options.toBundle());
			} else {
				startActivityForResult(filePickerIntent, restoreRequestCode);
			}
		}
	}

	public void onClickSaveToFile(View v) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					saveRequestCode);
		}
		else {
			// Save mode starts the picker without a result request, so nothing comes back to this
			// activity afterwards.
			Intent filePickerIntent = new Intent(this, OpenFileDialog.class);
			filePickerIntent.putExtra("widgetId", widgetId);
			filePickerIntent.putExtra("saveMode", true);
			if (v != null) {
				ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
				startActivity(filePickerIntent, options.toBundle());
			}
			else {
				startActivity(filePickerIntent);
			}
		}
	}

	public void onClickDelete(View v) {
		String message = getResources().getString(R.string.message_backup_delete) + " " + backupNames[selectedIndex] + "?";
		showConfirmDialog(message, "delete", null);
	}

	public void onClickCancel(View v) {
		finish();
	}

	/**
	 * Used for both backup and restore, so overriding it changes the format on both paths
	 * together.
	 */
	protected PreferencesSerializer createSerializer() {
		return new PreferencesSerializer();
	}

	private void loadAd() {
      AdView mAdView = (AdView) this.findViewById(R.id.adView);
       if (mAdView != null) {
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        ((LinearLayout.LayoutParams)mAdView.getLayoutParams()).height = Math.round(50f * getResources().getDisplayMetrics().density);
        mAdView.setVisibility(View.VISIBLE);
      }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == restoreRequestCode) {	// came from OpenFileDialog
			// Any result other than cancel is treated as a chosen file and read through the
			// "filePath" extra.
			if (resultCode != RESULT_CANCELED) {
				String filePath = data.getStringExtra("filePath");
				String message = getResources().getString(R.string.message_backup_restore1) + " " +
				filePath + getResources().getString(R.string.message_backup_restore2);
				showConfirmDialog(message, "restore", filePath);
			}
		}
	}

	private void loadBackups() {
		// Each slot file begins with a modified-UTF string "size,date,name" written by the
		// serializer; only that header is read here.
		for (int i = 0; i < 4; i++) {
			try {
				byte[] prefsBytes = readFile(backupFiles[i]);
				ByteArrayInputStream instream = new ByteArrayInputStream(prefsBytes);
				DataInputStream in = new DataInputStream(instream);
				String line = in.readUTF();
				// A name containing a comma is cut at that comma, since only the third field is
				// kept.
				String[] splits = line.split(",");	// "size,date,name"
				backupSizes[i] = splits[0];
				backupDates[i] = splits[1];
				backupNames[i] = splits[2];
			} catch (Exception e) {
				// Any failure here, whether a missing file, short data or fewer than three fields,
				// leaves the slot "empty", and its file is removed.
				backupFiles[i].delete(); // file wasn't a valid backup, so delete it
			}
		}
	}

	private void writeFile(File file, byte[] contents) throws IOException {
		// The lock is shared with WidgetProvider4x1, so reads and writes of these files do not
		// interleave with the provider's.
		synchronized (WidgetProvider4x1.fileLock) {
			FileOutputStream outStream = null;
			BufferedOutputStream out = null;
			try {
				// Opening the stream truncates an existing file, so a new backup fully replaces
				// the slot's old contents.
				outStream = new FileOutputStream(file);
				out = new BufferedOutputStream(outStream);
				out.write(contents);
				out.flush();
			} finally {
				// Closing the buffered stream also closes the file stream beneath it, and errors
				// on close are ignored.
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private byte[] readFile(File file) throws IOException {
		synchronized (WidgetProvider4x1.fileLock) {
			FileInputStream stream = new FileInputStream(file);

			long lsize = file.length();
			// Guards against a length that cannot fit the int-sized array below.
			if (lsize > Integer.MAX_VALUE)
				throw new IOException("Could not completely read file " + file.getName() + " as it is too long (" + lsize + " bytes, max supported " + Integer.MAX_VALUE + ")");

			int remaining = (int) lsize;
			int size = remaining;
			byte[] buffer = new byte[size];
			int offset = 0;
			// A single read may return fewer bytes than asked, so the loop keeps going until the
			// buffer is full or the stream ends.
			while (remaining > 0) {
				int read = stream.read(buffer, offset, remaining);
				if (read < 0)
					break;
				remaining -= read;
				offset += read;
			}
			// The stream ended before the length recorded at the start, for example because the
			// file shrank, so the data is rejected as incomplete.
			if (offset < size) {
				throw new IOException("Could not completely read file " + file.getName());
			}
			stream.close();
			return buffer;
		}
	}

	/**
	 * Builds a zero-padded year-month-day string; Calendar months count from 0, so index 2 becomes
	 * month 3 and is written "03".
	 */
	public static String currentDate() {
		GregorianCalendar cal = new GregorianCalendar();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DATE);

		return "" + year + "-" +
				(month < 10? "0" + month : month) + "-" +
				(date < 10? "0" + date : date);
	}


	/**
	 * Asks for a backup name and, when one is given, serializes the current preferences with a new
	 * header into the selected slot.
	 */
	private void showBackupNameDialog(String message) {
		final Context context = PrefsBackup.this;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.alertdiagedittext, null, false);

		AlertDialog.Builder builder;
		if (prefs.getBoolean("bgndIsDark", true)) {
			builder = new AlertDialog.Builder(context, R.style.AppCompatTheme);
		}
		else {
			builder = new AlertDialog.Builder(context, R.style.AppCompatThemeLight);
		}

		builder.setView(layout);

		final AlertDialog dialog = builder.create();

		// The dim level is raised after show so it applies to the dialog's shown window.
		dialog.show();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.8f;
		dialog.getWindow().setAttributes(lp);

		layout.findViewById(R.id.layoutAD).setBackgroundDrawable(Preferences.backgroundDrawable);
		layout.findViewById(R.id.adline1).setBackgroundColor(borderColor);
		layout.findViewById(R.id.adline2).setBackgroundColor(borderColor);
		layout.findViewById(R.id.adline3).setBackgroundColor(borderColor);

		TextView tv = (TextView) layout.findViewById(R.id.tvMessage);
		tv.setTextColor(textColor);
		tv.setText(message);

		final EditText et = ((EditText) layout.findViewById(R.id.etBackupName));
		et.setTextColor(textColor);
		// When overwriting an occupied slot, the old name is prefilled with the cursor at its end.
		if (!backupNames[selectedIndex].equals(getResources().getString(R.string.empty))) {
			et.setText(backupNames[selectedIndex]);
			et.setSelection(backupNames[selectedIndex].length());
		}

		tv = (TextView) layout.findViewById(R.id.tvCancel);
		tv.setTextColor(textColor);
		tv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		tv = (TextView) layout.findViewById(R.id.tvBackup);
		tv.setTextColor(textColor);
		tv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty name does nothing and leaves the dialog open.
				if (!et.getText().toString().equals("")) {
					SharedPreferences preferences = getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
					backupNames[selectedIndex] = et.getText().toString();
					backupSizes[selectedIndex] = sizeLabels[preferences.getInt("layoutSize", 0)];
					backupDates[selectedIndex] = currentDate();
					// Same "size,date,name" layout that loadBackups splits on commas.
					String header = backupSizes[selectedIndex] + "," + backupDates[selectedIndex] + "," + backupNames[selectedIndex];
					try {
						PreferencesSerializer serializer = createSerializer();
						byte[] data = serializer.serialize(preferences, header);
						// Overwrites whatever the selected slot held before.
						writeFile(backupFiles[selectedIndex], data);
						deleteButton.setEnabled(true);
						restoreButton.setEnabled(true);
						deleteButton.setAlpha(1.0f);
						restoreButton.setAlpha(1.0f);
						adapter.setNames(backupNames);
						adapter.notifyDataSetChanged();
						// Tells the Android backup service that app data changed, so a later
						// backup pass includes the slot files.
						backupManager.dataChanged();
					} catch (IOException e) {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.bak_unable), Toast.LENGTH_SHORT).show();
					}
					// The dialog closes after both success and failure.
					dialog.dismiss();
				}
			}
		});
	}


	/**
	 * action is "restore" or "delete"; filePath applies only to restore, and null means the
	 * selected slot.
	 */
	private void showConfirmDialog(String message, final String action, final String filePath) {
		final Context context = PrefsBackup.this;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// mainLayout is passed only for layout parameters; the view is not attached to it.
		final View layout = inflater.inflate(R.layout.alertdiagyesno, (ViewGroup) mainLayout, false);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setView(layout);

		final AlertDialog dialog = builder.create();

		dialog.show();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.8f;
		dialog.getWindow().setAttributes(lp);

		layout.findViewById(R.id.layoutAD).setBackgroundDrawable(Preferences.backgroundDrawable);
		layout.findViewById(R.id.adline1).setBackgroundColor(borderColor);
		layout.findViewById(R.id.adline2).setBackgroundColor(borderColor);

		TextView tv = (TextView) layout.findViewById(R.id.tvMessage);
		tv.setTextColor(textColor);
		tv.setText(message);

		tv = (TextView) layout.findViewById(R.id.tvNo);
		tv.setTextColor(textColor);
		tv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		tv = (TextView) layout.findViewById(R.id.tvYes);
		tv.setTextColor(textColor);
		tv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (action.equals("restore")) {
					SharedPreferences preferences = getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
					PreferencesSerializer serializer = createSerializer();
					try {
						byte[] prefsBytes;
						if (filePath != null) {
							prefsBytes = readFile(new File(filePath));
						}
						else {
							prefsBytes = readFile(backupFiles[selectedIndex]);
						}
						// Writes the stored values into the live per-widget preferences.
						serializer.deserialize(prefsBytes, preferences);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("backupRestored", true);
						// commit writes synchronously, so the flag is stored before the update
						// broadcast below.
						editor.commit();
						WidgetProvider4x1.redraw = true;

						Toast.makeText(getBaseContext(), getResources().getString(R.string.backup_restored), Toast.LENGTH_LONG).show();
						notifyWidgetUpdate();

						// Closes the activity only after a successful restore; on failure just the
						// dialog is dismissed.
						finish();
					} catch (IOException e) {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.bak_unable_restore), Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				} else if (action.equals("delete")) {
					// The in-memory slot is cleared only if the file deletion succeeds; otherwise
					// the slot and buttons stay as they were.
					boolean deleted = backupFiles[selectedIndex].delete();
					if (deleted) {
						backupSizes[selectedIndex] = "";
						backupDates[selectedIndex] = "";
						backupNames[selectedIndex] = getResources().getString(R.string.empty);
						deleteButton.setEnabled(false);
						restoreButton.setEnabled(false);
						deleteButton.setAlpha(0.4f);
						restoreButton.setAlpha(0.4f);
						adapter.setNames(backupNames);
						adapter.notifyDataSetChanged();
						backupManager.dataChanged();
					}
					else {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.bak_unable_delete), Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Either code retries the original action with a null view, so it runs without a scale-up
		// animation.
		switch (requestCode) {
			case saveRequestCode: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onClickSaveToFile(null);
				} else {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.storage_permission), Toast.LENGTH_LONG).show();
				}
				return;
			}
			case restoreRequestCode: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onClickRestoreFromFile(null);
				} else {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.storage_permission), Toast.LENGTH_LONG).show();
				}
				return;
			}
		}
	}

	/**
	 * Broadcasts an update for this widget only, using the "widget_ids" extra key, and sends
	 * nothing when the id is -1.
	 */
	private void notifyWidgetUpdate() {
		int[] widgetIds = new int[] { widgetId };
		if (widgetIds[0] != -1) {
			Intent updateIntent = new Intent(this.getBaseContext(), WidgetProvider4x1.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra("widget_ids", widgetIds);
			this.sendBroadcast(updateIntent);
		}
	}

	/**
	 * Row clicks move the selection, refresh the highlight and set the delete and restore buttons
	 * from whether that slot is empty.
	 */
	private OnItemClickListener mMessageClickedHandler = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			selectedIndex = position;
			adapter.setSelectedIndex(selectedIndex);
			adapter.notifyDataSetChanged();
			if (backupNames[position].equals(getResources().getString(R.string.empty))) {
				deleteButton.setEnabled(false);
				restoreButton.setEnabled(false);
				deleteButton.setAlpha(0.4f);
				restoreButton.setAlpha(0.4f);
			}
			else {
				deleteButton.setEnabled(true);
				restoreButton.setEnabled(true);
				deleteButton.setAlpha(1.0f);
				restoreButton.setAlpha(1.0f);
			}
		}
	};
}
