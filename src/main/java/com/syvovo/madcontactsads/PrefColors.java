/*
 * Lets the user edit the colors and transparency of one widget's look in two modes (index 0 and
 * 1), storing each value in a preferences file named after the widget id. onCreate runs initViews
 * (opens the preferences, reads the starting mode, binds views), then applyColors (reads the
 * mode's colors and transparencies into fields and builds the preview background), then
 * refreshControls (gates controls on a reward flag, wires listeners, paints text and swatches).
 * This order matters, because refreshControls shows fields that applyColors fills. Each picker,
 * seek bar and mode toggle commits its change and then re-runs one or both of these steps, so the
 * preview always reflects what is stored.
 */
package com.syvovo.madcontactsads;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PrefColors extends AppCompatActivity{
	/**
	 * widgetId selects the preferences file. borderColorWithTrans is the border color with its
	 * alpha byte taken from the border transparency, while borderColor stays as the picker
	 * returned it.
	 */
	private int bgndColor, borderColor, borderColorWithTrans, textColor, widgetId;
	/**
	 * Alpha is derived as round((100 - t) * 2.55), so 85% gives round(38.25) = 38 = 0x26, and 0%
	 * gives 255.
	 */
	private int bgndTransparency, borderTransparency;	//0%= fully opaque / 100% = completely transparent	
	/**
	 * Only 0 or 1 is expected, because it indexes every two-element key array and
	 * defaultBgndColors.
	 */
	private int chosenMode;
	/**
	 * Three ARGB colors from createGradientColors, reused by showPurchaseDialog, so applyColors
	 * must have run before that dialog opens.
	 */
	private int[] gradientColors;
	private float density;

	private GradientDrawable backgroundGradient;
	private View bgndColorView, borderColorView, textColorView;
	private TextView bgndTransPercentView, borderTransPercentView, titleView, modeTitleView;
	private TextView defaultPhotosTitleView,bgndColorLabel;
	private TextView borderColorLabel,textColorLabel;
	private TextView bgndTransLabel, borderTransLabel;
	private Spinner defaultPhotosSpinner;
	private String[] modeTitles;
	private SeekBar.OnSeekBarChangeListener bgndTransListener, borderTransListener;

	private LinearLayout layoutColors;
	private SeekBar bgndTransSeekBar, borderTransSeekBar;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Recomputed on each refreshControls; it gates the background and border pickers, the seek
	 * bars and the photo spinner, but not the text color picker.
	 */
	private boolean rewardColorsUnlocked = false;
	
	/**
	 * Default background for mode 0 and mode 1, used when no color is stored yet.
	 */
	private final int[] defaultBgndColors = {0xFF000000, 0xFF034173};

	/**
	 * Each key pair holds the mode 0 key first and the mode 1 key second, and is always indexed by
	 * chosenMode.
	 */
	private final String[] bgndColorPrefKeys = {"backgroundColorPref", "bgndColorCScreen"};
	private final String[] borderColorPrefKeys = {"borderColorPref", "borderColorCScreen"};
	/**
	 * Kept in step with the other border keys by the border seek bar and the border picker;
	 * applyColors reads it as stored rather than recombining.
	 */
	private final String[] borderColorWithTransPrefKeys = {"borderColorWithTransPref", "borderColorWithTransCScreen"};	//also contains the border transparency
	private final String[] textColorPrefKeys = {"textColorPref", "textColorCScreen"};
	private final String[] bgndTransPrefKeys = {"bgndTransparencyPref", "bgndTransCScreen"};
	private final String[] borderTransPrefKeys = {"borderTransPref", "borderTransCScreen"};

	/**
	 * Rebuilds the spinner and enables or disables controls according to the reward flag, which
	 * lives in a separate preferences file rather than the widget's own. It then reads the text
	 * color and paints labels and swatches from fields that applyColors sets.
	 */
	private void refreshControls(){
		if (getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE).getBoolean("rewardColors", false))
			rewardColorsUnlocked = true;
		else rewardColorsUnlocked = false;
		
		final View rlDefaultContactPhotos = findViewById(R.id.rlDefaultContactPhotos);
		defaultPhotosSpinner = (Spinner)findViewById(R.id.spDefaultContactPhotos);

		//copy of spinner background drawable, so changing colors for it does not affect other views that use it
		Drawable originalDrawable = defaultPhotosSpinner.getBackground();
		Drawable newDrawable = originalDrawable.getConstantState().newDrawable();
		//tint the spinner background to contrast with the widget background
		if (prefs.getBoolean("bgndIsDark", true))
			newDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);	
		else newDrawable.setColorFilter(0xFF000000,PorterDuff.Mode.SRC_ATOP);
		defaultPhotosSpinner.setBackgroundDrawable(newDrawable);

		// The adapter reads textColor and bgndColor when it draws, so a new adapter on each
		// refresh picks up the current colors.
		ColorSpinnerAdapter photosAdapter = new ColorSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.sp_default_contact_photos));
		defaultPhotosSpinner.setAdapter(photosAdapter);
		// Position 0 means the stored flag is true and position 1 means it is false; the listener
		// below keeps this mapping.
		if (prefs.getBoolean("defaultContactPhotosColorfull", true)) defaultPhotosSpinner.setSelection(0);
		else defaultPhotosSpinner.setSelection(1);
		
		defaultPhotosSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
				if (position == 0) prefsEditor.putBoolean("defaultContactPhotosColorfull",true).commit();
				else prefsEditor.putBoolean("defaultContactPhotosColorfull",false).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		
		// While locked, the color rows and the photos row are dimmed and disabled, and tapping the
		// photos row offers the purchase dialog; the color swatch handlers check the flag
		// themselves.
		if (!rewardColorsUnlocked){	//disable other functions and set alpha
			layoutColors.setAlpha(0.3f);
			layoutColors.setBackgroundColor(0xAA000000);
			bgndTransSeekBar.setEnabled(false);
			borderTransSeekBar.setEnabled(false);
			rlDefaultContactPhotos.setAlpha(0.3f);
			rlDefaultContactPhotos.setBackgroundColor(0xAA000000);
			rlDefaultContactPhotos.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showPurchaseDialog(getResources().getString(R.string.alertdiag_buy));
				}
			});
			defaultPhotosSpinner.setEnabled(false);
		}
		else {
			layoutColors.setAlpha(1f);
			layoutColors.setBackgroundColor(0);
			bgndTransSeekBar.setEnabled(true);
			// setProgress runs before the listener is attached on the first pass; on later
			// refreshes the attached listener also updates the percent text.
			bgndTransSeekBar.setProgress(bgndTransparency);
			// The listener is created once and reused, so its progressValue survives refreshes.
			// Only releasing the thumb writes preferences, not each drag step.
			if (bgndTransListener == null) bgndTransListener = new SeekBar.OnSeekBarChangeListener(){
				int progressValue;
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){	//Progress 0-100;
					bgndTransPercentView.setText(progress + "%");
					progressValue = progress;
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The key is chosen by the mode current at release time, so a drag is saved to
					// the mode shown.
					prefsEditor.putInt(bgndTransPrefKeys[chosenMode], progressValue);
					prefsEditor.commit();
					applyColors();
				}

			};
			bgndTransSeekBar.setOnSeekBarChangeListener(bgndTransListener);

			borderTransSeekBar.setEnabled(true);
			borderTransSeekBar.setProgress(borderTransparency);
			if (borderTransListener == null) borderTransListener = new SeekBar.OnSeekBarChangeListener(){
				int progressValue;
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					borderTransPercentView.setText(progress + "%");
					progressValue = progress;
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {	
					//inactive
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					prefsEditor.putInt(borderTransPrefKeys[chosenMode], progressValue);
					// The opaque border color keeps its RGB, and the new alpha replaces the top
					// byte; the 0x0FFFFFFF default masks to plain white.
					int borderColorWithTrans = prefs.getInt(borderColorPrefKeys[chosenMode], 0x0FFFFFFF) & 0x00FFFFFF;
					// The cast binds before the shift, so the alpha of 0..255 lands in the top
					// byte; for example, progress 85 gives round(15 * 2.55) = 38 = 0x26.
					borderColorWithTrans |= (int)Math.round((100 - progressValue)*2.55) << 24;	//apply new transparency value
					prefsEditor.putInt(borderColorWithTransPrefKeys[chosenMode], borderColorWithTrans);
					prefsEditor.commit();
					applyColors();
				}

			};
			borderTransSeekBar.setOnSeekBarChangeListener(borderTransListener);
			rlDefaultContactPhotos.setAlpha(1.0f);
			rlDefaultContactPhotos.setBackgroundColor(0);
			defaultPhotosSpinner.setEnabled(true);
		}
		// Text color is read here rather than in applyColors, which is why onClickTextColor only
		// needs refreshControls.
		textColor = prefs.getInt(textColorPrefKeys[chosenMode],0xFFFFFFFF);
		titleView.setTextColor(textColor);
		defaultPhotosTitleView.setTextColor(textColor);
		modeTitleView.setTextColor(textColor);
		bgndColorLabel.setTextColor(textColor);
		bgndTransLabel.setTextColor(textColor);
		bgndTransPercentView.setTextColor(textColor);
		borderColorLabel.setTextColor(textColor);
		borderTransLabel.setTextColor(textColor);
		borderTransPercentView.setTextColor(textColor);
		textColorLabel.setTextColor(textColor);

		//Set mode title
		modeTitleView.setText(modeTitles[chosenMode]);

		// These values come from the last applyColors call, not from the seek bars.
		bgndTransPercentView.setText(bgndTransparency + "%");
		borderTransPercentView.setText(borderTransparency + "%");

		//Set Background Color
		bgndColorView.setBackgroundColor(bgndColor);
		//Set Border Color
		borderColorView.setBackgroundColor(borderColor);
		//Set Text Color
		textColorView.setBackgroundColor(textColor);

	}

	/**
	 * Must run first: applyColors and refreshControls both use prefs and the views bound here. The
	 * file name ends in widgetId, so each widget keeps separate settings, and a missing id gives
	 * -1.
	 */
	private void initViews(){
		prefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, MODE_PRIVATE);
		prefsEditor = prefs.edit();
		density = getResources().getDisplayMetrics().density;

		// The starting mode comes from the stored "chosenMode"; onClickLeft and onClickRight
		// change only this field.
		chosenMode = prefs.getInt("chosenMode", 0);
		layoutColors = (LinearLayout)findViewById(R.id.layoutColors);
		bgndColorView = findViewById(R.id.ivBgndColor);					//Background Color checker
		borderColorView = findViewById(R.id.ivBorderColor);				//Border Color checker
		textColorView = findViewById(R.id.ivTextColor);					//Text Color checker
		bgndTransSeekBar = (SeekBar)findViewById(R.id.sbBgndTransparency);
		borderTransSeekBar = (SeekBar)findViewById(R.id.sbBorderTransparency);

		titleView = (TextView)findViewById(R.id.tvTitle);
		defaultPhotosTitleView = (TextView)findViewById(R.id.tvDefaultContactPhotos);
		modeTitleView = (TextView)findViewById(R.id.modeTitle);
		bgndColorLabel = (TextView)findViewById(R.id.tvBgndColor);
		bgndTransLabel = (TextView)findViewById(R.id.tvBgndTrans);
		bgndTransPercentView = (TextView)findViewById(R.id.bgndTransPercent);
		borderColorLabel = (TextView)findViewById(R.id.tvBorderColor);
		borderTransLabel = (TextView)findViewById(R.id.tvBorderTrans);
		borderTransPercentView = (TextView)findViewById(R.id.borderTransPercent);
		textColorLabel = (TextView)findViewById(R.id.tvTextColor);

		modeTitles = getResources().getStringArray(R.array.mode_titles);

	}

	/**
	 * Weighted luma, sqrt(0.241 r² + 0.691 g² + 0.068 b²), ranges from 0 to 255, and a color
	 * counts as dark when its integer part is at most 75. For 0xFF034173, r=3, g=65, b=115 gives
	 * sqrt(2.2 + 2919.5 + 899.3) ≈ 61.8, so it is dark.
	 */
	private boolean isDark(int colorInt){
		float[] hsv = new float[3];
		Color.colorToHSV(colorInt,hsv);
		int[] rgb = {Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)};	//0 - 255
		double luma = Math.sqrt(rgb[0] * rgb[0] * 0.241 + rgb[1] * rgb[1] * 0.691 + rgb[2] * rgb[2] * 0.068);	//Standard RGB	
		if ((int)luma <= 75)	return true;
		else return false;
	}

	/**
	 * Builds a themed dialog styled with the gradient, border and text colors from the last
	 * applyColors. Purchase opens the store by market URI and falls back to the web page when no
	 * app handles that scheme.
	 */
	private void showPurchaseDialog(String msg){	
		AlertDialog adPurchase;
		
		LayoutInflater inflater=LayoutInflater.from(this);
		final View dialogView = inflater.inflate(R.layout.alertdiag_purchase, null);
		AlertDialog.Builder builder;
		if (prefs.getBoolean("bgndIsDark", true)){
			builder = new AlertDialog.Builder(this, R.style.AppCompatTheme);
		}
		else builder = new AlertDialog.Builder(this, R.style.AppCompatThemeLight);
		
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		// The dialog is shown before its window attributes are read, then those attributes are
		// rewritten to dim the screen behind it at 0.8.
		dialog.show();	
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount=0.8f;
		dialog.getWindow().setAttributes(lp);

		LinearLayout layoutAD = (LinearLayout)dialogView.findViewById(R.id.layoutAD);
		//construct GradientDrawable	
		GradientDrawable bgndCornerGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		bgndCornerGradient.setShape(GradientDrawable.RECTANGLE);
		bgndCornerGradient.setCornerRadius(1*density);
		bgndCornerGradient.setStroke(Math.round(1*density), borderColorWithTrans);
		layoutAD.setBackgroundDrawable(bgndCornerGradient);

		dialogView.findViewById(R.id.line1).setBackgroundColor(borderColorWithTrans);
		dialogView.findViewById(R.id.line2).setBackgroundColor(borderColorWithTrans);


		TextView tvMsg = (TextView)dialogView.findViewById(R.id.tvMessage);
		tvMsg.setTextColor(textColor);
		tvMsg.setText(msg);

		TextView tvCancel = (TextView)dialogView.findViewById(R.id.tvCancel);	
		tvCancel.setTextColor(textColor);
		tvCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView tvPurchase = (TextView)dialogView.findViewById(R.id.tvPurchase);
		tvPurchase.setTextColor(textColor);
		tvPurchase.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvovo.madcontacts"));
				try {
					// The store screen scales up from the bounds of the tapped view.
					ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0,v.getWidth(),v.getHeight());
					startActivity(goToMarket,options.toBundle());
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.syvovo.madcontacts")));
				}
				dialog.dismiss();

			}
		});
	}

	/**
	 * Reads the current mode's background, transparency and border values into fields, and layers
	 * a translucent shadow under a rounded gradient as the main background. It also tints the
	 * spinner frame and the divider lines.
	 */
	private void applyColors(){
		//Dim Background
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount= 0.4f;
		getWindow().setAttributes(lp);

		//Set Background Color
		bgndColor = prefs.getInt(bgndColorPrefKeys[chosenMode], defaultBgndColors[chosenMode]);
		
		bgndTransparency = prefs.getInt(bgndTransPrefKeys[chosenMode], 0);
		// Transparency 0 gives 255, 50 gives round(127.5) = 128, and 100 gives 0.
		int bgndColorAlpha = (int)Math.round((100-bgndTransparency)*2.55);	//not exact but okay
		gradientColors = createGradientColors(bgndColorAlpha);

		//Set Border Color
		borderTransparency = prefs.getInt(borderTransPrefKeys[chosenMode], 85);
		borderColor = prefs.getInt(borderColorPrefKeys[chosenMode], 0xFFFFFFFF);
		borderColorWithTrans = prefs.getInt(borderColorWithTransPrefKeys[chosenMode], 0x26FFFFFF);	//=15% for all modes

		backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		backgroundGradient.setShape(GradientDrawable.RECTANGLE);
		backgroundGradient.setCornerRadius(5*density);
		backgroundGradient.setStroke(Math.round(1*density), borderColorWithTrans);	
	
		float[] outerR = new float[] { 5*density, 5*density, 5*density, 5*density, 5*density, 5*density, 5*density, 5*density };
		RoundRectShape rr = new RoundRectShape(outerR, null, null);
		ShapeDrawable shadow = new ShapeDrawable(rr);
		shadow.getPaint().setColor(0x60000000);
	
		// The shadow is drawn first and the gradient on top of it.
		Drawable[] layers = { shadow, backgroundGradient };
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// The shadow is pushed 1dp right and down, while the gradient leaves 3dp on the right and
		// 4dp at the bottom, so the shadow shows only along those edges.
		layerDrawable.setLayerInset(0, Math.round(1*density), Math.round(1*density), 0, 0);     // shadow size
		layerDrawable.setLayerInset(1, 0, 0,Math.round(3*density), Math.round(4*density));	//backgroundGradient size
		
		LinearLayout layoutMain = (LinearLayout)findViewById(R.id.layoutMain);
		layoutMain.setBackgroundDrawable(layerDrawable);

		int opacity = (int)Math.round((100-bgndTransparency)*2.55);
		// Uses the same alpha as the gradient, so the spinner frame matches the panel's
		// transparency.
		int bgndColorWithTrans = (bgndColor & 0x00FFFFFF) | (opacity << 24);
		View rlSPDefaultContactPhotos = findViewById(R.id.flSPDefaultContactPhotos);
		rlSPDefaultContactPhotos.setBackgroundColor(bgndColorWithTrans);

		//Set Border Color of Title drawable
		findViewById(R.id.line1).setBackgroundColor(borderColor);
		findViewById(R.id.line2).setBackgroundColor(borderColor);
		findViewById(R.id.line3).setBackgroundColor(borderColor);
		findViewById(R.id.line4).setBackgroundColor(borderColor);
		findViewById(R.id.line5).setBackgroundColor(borderColor);


	}

	/**
	 * Makes a lighter and a darker shade of bgndColor by moving its HSV value, and returns them
	 * left to right as lighter, base, darker. Colors with luma of 35 or more shift by -0.05 and
	 * +0.025, while darker ones shift by only -0.0075 and +0.0125; for example, a value of 0.5
	 * gives 0.45 and 0.525.
	 */
	private int[] createGradientColors(int alpha){
		float[] hsv = new float[3];
		Color.colorToHSV(bgndColor,hsv);
		float value = hsv[2];

		int newColor1,newColor2;
		int[] rgb = {Color.red(bgndColor), Color.green(bgndColor), Color.blue(bgndColor)};	//0 - 255
		double luma = Math.sqrt(rgb[0] * rgb[0] * 0.241 + rgb[1] * rgb[1] * 0.691 + rgb[2] * rgb[2] * 0.068);	//Standard RGB

		if ((int)luma >= 35){
			hsv[2] = (float)(value - 0.05); newColor1 = Color.HSVToColor(alpha,hsv);
			hsv[2] = (float) (value + 0.025); newColor2 = Color.HSVToColor(alpha,hsv);
		}

		else{	//luma is smaller than threshold
			hsv[2] = (float) (value - 0.0075); newColor1 = Color.HSVToColor(alpha,hsv);
			hsv[2] = (float) (value + 0.0125); newColor2 = Color.HSVToColor(alpha,hsv);
		}		
		// The masking below replaces any alpha stored with bgndColor, so all three stops share the
		// passed alpha.
		int newColor3 = bgndColor;

		//set alphas and return array	
		return new int[] {
				(newColor2 & 0x00FFFFFF) | (alpha << 24),
				(newColor3 & 0x00FFFFFF) | (alpha << 24),
				(newColor1 & 0x00FFFFFF) | (alpha << 24)};

	}

	/**
	 * Opens the color picker on the current background when unlocked. For mode 1, a chosen color
	 * also stores bgndIsDark, which drives the spinner tint and the dialog theme.
	 */
	public void onClickBgndColor(View v) {
		if (!rewardColorsUnlocked) showPurchaseDialog(getResources().getString(R.string.alertdiag_buy));
		else {
			new yuku.ambilwarna.AmbilWarnaDialog(this, bgndColor, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {

				@Override
				public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
					if (chosenMode == 1){
						prefsEditor.putBoolean("bgndIsDark", isDark(color));
					}
					prefsEditor.putInt(bgndColorPrefKeys[chosenMode], color);
					prefsEditor.commit();
					applyColors();
					// bgndColor has just been reloaded by applyColors, so the swatch shows the
					// committed color.
					bgndColorView.setBackgroundColor(bgndColor);


				}

				@Override
				public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {

				}
			}).show();
		}
	}	

	/**
	 * Stores the picked color as given, plus a copy carrying the stored border transparency as its
	 * alpha.
	 */
	public void onClickBorderColor(View v) {
		if (!rewardColorsUnlocked) showPurchaseDialog(getResources().getString(R.string.alertdiag_buy));
		else {
			new yuku.ambilwarna.AmbilWarnaDialog(this, borderColor, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {

				@Override
				public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
					prefsEditor.putInt(borderColorPrefKeys[chosenMode], color);
					// When no transparency is saved, 50 is used: round(50 * 2.55) = 128 = 0x80.
					// The cast binds first, then the shift, then the OR.
					int borderColorWithTrans = (color & 0x00FFFFFF) | (int)Math.round((100-prefs.getInt(borderTransPrefKeys[chosenMode],50))*2.55) << 24;
					prefsEditor.putInt(borderColorWithTransPrefKeys[chosenMode], borderColorWithTrans);
					prefsEditor.commit();
					applyColors();
					borderColorView.setBackgroundColor(borderColor);

				}

				@Override
				public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {

				}
			}).show();
		}
	}

	/**
	 * Toggles between 0 and 1, exactly like onClickRight. applyColors runs first because
	 * refreshControls displays the fields it reloads.
	 */
	public void onClickLeft(View v) {
		if (chosenMode == 0) chosenMode = 1;
		else chosenMode = 0;
		
		applyColors();
		refreshControls();

	}

	public void onClickRight(View v) {
		if (chosenMode == 1) chosenMode = 0;
		else chosenMode = 1;

		applyColors();
		refreshControls();
	}

	/**
	 * Not gated by the reward flag. Only refreshControls is re-run, since the background drawables
	 * do not depend on text color.
	 */
	public void onClickTextColor(View v) {
		new yuku.ambilwarna.AmbilWarnaDialog(this, textColor, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {

			@Override
			public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
				prefsEditor.putInt(textColorPrefKeys[chosenMode], color);
				prefsEditor.commit();
				refreshControls();
				
			}

			@Override
			public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {

			}
		}).show();
	}


	/**
	 * requestWindowFeature has to come before setContentView. The window is then stretched to
	 * match its parent in both directions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		widgetId = getIntent().getExtras().getInt("widgetId", -1);
		setContentView(R.layout.prefcolors);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		initViews();
		applyColors();
		refreshControls();

		// Sets a static flag on WidgetProvider4x1.
		WidgetProvider4x1.redraw = true;
		
		AdView mAdView = (AdView) findViewById(R.id.adView);
		// The banner is loaded only when the layout contains it, and its height is set to 50dp.
		if (mAdView != null){
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mAdView.getLayoutParams();
			params.height = Math.round(50*getResources().getDisplayMetrics().density);
			mAdView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every change is already committed as it is made, so finishing loses nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) finish();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirm just closes the screen; there is no pending state to save.
	 */
	public void onClickConfirm(View v){
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Styles spinner items with the current textColor, 14sp text and a black shadow. Dropdown rows
	 * also get the bgndColor background and 5dp padding on every side; the closed view gets 5dp
	 * sides, 2dp top and no bottom padding.
	 */
	public class ColorSpinnerAdapter extends ArrayAdapter<String> {
		public ColorSpinnerAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
		}

		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Built with getView, so dropdown rows use the same simple item layout as the closed
			// spinner.
			View itemView = super.getView(position, convertView, parent);

			if (itemView instanceof TextView) {
				TextView textView = (TextView) itemView;

				textView.setTextColor(textColor);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView.setShadowLayer(1,1,1, Color.BLACK);
				itemView.setPadding( Math.round(5*density),Math.round(5*density),Math.round(5*density),Math.round(5*density));

				itemView.setBackgroundColor(bgndColor);

				return itemView;
			} 
			return itemView;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView = super.getView(position, convertView, parent);

			if (itemView instanceof TextView) {
				TextView textView = (TextView) itemView;

				textView.setTextColor(textColor);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView.setShadowLayer(1,1,1, Color.BLACK);
				itemView.setPadding( Math.round(5*density),Math.round(2*density),Math.round(5*density),0);

				return itemView;
			} 

			return itemView;
		}
	}	

}
