/*
 * Lets the user choose, for one widget, which contact group fills its spots and how they are
 * sorted, and stores the choice in that widget's own preferences file. onCreate reads the widget
 * id, picks the theme, colors the views from the stored screen colors, then fills the two spinners
 * and four check boxes from the saved values. The check boxes only toggle until onClickConfirm
 * turns the spinner positions back into stored ids and flags. Group spinner positions index the
 * parallel lists groupIds and groupNames, which populateSettings fills in the same order.
 */
package com.syvovo.madcontactsads;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Per-widget settings screen for the contact group and the sorting of the spots. Nothing is
 * written until Confirm; then the widget is flagged for redraw and updated.
 */
public class PrefContacts extends AppCompatActivity {

    /**
     * Taken from the intent, -1 when absent; it is also part of the preferences file name, so each
     * widget has its own file.
     */
    private int widgetId;
    /**
     * The widget's preferences; the settings shown and saved here live in it.
     */
    private SharedPreferences prefs;
    /**
     * Set in applyColors. textColor and backgroundColor are also read later by StyledArrayAdapter
     * rows, so applyColors must run before the spinners get their adapters.
     */
    private int backgroundColor, borderColor, textColor, buttonBackgroundColor;
    /**
     * Turns the dp paddings of spinner rows into pixels: at density 2, a 5 dp padding becomes 10
     * px.
     */
    private float density;
    private Spinner groupSpinner, sortSpinner;
    private CheckedTextView linkedCheck, keepSortedCheck, onlyNumbersCheck, spotsGroupSizeCheck;
    /**
     * Indexed by group spinner position: -2 no group, -1 all contacts, -3 favourites (groupIsFav,
     * as in MoreContacts), else a ContactsContract.Groups id.
     */
    private ArrayList<Integer> groupIds = new ArrayList<>();
    /**
     * Title shown for the entry of groupIds at the same index; saved as groupName on Confirm.
     */
    private ArrayList<String> groupNames = new ArrayList<>();

    /**
     * The theme is chosen before super.onCreate, because it must be in place before any view is
     * inflated; the light theme is used only when bgndIsDark is stored as false. The title feature
     * is dropped before setContentView, which is required for it to take effect. The window is
     * stretched to fill the screen, then applyColors runs before populateSettings so the colors
     * the spinner rows read are already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        widgetId = extras.getInt("widgetId", -1);
        prefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
        if (!prefs.getBoolean("bgndIsDark", true)) super.setTheme(R.style.AppCompatThemeLight);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.prefcontacts);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        density = getResources().getDisplayMetrics().density;
        groupSpinner = (Spinner) findViewById(R.id.spGroup);
        sortSpinner = (Spinner) findViewById(R.id.spSortOrder);
        linkedCheck = (CheckedTextView) findViewById(R.id.cbLinked);
        keepSortedCheck = (CheckedTextView) findViewById(R.id.cbKeepSorted);
        onlyNumbersCheck = (CheckedTextView) findViewById(R.id.cbOnlyNumbers);
        spotsGroupSizeCheck = (CheckedTextView) findViewById(R.id.cbSpotsGroupSize);
        applyColors();
        populateSettings();
    }

    /**
     * Dims whatever lies behind the window by 0.4. Stored custom screen colors are used only when
     * rewardColors is true in a separate preferences file; otherwise the fixed defaults apply
     * whatever the widget has stored.
     */
    private void applyColors() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);
        if (getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE).getBoolean("rewardColors", false)) {
            backgroundColor = prefs.getInt("bgndColorCScreen", -16563853);
            borderColor = prefs.getInt("borderColorWithTransCScreen", 654311423);
        } else {
            backgroundColor = -16563853;
            borderColor = 654311423;
        }
        ((LinearLayout) findViewById(R.id.layoutMain)).setBackgroundDrawable(Preferences.backgroundDrawable);
        // Alpha comes from the stored transparency percentage: 0 gives (100 - 0) * 2.55 = 255,
        // opaque; 40 gives 60 * 2.55, rounded to 153; 100 gives 0, fully transparent. The low 24
        // bits keep the background's RGB.
        buttonBackgroundColor = (((int) Math.round((100 - prefs.getInt("bgndTransCScreen", 0)) * 2.55)) << 24) | (backgroundColor & 0x00ffffff);
        findViewById(R.id.flGroup).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.flSortOrder).setBackgroundColor(buttonBackgroundColor);
        linkedCheck.setBackgroundColor(buttonBackgroundColor);
        keepSortedCheck.setBackgroundColor(buttonBackgroundColor);
        onlyNumbersCheck.setBackgroundColor(buttonBackgroundColor);
        spotsGroupSizeCheck.setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.line1).setBackgroundColor(borderColor);
        findViewById(R.id.line2).setBackgroundColor(borderColor);
        // White when the widget never stored a text color.
        textColor = prefs.getInt("textColorCScreen", Color.WHITE);
        ((TextView) findViewById(R.id.tvTitle)).setTextColor(textColor);
        ((TextView) findViewById(R.id.tvGroup)).setTextColor(textColor);
        ((TextView) findViewById(R.id.tvSortOrder)).setTextColor(textColor);
        linkedCheck.setTextColor(textColor);
        keepSortedCheck.setTextColor(textColor);
        onlyNumbersCheck.setTextColor(textColor);
        spotsGroupSizeCheck.setTextColor(textColor);
        for (Spinner spinner : new Spinner[] { groupSpinner, sortSpinner }) {
            // Each spinner gets a new drawable built from its background's constant state, tinted
            // white on a dark background or black on a light one with SRC_ATOP, and set back as
            // its background.
            Drawable spinnerDrawable = spinner.getBackground().getConstantState().newDrawable();
            spinnerDrawable.setColorFilter(prefs.getBoolean("bgndIsDark", true) ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            spinner.setBackgroundDrawable(spinnerDrawable);
        }
    }

    /**
     * The three fixed entries come first, so positions 0 to 2 are always no group, all contacts
     * and favourites, and real groups start at position 3.
     */
    private void populateSettings() {
        groupIds.add(-2);
        groupNames.add(getResources().getString(R.string.pc_no_group));
        groupIds.add(-1);
        groupNames.add(getResources().getString(R.string.all_contacts));
        groupIds.add(-3);
        groupNames.add(getResources().getString(R.string.fav_contacts));
        // Without the permission only the fixed entries are offered; the widget reads no group then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Asks for groups not flagged deleted, ordered by title with the locale's collation;
            // column 0 is the id and column 1 the title.
            Cursor groupCursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                    new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE },
                    ContactsContract.Groups.DELETED + "=?", new String[] { "0" },
                    ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC");
            // A null cursor leaves only the fixed entries.
            if (groupCursor != null) {
                while (groupCursor.moveToNext()) {
                    groupIds.add(groupCursor.getInt(0));
                    groupNames.add(groupCursor.getString(1));
                }
                groupCursor.close();
            }
        }
        groupSpinner.setAdapter(new StyledArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, groupNames.toArray(new String[0])));
        // If the stored id is not in the list, as when that group is gone or the permission is
        // missing, indexOf gives -1 and the spinner stays at position 0, no group.
        int savedGroupId = prefs.getInt("groupId", -2);
        if (groupIds.indexOf(savedGroupId) >= 0) groupSpinner.setSelection(groupIds.indexOf(savedGroupId));

        // sort_modes2 lists name, times contacted, last contacted, family name, manual, while the
        // widget's sortOrder is 0 none, 1 name, 2 times contacted, 3 last contacted, 4 family
        // name: position p is stored as (p + 1) % 5, so manual is 0, no automatic sorting.
        sortSpinner.setAdapter(new StyledArrayAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.sort_modes2)));
        // Inverse of the stored mapping: sortOrder 0 (manual) gives (0 + 4) % 5 = 4, the last
        // entry; sortOrder 1 (name) gives 0, the first.
        sortSpinner.setSelection((prefs.getInt("sortOrder", 0) + 4) % 5);

        // Each box shows its saved flag, false when it was never stored.
        linkedCheck.setChecked(prefs.getBoolean("lockToGroup", false));
        keepSortedCheck.setChecked(prefs.getBoolean("keepSorted", false));
        onlyNumbersCheck.setChecked(prefs.getBoolean("onlyNumbers", false));
        spotsGroupSizeCheck.setChecked(prefs.getBoolean("spotsGroupSize", false));
        // As in PrefWidgetLayout, the spot count can only follow the group on layout position 0.
        if (prefs.getInt("layoutPos", 0) != 0) {
            // The box still shows its saved state, but it is faded to 0.2 alpha and cannot be
            // toggled.
            spotsGroupSizeCheck.setEnabled(false);
            spotsGroupSizeCheck.setAlpha(0.2f);
        }
    }

    /**
     * Click handlers of the four boxes only flip the shown state; nothing is stored before
     * Confirm.
     */
    public void onClickLinked(View v) {
        linkedCheck.toggle();
    }

    public void onClickKeepSorted(View v) {
        keepSortedCheck.toggle();
    }

    public void onClickOnlyNumbers(View v) {
        onlyNumbersCheck.toggle();
    }

    public void onClickSpotsGroupSize(View v) {
        spotsGroupSizeCheck.toggle();
    }

    /**
     * Opens the manual reorder screen for this widget, flagged as started from here, scaling up
     * from the tapped view.
     */
    public void onClickReorder(View v) {
        Intent intent = new Intent(this, ReorderContacts.class);
        intent.putExtra("widgetId", widgetId);
        intent.putExtra("fromPrefContacts", true);
        ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
        startActivity(intent, options.toBundle());
    }

    /**
     * No group (-2) links nothing and fills nothing. A group is either followed on every update
     * (lockToGroup) or filled once (getGroupOnce); likewise the sort is kept (keepSorted) or done
     * once (sortOnce), and manual order (0) sorts nothing.
     */
    public void onClickConfirm(View v) {
        int position = groupSpinner.getSelectedItemPosition();
        int groupId = groupIds.get(position);
        // Position 3, family name, is stored as 4; position 4, manual, as 0.
        int sortOrder = (sortSpinner.getSelectedItemPosition() + 1) % 5;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("groupId", groupId);
        // groupIsFav is true only for the favourites entry (-3); groupName stays empty for no
        // group, otherwise it is the title shown at the chosen position.
        editor.putBoolean("groupIsFav", groupId == -3);
        editor.putString("groupName", groupId == -2 ? "" : groupNames.get(position));
        editor.putBoolean("lockToGroup", groupId != -2 && linkedCheck.isChecked());
        editor.putBoolean("getGroupOnce", groupId != -2 && !linkedCheck.isChecked());
        editor.putInt("sortOrder", sortOrder);
        editor.putBoolean("keepSorted", sortOrder != 0 && keepSortedCheck.isChecked());
        editor.putBoolean("sortOnce", sortOrder != 0 && !keepSortedCheck.isChecked());
        editor.putBoolean("onlyNumbers", onlyNumbersCheck.isChecked());
        editor.putBoolean("spotsGroupSize", spotsGroupSizeCheck.isChecked());
        // commit writes synchronously, so the values are stored before the widget update is
        // requested.
        editor.commit();
        // The provider's static redraw flag is raised before the update request for this widget
        // id, and the screen then closes.
        WidgetProvider4x1.redraw = true;
        WidgetProvider4x1.requestWidgetUpdate(getBaseContext(), widgetId);
        finish();
    }

    //Custom SpinnerAdapter to change colors and text size
    public class StyledArrayAdapter extends ArrayAdapter<String> {

        public StyledArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Closed spinner row: the screen's text color at 14 sp, 5 dp side padding and 2 dp on top.
         * A row that is not a TextView is returned unstyled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            if (row instanceof TextView) {
                ((TextView) row).setTextColor(textColor);
                ((TextView) row).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row.setPadding(Math.round(5 * density), Math.round(2 * density), Math.round(5 * density), 0);
            }
            return row;
        }

        /**
         * Drop-down rows come from super.getView, so they use the same layout as the closed row,
         * then get 5 dp padding on every side and the screen's background color.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            if (row instanceof TextView) {
                ((TextView) row).setTextColor(textColor);
                ((TextView) row).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row.setPadding(Math.round(5 * density), Math.round(5 * density), Math.round(5 * density), Math.round(5 * density));
                row.setBackgroundColor(backgroundColor);
            }
            return row;
        }
    }
}
