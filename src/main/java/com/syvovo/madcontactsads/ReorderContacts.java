/*
 * Hosts a dialog-styled screen for editing one widget's contact list. It reads that widget's
 * colors and contact count from the widget's own preferences file, creates a data-provider
 * fragment and a list fragment, and routes user actions to them. Changing the count field or
 * seekbar resizes the adapter. Clicking an empty slot launches ContactClick, and the chosen
 * contact comes back through a preference key in onActivityResult. Other clicks mark rows for the
 * trash. Edits only set contactsChanged; nothing is stored until the user accepts the save dialog,
 * which writes the count, saves the adapter and asks the widget to redraw.
 */
package com.syvovo.madcontactsads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import common.ReorderableAdapter;
import dataprovider.DataProviderFragment;

/**
 * Implements ReorderFragment.ItemClickCallback so the list fragment reports row taps here. In the
 * mode started with fromMoreContacts, the count and trash controls are hidden and row taps are
 * ignored. The deprecation suppression covers calls such as setBackgroundDrawable and
 * getDefaultDisplay.
 */
@SuppressWarnings("deprecation")
public class ReorderContacts extends AppCompatActivity implements ReorderFragment.ItemClickCallback {

	private SharedPreferences prefs;

	private ImageView trashButton;
	/**
	 * These stay unset when fromMoreContacts is true, because applyThemeColors only looks them up
	 * in the other mode.
	 */
	private CheckedTextView switchModeBox, removeDeletedBox;
	/**
	 * Number of rows currently marked for the trash. The trash button is enabled exactly while
	 * this is above zero, and it is reset to 0 after a delete.
	 */
	private int selectedCount = 0;
	private View layoutMain;
	/**
	 * Three ARGB colors from computeGradientColors, reused for the confirm dialog background; null
	 * until applyThemeColors has run.
	 */
	private int[] gradientColors;
	private int borderColor;
	private int textColor;
	private float density;
	/**
	 * Row index of the empty slot whose contact picker is open, read back in onActivityResult to
	 * place the chosen contact.
	 */
	private int clickedPosition;
	/**
	 * These static fields copy the launch extras, so they are shared by every instance. groupId is
	 * only refreshed when fromMoreContacts is true; otherwise it keeps its earlier value, which
	 * starts at -1.
	 */
	static int widgetId = -1;
	static boolean fromPrefContacts;
	static int groupId = -1;
	static boolean fromMoreContacts;

	/**
	 * Set by count field, seekbar and trash changes; reset whenever confirm or back is handled, so
	 * a second back press just finishes.
	 */
	static boolean contactsChanged;

	private final int limit = 100, maxContacts = 500;
	/**
	 * Maps seekbar progress to a contact count: progress p selects progressValues[p], giving 61
	 * entries from 1 to 100. The reverse mapping used below is round(count * 0.61); for example,
	 * count 12 gives round(7.32) = 7, and progressValues[7] is 12.
	 */
	private final int[] progressValues = new int[] { 1, 2, 4, 5, 6, 8,
			10, 12, 14, 15, 16, 18, 20, 22, 24, 25, 26, 28, 30, 32, 34, 35, 36,
			38, 40, 42, 44, 45, 46, 48, 50, 52, 54, 55, 56, 58, 60, 62, 64, 65,
			66, 68, 70, 72, 74, 75, 76, 78, 80, 82, 84, 85, 86, 88, 90, 92, 94,
			95, 96, 98, 100 };
	/**
	 * Count as loaded from preferences when the screen opened. The save step uses it to find the
	 * last slot of the previously saved list.
	 */
	private static int lastSavedCount;
	/**
	 * Count being edited; it is only written to preferences on save.
	 */
	private int contactCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		widgetId = extras.getInt("widgetId", -1);
		fromPrefContacts = extras.getBoolean("fromPrefContacts", false);
		fromMoreContacts = extras.getBoolean("fromMoreContacts", false);
		if (fromMoreContacts)
			groupId = extras.getInt("groupID", -1);
		// Each widget has its own preferences file, named by appending widgetId, so every setting
		// read below belongs to the widget that launched this screen.
		prefs = getSharedPreferences("com.example.maddial.preferences"
				+ widgetId, Context.MODE_PRIVATE);
		boolean bgndIsDark = prefs.getBoolean("bgndIsDark", true);
		// The theme is set before super.onCreate so the light theme applies to all views created
		// afterwards.
		if (!bgndIsDark)
			this.setTheme(R.style.AppCompatThemeLight);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes later in this
		// method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = this.findViewById(android.R.id.content);
		// If the content view already exists, it fades in over 400 ms.
		if (v != null) {
			AnimationSet animation = new AnimationSet(true);
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(400);
			animation.addAnimation(alpha);
			v.setAnimation(animation);
		}
		// set dialog
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = getResources().getDisplayMetrics().density;
		// Dialog width is the smaller of 500 dp and 95% of the screen width. For example, at
		// density 2 on a 1080-pixel-wide screen, min(1000, 1026) gives 1000 px.
		int width = (int) Math.round(Math.min(500 * density,
				metrics.widthPixels * 0.95));
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Height wraps the content, and the screen behind the dialog is dimmed to 0.4.
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = width;
		params.dimAmount = 0.4f;
		this.setContentView(R.layout.reordercontacts);

		getWindow().getDecorView().clearFocus();

		// Runs after setContentView because it looks up views in the inflated layout.
		this.applyThemeColors();

		this.setupFragments(savedInstanceState);

		AdView adView = (AdView) this.findViewById(R.id.adView);
		if (adView != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// set adHeight
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) adView
					.getLayoutParams();
			// Ad height is fixed at 50 dp converted to pixels, for example 100 px at density 2.
			params2.height = Math.round(50.0f
					* getResources().getDisplayMetrics().density);
			adView.setVisibility(View.VISIBLE);
		}
	}

	private void applyThemeColors() {
		int bgndColor = prefs.getInt("bgndColorCScreen", 0xFF034173);
		// The stored transparency is a percentage, turned here into an alpha from 0 to 255. For
		// example, 20% gives round(80 * 2.55) = 204, and the default 0% gives 255.
		int bgndTrans = (int) Math
				.round((100 - prefs.getInt("bgndTransCScreen", 0)) * 2.55);
		gradientColors = this.computeGradientColors(bgndColor, bgndTrans);
		borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
		textColor = prefs.getInt("textColorCScreen", 0xFFFFFFFF);

		GradientDrawable backgr = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		backgr.setShape(GradientDrawable.RECTANGLE);
		backgr.setCornerRadius(5.0f * density);
		backgr.setStroke(Math.round(1 * density), borderColor);

		// ShapeDrawable for dropShadow
		float[] outerRadii = new float[] { 5.0f * density, 5.0f * density,
				5.0f * density, 5.0f * density, 5.0f * density,
				5.0f * density, 5.0f * density, 5.0f * density };
		RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
		ShapeDrawable dropshadow = new ShapeDrawable(rr);
		dropshadow.getPaint().setColor(0x60000000);

		Drawable[] twoDrawables = { dropshadow, backgr };
		LayerDrawable backLayer = new LayerDrawable(twoDrawables);
		// The shadow layer is inset 1 dp from the top and left, and the background 3 dp from the
		// right and 4 dp from the bottom, so the shadow shows along the right and bottom edges.
		backLayer.setLayerInset(0, Math.round(density),
				Math.round(density), 0, 0);
		backLayer.setLayerInset(1, 0, 0, Math.round(3 * density),
				Math.round(4 * density));
		layoutMain = findViewById(R.id.layoutMain);
		layoutMain.setBackgroundDrawable(backLayer);

		((TextView) findViewById(R.id.tvTitle)).setTextColor(textColor);
		((TextView) findViewById(R.id.tvDragDrop)).setTextColor(textColor);

		// background color for the trash button frame
		int color = (bgndTrans << 24) | (bgndColor & 0x00FFFFFF);
		// In the fromMoreContacts mode both option rows are hidden, and the checkboxes, trash
		// button and count controls are never set up.
		if (fromMoreContacts) {
			findViewById(R.id.llOptions).setVisibility(View.GONE);
			findViewById(R.id.rlOptions).setVisibility(View.GONE);
		} else {
			switchModeBox = (CheckedTextView) findViewById(R.id.cbSwitchMode);
			switchModeBox.setTextColor(textColor);
			removeDeletedBox = (CheckedTextView) findViewById(R.id.cbRemoveDeletedSpots);
			removeDeletedBox.setTextColor(textColor);
			// Removing emptied spots is on by default each time the screen opens.
			removeDeletedBox.setChecked(true);
			findViewById(R.id.flTrashBtn).setBackgroundColor(color);
			trashButton = (ImageView) findViewById(R.id.trashBtn);
			// The trash button starts disabled because no row is selected yet.
			setTrashEnabled(false);
			this.setupContactQuant();
		}
	}

	private void setupContactQuant() {
		// Defaults to 12 when the widget has no stored count.
		contactCount = prefs.getInt("totalContacts", 12);
		lastSavedCount = contactCount;

		((TextView) findViewById(R.id.tvContactQuant)).setTextColor(textColor);

		final EditText quantEdit = (EditText) findViewById(R.id.etContactQuantProgress);
		final SeekBar contactQuantBar = (SeekBar) findViewById(R.id.sbContactQuant);

		quantEdit.setTextColor(textColor);
		quantEdit.setText(String.valueOf(prefs.getInt("totalContacts", 12)));
		// The Done key only clears focus and hides the keyboard; the focus listener below then
		// applies the value. Returning false lets default editor handling continue.
		quantEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					quantEdit.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		quantEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The typed count is applied when the field loses focus. An empty value or 0
				// becomes 1. A changed value resizes the adapter, moves the seekbar and refreshes
				// the list. A parse failure is ignored and the old count stays.
				if (!hasFocus) {
					try {
						String input = quantEdit.getText().toString();
						if (input.equals("") || input.equals("0"))
							input = "1";
						if (contactCount != Integer.valueOf(input)) {
							contactsChanged = true;
							contactCount = Integer.valueOf(input);
							contactQuantBar.setProgress(Math
									.round(contactCount * 0.61f)); // 61: only 1-100 possible limit!!
							getContactData().setItemCount(contactCount);
							((ReorderFragment) getSupportFragmentManager()
									.findFragmentByTag("list view"))
									.notifyDataChanged();
						}
					} catch (Exception e) {
					}
				}
			}
		});
		contactQuantBar.setProgress(Math.round(contactCount * 0.61f));
		contactQuantBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Value chosen during the current drag; it is applied only when the touch
					// ends.
					int selectedValue;

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// On release, a changed value marks the seekbar as touched in preferences,
						// sets contactsChanged and resizes the list. If selectedValue is the
						// maxContacts marker, set by a programmatic move to the end, the current
						// count is kept rather than becoming 500.
						if (selectedValue != contactCount) {
							prefs.edit()
									.putBoolean("sbContactTouched", true)
									.commit();
							contactsChanged = true;
							if (selectedValue != maxContacts)
								contactCount = selectedValue;
							getContactData().setItemCount(contactCount);
							((ReorderFragment) getSupportFragmentManager()
									.findFragmentByTag("list view"))
									.notifyDataChanged();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Programmatic changes from setProgress arrive with fromUser false and
						// leave the text field alone. User drags look the count up in
						// progressValues and echo it into the field.
						if (!fromUser) {
							// moved to the end programmatically: use the maximum
							if (progress == seekBar.getMax())
								selectedValue = maxContacts;
						} else {
							selectedValue = progressValues[progress];
							quantEdit.setText(String.valueOf(selectedValue));
						}
					}
				});
	}

	/**
	 * Compute a 3 color gradient from the base color. Bright colors are
	 * shifted by -0.05 and +0.025 in value, very dark ones by -0.0075 and
	 * -0.0125. The alpha is the same for all 3 colors
	 * 
	 * @param base
	 *            The RBG base color
	 * @param alpha
	 *            The same alpha for all 3 colors
	 */
	private int[] computeGradientColors(int base, int alpha) {
		int origAlpha = Color.alpha(base);
		float[] hsv = new float[] { 0f, 0f, 0f };
		Color.colorToHSV(base, hsv);
		int[] colors = new int[3];
		int colLight, colDark;

		int red = Color.red(base);
		int green = Color.green(base);
		int blue = Color.blue(base);
		// Perceived brightness from weighted RGB. For example, the default base 0xFF034173 (3, 65,
		// 115) gives sqrt(2.2 + 2919.5 + 899.3), about 61, which is above the 35 threshold.
		int lum = (int) Math.sqrt(red * red * 0.241 + green * green * 0.691
				+ blue * blue * 0.068);
		float value = hsv[2];
		// For that example the HSV value is 115/255, about 0.451, so colLight gets about 0.401 and
		// colDark about 0.476.
		if (lum >= 35) {
			hsv[2] = (float) (value - 0.05);
			colLight = Color.HSVToColor(origAlpha, hsv);
			hsv[2] = (float) (value + 0.025);
			colDark = Color.HSVToColor(origAlpha, hsv);
		} else {
			hsv[2] = (float) (value - 0.0075);
			colLight = Color.HSVToColor(origAlpha, hsv);
			hsv[2] = (float) (value - 0.0125);
			colDark = Color.HSVToColor(origAlpha, hsv);
		}

		// The base color's own alpha is replaced by the given alpha in all three colors. The
		// gradient runs colDark, base, colLight from left to right.
		colors[0] = (alpha << 24) | (colDark & 0x00FFFFFF);
		colors[1] = (alpha << 24) | (base & 0x00FFFFFF);
		colors[2] = (alpha << 24) | (colLight & 0x00FFFFFF);

		return colors;
	}

	private void setupFragments(Bundle savedInstanceState) {
		// Fragments are only added on a fresh start; after recreation the fragment manager
		// restores both, and adding them again would duplicate them. Every other method finds them
		// by the tags "data provider" and "list view".
		if (savedInstanceState == null) {
			// setup the custom data provider
			getSupportFragmentManager().beginTransaction()
					.add(new DataProviderFragment(), "data provider").commit();

			// setup the list view fragment
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new ReorderFragment(), "list view").commit();
		}
	}

	@Override
	public void onItemClick(View view, int position, boolean add) {
		// In the fromMoreContacts mode, taps neither open the picker nor select rows.
		if (fromMoreContacts)
			return;
		// An empty-slot click opens ContactClick to pick a contact; any other click toggles selection
		// for trash.
		if (add) {
			// The key is removed before launching, so onActivityResult reads only a key stored
			// after this point, or the empty default.
			prefs.edit().remove("ReorderContacts_AddContactKey").commit();
			clickedPosition = position;
			Intent i = new Intent(view.getContext(), ContactClick.class);
			i.putExtra("widgetId", widgetId);
			i.putExtra("fromReorder", true);
			i.putExtra("contactPos", position);
			i.putExtra("contactKey", "null");
			// Request code 100 is the one onActivityResult handles. The picker receives the slot
			// position and the literal key text "null".
			startActivityForResult(i, 100);
		} else {
			ReorderableAdapter cv = this.getContactData();
			// Selection toggles per row. The trash button turns on when the count goes from 0 to 1
			// and off when it drops below 1. A selected row's name gets a translucent red
			// background.
			if (cv.getItem(position).isSelected()) {
				selectedCount--;
				if (selectedCount < 1)
					setTrashEnabled(false);
				cv.getItem(position).setSelected(false);
				view.findViewById(R.id.tvContactName).setBackgroundColor(Color.TRANSPARENT);
			} else {
				selectedCount++;
				if (selectedCount == 1)
					setTrashEnabled(true);
				cv.getItem(position).setSelected(true);
				view.findViewById(R.id.tvContactName)
						.setBackgroundColor(0xCCFF0000);
			}
		}
	}

	/**
	 * Reaches the adapter through the data provider fragment on each call, so it depends on that
	 * fragment having been added under its tag.
	 */
	public ReorderableAdapter getContactData() {
		DataProviderFragment dataProvider = (DataProviderFragment) this
				.getSupportFragmentManager().findFragmentByTag("data provider");
		return dataProvider.getDataSource();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked. The chosen contact's lookup key is read from the
		// preference cleared before launch, not from the returned Intent.
		if (requestCode == 100) {
			Cursor cursor;
			try {
				String key = prefs.getString("ReorderContacts_AddContactKey",
						"");
				Uri contactIDUri = Uri.withAppendedPath(
						Contacts.CONTENT_LOOKUP_URI, key);
				Uri contactUri = Contacts.lookupContact(
						getContentResolver(), contactIDUri);
				cursor = getContentResolver().query(contactUri,
						new String[] { Contacts.LOOKUP_KEY,
								Contacts.DISPLAY_NAME, Contacts.PHOTO_URI },
						null, null, null);
			} catch (Exception e) {
				// If resolving or querying the contact throws, the slot is left unchanged.
				return;
			}
			try {
				if (cursor.moveToFirst()) {
					final float density = getResources().getDisplayMetrics().density;
					final int itemBorder = Math.round(density);
					// Photo size comes from WidgetProvider4x1.photoSizeDp, indexed by the
					// photoSize preference (default index 5) and converted to pixels.
					final int photoSize = Math
							.round(WidgetProvider4x1.photoSizeDp[prefs.getInt(
									"photoSize", 5)] * density);
					Bitmap contactBitmap;

					String lookupKey = cursor.getString(cursor
							.getColumnIndex(Contacts.LOOKUP_KEY));
					String contactName = "";
					try {
						contactName = cursor.getString(cursor
								.getColumnIndex(Contacts.DISPLAY_NAME));
						// A null display name becomes empty, so the row shows no text.
						if (contactName == null)
							contactName = "";
					} catch (Exception e) {
					}
					try {
						String PhotoUri = cursor.getString(cursor
								.getColumnIndex(Contacts.PHOTO_URI));
						if (PhotoUri != null) {
							AssetFileDescriptor tAFD = getContentResolver()
									.openAssetFileDescriptor(
											Uri.parse(PhotoUri),
											"r");
							Bitmap tBitmap = BitmapFactory
									.decodeStream(tAFD.createInputStream());
							tAFD.close();
							// The photo is scaled to a square one border width smaller than the
							// cell. For example, a 96-pixel cell at density 2 gives a 94-pixel
							// bitmap.
							int tBitmapSizeInt = photoSize - itemBorder; // must fit in cell
							Bitmap tBitmapScaled = Bitmap
									.createScaledBitmap(tBitmap,
											tBitmapSizeInt,
											tBitmapSizeInt, true);
							// names are hidden only when a photo is shown
							if (prefs.getBoolean("hideNames", false)
									&& tBitmapScaled != null)
								contactName = "";
							Paint imagePaint = new Paint();
							imagePaint.setAntiAlias(true);
							Paint innerBorderPaint = new Paint();
							innerBorderPaint.setAntiAlias(true);
							innerBorderPaint.setStyle(Style.STROKE);
							innerBorderPaint.setColor(prefs.getInt(
									"borderColorWithTransPref", 0x26FFFFFF));
							innerBorderPaint.setStrokeWidth(1 * density);
							innerBorderPaint.setShadowLayer(density,
									0, 0, 0x50505050);
							// clipBitmapShape draws the scaled photo into a photoSize cell using
							// the border paint, the corner radius for the chosen size and the
							// photoShape preference (default 2). The scaled copy is recycled
							// afterwards.
							contactBitmap = WidgetProvider4x1
									.clipBitmapShape(
											tBitmapScaled,
											photoSize,
											itemBorder,
											imagePaint,
											innerBorderPaint,
											WidgetProvider4x1.photoCornerRadiusDp[prefs
													.getInt("photoSize", 5)]
													* density,
											prefs.getInt("photoShape", 2));
							tBitmapScaled.recycle();
						} else
							contactBitmap = null;
					} catch (Exception e) {
						// Any failure loading the photo leaves the contact without a bitmap, but
						// its key and name are still stored.
						contactBitmap = null;
					}
					// Only the clicked slot is updated and redrawn.
					getContactData().updateItem(clickedPosition, lookupKey,
							contactName, contactBitmap);
					((ReorderFragment) getSupportFragmentManager()
							.findFragmentByTag("list view"))
							.notifyItemChanged(clickedPosition);
				}
			} finally {
				// The cursor is closed whether or not a row was found.
				cursor.close();
			}
		}
	}

	/**
	 * Builds a themed yes/no dialog; action is "save" or "trash" and decides what each button
	 * does.
	 */
	private void showConfirmDialog(String title, final String action) {
		View alertView = LayoutInflater.from(this).inflate(
				R.layout.alertdiagyesno, null);
		AlertDialog.Builder alertDialog;

		boolean bgndIsDark = prefs.getBoolean("bgndIsDark", true);
		if (bgndIsDark)
			alertDialog = new AlertDialog.Builder(this,
					R.style.AppCompatTheme);
		else
			alertDialog = new AlertDialog.Builder(this,
					R.style.AppCompatThemeLight);

		alertDialog.setView(alertView);
		final AlertDialog alertD = alertDialog.create();
		alertD.show();

		WindowManager.LayoutParams winParams = alertD.getWindow()
				.getAttributes();
		winParams.dimAmount = 0.5f;
		alertD.getWindow().setAttributes(winParams);

		LinearLayout adialogBack = (LinearLayout) alertView
				.findViewById(R.id.layoutAD);
		// Recomputes the theme colors if they were never set, so the dialog gradient has colors to
		// use.
		if (gradientColors == null)
			this.applyThemeColors();
		GradientDrawable backgr = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		backgr.setShape(GradientDrawable.RECTANGLE);
		backgr.setCornerRadius(5.0f * density);
		backgr.setStroke(Math.round(1 * density), borderColor);
		adialogBack.setBackgroundDrawable(backgr);

		alertView.findViewById(R.id.adline1).setBackgroundColor(borderColor);
		// The second divider and both buttons are looked up as optional and are only styled when
		// present in the layout.
		if (alertView.findViewById(R.id.adline2) != null)
			alertView.findViewById(R.id.adline2).setBackgroundColor(
					borderColor);

		TextView tvMessage = (TextView) alertView
				.findViewById(R.id.tvMessage);
		tvMessage.setTextColor(textColor);
		tvMessage.setText(title);

		TextView tvYes = (TextView) alertView.findViewById(R.id.tvYes);
		if (tvYes != null) {
			tvYes.setTextColor(textColor);
			tvYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (action.equals("save")) {
						if (fromMoreContacts) {
							((WidgetContactAdapter) getContactData())
									.saveSettings();
						} else {
							// order changes
							prefs.edit()
									.putInt("totalContacts", contactCount)
									.commit();
							if (prefs.getString("contactKey"
									+ (lastSavedCount - 1), "").equals(
									"applicationPreferences")) {
								prefs.edit()
										.putString(
												"contactKey"
														+ (lastSavedCount - 1),
												"").commit();
							}
							((WidgetContactAdapter) getContactData())
									.saveSettings();
							// Asks the widget to redraw with the saved list.
							WidgetProvider4x1.requestWidgetUpdate(
									getBaseContext(), widgetId);
						}
						// The screen closes after saving in either mode.
						finish();
					} else if (action.equals("trash")) {
						// Deleting counts as a change. Selection state resets, and the list
						// fragment removes the marked rows, also removing their spots when that
						// checkbox is checked.
						contactsChanged = true;
						selectedCount = 0;
						setTrashEnabled(false);
						boolean removeSpotsAfter = removeDeletedBox
								.isChecked();
						((ReorderFragment) getSupportFragmentManager()
								.findFragmentByTag("list view"))
								.removeSelected(removeSpotsAfter);
						alertD.dismiss();
					}
				}
			});
		}
		TextView tvNo = (TextView) alertView.findViewById(R.id.tvNo);
		if (tvNo != null) {
			tvNo.setTextColor(textColor);
			tvNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (action.equals("save")) {
						// Declining the save closes the screen without writing anything, so the
						// edits are discarded.
						ReorderContacts.this.finish(); // save Alert canceled
					} else if (action.equals("trash"))
						alertD.dismiss(); // trash Alert canceled
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it either asks whether to save or closes directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (contactsChanged)
				this.showConfirmDialog(
						getResources().getString(
								R.string.reorder_save), "save");
			else
				finish();
			contactsChanged = false;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClickTrash(View view) {
		showConfirmDialog(
				getResources().getString(R.string.reorder_trash), "trash");
	}

	/**
	 * Enabled state is shown as full opacity, or 30% opacity with a dark translucent backing when
	 * off. The remove-spots checkbox follows the trash button.
	 */
	private void setTrashEnabled(boolean trashEnabled) {
		if (trashEnabled) {
			trashButton.setEnabled(true);
			trashButton.setAlpha(1.0f);
			trashButton.setBackgroundColor(Color.TRANSPARENT);
			removeDeletedBox.setEnabled(true);
			removeDeletedBox.setAlpha(1.0f);
		} else {
			trashButton.setEnabled(false);
			trashButton.setAlpha(0.3f);
			trashButton.setBackgroundColor(0x40000000);
			removeDeletedBox.setEnabled(false);
			removeDeletedBox.setAlpha(0.3f);
		}
	}

	/**
	 * CheckedTextView does not toggle itself on click, so the check state is flipped here. The
	 * list drag mode is set to 1 when checked and 0 otherwise.
	 */
	public void onClickSwitchMode(View view) {
		if (switchModeBox.isChecked()) {
			switchModeBox.setChecked(false);
			((ReorderFragment) getSupportFragmentManager()
					.findFragmentByTag("list view"))
					.setDragMode(0);
		} else {
			switchModeBox.setChecked(true);
			((ReorderFragment) getSupportFragmentManager()
					.findFragmentByTag("list view"))
					.setDragMode(1);
		}
	}

	public void onClickRemoveDeletedSpots(View view) {
		// Flips the checkbox by hand, since CheckedTextView does not toggle on click.
		if (removeDeletedBox.isChecked())
			removeDeletedBox.setChecked(false);
		else
			removeDeletedBox.setChecked(true);
	}

	public void onClickConfirm(View view) {
		// Same flow as the back key: asks to save only if something changed.
		if (contactsChanged)
			this.showConfirmDialog(
					getResources().getString(R.string.reorder_save), "save");
		else
			finish();
		contactsChanged = false; // reset flag
	}

}
