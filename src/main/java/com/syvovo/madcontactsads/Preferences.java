/*
 * Runs the configuration screen for one home-screen contacts widget, both when the widget is first
 * added and when it is reopened later. onCreate reads the widget id, then opens a preferences file
 * whose name ends in that id, alongside app-wide preferences. loadLayoutConfig uses the widget's
 * provider layout to fill parallel arrays that layoutPos indexes, and saveLayoutPrefs writes the
 * chosen entry back. Sub-screens open from click handlers, and the layout picker returns its
 * choice through onActivityResult. Confirming either completes first-time setup with RESULT_OK or
 * flags a redraw, and once setup is done, onDestroy broadcasts an update for this widget.
 */
package com.syvovo.madcontactsads;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import v3.ExternalLinks;

public class Preferences extends AppCompatActivity{

	/**
	 * Size codes that loadLayoutConfig stores in layoutSize; they also index the photoSize default
	 * table and the fallback layout array there, so the order 0 to 6 must stay fixed.
	 */
	final private int size4x1 = 0;
	final private int size4x2 = 1;
	final private int size4x3 = 2;
	final private int size4x4 = 3;
	final private int sizeResizable = 4;
	final private int size5x2 = 5;
	final private int size5x5 = 6;

	/**
	 * Filled by applyTheme and read by showDialog, so a dialog uses whatever colours applyTheme
	 * last set.
	 */
	private int bgndColor;
	private int borderColor;
	private int textColor;

	/**
	 * Static, so the last applyTheme call from any instance of this screen determines these
	 * values.
	 */
	static GradientDrawable backgroundDrawable;
	static int[] gradientColors;

	/**
	 * Stays 0 when no extras arrive; onCreate otherwise falls back to the "widgetId" extra, or to
	 * -1.
	 */
	private int widgetId = 0;
	private int sdkVersion;

	/**
	 * These parallel arrays, together with contactCounts, contactQuotas and scrollableFlags, are
	 * indexed by layoutPos and filled by loadLayoutConfig for the widget's size.
	 */
	private int[] layoutIds;
	private String[] layoutNames;
	private int[] insideLayoutIds;

	private TextView titleText;
	private TextView confirmButtonText;
	private TextView widgetLayoutText;
	private TextView colorsText;
	private TextView fullVersionText;
	private TextView fullVersionSmallText;
	private TextView contactScreenText;
	private TextView contactGroupText;

	/**
	 * Index into the per-size arrays; restored from "layoutPos" and replaced by the result code
	 * from the layout picker.
	 */
	private int layoutPos = 0;
	private int layoutSize;
	/**
	 * Indexed by the "photoSize" preference in saveLayoutPrefs to choose a scrollable layout, so
	 * that value must be 0 to 9.
	 */
	private final int[] layoutResIds = {R.layout.layoutscroll01, R.layout.layoutscroll02, R.layout.layoutscroll03,
			R.layout.layoutscroll04, R.layout.layoutscroll05, R.layout.layoutscroll06, R.layout.layoutscroll07,
			R.layout.layoutscroll08, R.layout.layoutscroll09, R.layout.layoutscroll10};
	private final String[] layoutSizeLabels = {"Layout Size 1", "Layout Size 2", "Layout Size 3", "Layout Size 4",
			"Layout Size 5", "Layout Size 6", "Layout Size 7", "Layout Size 8", "Layout Size 9", "Layout Size 10"};
	private int[] contactCounts = null;
	private int[] contactQuotas = null;
	private boolean[] scrollableFlags = null;

	/**
	 * Passed to the layout picker and matched as 101 in onActivityResult.
	 */
	private final int requestCode = 101;
	private int counter = 0;
	/**
	 * Panel colour computed in applyTheme: the background colour's RGB with an alpha taken from
	 * the transparency percentage.
	 */
	private int windowColor;


	private SharedPreferences widgetPrefs;
	private SharedPreferences appPrefs;
	/**
	 * Assigned in applyTheme, which onResume calls, and later re-enabled by
	 * onRequestPermissionsResult.
	 */
	private View mainLayout;
	/**
	 * The widget's colours as this screen opened, compared on confirm.
	 */
	private int currentBackgroundColor, currentBgndTransparency, currentBorderColor, currentTextColor;

	/**
	 * Builds and shows a themed dialog whose layout and button behaviour depend on the action
	 * string; the priorityApps argument is not read.
	 */
	private void showDialog(String message, String action, Map<String, ArrayList<String>> priorityApps) {

		final Preferences activity = this;
		final float scale = getResources().getDisplayMetrics().density;
		LayoutInflater inflater = getLayoutInflater();
		// Each action maps to a layout: addWidget and permission_contacts get yes/no, showSurvey
		// gets ok/cancel, surveyComplete and resizeInfo get ok, frequentUser gets its own layout,
		// and fullVersionInstalled gets the uninstall layout. Any other action yields null. Each
		// layout holds only some of the button ids below, which is why every lookup is
		// null-checked.
		final View dialogView = action.equals("addWidget") || action.equals("permission_contacts") ?
				LayoutInflater.from(this).inflate(R.layout.alertdiagyesno, null) :

				action.equals("showSurvey") ?
						LayoutInflater.from(this).inflate(R.layout.alertdiagokcancel, null) :

						action.equals("surveyComplete") || action.equals("resizeInfo") ?
								inflater.inflate(R.layout.alertdiagok,
										null) :
								action.equals("frequentUser") ?
										LayoutInflater.from(this).inflate(R.layout.alertdiagfrequentuser, null) :
										action.equals("fullVersionInstalled") ?
												LayoutInflater.from(this)
														.inflate(R.layout.alertdiaguninstall,
																(ViewGroup) getCurrentFocus()) :
												null;

		AlertDialog.Builder dialogBuilder;

		// Uses the same "bgndIsDark" flag, defaulting to true, that onCreate uses to pick the
		// activity theme, so the dialog matches the screen.
		if (widgetPrefs.getBoolean("bgndIsDark", true))
			dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatTheme);
		else
			dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatThemeLight);

		dialogBuilder.setView(dialogView);
		final AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		//Dim the background outside dialog
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(lp);

		View layoutAD = dialogView.findViewById(R.id.layoutAD);
		// Reuses the static gradient and the border colour from applyTheme, so the dialog looks
		// like the main panel; applyTheme must have run before this call.
		GradientDrawable bgndAD = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		bgndAD.setShape(GradientDrawable.RECTANGLE);
		// Converts dp to pixels: at density 2.0 the corner radius is 10 px and the stroke is
		// round(2.0) = 2 px.
		bgndAD.setCornerRadius(5 * scale);
		bgndAD.setStroke(Math.round(1 * scale), borderColor);
		layoutAD.setBackgroundDrawable(bgndAD);

		View adline1 = dialogView.findViewById(R.id.adline1);
		if (adline1 != null) adline1.setBackgroundColor(borderColor);
		View adline2 = dialogView.findViewById(R.id.adline2);
		if (adline2 != null) adline2.setBackgroundColor(borderColor);
		View adline3 = dialogView.findViewById(R.id.adline3);
		if (adline3 != null) adline3.setBackgroundColor(borderColor);

		final CheckedTextView cbNeverShowAgain = (CheckedTextView) dialogView.findViewById(R.id.cbNeverShowAgain);
		TextView textView;
		textView = (TextView) dialogView.findViewById(R.id.tvMessage);
		if (textView != null) {
			textView.setTextColor(textColor);
			textView.setText(message);
		}

		textView = (TextView) dialogView.findViewById(R.id.tvNo);
		if (textView != null) {
			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// No acts only for the two yes/no actions. It returns RESULT_CANCELED with the
					// widget id so that the widget being added is discarded, then closes the
					// screen.
					if (action.equals("addWidget") || action.equals("permission_contacts")) {
						Intent resultValue = new Intent();
						resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						setResult(RESULT_CANCELED, resultValue);
						finish();
					}
				}
			});
		}

		textView = (TextView) dialogView.findViewById(R.id.tvYes);
		if (textView != null) {
			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// For addWidget, Yes completes setup as the confirm button would. For the
					// permission prompt, it dismisses the dialog and requests again with request
					// code 0, which onRequestPermissionsResult handles.
					if (action.equals("addWidget"))
						onClickConfirm(view);
					else if (action.equals("permission_contacts")) {
						dialog.dismiss();
						ActivityCompat.requestPermissions(Preferences.this,
								new String[]{Manifest.permission.READ_CONTACTS}, 0);
					}
				}
			});
		}

		textView = (TextView) dialogView.findViewById(R.id.tvCancel);
		if (textView != null) {
			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();

					// The never-show-again choice is stored only for the full-version dialog;
					// onCreate skips that dialog once the flag is true.
					if (action.equals("fullVersionInstalled") && cbNeverShowAgain != null
							&& cbNeverShowAgain.isChecked())
						widgetPrefs.edit().putBoolean("fullVersionInstalledChecked", true).commit();
				}
			});
		}

		textView = (TextView) dialogView.findViewById(R.id.tvOk);
		if (textView != null) {
			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();

					// On first start with the resizable size, onClickConfirm leaves finishing to
					// this button, so the tip and finish() happen here.
					if (action.equals("resizeInfo")) {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_double_tap),
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
		}

		textView = (TextView) dialogView.findViewById(R.id.tvUninstall);
		if (textView != null) {
			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the system uninstall prompt for this app's own package.
					Uri packageUri = Uri.parse("package:com.syvovo.madcontactsads");
					Intent uninstallIntent =
							new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
					startActivity(uninstallIntent);
					finish();
				}
			});

			// The checkbox is in the same uninstall layout as tvUninstall. A CheckedTextView does
			// not flip its own state on click, so this listener toggles it.
			cbNeverShowAgain.setTextColor(textColor);
			cbNeverShowAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cbNeverShowAgain.setChecked(!cbNeverShowAgain.isChecked());
				}
			});
		}

		// btnRate is present only in the frequent-user layout. The other buttons in this block are
		// read from that same layout without null checks.
		textView = (Button) dialogView.findViewById(R.id.btnRate);
		if (textView != null) {

			// All buttons share one editor, and each commit() writes synchronously before the
			// activity finishes.
			final SharedPreferences.Editor editAppPrefs = appPrefs.edit();

			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// -1 takes "timesUsed" out of the greater-than-100 check in onClickConfirm and
					// onKeyDown. Every button here writes -1 except Maybe Later, which writes 0.
					editAppPrefs.putInt("timesUsed", -1).commit();
					ExternalLinks.openRatePage(view, activity);
					finish();
				}
			});

			textView = (Button) dialogView.findViewById(R.id.btnFacebook);
			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editAppPrefs.putInt("timesUsed", -1).commit();
					ExternalLinks.openFacebookPage(view, activity);
					finish();
				}
			});

			textView = (Button) dialogView.findViewById(R.id.btnMoreSyvoVo);
			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editAppPrefs.putInt("timesUsed", -1).commit();
					ExternalLinks.openMoreApps(view, activity);
					finish();
				}
			});

			textView = (Button) dialogView.findViewById(R.id.btnBuy);
			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editAppPrefs.putInt("timesUsed", -1).commit();
					ExternalLinks.openFullVersion(view, activity);
					finish();
				}
			});

			textView = (Button) dialogView.findViewById(R.id.btnNeverRemind);
			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editAppPrefs.putInt("timesUsed", -1).commit();
					finish();
				}
			});

			textView = (Button) dialogView.findViewById(R.id.btnMaybeLater);
			textView.setTextColor(textColor);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editAppPrefs.putInt("timesUsed", 0).commit();
					finish();
				}
			});
		}

	}

	/**
	 * The view must be a ViewGroup. Alpha changes for the whole group, but enabled changes only
	 * for its direct children, not for deeper descendants.
	 */
	private void setViewEnabled(boolean enabled, View view) {
		if (enabled) view.setAlpha(1.0f);
		else view.setAlpha(0.3f);
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			((ViewGroup) view).getChildAt(i).setEnabled(enabled);

	}

	/**
	 * The interstitial is stored in a static field on WidgetProvider4x1, so it loads only when
	 * that field is empty. onCreate calls this only after first-time setup.
	 */
	private void loadAds() {

		//Interstitial Ad
		if (WidgetProvider4x1.interstitialAd == null)
			WidgetProvider4x1.loadInterstitialAd(this);

		AdView adView = findViewById(R.id.adView);
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams adParams = (LinearLayout.LayoutParams) adView.getLayoutParams();
			float scale = getResources().getDisplayMetrics().density;
			// 50 dp converted to pixels, for example 150 px at density 3.0.
			adParams.height = Math.round(50 * scale); //convert dp->pixels
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

	}

	private void applyTheme() {

		final float scale = getResources().getDisplayMetrics().density;

		// Dims whatever is behind this dialog-style window by 40 percent.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4f;
		getWindow().setAttributes(lp);

		int bgndTrans;
		SharedPreferences cScreenPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", Context
				.MODE_PRIVATE);
		// The per-widget "CScreen" colours replace the fixed defaults only when the app-wide
		// "rewardColors" flag is set.
		if (cScreenPrefs.getBoolean("rewardColors", false)) {
			bgndColor = widgetPrefs.getInt("bgndColorCScreen", 0xff034173);
			borderColor = widgetPrefs.getInt("borderColorWithTransCScreen", 0x26ffffff);
			bgndTrans = widgetPrefs.getInt("bgndTransCScreen", 0);
		} else {
			bgndColor = 0xff034173;
			borderColor = 0x26ffffff;
			bgndTrans = 0;
		}

		// The transparency percentage becomes an alpha: 0 gives 255, 40 gives 153, and 100 gives
		// 0.
		gradientColors = buildGradientColors((int) Math.round((100 - bgndTrans) * 2.55));
		backgroundDrawable =
				new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);

		backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
		backgroundDrawable.setCornerRadius(5 * scale);
		backgroundDrawable.setStroke(Math.round(1 * scale), borderColor);

		float[] outerRadius = new float[]{5 * scale, 5 * scale, 5 * scale, 5 * scale, 5 * scale, 5 *
				scale, 5 * scale, 5 * scale};
		RoundRectShape rr = new RoundRectShape(outerRadius, null, null);
		ShapeDrawable shape = new ShapeDrawable(rr);
		shape.getPaint().setColor(0x60000000);
		// The first layer is a translucent black shadow and the second is the gradient panel.
		// Their insets are applied next.
		LayerDrawable layerDrawable = new LayerDrawable(new
				Drawable[]{shape, backgroundDrawable});

		// The shadow is inset 1 dp from the top and left, and the panel 3 dp from the right and 4
		// dp from the bottom, so the shadow shows along the bottom-right edges.
		layerDrawable.setLayerInset(0, Math.round(1 * scale), Math.round(1 * scale), 0, 0);
		layerDrawable.setLayerInset(1, 0, 0, Math.round(3 * scale), Math.round(4 * scale));

		mainLayout = findViewById(R.id.layoutMain);
		mainLayout.setBackgroundDrawable(layerDrawable);

		// Reads the stored CScreen values directly, without checking "rewardColors", so the
		// section panels follow the preferences even when the main gradient uses the defaults.
		bgndTrans = widgetPrefs.getInt("bgndTransCScreen", 0);
		// Takes the alpha from the transparency and the RGB from the colour: transparency 20 gives
		// alpha round(204) = 0xCC, so the default colour becomes 0xCC034173.
		windowColor = ((int) Math.round((100 - bgndTrans) * 2.55) << 24 | widgetPrefs
				.getInt("bgndColorCScreen", 0xff034173) & 0x00FFFFFF);
		findViewById(R.id.line1).setBackgroundColor(borderColor);
		findViewById(R.id.flWidgetLayout).setBackgroundColor(windowColor);
		findViewById(R.id.flColors).setBackgroundColor(windowColor);
		findViewById(R.id.flFullVersion).setBackgroundColor(windowColor);
		findViewById(R.id.flContactScreen).setBackgroundColor(windowColor);
		findViewById(R.id.flContactGroup).setBackgroundColor(windowColor);
		findViewById(R.id.flBackup).setBackgroundColor(windowColor);

		//Get text color
		textColor = widgetPrefs.getInt("textColorCScreen", 0xffffffff);
		titleText.setTextColor(textColor);
		confirmButtonText.setTextColor(textColor);
		widgetLayoutText.setTextColor(textColor);
		colorsText.setTextColor(textColor);
		fullVersionText.setTextColor(textColor);
		fullVersionSmallText.setTextColor(textColor);
		contactScreenText.setTextColor(textColor);
		contactGroupText.setTextColor(textColor);
		((TextView) findViewById(R.id.tvBackup)).setTextColor(textColor);

	}

	//Build a lighter, the original and a darker shade of the background color with the given alpha
	private int[] buildGradientColors(int alpha) {

		// The original alpha is kept for the HSV conversions and then replaced by the alpha
		// argument in the results.
		int alphaBgnd = Color.alpha(bgndColor);
		float[] hsv = new float[3];
		Color.colorToHSV(bgndColor, hsv);
		int red = Color.red(bgndColor);
		int green = Color.green(bgndColor);
		int blue = Color.blue(bgndColor);
		// Weighted perceived brightness from 0 to 255. For the default 0xff034173 (r 3, g 65, b
		// 115) it is sqrt(2.2 + 2919.5 + 899.3), about 61.
		int brightness = (int) Math.sqrt(red * red * 0.241 + green * green * 0.691 + blue * blue * 0.068);
		int darkerColor;
		int lighterColor;
		float value = hsv[2];

		// Colours at brightness 35 or above get a larger step. For the default colour, the HSV
		// value 115/255 ≈ 0.451 becomes 0.401 for the darker shade and 0.476 for the lighter one.
		if (brightness >= 35) {
			hsv[2] = (float) (value - 0.05);
			darkerColor = Color.HSVToColor(alphaBgnd, hsv);
			hsv[2] = (float) (value + 0.025);
			lighterColor = Color.HSVToColor(alphaBgnd, hsv);
		} else {
			hsv[2] = (float) (value - 0.01);
			darkerColor = Color.HSVToColor(alphaBgnd, hsv);
			hsv[2] = (float) (value + 0.02);
			lighterColor = Color.HSVToColor(alphaBgnd, hsv);
		}

		// The order is lighter, base, darker, so a LEFT_RIGHT gradient runs from light on the left
		// to dark on the right.
		int[] resultArray = new int[3];
		resultArray[0] = lighterColor & 0x00FFFFFF | alpha << 24;
		resultArray[1] = bgndColor & 0x00FFFFFF | alpha << 24;
		resultArray[2] = darkerColor & 0x00FFFFFF | alpha << 24;

		return resultArray;
	}

	/**
	 * Writes the layout at layoutPos into the widget's preferences. When resetContactCounters is
	 * set, it also resets the contact totals to that layout's count.
	 */
	private void saveLayoutPrefs(boolean resetContactCounters) {

		SharedPreferences.Editor editor = widgetPrefs.edit();
		// Resets any scaling, so a newly chosen layout starts at its natural size.
		editor.putFloat("sizeMultiplier", 1.0f);
		editor.putInt("layoutPos", layoutPos);
		editor.putInt("layoutSize", layoutSize);
		editor.putInt("bigContactsQuant", contactQuotas[layoutPos]);
		editor.putBoolean("isScrollable", scrollableFlags[layoutPos]);

		// "layoutId" is stored as a position in WidgetProvider4x1.layoutIds, not as a resource id;
		// indexOf returns -1 if the resource is not found there.
		ArrayList a = new ArrayList<>(Arrays.asList(WidgetProvider4x1.layoutIds));

		if (scrollableFlags[layoutPos]) {
			// Scrollable layouts are chosen by photo size rather than by layoutIds; this read
			// defaults to 5 when "photoSize" is absent.
			editor.putInt("layoutId", a.indexOf(layoutResIds[widgetPrefs.getInt("photoSize", 5)]));

			// If default preferences, assign total contacts the real number for layout size
			if (resetContactCounters && (widgetPrefs.getInt("totalContacts", -1) == -1 || widgetPrefs.getInt(
					"totalContacts", -1) < contactCounts[layoutPos])) {
				editor.putInt("totalContacts", contactCounts[layoutPos]);
				editor.putInt("defTotalContacts", contactCounts[layoutPos]);
			}
		} else {
			// delete the widget's contact file
			File file = new File(getFilesDir(), String.valueOf(widgetId));
			file.delete();
			// "namesInside" selects the variant of the same grid that has the names inside.
			if (widgetPrefs.getBoolean("namesInside", false))
				editor.putInt("layoutId", a.indexOf(insideLayoutIds[layoutPos]));
			else
				editor.putInt("layoutId", a.indexOf(layoutIds[layoutPos]));
			// Unlike the scrollable branch, a grid layout overwrites the total unconditionally
			// when resetting.
			if (resetContactCounters)
				editor.putInt("totalContacts", contactCounts[layoutPos]);
		}

		editor.commit();

	}

	private void bindTextViews() {
		titleText = (TextView) findViewById(R.id.tvTitle);
		confirmButtonText = (TextView) findViewById(R.id.tvConfirmBtn);
		widgetLayoutText = (TextView) findViewById(R.id.tvWidgetLayout);
		colorsText = (TextView) findViewById(R.id.tvColors);
		fullVersionText = (TextView) findViewById(R.id.tvFullVersion);
		fullVersionSmallText = (TextView) findViewById(R.id.tvFullVersionSmall);
		contactScreenText = (TextView) findViewById(R.id.tvContactScreen);
		contactGroupText = (TextView) findViewById(R.id.tvContactGroup);
	}

	//Receive the new layout data
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 101 && resultCode != RESULT_OK) {
			boolean resetContactCounters = false;
			// Counters are reset only when the position actually changed, so re-picking the
			// current layout keeps the user's totals.
			if (this.layoutPos != resultCode) resetContactCounters = true;
			this.layoutPos = resultCode;
			saveLayoutPrefs(resetContactCounters);
		}

	}

	/**
	 * This and the other opener handlers launch a sub-screen with the widget id, scaling the
	 * animation up from the tapped view.
	 */
	public void onClickBackup(View view) {
		Intent intent = new Intent(this, PrefsBackup.class);
		intent.putExtra("widgetId", widgetId);
		ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
				view.getWidth(), view.getHeight());
		startActivity(intent, options.toBundle());
	}

	public void onClickColors(View view) {
		Intent intent = new Intent(this, PrefColors.class);
		intent.putExtra("widgetId", widgetId);
		ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
				view.getWidth(), view.getHeight());
		startActivity(intent, options.toBundle());
	}

	//Save the values and update the widget
	public void onClickConfirm(View view) {

		int i, randomNumber, previousNumber;
		SharedPreferences.Editor prefEditor = widgetPrefs.edit();

		//Save the required preferences at the first start mode
		if (widgetPrefs.getBoolean("firstStart", true)) {

			//Update the home screen widget
			AppWidgetManager appWidgetManager =
					AppWidgetManager.getInstance(getBaseContext());
			// Pushes the chosen layout to the widget before returning RESULT_OK, so the launcher
			// places a widget that already shows that layout.
			RemoteViews views = new RemoteViews(getBaseContext().getPackageName(),
					layoutIds[layoutPos]);
			appWidgetManager.updateAppWidget(widgetId, views);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
			prefEditor.putBoolean("firstStart", false);

			// Default values are seeded only when no backup was restored, so restored pictures are
			// not overwritten.
			if (!widgetPrefs.getBoolean("backupRestored", false)) {

				//Mark the conversions as done
				prefEditor.putBoolean("conversion2Done", true);
				prefEditor.putBoolean("conversion3Done", true);
				prefEditor.putBoolean("conversion4Done", true);
				previousNumber = -1;

				//Set the default pictures
				for (i = 0; i < 500; i++) {
					randomNumber = new Random().nextInt(6);
					while (randomNumber == previousNumber)
						randomNumber = new Random().nextInt(6);
					prefEditor.putInt(i + "PicId", randomNumber);
					previousNumber = randomNumber;
				}

			}

			prefEditor.commit();

			// 4 is sizeResizable. In that case, the resize dialog's Ok button shows the tip and
			// finishes the screen.
			if (layoutSize == 4) {

				appPrefs.edit();
				showDialog(getResources().getString(R.string.resizeInfo), "resizeInfo", null);
			} else {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_double_tap),
						Toast.LENGTH_LONG).show();
				finish();
			}
		//Confirm the new preferences
		} else {

			// Compares current preferences with the snapshot taken in onCreate; any colour change
			// sets the static redraw flag on WidgetProvider4x1.
			if (currentBackgroundColor != widgetPrefs.getInt("backgroundColorPref", 0xffffffff)
					|| currentBgndTransparency != widgetPrefs.getInt("bgndTransparencyPref", 0xffffffff)
					|| currentBorderColor != widgetPrefs.getInt("borderColorPref", 0xffffffff)
					|| currentTextColor != widgetPrefs.getInt("textColorPref",
					0xffffffff)) {
				//Flag the widgets for redraw
				WidgetProvider4x1.redraw = true;
			}

			// Above 100 uses, the frequent-user dialog takes over, and its buttons finish the
			// screen.
			if (appPrefs.getInt("timesUsed", 0) > 100) {
				showDialog(getResources().getString(R.string.alertdiag_frequent_user), "frequentUser", null);

			} else {

				// nextInt(10) returns 0 to 9, so the tip appears on about one confirm in ten.
				if (4 == new Random().nextInt(10))
					Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_double_tap),
							Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	public void onClickContactGroup(View view) {
		Intent intent = new Intent(this, PrefContacts.class);
		intent.putExtra("widgetId", widgetId);
		ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
				view.getWidth(), view.getHeight());
		startActivity(intent, options.toBundle());
	}

	public void onClickContactScreen(View view) {
		Intent intent = new Intent(this, PrefContactLayout.class);
		intent.putExtra("widgetId", widgetId);
		ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
				view.getWidth(), view.getHeight());
		startActivity(intent, options.toBundle());
	}

	public void onClickInfo(View view) {
		Intent intent = new Intent(this, Info.class);
		intent.putExtra("widgetId", widgetId);
		ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
				view.getWidth(), view.getHeight());
		startActivity(intent, options.toBundle());
	}

	/**
	 * Passes layoutSize so the picker can offer the right choices. It starts for a result with
	 * request code 101, which onActivityResult handles.
	 */
	public void onClickWLayout(View view) {
		Intent intent = new Intent(getBaseContext(), PrefWidgetLayout.class);
		intent.putExtra("widgetId", widgetId);
		intent.putExtra("layoutSize", layoutSize);
		ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
				view.getWidth(), view.getHeight());
		ActivityCompat.startActivityForResult(this, intent, requestCode, options.toBundle());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		SharedPreferences.Editor editor;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing "fromContactClick" reads as false, so the slide-up animation plays unless
			// the caller set the flag.
			if (!extras.getBoolean("fromContactClick"))
				overridePendingTransition(R.anim.slide_up, 0);
			// The launcher passes EXTRA_APPWIDGET_ID during setup; the other openers use the
			// "widgetId" extra.
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (widgetId == 0) widgetId = extras.getInt("widgetId", -1);
		}

		// The file name ends in the widget id, so each widget keeps its own settings.
		widgetPrefs = getSharedPreferences("com.example.maddial.preferences" +
				widgetId, Context.MODE_PRIVATE);
		appPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", Context
				.MODE_PRIVATE);
		// Snapshot used later by onClickConfirm to detect colour changes.
		currentBackgroundColor = widgetPrefs.getInt("backgroundColorPref", 0xffffffff);
		currentBgndTransparency = widgetPrefs.getInt("bgndTransparencyPref", 0xffffffff);
		currentBorderColor = widgetPrefs.getInt("borderColorPref", 0xffffffff);
		currentTextColor = widgetPrefs.getInt("textColorPref", 0xffffffff);

		//Set theme for preferences activity (dialog)
		if (!widgetPrefs.getBoolean("bgndIsDark", true))
			super.setTheme(R.style.AppCompatThemeLight);

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		sdkVersion = Build.VERSION.SDK_INT;

		//Load the layouts according to layout size
		loadLayoutConfig();

		setContentView(R.layout.prefs); //Load the view
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		// On first start, messenger integrations are enabled for the apps that are installed, and
		// no ads load.
		if (widgetPrefs.getBoolean("firstStart", true)) {
			editor = widgetPrefs.edit();
			if (isWhatsappInstalled())
				editor.putBoolean("whatsappEnabled", true).commit();
			if (isViberInstalled())
				editor.putBoolean("viberEnabled", true).commit();
			if (isSkypeInstalled())
				editor.putBoolean("skypeEnabled", true).commit();
			if (isTelegramInstalled())
				editor.putBoolean("telegramEnabled", true).commit();
		} else {
			loadAds();
		}

		bindTextViews();

		// Check permission to read contacts
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

			setViewEnabled(false, findViewById(R.id.layoutMain));

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);

		}

		else if (isFullVersionInstalled() && !widgetPrefs.getBoolean("fullVersionInstalledChecked", false)) {
			// applyTheme runs before showDialog because the dialog reads the gradient, border and
			// text colours it sets.
			applyTheme();
			showDialog(getResources().getString(R.string.full_version_installed), "fullVersionInstalled", null);
		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Only after setup: during setup, onClickConfirm updates the widget directly. Passing
		// false limits the broadcast to this widget.
		if (!widgetPrefs.getBoolean("firstStart", true)) {
			updateWidgets(false);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is handled like the confirm flow: during setup, it asks whether to remove the
		// widget; afterwards, it may show the frequent-user dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (widgetPrefs.getBoolean("firstStart", true)) {
				String message = getResources().getString(R.string.message_remove_widget);
				showDialog(message, "addWidget", null);
			} else {
				if (appPrefs.getInt("timesUsed", 0) > 100) {
					showDialog(getResources().getString(R.string.alertdiag_frequent_user),
							"frequentUser", null);
				} else {
					finish();
				}
			}
			// Handled here, so the base class does not finish the screen behind the dialog.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 0) {
			// An empty result array, as from an interrupted request, is treated as a denial and
			// shows the prompt whose Yes asks again.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setViewEnabled(true, mainLayout);
			}
			else {
				showDialog(getResources().getString(R.string.permissions_contacts), "permission_contacts", null);
			}
		}

	}

	@Override
	public void onResume() {

		// Re-reads the colour preferences whenever the screen returns to the front, for example
		// after a sub-screen closes.
		super.onResume();

		applyTheme();

	}

	/**
	 * getPackageInfo throws when the package is absent, and the catch turns any failure into
	 * false; the four checks below work the same way.
	 */
	private boolean isFullVersionInstalled() {

		try {
			getPackageManager().getPackageInfo
					("com.syvovo.madcontacts", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	private boolean isSkypeInstalled() {

		try {
			getPackageManager().getPackageInfo("com.skype.raider",
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	private boolean isTelegramInstalled() {

		try {
			getPackageManager().getPackageInfo("org.telegram.messenger",
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	private boolean isViberInstalled() {

		try {
			getPackageManager().getPackageInfo("com.viber.voip",
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	private boolean isWhatsappInstalled() {

		try {
			getPackageManager().getPackageInfo("com.whatsapp",
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public void onClickFullVersion(View view) {

		ExternalLinks.openFullVersion(view, this);
		return;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	/**
	 * With allWidgets false, only this widget is refreshed. Otherwise, the ids of five provider
	 * classes are joined in a fixed order.
	 */
	private void updateWidgets(boolean allWidgets) {

		int[] allWidgetIds;
		AppWidgetManager appWidgetManager =
				AppWidgetManager.getInstance(getBaseContext());
		if (!allWidgets) allWidgetIds = new int[]{widgetId};
		else {
			int[] allWidgetIds4x1 = appWidgetManager.getAppWidgetIds(new ComponentName
					(getApplication(), WidgetProvider4x1.class));
			int[] allWidgetIds4x2 = appWidgetManager.getAppWidgetIds(new ComponentName
					(getApplication(), WidgetProvider4x2.class));
			int[] allWidgetIds4x3 = appWidgetManager.getAppWidgetIds(new ComponentName
					(getApplication(), WidgetProvider4x3.class));
			int[] allWidgetIds4x4 = appWidgetManager.getAppWidgetIds(new ComponentName
					(getApplication(), WidgetProvider4x4.class));
			int[] allWidgetIdsResizable = appWidgetManager.getAppWidgetIds(new ComponentName
					(getApplication(), WidgetProviderResizable.class));
			// Each copy starts where the previous ones end: lengths 2, 0, 1, 3 and 1 give a
			// 7-entry array with offsets 0, 2, 2, 3 and 6.
			allWidgetIds = new
					int[allWidgetIds4x1.length + allWidgetIds4x2.length + allWidgetIds4x3.length + allWidgetIds4x4
					.length + allWidgetIdsResizable.length];
			System.arraycopy(allWidgetIds4x1, 0, allWidgetIds, 0, allWidgetIds4x1.length);
			System.arraycopy(allWidgetIds4x2, 0, allWidgetIds, allWidgetIds4x1.length,
					allWidgetIds4x2.length);
			System.arraycopy(allWidgetIds4x3, 0, allWidgetIds, allWidgetIds4x1.length +
							allWidgetIds4x2.length,
					allWidgetIds4x3.length);
			System.arraycopy(allWidgetIds4x4, 0, allWidgetIds, allWidgetIds4x1.length +
							allWidgetIds4x2.length +
							allWidgetIds4x3.length,
					allWidgetIds4x4.length);
			System.arraycopy(allWidgetIdsResizable, 0, allWidgetIds, allWidgetIds4x1.length +
							allWidgetIds4x2.length +
							allWidgetIds4x3.length +
							allWidgetIds4x4.length,
					allWidgetIdsResizable.length);
		}

		// The broadcast is addressed to WidgetProvider4x1 and carries the ids under the custom
		// "widget_ids" key, for every widget class.
		Intent updateIntent = new Intent(getBaseContext(), WidgetProvider4x1.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updateIntent.putExtra("widget_ids", allWidgetIds);
		sendBroadcast(updateIntent);

	}

	public void loadLayoutConfig() {

		int layId;
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getBaseContext());
		// Retries with the application context if the first lookup finds no provider info.
		AppWidgetProviderInfo widgetProviderInfo = appWidgetManager.getAppWidgetInfo(widgetId);
		if (widgetProviderInfo == null) {
			AppWidgetManager appWidgetManagerX = AppWidgetManager
					.getInstance(getApplicationContext());
			widgetProviderInfo = appWidgetManagerX.getAppWidgetInfo(widgetId);
		}
		// A null provider info throws here. The fallback then maps the stored layoutSize (0 to 6)
		// to the same layouts the switch below turns back into size4x1 to size5x5.
		try {
			layId = widgetProviderInfo.initialLayout;
		} catch (Exception e) {
			int layoutSize = widgetPrefs.getInt("layoutSize", 0);
			int[] layouts = new int[]{
					R.layout.layoutscroll03,
					R.layout.layout4x2c5,
					R.layout.layout4x3c6,
					R.layout.layout4x4c10,
					R.layout.layoutscroll02,
					R.layout.layout5x2c9,
					R.layout.layout5x5c12};
			layId = layouts[layoutSize];
		}

		// Each case sets the size code and fills the parallel arrays. In every case, entry 0 is a
		// scrollable layout with quota 0.
		switch (layId) {

			case R.layout.layout4x4c10:

				layoutSize = size4x4;
				layoutIds = new int[]{R.layout.layoutscroll06, R.layout.layout4x4c10, R.layout.layout4x4c13};
				insideLayoutIds = new int[]{
						R.layout.layoutscroll06,
						R.layout.layoutinside4x4c10,
						R.layout.layoutinside4x4c13};
				contactCounts = new int[]{40, 10, 13};
				contactQuotas = new int[]{0, 2, 1};
				layoutNames = new String[]{"Layout Size 6", "Layout 4x4C10", "Layout 4x4C13"};
				scrollableFlags = new boolean[]{true, false, false};

				break;

			case R.layout.layout4x3c6:

				layoutSize = size4x3;
				layoutIds = new int[]{R.layout.layoutscroll06, R.layout.layout4x3c6, R.layout.layout4x3c9};
				insideLayoutIds = new int[]{
						R.layout.layoutscroll06,
						R.layout.layoutinside4x3c6,
						R.layout.layoutinside4x3c9};
				layoutNames = new String[]{"Layout Size 6", "Layout 4x3C6", "Layout 4x3C9"};
				contactCounts = new int[]{40, 6, 9};
				contactQuotas = new int[]{0, 2, 1};
				scrollableFlags = new boolean[]{true, false, false};

				break;

			case R.layout.layout4x2c5:

				layoutSize = size4x2;
				layoutIds = new int[]{R.layout.layoutscroll06, R.layout.layout4x2c5};
				insideLayoutIds = new int[]{
						R.layout.layoutscroll06,
						R.layout.layoutinside4x2c5};
				layoutNames = new String[]{"Layout Size 5", "Layout 4x2C5"};
				contactCounts = new int[]{20, 5};
				contactQuotas = new int[]{0, 1};
				scrollableFlags = new boolean[]{true, false};

				break;

			case R.layout.layoutscroll03:

				layoutSize = size4x1;
				layoutIds = new int[]{R.layout.layoutscroll03};
				insideLayoutIds = new int[]{R.layout.layoutscroll03};
				layoutNames = new String[]{"Layout Size 3"};
				contactCounts = new int[]{30};
				contactQuotas = new int[]{0};
				scrollableFlags = new boolean[]{true};

				break;

			// insideLayoutIds is not set here; it is read only for non-scrollable entries, and
			// this case has none.
			case R.layout.layoutscroll02:

				layoutSize = sizeResizable;
				layoutIds = new int[]{R.layout.layoutscroll02};
				layoutNames = new String[]{"Layout Size 2"};
				contactCounts = new int[]{30};
				contactQuotas = new int[]{0};
				scrollableFlags = new boolean[]{true};

				break;

			case R.layout.layout5x2c9:

				layoutSize = size5x2;
				layoutIds = new int[]{R.layout.layoutscroll06, R.layout.layout5x2c9};
				insideLayoutIds = new int[]{
						R.layout.layoutscroll06,
						R.layout.layoutinside5x2c9};
				layoutNames = new String[]{"Layout Size 5", "Layout 5x2C9"};
				contactCounts = new int[]{20, 9};
				contactQuotas = new int[]{0, 1};
				scrollableFlags = new boolean[]{true, false};

				break;

			case R.layout.layout5x5c12:

				layoutSize = size5x5;
				layoutIds = new int[]{
						R.layout.layoutscroll06,
						R.layout.layout5x5c12,
						R.layout.layout5x5c17,
						R.layout.layout5x5c20};
				insideLayoutIds = new int[]{
						R.layout.layoutscroll06,
						R.layout.layoutinside5x5c12,
						R.layout.layoutinside5x5c17,
						R.layout.layoutinside5x5c20};
				layoutNames = new String[]{"Layout Size 6", "Layout 5x5C12", "Layout5x5C17", "Layout5x5C20"};
				contactCounts = new int[]{60, 12, 17, 20};
				contactQuotas = new int[]{0, 2, 1, 4};
				scrollableFlags = new boolean[]{true, false, false, false};

				break;

		}

		// Restores the saved position, or 0, which is always the scrollable entry.
		layoutPos = widgetPrefs.getInt("layoutPos", 0);
		SharedPreferences.Editor editor = widgetPrefs.edit();
		// A default is applied only when "photoSize" is unset. It is indexed by size code: 4x1
		// gives 2, 4x2 gives 4, 4x3 and 4x4 give 5, resizable gives 1, 5x2 gives 4, and 5x5 gives
		// 5.
		if (widgetPrefs.getInt("photoSize", -1) == -1) {
			editor.putInt("photoSize",
					new int[]{2, 4, 5, 5, 1, 4, 5}[layoutSize]).commit();
		}
		// On first start, the defaults are saved immediately, so the widget has a layout even
		// before the user confirms.
		if (widgetPrefs.getBoolean("firstStart", true))
			saveLayoutPrefs(true);
	}

}
