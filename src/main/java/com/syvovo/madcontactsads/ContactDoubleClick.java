/*
 * Shows a dialog-style menu for one spot of a home screen widget. The widget id and spot position
 * come in the intent extras, plus a contact key when the screen is opened from a contact group
 * list. onCreate reads the per-widget preferences file and resolves the spot's key into a display
 * name with loadContactName. setupLayout then styles the dialog from the stored colours and
 * removes the buttons that don't fit an empty spot, an app or group spot, or a single contact. The
 * click handlers either rewrite the spot's entries in that preferences file and broadcast a widget
 * update, or hand off to another screen, and most then finish.
 */
package com.syvovo.madcontactsads;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ContactDoubleClick extends AppCompatActivity {

    /**
     * Id of the widget whose preferences file is used; it is -1 when the extra is absent, and then
     * updateWidget sends nothing.
     */
    private int widgetId;
    /**
     * Index of the spot on the widget, used to build keys such as "contactKey"+pos and
     * pos+"quickAction".
     */
    private int contactPos;
    /**
     * Holds "application" plus a package name, "morecontacts" plus group text, or a contacts
     * lookup key; it comes from the intent extra or the stored spot.
     */
    private String contactKey;
    /**
     * Stays true unless loadContactName treats the key as a contact lookup key, which picks the
     * single-contact layout and quick action button in setupLayout.
     */
    private boolean isAppOrGroup = true;
    /**
     * True only when onCreate receives contactKey as an extra; it switches quick action storage to
     * the contact-key-based key and hides the spot-editing buttons.
     */
    private boolean fromMoreContacts = false;
    private float density;
    private String contactName;
    /**
     * Per-widget preferences file, opened in onCreate before any handler reads it.
     */
    private SharedPreferences prefs;
    private LinearLayout layoutMain;
    private int textColor;
    private int buttonColor;

    // The name is derived from the passed in contact key.
    private void loadContactName() {
        // "application" is 11 characters, so substring(11) leaves the package name, or
        // "Preferences" for the widget preferences spot, which keeps that text as its name.
        if (contactKey.startsWith("application")) {
            if ("Preferences".equals(contactName = contactKey.substring(11))) {
                // Do nothing
            } else {
                try {
                    // Replaces the package name with the app's label; a package that is no longer
                    // installed throws, and the spot is cleared instead.
                    contactName = (String) getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(contactName, 0));
                } catch (PackageManager.NameNotFoundException e1) {
                    // Application was uninstalled, reset the contact spot
                    prefs.edit().putString("contactKey" + contactPos, "").commit();
                    // Broadcast so the widget redraws the emptied spot before this screen closes.
                    updateWidget();
                    finish();
                }
            }
        } else if (contactKey.startsWith("morecontacts")) {
            // "morecontacts" is 12 characters, so "morecontactsAll Contacts;-1" gives "All
            // Contacts;-1", and the semicolon at index 12 trims the name to "All Contacts";
            // without a semicolon the whole remainder is the name.
            contactName = contactKey.substring(12);
            String advancedString = contactKey.substring(12);
            int pos = advancedString.indexOf(";");
            if (pos != -1) {
                contactName = advancedString.substring(0, pos);
            }
        } else {
            isAppOrGroup = false;
            // get contact name from contactkey
            final Uri data = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contactKey);
            Uri contactUri;
            try {
                // Resolves the lookup key to the current contact URI, then queries only the
                // display name column.
                contactUri = Contacts.lookupContact(getContentResolver(), data);
                String[] projection = new String[]{Contacts.DISPLAY_NAME};
                Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        int column = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                        // A missing column gives an empty name, and so does any exception in the
                        // lookup; setupLayout shows an empty name as an empty spot.
                        if (column >= 0)
                            contactName = cursor.getString(column);
                        else
                            contactName = "";
                    }
                } finally {
                    // Closed in finally so the cursor is released even when reading throws.
                    cursor.close();
                }
            } catch (Exception ex) {
                contactName = "";
            }
        }
    }

    /**
     * Styles the dialog from the per-widget preferences and removes buttons by spot type; it needs
     * contactName, isAppOrGroup, contactKey and fromMoreContacts set first.
     */
    private void setupLayout() {
        final SharedPreferences mPrefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
        final float density = getResources().getDisplayMetrics().density;
        // Dim background
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Runs after the 0.5 set in onCreate, so 0.4 is the dim amount that stays in effect.
        params.dimAmount = 0.4f;
        getWindow().setAttributes(params);
        final int bgndColorValue = mPrefs.getInt("bgndColorCScreen", 0xFF034173);
        // Get percentage of transparency and convert to 255=100 fully opaque
        final int alpha = (int) Math.round((100 - mPrefs.getInt("bgndTransCScreen", 0)) * 2.55);
        final int[] gradientColors = getGradientColors(bgndColorValue, alpha);
        final int borderColorValue = mPrefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
        final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        gradient.setShape(GradientDrawable.RECTANGLE);
        final float radius = 5 * density;
        gradient.setCornerRadius(radius);
        final float borderWidth = 1 * density;
        gradient.setStroke(Math.round(borderWidth), borderColorValue);
        final RoundRectShape shape = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);
        final ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(0x60000000);
        final LayerDrawable layers = new LayerDrawable(new Drawable[]{drawable, gradient});
        // The shadow layer is inset from the top-left by the border width and the gradient from
        // the bottom-right by 3dp and 4dp, so the translucent black shows as a drop shadow below
        // and to the right of the panel.
        layers.setLayerInset(0, Math.round(borderWidth), Math.round(borderWidth), 0, 0);
        layers.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));
        layoutMain = findViewById(R.id.layoutMain);
        layoutMain.setBackgroundDrawable(layers);
        final View removeBtn = findViewById(R.id.flRemoveContact);
        final View contactBtn = findViewById(R.id.flContact);
        textColor = mPrefs.getInt("textColorCScreen", Color.WHITE);
        ((TextView) findViewById(R.id.tvTitle)).setTextColor(textColor);
        final TextView tvFillView = findViewById(R.id.tvFillView);
        tvFillView.setTextColor(textColor);
        ((TextView) findViewById(R.id.tvContact)).setTextColor(textColor);
        ((TextView) findViewById(R.id.tvContactGroup)).setTextColor(textColor);
        ((TextView) findViewById(R.id.tvWidgetPrefs)).setTextColor(textColor);
        ((TextView) findViewById(R.id.tvChooseApp)).setTextColor(textColor);
        findViewById(R.id.line1).setBackgroundColor(borderColorValue);
        final Button reorderButton = findViewById(R.id.btnReorderContacts);
        final TextView tvContactName = findViewById(R.id.tvContactName);
        final TextView tvRemove = findViewById(R.id.tvRemoveContact);
        final View openContactBtn = findViewById(R.id.flOpenContact);
        final TextView tvOpenContact = findViewById(R.id.tvOpenContact);
        final View quickActionBtn = findViewById(R.id.flQuickAction);
        // Keeps the background RGB and puts the computed alpha in the top byte, so the default
        // 0xFF034173 at alpha 153 becomes 0x99034173.
        buttonColor = (bgndColorValue & 0x00FFFFFF) | (alpha << 24);
        openContactBtn.setBackgroundColor(buttonColor);
        quickActionBtn.setBackgroundColor(buttonColor);
        removeBtn.setBackgroundColor(buttonColor);
        contactBtn.setBackgroundColor(buttonColor);
        findViewById(R.id.flContactGroup).setBackgroundColor(buttonColor);
        findViewById(R.id.flWidgetPrefs).setBackgroundColor(buttonColor);
        findViewById(R.id.flChooseApp).setBackgroundColor(buttonColor);
        // Reorder is hidden when layoutPos is above 0, or when the widget keeps contacts sorted or
        // is locked to a group.
        if (mPrefs.getInt("layoutPos", 0) > 0 || mPrefs.getBoolean("keepSorted", false) || mPrefs.getBoolean("lockToGroup", false))
            reorderButton.setVisibility(View.GONE);
        else
            reorderButton.setTextColor(textColor);
        // An empty name means an empty spot, so only the fill options remain; the contact fill
        // button also goes when the widget is locked to a group.
        if ("".equals(contactName)) {
            // empty spot View
            layoutMain.removeView(tvContactName);
            layoutMain.removeView(removeBtn);
            layoutMain.removeView(openContactBtn);
            layoutMain.removeView(quickActionBtn);
            if (mPrefs.getBoolean("lockToGroup", false)) {
                ((ViewGroup) findViewById(R.id.layoutFillView)).removeView(contactBtn);
            }
        } else {
            // application View, contact group View OR contact View
            tvContactName.setText(contactName);
            tvContactName.setTextColor(textColor);
            tvOpenContact.setText(getResources().getString(R.string.open) + " " + contactName);
            tvOpenContact.setTextColor(textColor);
            tvRemove.setText(getResources().getString(R.string.remove) + " " + contactName);
            tvRemove.setTextColor(textColor);
            tvFillView.setText(getResources().getString(R.string.fill_spot2) + " " + contactName + " " + getResources().getString(R.string.fill_spot3));
            if (mPrefs.getBoolean("lockToGroup", false)) {
                // Contacts from a group selected, don't let fill contact spot
                ((ViewGroup) findViewById(R.id.layoutFillView)).removeView(contactBtn);
            }
            if (!isAppOrGroup) {
                // Not contact group, but contact View
                final TextView tvQuickAction = findViewById(R.id.tvQuickAction);
                // An ordinary spot stores its quick action under pos+"quickAction". When opened
                // from a group list or locked to a group, the key is contactKey+"quickAction"
                // instead. An empty value means none is set, and onClickQuickAction tests the same
                // condition.
                if ((("".equals(mPrefs.getString(contactPos + "quickAction", "")) && !fromMoreContacts && !mPrefs.getBoolean("lockToGroup", false))
                        || ("".equals(mPrefs.getString(contactKey + "quickAction", "")) && (fromMoreContacts || mPrefs.getBoolean("lockToGroup", false))))) {
                    tvQuickAction.setText(getResources().getString(R.string.set_quick));
                } else {
                    tvQuickAction.setText(getResources().getString(R.string.remove_quick));
                }
                tvQuickAction.setTextColor(textColor);
                ((TextView) findViewById(R.id.tvQuickActionSmall)).setTextColor(textColor);
                if (fromMoreContacts) {
                    // Opened from MoreContacts: remove the remove contact, fill contact spot and reorder buttons
                    layoutMain.removeView(removeBtn);
                    layoutMain.removeView(findViewById(R.id.layoutFillView));
                    layoutMain.removeView(reorderButton);
                }
                if (mPrefs.getBoolean("lockToGroup", false)) {
                    // Do not let remove contact from group
                    layoutMain.removeView(removeBtn);
                }
            } else {
                // application or contact group View
                layoutMain.removeView(openContactBtn);
                // Open and quick action apply only to single contacts.
                layoutMain.removeView(quickActionBtn);
            }
        }
    }

    // Make the gradient colors a little lighter or darker, depending
    // on if the background color is dark or not
    private int[] getGradientColors(int backgroundColor, int alpha) {
        final int a = Color.alpha(backgroundColor);
        float hsv[] = new float[3];
        Color.colorToHSV(backgroundColor, hsv);
        int[] rgb = new int[]{Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)};
        // Weighted luminance truncated to int: 0xFF034173 has RGB (3, 65, 115), which gives
        // sqrt(2.2 + 2919.5 + 899.3) ≈ 61.8, so 61, and that takes the brighter branch.
        double lum = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1] * rgb[1] * .691 + rgb[2] * rgb[2] * .068);
        int endColor;
        int startColor;
        // Brighter colours get endColor slightly darker (-0.05) and startColor slightly lighter
        // (+0.025). Dark colours get both a little darker.
        if (lum >= 35) {
            // The original brightness is saved so both colours derive from it; for the default
            // colour, value = 115/255 ≈ 0.451 gives 0.401 for endColor and 0.476 for startColor.
            float value = hsv[2];
            hsv[2] = (float) (value - .05);
            endColor = Color.HSVToColor(a, hsv);
            hsv[2] = value;
            hsv[2] = (float) (hsv[2] + .025);
            startColor = Color.HSVToColor(a, hsv);
        } else {
            float value = hsv[2];
            hsv[2] = (float) (value - .0075);
            endColor = Color.HSVToColor(a, hsv);
            hsv[2] = value;
            hsv[2] = (float) (hsv[2] - .0125);
            startColor = Color.HSVToColor(a, hsv);
        }
        // Left to right: startColor, the base colour, then endColor, all with the given alpha
        // replacing their own.
        return new int[]{(startColor & 0x00FFFFFF) | (alpha << 24), (backgroundColor & 0x00FFFFFF) | (alpha << 24), (endColor & 0x00FFFFFF) | (alpha << 24)};
    }

    /**
     * Sends APPWIDGET_UPDATE to WidgetProvider4x1 with just this widget id in "widget_ids";
     * nothing is sent when widgetId is -1.
     */
    private void updateWidget() {
        int[] widgetIds = new int[]{widgetId};
        if (widgetIds[0] != -1) {
            final Intent intent = new Intent(getBaseContext(), WidgetProvider4x1.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("widget_ids", widgetIds);
            sendBroadcast(intent);
        }
    }

    /**
     * Turns the spot into the widget preferences shortcut and drops its position quick action in
     * one commit, then refreshes the widget.
     */
    public void onClickAddWidgetPrefs(View view) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("contactKey" + contactPos, "applicationPreferences");
        ed.remove(contactPos + "quickAction");
        ed.commit();
        updateWidget();
        finish();
    }

    /**
     * Hands the spot to AppChooser with the widget id and position, scaling up from the tapped
     * view, and closes this dialog.
     */
    public void onClickAnotherApp(View view) {
        Intent intent = new Intent(ContactDoubleClick.this, AppChooser.class);
        intent.putExtra("widgetId", widgetId);
        intent.putExtra("contactPos", contactPos);
        final Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        ContactDoubleClick.this.startActivity(intent, opts);
        finish();
    }

    /**
     * Starts ContactClick for this spot with an empty contactKey extra instead of the spot's
     * current key.
     */
    public void onClickContact(View view) {
        Intent intent = new Intent(ContactDoubleClick.this, ContactClick.class);
        intent.putExtra("widgetId", widgetId);
        intent.putExtra("contactPos", contactPos);
        intent.putExtra("contactKey", "");
        final Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        ContactDoubleClick.this.startActivity(intent, opts);
        finish();
    }

    public void onClickCancel(View view) {
        finish();
    }

    /**
     * Info opens over this dialog, which stays open.
     */
    public void onClickInfo(View view) {
        final Intent intent = new Intent(ContactDoubleClick.this, Info.class);
        intent.putExtra("widgetId", widgetId);
        final Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
        ContactDoubleClick.this.startActivity(intent, opts);
    }

    /**
     * Stores the all-contacts group entry in the spot, which loadContactName parses to the name
     * "All Contacts", and clears the spot's position quick action.
     */
    public void onClickMoreContacts(View view) {
        SharedPreferences.Editor ed = (getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE)).edit();
        ed.putString("contactKey" + contactPos, "morecontactsAll Contacts;-1");
        ed.remove(contactPos + "quickAction");
        ed.commit();
        updateWidget();
        finish();
    }

    /**
     * Passes bypassQA, while onClickQuickAction passes quickAction, so ContactClick receives
     * distinct extras for the two paths.
     */
    public void onClickOpenContact(View view) {
        Intent intent = new Intent(ContactDoubleClick.this, ContactClick.class);
        intent.putExtra("widgetId", widgetId);
        intent.putExtra("contactPos", contactPos);
        intent.putExtra("contactKey", contactKey);
        intent.putExtra("bypassQA", true);
        final Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        ContactDoubleClick.this.startActivity(intent, opts);
        finish();
    }

    /**
     * When no quick action is stored under the applicable key, starts ContactClick in quick action
     * mode and closes. Otherwise it clears the stored action in place, relabels the button and
     * stays open.
     */
    public void onClickQuickAction(View view) {
        if ((("".equals(prefs.getString(contactPos + "quickAction", "")) && !fromMoreContacts && !prefs.getBoolean("lockToGroup", false))
                || ("".equals(prefs.getString(contactKey + "quickAction", "")) && (fromMoreContacts || prefs.getBoolean("lockToGroup", false))))) {
            Intent intent = new Intent(ContactDoubleClick.this, ContactClick.class);
            intent.putExtra("widgetId", widgetId);
            intent.putExtra("contactPos", contactPos);
            intent.putExtra("contactKey", contactKey);
            intent.putExtra("quickAction", true);
            intent.putExtra("fromMoreContacts", fromMoreContacts);
            final Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            ContactDoubleClick.this.startActivity(intent, opts);
            finish();
        } else {
            final SharedPreferences.Editor ed_i = prefs.edit();
            ((TextView) findViewById(R.id.tvQuickAction)).setText(getResources().getString(R.string.set_quick));
            // Delete the quick action for this contact app/contact position
            ed_i.remove(contactKey + "quickAction").commit();
            // The position key applies only to ordinary spots, matching the condition used in
            // setupLayout.
            if (!prefs.getBoolean("lockToGroup", false) && !fromMoreContacts) {
                ed_i.remove(contactPos + "quickAction").commit();
            }
            updateWidget();
        }
    }

    /**
     * Empties the spot; group spots also lose their groupId, onlyNumbers and groupIsFav entries.
     */
    public void onClickRemoveContact(View view) {
        final SharedPreferences.Editor ed_i = prefs.edit();
        if (prefs.getString("contactKey" + contactPos, "").startsWith("morecontacts")) {
            ed_i.remove(contactPos + "groupId");
            ed_i.remove(contactPos + "onlyNumbers");
            ed_i.remove("groupIsFav" + contactPos);
        }
        // Check if this removed contact was the last spot, if so, remove the WidgetPrefs
        if (contactPos == prefs.getInt("totalContacts", 20) - 1 && prefs.getString("contactKey" + contactPos, "").equals("applicationPreferences")) {
            ed_i.putBoolean("noWidgetPrefs", true);
        }
        // This commit also writes the removals and the flag queued above.
        ed_i.putString("contactKey" + contactPos, "").commit();
        updateWidget();
        finish();
    }

    public void onClickReorderContacts(View view) {
        Intent intent = new Intent(ContactDoubleClick.this, ReorderContacts.class);
        intent.putExtra("widgetId", widgetId);
        final Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        ContactDoubleClick.this.startActivity(intent, opts);
        finish();
    }

    // Launch preferences for this widget
    public void onClickWidgetPrefs(View view) {
        final Intent intent = new Intent(ContactDoubleClick.this, Preferences.class);
        intent.putExtra("widgetId", widgetId);
        if (view != null) {
            final Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
            ContactDoubleClick.this.startActivity(intent, opts);
        } else {
            ContactDoubleClick.this.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Bundle extras = getIntent().getExtras();
        widgetId = extras.getInt("widgetId", -1);
        contactPos = getIntent().getIntExtra("contactPos", -1);
        prefs = getSharedPreferences(("com.example.maddial.preferences" + widgetId), Context.MODE_PRIVATE);
        final boolean bgndIsDark = prefs.getBoolean("bgndIsDark", true);
        // The theme is set before super.onCreate so the light theme applies to the window and the
        // inflated views.
        if(!bgndIsDark) super.setTheme(R.style.AppCompatThemeLight);
        density = getResources().getDisplayMetrics().density;
        super.onCreate(savedInstanceState);
        // Feature requests must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View v = findViewById(android.R.id.content);
        if (v != null) {
            final Animation showAnimation = new AlphaAnimation(0f, 1f);
            showAnimation.setDuration(400);
            final AnimationSet animSet = new AnimationSet(true);
            animSet.addAnimation(showAnimation);
            v.setAnimation(animSet);
        }
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        setContentView(R.layout.contactdoubleclick);
        contactKey = getIntent().getStringExtra("contactKey");
        if (contactKey == null) {
            // app or contact, not from contact group
            contactKey = prefs.getString("contactKey" + contactPos, "");
        } else {
            // from contact group
            fromMoreContacts = true;
        }
        // The name is loaded first because setupLayout reads contactName and isAppOrGroup.
        loadContactName();
        setupLayout();
        AdView mAdView = (AdView) findViewById(R.id.adView);
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            ((LinearLayout.LayoutParams) mAdView.getLayoutParams()).height = Math.round(50 * getResources().getDisplayMetrics().density);
            mAdView.setVisibility(View.VISIBLE);
        }
    }

}
