/*
 * Edits the contact-screen options of one widget, kept in a per-widget SharedPreferences file,
 * inside a full-screen dialog-style activity that sits over a dimmed background. onCreate picks
 * the theme from the stored dark flag, then runs bindViews, applyBackgroundColors and
 * populateSettings in that order: the last two read the views, density and editor that bindViews
 * sets up. Layout click handlers and three spinner listeners each flip one boolean and commit it
 * at once, so there is no save step and onClickConfirm only closes. StyledArrayAdapter, an inner
 * class, styles spinner rows from the activity's textColor, backgroundColor and density fields.
 */
package com.syvovo.madcontactsads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PrefContactLayout extends AppCompatActivity {

    private int widgetId;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int backgroundColor, borderColor, textColor, buttonBackgroundColor;
    private float density;
    private TextView titleView;
    private CheckedTextView defaultAndroidCheck, callCheck, smsCheck, whatsappCheck;
    private CheckedTextView telegramCheck, viberCheck, skypeCheck, emailCheck, sentWithCheck;
    private View whatsappLayout, telegramLayout, buttonPlacementLayout;
    private TextView whatsappActionLabel, telegramActionLabel, buttonPlacementLabel;
    private Spinner whatsappActionSpinner, telegramActionSpinner, buttonPlacementSpinner;
    private boolean ignoreWhatsappSelection = true;
    private boolean ignoreTelegramSelection = true;
    private boolean ignoreButtonSelection = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // A missing "widgetId" extra falls back to -1, which still opens a valid file; the
        // launching intent must carry some extras bundle, because getExtras() is dereferenced
        // directly.
        widgetId = extras.getInt("widgetId", -1);
        // The widget id is appended to the file name, so each widget instance keeps its own set of
        // keys, e.g. id 7 reads "com.example.maddial.preferences7".
        prefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
        Boolean isDark = prefs.getBoolean("bgndIsDark", true);
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views pick up the light style; dark is the default when the key is absent.
        if (!isDark) super.setTheme(R.style.AppCompatThemeLight);
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.prefcontactlayout);
        // Stretches the window to fill the screen in both directions, overriding the size its
        // theme would otherwise give it.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        bindViews();
        applyBackgroundColors();
        populateSettings();
        //load ad banner if the layout contains one
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Layouts without an adView id skip ads entirely.
        if(mAdView!=null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            ViewGroup.LayoutParams mlp = mAdView.getLayoutParams();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            ((LinearLayout.LayoutParams) mlp).height = Math.round(50 * metrics.density);
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    private void applyBackgroundColors() {
        // FLAG_DIM_BEHIND together with dimAmount 0.4 darkens whatever is under this window to 40
        // percent.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        //Get the screen metrics and dim the window behind
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);
        //Set Background Color
        boolean rewardColors = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE).getBoolean("rewardColors", false);
        if (rewardColors) {
            backgroundColor = prefs.getInt("bgndColorCScreen", -16563853);
            borderColor = prefs.getInt("borderColorWithTransCScreen", 654311423);
        } else {
            backgroundColor = -16563853;
            borderColor = 654311423;
        }
        // RoundRectShape takes eight values, an x and y radius for each of the four corners, here
        // all 5 dp.
        float[] roundRadius = {5 * density, 5 * density, 5 * density, 5 * density, 5 * density, 5 * density, 5 * density, 5 * density};
        RoundRectShape roundShape = new RoundRectShape(roundRadius, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundShape);
        // Layer 0 is a translucent black rounded rectangle used as a drop shadow beneath layer 1,
        // Preferences.backgroundDrawable.
        shapeDrawable.getPaint().setColor(0x60000000);
        Drawable[] layers = {shapeDrawable, Preferences.backgroundDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // The background layer stops 3 dp short on the right and 4 dp short at the bottom while
        // the shadow starts 1 dp in from the top-left, so the shadow shows only along the
        // bottom-right edges.
        layerDrawable.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));
        layerDrawable.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
        LinearLayout layMain = (LinearLayout) findViewById(R.id.layoutMain);
        layMain.setBackgroundDrawable(layerDrawable);
        //Set Buttons background  Color
        double bgAlpha = 100 - prefs.getInt("bgndTransCScreen", 0);
        buttonBackgroundColor = (((int) Math.round(bgAlpha * 2.55)) << 24) | (backgroundColor & 0x00ffffff);
        findViewById(R.id.cbDefaultAndroid).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.cbCall).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.cbSms).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.llWhatsapp).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.flWhatsappAction).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.llTelegram).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.flTelegramAction).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.cbViber).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.cbSkype).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.cbEmail).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.flButtonPlacement).setBackgroundColor(buttonBackgroundColor);
        findViewById(R.id.llSentWith).setBackgroundColor(buttonBackgroundColor);
        //Set Buttons Border Colors
        findViewById(R.id.line1).setBackgroundColor(borderColor);
        findViewById(R.id.line2).setBackgroundColor(borderColor);

        // Builds a fresh drawable from the spinner background's constant state and tints it white
        // on the dark theme or black on the light one so its arrow stays visible;
        // buttonPlacementSpinner must already be bound, which bindViews ensures.
        Drawable spinnerDrawable = buttonPlacementSpinner.getBackground().getConstantState().newDrawable();
        if (prefs.getBoolean("bgndIsDark", true))
            spinnerDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        else
            spinnerDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        buttonPlacementSpinner.setBackgroundDrawable(spinnerDrawable);
    }



    private void populateSettings() {

        // textColor is also read by StyledArrayAdapter when it builds rows, so it has to be
        // assigned before the adapters below are attached.
        textColor = prefs.getInt("textColorCScreen", Color.WHITE);
        titleView.setTextColor(textColor);
        defaultAndroidCheck.setTextColor(textColor);
        callCheck.setTextColor(textColor);
        smsCheck.setTextColor(textColor);
        whatsappActionLabel.setTextColor(textColor);
        whatsappCheck.setTextColor(textColor);
        telegramActionLabel.setTextColor(textColor);
        telegramCheck.setTextColor(textColor);
        viberCheck.setTextColor(textColor);
        skypeCheck.setTextColor(textColor);
        emailCheck.setTextColor(textColor);
        sentWithCheck.setTextColor(textColor);
        buttonPlacementLabel.setTextColor(textColor);
        ((TextView) findViewById(R.id.tvSentWithSmall)).setTextColor(textColor);

        //Set default contact app chooser switch
        Boolean defaultAndroidFlag = prefs.getBoolean("defaultAndroidScreen", false);
        defaultAndroidCheck.setChecked(defaultAndroidFlag);
        // While the default Android chooser is on, every app-specific option is disabled and faded
        // to 30 percent opacity; the check boxes are still filled below so their stored values
        // remain visible.
        if (defaultAndroidFlag) {
            callCheck.setEnabled(false);
            callCheck.setAlpha(0.3f);
            smsCheck.setEnabled(false);
            smsCheck.setAlpha(0.3f);
            whatsappLayout.setEnabled(false);
            whatsappLayout.setAlpha(0.3f);
            telegramLayout.setEnabled(false);
            telegramLayout.setAlpha(0.3f);
            viberCheck.setEnabled(false);
            viberCheck.setAlpha(0.3f);
            skypeCheck.setEnabled(false);
            skypeCheck.setAlpha(0.3f);
            emailCheck.setEnabled(false);
            emailCheck.setAlpha(0.3f);
            callCheck.setEnabled(false);
            callCheck.setAlpha(0.3f);
            buttonPlacementLayout.setEnabled(false);
            buttonPlacementLayout.setAlpha(0.3f);
        }
        //Set other switches
        callCheck.setChecked(prefs.getBoolean("callEnabled", true));
        smsCheck.setChecked(prefs.getBoolean("smsEnabled", true));
        whatsappCheck.setChecked(prefs.getBoolean("whatsappEnabled", false));
        telegramCheck.setChecked(prefs.getBoolean("telegramEnabled", false));
        viberCheck.setChecked(prefs.getBoolean("viberEnabled", false));
        skypeCheck.setChecked(prefs.getBoolean("skypeEnabled", false));
        emailCheck.setChecked(prefs.getBoolean("emailEnabled", true));
        sentWithCheck.setChecked(prefs.getBoolean("sentWith", true));

        //Setup Whatsapp action spinner
        StyledArrayAdapter whatsappArrayAdapter = new StyledArrayAdapter(
                getApplicationContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.spinner_whatsapp));
        whatsappActionSpinner.setAdapter(whatsappArrayAdapter);
        // Item 1 stands for a stored true and item 0 for false; setSelection is called before the
        // listener is attached.
        if (prefs.getBoolean("whatsappCall", false))
            whatsappActionSpinner.setSelection(1);
        else whatsappActionSpinner.setSelection(0);
        whatsappActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItemPosition, long id) {
                // The first callback comes from the spinner's initial layout rather than from the
                // user, so it is swallowed by clearing the ignore flag. Later callbacks flip the
                // stored value instead of writing the position, which relies on the spinner having
                // two items and reporting only changes of selection.
                if (!ignoreWhatsappSelection) {
                    prefsEditor.putBoolean("whatsappCall", !prefs.getBoolean("whatsappCall", false));
                    prefsEditor.commit();
                } else ignoreWhatsappSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        //Setup Telegram action spinner
        StyledArrayAdapter telegramArrayAdapter = new StyledArrayAdapter(
                getApplicationContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.spinner_whatsapp));
        telegramActionSpinner.setAdapter(telegramArrayAdapter);
        if (prefs.getBoolean("telegramCall", false))
            telegramActionSpinner.setSelection(1);
        else telegramActionSpinner.setSelection(0);
        telegramActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItemPosition, long id) {
                if (!ignoreTelegramSelection) {
                    // Same pattern as the WhatsApp spinner, applied to the "telegramCall" key with
                    // its own ignore flag.
                    prefsEditor.putBoolean("telegramCall", !prefs.getBoolean("telegramCall", false));
                    prefsEditor.commit();
                } else ignoreTelegramSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //Set button placement spinner
        StyledArrayAdapter placementArrayAdapter = new StyledArrayAdapter(
                getApplicationContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.spinner_btnplacement));
        buttonPlacementSpinner.setAdapter(placementArrayAdapter);
        // Item 1 represents "buttonsRightPref" true; the ignore flag below absorbs the initial
        // layout callback.
        if (prefs.getBoolean("buttonsRightPref", false))
            buttonPlacementSpinner.setSelection(1);
        else buttonPlacementSpinner.setSelection(0);
        buttonPlacementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItemPosition, long id) {
                if (!ignoreButtonSelection) {
                    // Toggles the stored placement flag, matching the switch between the spinner's
                    // two items.
                    prefsEditor.putBoolean("buttonsRightPref", !prefs.getBoolean("buttonsRightPref", false));
                    prefsEditor.commit();
                } else ignoreButtonSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void bindViews() {
        // One editor serves every handler in the activity; each change is committed synchronously
        // right after it is put.
        prefsEditor = prefs.edit();
        // density converts dp to pixels for the shadow, radii, banner and the adapter's row
        // padding.
        density = getResources().getDisplayMetrics().density;

        titleView = (TextView) findViewById(R.id.tvTitle);

        defaultAndroidCheck = (CheckedTextView) findViewById(R.id.cbDefaultAndroid);
        callCheck = (CheckedTextView) findViewById(R.id.cbCall);
        smsCheck = (CheckedTextView) findViewById(R.id.cbSms);

        whatsappLayout = findViewById(R.id.llWhatsapp);
        whatsappCheck = (CheckedTextView) findViewById(R.id.cbWhatsapp);
        whatsappActionLabel = (TextView) findViewById(R.id.tvWhatsappAction);
        whatsappActionSpinner = (Spinner) findViewById(R.id.spWhatsappAction);

        telegramLayout = findViewById(R.id.llTelegram);
        telegramCheck = (CheckedTextView) findViewById(R.id.cbTelegram);
        telegramActionLabel = (TextView) findViewById(R.id.tvTelegramAction);
        telegramActionSpinner = (Spinner) findViewById(R.id.spTelegramAction);

        viberCheck = (CheckedTextView) findViewById(R.id.cbViber);
        skypeCheck = (CheckedTextView) findViewById(R.id.cbSkype);
        emailCheck = (CheckedTextView) findViewById(R.id.cbEmail);
        sentWithCheck = (CheckedTextView) findViewById(R.id.cbSentWith);
        buttonPlacementLayout = findViewById(R.id.rlButtonPlacement);
        buttonPlacementLabel = (TextView) findViewById(R.id.tvButtonPlacement);
        buttonPlacementSpinner = (Spinner) findViewById(R.id.spButtonPlacment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity explicitly; since every change is already committed, nothing is
        // lost, and the event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClickCall(View v) {
        // Every toggle handler reads the stored value rather than the view's checked state, then
        // writes its negation to both, so the check mark and the preference stay in step even if
        // they drifted apart.
        boolean currentValue = prefs.getBoolean("callEnabled", true);
        callCheck.setChecked(!currentValue);
        prefsEditor.putBoolean("callEnabled", !currentValue).commit();
    }

    public void onClickConfirm(View v) {
        finish();
    }

    public void onClickDefaultAndroid(View v) {
        boolean currentValue = prefs.getBoolean("defaultAndroidScreen", false);
        defaultAndroidCheck.setChecked(!currentValue);
        prefsEditor.putBoolean("defaultAndroidScreen", !currentValue).commit();
        // currentValue is the value before the click, so false here means the default chooser has
        // just been switched on and the other options must be disabled; the else branch restores
        // full opacity and enables them again.
        if (!currentValue) {
            callCheck.setEnabled(false);
            callCheck.setAlpha(0.3f);
            smsCheck.setEnabled(false);
            smsCheck.setAlpha(0.3f);
            whatsappLayout.setEnabled(false);
            whatsappLayout.setAlpha(0.3f);
            telegramLayout.setEnabled(false);
            telegramLayout.setAlpha(0.3f);
            viberCheck.setEnabled(false);
            viberCheck.setAlpha(0.3f);
            skypeCheck.setEnabled(false);
            skypeCheck.setAlpha(0.3f);
            emailCheck.setEnabled(false);
            emailCheck.setAlpha(0.3f);
            callCheck.setEnabled(false);
            callCheck.setAlpha(0.3f);
            buttonPlacementLayout.setEnabled(false);
            buttonPlacementLayout.setAlpha(0.3f);
        } else {
            callCheck.setEnabled(true);
            callCheck.setAlpha(1f);
            smsCheck.setEnabled(true);
            smsCheck.setAlpha(1f);
            whatsappLayout.setEnabled(true);
            whatsappLayout.setAlpha(1f);
            telegramLayout.setEnabled(true);
            telegramLayout.setAlpha(1f);
            viberCheck.setEnabled(true);
            viberCheck.setAlpha(1f);
            skypeCheck.setEnabled(true);
            skypeCheck.setAlpha(1f);
            emailCheck.setEnabled(true);
            emailCheck.setAlpha(1f);
            callCheck.setEnabled(true);
            callCheck.setAlpha(1f);
            buttonPlacementLayout.setEnabled(true);
            buttonPlacementLayout.setAlpha(1f);
        }
    }

    public void onClickEmail(View v) {
        boolean currentValue = prefs.getBoolean("emailEnabled", true);
        emailCheck.setChecked(!currentValue);
        prefsEditor.putBoolean("emailEnabled", !currentValue).commit();
    }

    public void onClickSentWith(View v) {
        boolean currentValue = prefs.getBoolean("sentWith", true);
        sentWithCheck.setChecked(!currentValue);
        prefsEditor.putBoolean("sentWith", !currentValue).commit();
    }

    public void onClickSkype(View v) {
        boolean currentValue = prefs.getBoolean("skypeEnabled", false);
        skypeCheck.setChecked(!currentValue);
        prefsEditor.putBoolean("skypeEnabled", !currentValue).commit();
    }

    public void onClickSms(View v) {
        boolean currentValue = prefs.getBoolean("smsEnabled", true);
        smsCheck.setChecked(!currentValue);
        prefsEditor.putBoolean("smsEnabled", !currentValue).commit();
    }

    public void onClickTelegram(View v) {
        boolean currentValue = prefs.getBoolean("telegramEnabled", false);
        telegramCheck.setChecked(!currentValue);
        prefsEditor.putBoolean("telegramEnabled", !currentValue).commit();
    }

    public void onClickViber(View v) {
        boolean currentValue = prefs.getBoolean("viberEnabled", false);
        viberCheck.setChecked(!currentValue);
        prefsEditor.putBoolean("viberEnabled", !currentValue).commit();
    }

    public void onClickWhatsapp(View v) {
        boolean currentValue = prefs.getBoolean("whatsappEnabled", false);
        whatsappCheck.setChecked(!currentValue);
        prefsEditor.putBoolean("whatsappEnabled", !currentValue).commit();
    }

    //Custom SpinnerAdapter to change colors and text size
    public class StyledArrayAdapter extends ArrayAdapter<String> {
        /**
         * textSize is shared by both row builders: getView sets it per spinner, and
         * getDropDownView then reuses whichever value the most recent getView call left, 17 or 13
         * sp.
         */
        private int textSize = 17;

        public StyledArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows are built by getView with the simple_spinner_item layout, so they
            // differ from the closed view only in the styling that follows.
            View row = super.getView(position, convertView, parent);
            if (row instanceof TextView) {
                TextView tv = (TextView) row;
                tv.setTextColor(textColor);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                // A one-pixel black shadow keeps light text legible on any background color.
                tv.setShadowLayer(1, 1, 1, Color.BLACK);
                row.setPadding(
                        Math.round(5 * density),
                        Math.round(5 * density),
                        Math.round(5 * density),
                        Math.round(5 * density));
                // Drop-down rows get the opaque background color so the open list does not show
                // the translucent panel beneath it.
                row.setBackgroundColor(backgroundColor);
            }
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            if (row instanceof TextView) {
                // The button placement spinner shows its closed text at 17 sp; the WhatsApp and
                // Telegram spinners use 13 sp.
                if (parent.getId() == R.id.spButtonPlacment)
                    textSize = 17;
                else textSize = 13;
                TextView tv = (TextView) row;
                tv.setTextColor(textColor);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                tv.setShadowLayer(1, 1, 1, Color.BLACK);
                // Closed rows have 5 dp side padding, 2 dp on top and none below, so the text fits
                // the compact spinner height.
                row.setPadding(
                        Math.round(5 * density),
                        Math.round(2 * density), Math.round(5 * density),
                        0);
            }
            return row;
        }
    }

    /**
     * Only delegates to the superclass; it runs only for configuration changes the activity is
     * declared to handle itself, otherwise the activity is recreated and onCreate repeats.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
