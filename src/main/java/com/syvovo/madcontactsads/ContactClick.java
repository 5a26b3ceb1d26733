package com.syvovo.madcontactsads;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public final class ContactClick extends AppCompatActivity implements AdapterView.OnItemSelectedListener
{
	/**
	 * The spinners and type labels stay null when their channel is disabled in preferences;
	 * setupSpinners checks the spinners for null to decide which rows to remove when there are no
	 * numbers.
	 */
	private Spinner callSpinner;
	private Spinner smsSpinner;
	private Spinner whatsappSpinner;
	private Spinner telegramSpinner;
	private Spinner viberSpinner;
	private Spinner skypeSpinner;
	private Spinner emailSpinner;
	/**
	 * These labels sit above each spinner and show the type name or custom label of the selected
	 * entry; onItemSelected rewrites them.
	 */
	private TextView callType;
	private TextView smsType;
	private TextView whatsappType;
	private TextView telegramType;
	private TextView viberType;
	private TextView skypeType;
	private TextView emailType;
	
	/**
	 * Root of the card; applyTheme gives it the layered shadow and gradient background.
	 */
	private LinearLayout layoutMain;
	/**
	 * Converts dp sizes to pixels, e.g. a 10 dp corner radius is 20 px at density 2.
	 */
	private float density;
	private int bgndColor;
	private int textColor;
	private int borderColor;
	/**
	 * The three gradient stops from computeGradientColors, reused by showMessageDialog so dialogs
	 * match the card.
	 */
	private int[] gradientColors;
	/**
	 * The card background colour with the user's transparency as its alpha byte, used for the
	 * spinner frames.
	 */
	private int bgndTransColor;
	private boolean isDarkBackground;
	
	/**
	 * prefs is per widget, because its file name ends in widgetId, and holds slots, spinner
	 * defaults and quick actions; globalPrefs is shared by all widgets and holds the usage counter
	 * and reward flags.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private SharedPreferences globalPrefs;
	private SharedPreferences.Editor globalPrefsEditor;
	
	/**
	 * Slot index on the widget; it is -1 when the intent carries none, so keys such as
	 * "contactKey-1" are read.
	 */
	private int contactPos = -1;
	private int widgetId = -1;
	/**
	 * Contacts lookup key; when the intent has none it comes from prefs "contactKey" + contactPos,
	 * and "" means the slot is empty.
	 */
	private String contactKey = null;
	/**
	 * True while the user chooses the action a one-tap press should replay; the click handlers
	 * then store the action instead of running it.
	 */
	private boolean quickActionMode = false;
	private boolean fromMoreContacts = false;
	private boolean fromOnReceive = false;
	private boolean fromReorder = false;
	private String[] phoneTypeNames;
	private String[] emailTypeNames;
	/**
	 * Selected positions in each spinner, set by onItemSelected and used by the click handlers to
	 * index ContactData arrays; when runQuickAction runs no spinner exists, so they are still 0
	 * and its one-element arrays are read at index 0.
	 */
	private int callIndex = 0;
	private int smsIndex = 0;
	private int whatsappIndex = 0;
	private int telegramIndex = 0;
	private int viberIndex = 0;
	private int skypeIndex = 0;
	private int emailIndex = 0;
	/**
	 * While true, onPause does not schedule finish(); it is set before permission requests, the
	 * editor, the picker and the store page so the activity survives until they return, and
	 * cleared in onRequestPermissionsResult.
	 */
	private boolean awaitingPermissionReturn = false;
	private int sdkVersion;
	private boolean flingEnabled = true;
	/**
	 * 0 makes the more-apps button open the store listing, and 1 or 2 make it show the
	 * interstitial ad; chosen in setupMoreAppsButton.
	 */
	private int moreAppsMode = 0;
	/**
	 * Marks that the pending CALL_PHONE request came from onClickTelegram, so a grant resumes that
	 * handler instead of onClickCall.
	 */
	private boolean pendingTelegramCall = false;

	/**
	 * View that triggered the permission request, replayed as the click source after the grant; it
	 * is null for quick-action replays.
	 */
	private View pendingView;
	
	/**
	 * Static holder of the loaded contact, shared by every instance and by the static loaders.
	 * phoneNumbers, phoneTypes and phoneLabels are parallel arrays read with the same index, as
	 * are the three email arrays; type 0 means the entry's custom label applies. contactId is 0
	 * before any load and -1 when the lookup failed or found nothing.
	 */
	public static class ContactData
	{
		static long contactId;
		static String displayName;
		static String[] phoneNumbers;
		static String[] phoneLabels;
		static String[] emailAddresses;
		static String[] emailLabels;
		static String[] postalAddresses;
		static Integer[] phoneTypes;
		static Integer[] emailTypes;
		static Bitmap photo;
	}
	
	/**
	 * Picks one of four outcomes: replay a stored quick action, open the system contact screen,
	 * build the card, or start the contact picker.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		widgetId = getIntent().getIntExtra("widgetId", -1);
		// Because the file is per widget, the same slot number on two widgets holds different
		// contacts.
		prefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, MODE_PRIVATE);
		prefsEditor = prefs.edit();
		globalPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", MODE_PRIVATE);
		globalPrefsEditor = globalPrefs.edit();
		
		// The light theme has to be set before any view exists, so it comes ahead of
		// requestWindowFeature and setContentView.
		if (!prefs.getBoolean("bgndIsDark", true))
			super.setTheme(R.style.AppCompatThemeLight);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.slide_up, 0);
		sdkVersion = Build.VERSION.SDK_INT;

		// Without contact access nothing can be loaded, so control passes to PermissionsCheck with
		// the widget id and this activity ends at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
		{
			Intent permissionIntent = new Intent(this, PermissionsCheck.class);
			permissionIntent.putExtra("widgetId", widgetId);
			permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(permissionIntent);
			finish();
			return;
		}

		contactPos = getIntent().getIntExtra("contactPos", -1);
		quickActionMode = getIntent().getBooleanExtra("quickAction", false);
		fromOnReceive = getIntent().getBooleanExtra("fromOnReceive", false);
		fromMoreContacts = getIntent().getBooleanExtra("fromMoreContacts", false);
		fromReorder = getIntent().getBooleanExtra("fromReorder", false);
		contactKey = getIntent().getStringExtra("contactKey");
		boolean bypassQuickAction = getIntent().getBooleanExtra("bypassQA", false);
		phoneTypeNames = getResources().getStringArray(R.array.phonetypes_names);
		emailTypeNames = getResources().getStringArray(R.array.emailtypes_names);
		
		// A key passed in the intent wins over the key stored for the slot.
		if (contactKey == null)
			contactKey = prefs.getString("contactKey" + contactPos, "");

		// A pending widget click task is cancelled so it does not run alongside this load.
		if (WidgetProvider4x1.clickTask != null)
			WidgetProvider4x1.clickTask.cancel(true);
		
		// The load is skipped only when the widget's receiver already filled ContactData for this
		// click: fromOnReceive is set, clickFinished is true and contactId is not 0.
		// loadContactDetails itself clears clickFinished and sets contactId to -1 before querying.
		if (!fromOnReceive || !WidgetProvider4x1.clickFinished || ContactData.contactId == 0)
			if (!"".equals(contactKey))
				loadContactDetails(this, contactKey, (prefs.getInt(contactPos + "PicId", 0)));
		
		// A stored -1 stops the counter; otherwise each opening adds one.
		if (globalPrefs.getInt("timesUsed", 0) != -1)
			globalPrefsEditor.putInt("timesUsed", globalPrefs.getInt("timesUsed", 0) + 1).commit();

		// contactId is -1 after a failed or empty lookup, so a key that no longer resolves leads
		// to the picker instead of the card.
		if (!"".equals(contactKey) && ContactData.contactId != -1)
		{
			if (!quickActionMode && !bypassQuickAction)
			{
				// The slot's own quick action comes first. The per-contact one applies when the
				// widget is locked to a group, or when opened from the more-contacts list by a
				// short press; a long press sets longClickSoNoQuick and shows the card.
				if (!fromMoreContacts && !"".equals(prefs.getString(contactPos + "quickAction", "")))
				{
					runQuickAction(prefs.getString(contactPos + "quickAction", ""));
					return;
				} else if (!"".equals(prefs.getString(contactKey + "quickAction", "")) && (prefs.getBoolean("lockToGroup", false) || (fromMoreContacts && !getIntent().getBooleanExtra("longClickSoNoQuick", false))))
				{
					runQuickAction(prefs.getString(contactKey + "quickAction", ""));
					return;
				}
			}
			
			// Usage is recorded before the hand-off, as the action handlers do after a successful
			// launch.
			if (prefs.getBoolean("defaultAndroidScreen", false) && !quickActionMode)
			{
				recordUsage();
				openInContacts();
			} else
			{
				// A contact with neither phone nor email has nothing for the card to offer, so it
				// opens in the contacts app instead.
				if ((ContactData.phoneNumbers == null || ContactData.phoneNumbers.length == 0) && (ContactData.emailAddresses == null || ContactData.emailAddresses.length == 0))
				{
					recordUsage();
					openInContacts();
				} else
				{
					if (prefs.getBoolean("buttonsRightPref", false))
						setContentView(R.layout.contactclickright);
					else
						setContentView(R.layout.contactclick);

					// applyTheme must run before setupSpinners and buildPhoneBar, which read
					// density, textColor and bgndTransColor; setupSpinners must run before
					// buildPhoneBar because it replaces a null phone list with the placeholder
					// array that buildPhoneBar reads.
					applyTheme();
					
					// The hint dialog appears while the card is built underneath it; its cancel
					// button finishes the activity.
					if (quickActionMode)
						showMessageDialog(getResources().getString(R.string.quick_action_message), "setQuickAction");

					setupSpinners();
					setupEmailSpinner();
					buildPhoneBar();
					showMapButton();
					setupScrollListeners();
					setupMoreAppsButton();
				}
			}
		} else
		{
			pickContact();
		}
	}
	
	/**
	 * Clears clickFinished so the next widget click loads fresh data. When the widget is locked to
	 * a group, a quick action was just set for a slot, or it keeps a sort order other than 1, a
	 * redraw is requested 2 s later; the cache entry is reloaded first except for locked widgets.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		WidgetProvider4x1.clickFinished = false;
		
		if (prefs.getBoolean("lockToGroup", false) || (quickActionMode && !fromMoreContacts) || (prefs.getBoolean("keepSorted", false) && prefs.getInt("sortOrder", 0) != 1))
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!prefs.getBoolean("lockToGroup", false))
						loadContactInfo(ContactClick.this, widgetId, contactKey);

					WidgetProvider4x1.requestWidgetUpdate(getBaseContext(), widgetId);
				}
			}, 2000);
		}
	}
	
	/**
	 * Back closes the card through finish() and then passes the key on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent KEvent)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();

		return super.onKeyDown(keyCode, KEvent);
	}
	
	/**
	 * Computes colours from the per-widget card preferences, then styles the window, photo, name
	 * and card background. The colours are computed before the layoutMain check, so
	 * showMessageDialog can call this even when no layout has been set.
	 */
	private void applyTheme()
	{
		density = getResources().getDisplayMetrics().density;
		// Dims what lies behind the card by 40% and draws the card at 98% opacity.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4f;
		lp.alpha = 0.98f;
		getWindow().setAttributes(lp);
		
		bgndColor = prefs.getInt("bgndColorCScreen", 0xFF034173);
		// Transparency is stored as a percent: 40 gives 100 - 40 = 60, and 60 × 2.55 rounds to an
		// alpha of 153; 0 gives 255.
		final int bgndTransFinal = 100 - prefs.getInt("bgndTransCScreen", 0);
		double temp = bgndTransFinal;
		temp = temp * 2.55;
		int alpha = (int) Math.round(temp);
		
		gradientColors = computeGradientColors(bgndColor, alpha);
		borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
		textColor = prefs.getInt("textColorCScreen", 0xFFFFFFFF);
		// Keeps the RGB of the background and replaces its alpha byte, e.g. alpha 153 (0x99) with
		// 0xFF034173 gives 0x99034173.
		bgndTransColor = (alpha << 24) | (bgndColor & 0x00FFFFFF);
		isDarkBackground = prefs.getBoolean("bgndIsDark", true);
		
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		if (layoutMain != null)
		{
			RoundedImageView photoView = (RoundedImageView) findViewById(R.id.contactPhoto);
			photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			photoView.mutateBackground(true);
			photoView.setImageDrawable(new BitmapDrawable(getResources(), ContactData.photo));
			photoView.setBorderWidth(density);
			photoView.setBorderColor(borderColor);
			
			TextView contactNameView = (TextView) findViewById(R.id.contactName);

			// Make text shadowed if background is light
			if (!isDarkBackground)
				contactNameView.setShadowLayer(1, 1, 1, 0xFFDDDDDD);

			contactNameView.setTextColor(textColor);
			contactNameView.setText(ContactData.displayName);
			GradientDrawable gradDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
			gradDrawable.setShape(GradientDrawable.RECTANGLE);
			gradDrawable.setStroke(Math.round(density), borderColor);
			
			RoundRectShape roundRect;
			// Shape 2 is the default with 10 dp corners on card, photo and shadow; 3 uses 60 dp
			// corners and adds a 32 dp spacer plus top padding on the button block; any other
			// value gives 1 dp corners.
			int photoShape = prefs.getInt("photoShape", 2);
			
			if (photoShape == 2)
			{
				gradDrawable.setCornerRadius(density * 10);
				photoView.setCornerRadius(density * 10);
				
				roundRect = new RoundRectShape(new float[] {10 * density, 10 * density, 10 * density, 10 * density, 10 * density, 10 * density, 10 * density, 10 * density}, null, null);
			} else if (photoShape == 3)
			{
				gradDrawable.setCornerRadius(density * 60);
				photoView.setCornerRadius(density * 60);
				
				roundRect = new RoundRectShape(new float[] {60 * density, 60 * density, 60 * density, 60 * density, 60 * density, 60 * density, 60 * density, 60 * density}, null, null);
			    
			    final View space2 = new View(this);
			    space2.setMinimumHeight(Math.round(32 * density));
			    layoutMain.addView(space2);
				
			    View rlBtns = findViewById(R.id.rlBtns);
			    rlBtns.setPadding(0, Math.round(28 * density), Math.round(3 * density), 0);
			} else
			{
				gradDrawable.setCornerRadius(density);
				photoView.setCornerRadius(density);
				
				roundRect = new RoundRectShape(new float[] {density, density, density, density, density, density, density, density}, null, null);
			}
			
			// A translucent black layer with the same corner shape is drawn under the gradient as
			// a shadow.
			ShapeDrawable shadowDrawable = new ShapeDrawable(roundRect);
			shadowDrawable.getPaint().setColor(0x60000000);
			
			LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]
			{ shadowDrawable, gradDrawable });
			
			// The shadow is inset 1 dp at top and left and the gradient 3 dp at right and 4 dp at
			// bottom, so the shadow shows as a strip along the right and bottom edges.
			layerDrawable.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);

			layerDrawable.setLayerInset(1, 0, 0, (Math.round(3 * density)), Math.round(4 * density));
			layoutMain.setBackgroundDrawable(layerDrawable);
		}
	}
	
	/**
	 * Returns three colours with the given alpha for a left-to-right gradient: a lighter shade
	 * first, the original in the middle, a darker shade last. Brightness is the weighted root of
	 * squared channels; for 0x034173 it is sqrt(9 × 0.241 + 4225 × 0.691 + 13225 × 0.068) ≈ 61.8,
	 * truncated to 61, which takes the first branch.
	 */
	private int[] computeGradientColors(int orig, int alpha)
	{
		int gradAlpha = Color.alpha(orig);
		float[] hsv = new float[3];
		Color.colorToHSV(orig, hsv);
		int r = Color.red(orig);
		int g = Color.green(orig);
		int b = Color.blue(orig);
		int[] vector =
		{ r * r, g * g, b * b };
		// Perceived luminance
		double magnitude = Math.sqrt(vector[0] * .241 + vector[1] * .691 + vector[2] * .068);
		int brightness = (int) magnitude;
		
		int leftColor, rightColor;
		// At brightness 35 or more the HSV value moves by -0.05 and +0.025, below it by -0.0075
		// and +0.06. For 0x034173, V = 115/255 ≈ 0.451, giving about 0.401 on the dark side and
		// 0.476 on the light side.
		if (brightness >= 35)
		{
			float temp;
			temp = hsv[2];
			hsv[2] -= 0.05;
			leftColor = Color.HSVToColor(gradAlpha, hsv);
			// Restores the original value so the lighter shade is derived from it rather than from
			// the darkened one.
			hsv[2] = temp;
			hsv[2] += 0.025;
			rightColor = Color.HSVToColor(gradAlpha, hsv);
		} else
		{
			float temp;
			temp = hsv[2];
			hsv[2] -= 0.0075;
			leftColor = Color.HSVToColor(gradAlpha, hsv);
			hsv[2] = temp;
			hsv[2] += 0.06;
			rightColor = Color.HSVToColor(gradAlpha, hsv);
		}
		
		// Finally, set the transparency
		return new int[]
		{ (alpha << 24) | (rightColor & 0x00FFFFFF), (alpha << 24) | (orig & 0x00FFFFFF), (alpha << 24) | (leftColor & 0x00FFFFFF) };
	}
	
	/**
	 * Wires one spinner row per channel: enabled rows get the translucent frame and, on light
	 * backgrounds, the light label background, while disabled rows are removed from their parent.
	 * The phone rows then share one adapter of "number - type" strings and each selects a saved or
	 * default entry.
	 */
	private void setupSpinners()
	{
		if (prefs.getBoolean("callEnabled", true))
		{
			findViewById(R.id.flCallSpinner).setBackgroundColor(bgndTransColor);
			callSpinner = (Spinner) findViewById(R.id.callSpinner);
			
			callType = (TextView) findViewById(R.id.callType);
			if (!isDarkBackground)
				callType.setBackgroundResource(R.drawable.tvroundrectlight);
		} else
		{
			View callLayout = findViewById(R.id.callLayout);
			if (callLayout != null)
				((LinearLayout) callLayout.getParent()).removeView(callLayout);
		}
		
		if (prefs.getBoolean("smsEnabled", true))
		{
			findViewById(R.id.flSmsSpinner).setBackgroundColor(bgndTransColor);
			smsSpinner = (Spinner) findViewById(R.id.smsSpinner);
			
			smsType = (TextView) findViewById(R.id.smsType);
			if (!isDarkBackground)
				smsType.setBackgroundResource(R.drawable.tvroundrectlight);
		} else
		{
			View smsLayout = findViewById(R.id.smsLayout);
			if (smsLayout != null)
				((LinearLayout) smsLayout.getParent()).removeView(smsLayout);
		}
		
		if (prefs.getBoolean("whatsappEnabled", false))
		{
			findViewById(R.id.flWhatsappSpinner).setBackgroundColor(bgndTransColor);
			whatsappSpinner = (Spinner) findViewById(R.id.whatsappSpinner);
			
			whatsappType = (TextView) findViewById(R.id.whatsappType);
			if (!isDarkBackground)
				whatsappType.setBackgroundResource(R.drawable.tvroundrectlight);
		} else
		{
			View whatsappLayout = findViewById(R.id.whatsappLayout);
			if (whatsappLayout != null)
				((LinearLayout) whatsappLayout.getParent()).removeView(whatsappLayout);
		}
		
		if (prefs.getBoolean("telegramEnabled", false))
		{
			findViewById(R.id.flTelegramSpinner).setBackgroundColor(bgndTransColor);
			telegramSpinner = (Spinner) findViewById(R.id.telegramSpinner);
			
			telegramType = (TextView) findViewById(R.id.telegramType);
			if (!isDarkBackground)
				telegramType.setBackgroundResource(R.drawable.tvroundrectlight);
		} else
		{
			View telegramLayout = findViewById(R.id.telegramLayout);
			if (telegramLayout != null)
				((LinearLayout) telegramLayout.getParent()).removeView(telegramLayout);
		}
		
		if (prefs.getBoolean("viberEnabled", false))
		{
			findViewById(R.id.flViberSpinner).setBackgroundColor(bgndTransColor);
			viberSpinner = (Spinner) findViewById(R.id.viberSpinner);
			
			viberType = (TextView) findViewById(R.id.viberType);
			if (!isDarkBackground)
				viberType.setBackgroundResource(R.drawable.tvroundrectlight);
		} else
		{
			View viberLayout = findViewById(R.id.viberLayout);
			if (viberLayout != null)
				((LinearLayout) viberLayout.getParent()).removeView(viberLayout);
		}
		
		if (prefs.getBoolean("skypeEnabled", false))
		{
			findViewById(R.id.flSkypeSpinner).setBackgroundColor(bgndTransColor);
			skypeSpinner = (Spinner) findViewById(R.id.skypeSpinner);
			
			skypeType = (TextView) findViewById(R.id.skypeType);
			if (!isDarkBackground)
				skypeType.setBackgroundResource(R.drawable.tvroundrectlight);
		} else
		{
			View skypeLayout = findViewById(R.id.skypeLayout);
			if (skypeLayout != null)
				((LinearLayout) skypeLayout.getParent()).removeView(skypeLayout);
		}
		
		if (prefs.getBoolean("emailEnabled", true))
		{
			findViewById(R.id.flEmailSpinner).setBackgroundColor(bgndTransColor);
			emailSpinner = (Spinner) findViewById(R.id.emailSpinner);
			
			emailType = (TextView) findViewById(R.id.emailType);
			if (!isDarkBackground)
				emailType.setBackgroundResource(R.drawable.tvroundrectlight);
		} else
		{
			View emailLayout = findViewById(R.id.emailLayout);
			if (emailLayout != null)
				((LinearLayout) emailLayout.getParent()).removeView(emailLayout);
		}
		
		// With no phone numbers the arrays become single placeholders so later code can index 0,
		// and every phone row that was set up is removed, leaving only email.
		if (ContactData.phoneNumbers == null || ContactData.phoneNumbers.length == 0)
		{
			ContactData.phoneNumbers = new String[]
			{ getResources().getString(R.string.no_number) };
			ContactData.phoneTypes = new Integer[]
			{ 0 };
			ContactData.phoneLabels = new String[]
			{ "" };
			
			if (callSpinner != null)
			{
				View callLayout = findViewById(R.id.callLayout);
				if (callLayout != null)
					((LinearLayout) callLayout.getParent()).removeView(callLayout);
			}
			if (smsSpinner != null)
			{
				View smsLayout = findViewById(R.id.smsLayout);
				if (smsLayout != null)
					((LinearLayout) smsLayout.getParent()).removeView(smsLayout);
			}
			if (whatsappSpinner != null)
			{
				View whatsappLayout = findViewById(R.id.whatsappLayout);
				if (whatsappLayout != null)
					((LinearLayout) whatsappLayout.getParent()).removeView(whatsappLayout);
			}
			if (telegramSpinner != null)
			{
				View telegramLayout = findViewById(R.id.telegramLayout);
				if (telegramLayout != null)
					((LinearLayout) telegramLayout.getParent()).removeView(telegramLayout);
			}
			if (viberSpinner != null)
			{
				View viberLayout = findViewById(R.id.viberLayout);
				if (viberLayout != null)
					((LinearLayout) viberLayout.getParent()).removeView(viberLayout);
			}
			if (skypeSpinner != null)
			{
				View skypeLayout = findViewById(R.id.skypeLayout);
				if (skypeLayout != null)
					((LinearLayout) skypeLayout.getParent()).removeView(skypeLayout);
			}
		} else
		{
			String[] spinnerArray = new String[ContactData.phoneNumbers.length];
			int defCallIndex = 0;
			int defSmsIndex = 0;
			int defWhatsappIndex = 0;
			int defTelegramIndex = 0;
			int defViberIndex = 0;
			int defSkypeIndex = 0;
			final int numTypes = phoneTypeNames.length;
			
			// A non-empty type name is appended to the number; for type 0 the contact's own label
			// is appended when present; otherwise the bare number is shown. Types at or beyond the
			// length of phoneTypeNames are rewritten to 0 in ContactData, so every later lookup
			// into the names array stays in range.
			for (int i = 0; i < ContactData.phoneNumbers.length; i++)
			{
				spinnerArray[i] = ContactData.phoneNumbers[i];
				
				if (ContactData.phoneTypes[i] >= numTypes)
					ContactData.phoneTypes[i] = 0;
				
				if (!"".equals(phoneTypeNames[ContactData.phoneTypes[i]]))
				{
					spinnerArray[i] = spinnerArray[i] + " - " + phoneTypeNames[ContactData.phoneTypes[i]];
				} else if (ContactData.phoneTypes[i] == 0)
				{
					if (ContactData.phoneLabels[i] != null && !ContactData.phoneLabels[i].equals(""))
						spinnerArray[i] = spinnerArray[i] + " - " + ContactData.phoneLabels[i];
				}
			}

			// One adapter backs all the phone spinners, since they offer the same numbers.
			ColorAdapter callSpin = new ColorAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, spinnerArray);
			
			if (callSpinner != null)
			{
				
				// The saved per-contact choice is used when in range; otherwise the first mobile
				// entry (type 2), or 0 if there is none. E.g. types {1, 2, 3} with no saved value
				// select index 1, and a saved 5 with three numbers is ignored.
				int callIndex = prefs.getInt("defaultCall" + contactKey, -1);
				if (callIndex == -1 || callIndex >= ContactData.phoneNumbers.length)
				{
					for (int i = 0; i < ContactData.phoneTypes.length; i++)
					{
						if (ContactData.phoneTypes[i] == 2)
						{
							defCallIndex = i;
							break;
						}
					}
				} else
					defCallIndex = callIndex;
				
				callType.setTextColor(textColor);
				callType.setText(phoneTypeNames[ContactData.phoneTypes[defCallIndex]]);
				
				callSpinner.setAdapter(callSpin);
				callSpinner.setOnItemSelectedListener(this);
				// This local callIndex only picks the starting position; the callIndex field that
				// onClickCall reads is set by onItemSelected.
				callSpinner.setSelection(defCallIndex);
				
				// Icon by type: 2 mobile, 1 home, 3 work, 6 pager, anything else the generic
				// phone.
				if (ContactData.phoneTypes[defCallIndex] == 2)
					((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.cellphone);
				else if (ContactData.phoneTypes[defCallIndex] == 1)
					((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.homephone);
				else if (ContactData.phoneTypes[defCallIndex] == 3)
					((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.workphone);
				else if (ContactData.phoneTypes[defCallIndex] == 6)
					((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.pager);
				else
					((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.phone);
			}
			
			// The same saved-or-first-mobile rule applies to the SMS and messenger rows, each with
			// its own preference key.
			if (smsSpinner != null)
			{
				int smsIndex = prefs.getInt("defaultSms" + contactKey, -1);
				if (smsIndex == -1 || smsIndex >= ContactData.phoneNumbers.length)
				{
					for (int i = 0; i < ContactData.phoneTypes.length; i++)
					{
						if (ContactData.phoneTypes[i] == 2)
						{
							defSmsIndex = i;
							break;
						}
					}
				} else
					defSmsIndex = smsIndex;
				
				smsType.setTextColor(textColor);
				smsType.setText(phoneTypeNames[ContactData.phoneTypes[defSmsIndex]]);
				
				smsSpinner.setAdapter(callSpin);
				smsSpinner.setOnItemSelectedListener(this);
				smsSpinner.setSelection(defSmsIndex);
			}
			
			if (whatsappSpinner != null)
			{
				int whatsappIndex = prefs.getInt("defaultWhatsapp" + contactKey, -1);
				if (whatsappIndex == -1 || whatsappIndex >= ContactData.phoneNumbers.length)
				{
					for (int i = 0; i < ContactData.phoneTypes.length; i++)
					{
						if (ContactData.phoneTypes[i] == 2)
						{
							defWhatsappIndex = i;
							break;
						}
					}
				} else
					defWhatsappIndex = whatsappIndex;
				
				whatsappType.setTextColor(textColor);
				whatsappType.setText(phoneTypeNames[ContactData.phoneTypes[defWhatsappIndex]]);
				
				whatsappSpinner.setAdapter(callSpin);
				whatsappSpinner.setOnItemSelectedListener(this);
				whatsappSpinner.setSelection(defWhatsappIndex);
			}
			
			if (telegramSpinner != null)
			{
				int telegramIndex = prefs.getInt("defaultTelegram" + contactKey, -1);
				if (telegramIndex == -1 || telegramIndex >= ContactData.phoneNumbers.length)
				{
					for (int i = 0; i < ContactData.phoneTypes.length; i++)
					{
						if (ContactData.phoneTypes[i] == 2)
						{
							defTelegramIndex = i;
							break;
						}
					}
				} else
					defTelegramIndex = telegramIndex;
				
				telegramType.setTextColor(textColor);
				telegramType.setText(phoneTypeNames[ContactData.phoneTypes[defTelegramIndex]]);
				
				telegramSpinner.setAdapter(callSpin);
				telegramSpinner.setOnItemSelectedListener(this);
				telegramSpinner.setSelection(defTelegramIndex);
			}
			
			if (viberSpinner != null)
			{
				int viberIndex = prefs.getInt("defaultViber" + contactKey, -1);
				if (viberIndex == -1 || viberIndex >= ContactData.phoneNumbers.length)
				{
					for (int i = 0; i < ContactData.phoneTypes.length; i++)
					{
						if (ContactData.phoneTypes[i] == 2)
						{
							defViberIndex = i;
							break;
						}
					}
				} else
					defViberIndex = viberIndex;
				
				viberType.setTextColor(textColor);
				viberType.setText(phoneTypeNames[ContactData.phoneTypes[defViberIndex]]);
				
				viberSpinner.setAdapter(callSpin);
				viberSpinner.setOnItemSelectedListener(this);
				viberSpinner.setSelection(defViberIndex);
			}
			
			if (skypeSpinner != null)
			{
				int skypeIndex = prefs.getInt("defaultSkype" + contactKey, -1);
				if (skypeIndex == -1 || skypeIndex >= ContactData.phoneNumbers.length)
				{
					for (int i = 0; i < ContactData.phoneTypes.length; i++)
					{
						if (ContactData.phoneTypes[i] == 2)
						{
							defSkypeIndex = i;
							break;
						}
					}
				} else
					defSkypeIndex = skypeIndex;
				
				skypeType.setTextColor(textColor);
				skypeType.setText(phoneTypeNames[ContactData.phoneTypes[defSkypeIndex]]);
				
				skypeSpinner.setAdapter(callSpin);
				skypeSpinner.setOnItemSelectedListener(this);
				skypeSpinner.setSelection(defSkypeIndex);
			}
		}
	}
	
	/**
	 * Gives each row the card's text colour, a 17 sp size and a dark shadow. getDropDownView
	 * builds rows through super.getView, so the open list uses the same row layout as the closed
	 * spinner, then adds 7 dp padding and the card colour behind each row.
	 */
	private class ColorAdapter extends ArrayAdapter<String>
	{
		public ColorAdapter(Context context, int textViewResourceId, String[] objects)
		{
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = null;
			try
			{
				v = super.getView(position, convertView, parent);
			} catch (Exception e)
			{
			}
			
			if (v instanceof TextView)
			{
				TextView tv = (TextView) v;
				tv.setTextColor(textColor);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				tv.setShadowLayer(1, 1, 1, 0xFF000000);
			}
			return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			View v = null;
			try
			{
				v = super.getView(position, convertView, parent);
			} catch (Exception e)
			{
			}
			
			if (v instanceof TextView)
			{
				TextView tv = (TextView) v;
				tv.setTextColor(textColor);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				tv.setShadowLayer(1, 1, 1, 0xFF000000);
				
				int txtPadding = Math.round(7 * density);
				tv.setPadding(txtPadding, txtPadding, txtPadding, txtPadding);
				tv.setBackgroundColor(bgndColor);
			}
			return v;
		}
	}
	
	/**
	 * Mirrors the phone setup for email: missing addresses become a single placeholder and the row
	 * is removed; otherwise entries read "address - type", with the custom label for type 0, and
	 * the saved index is used when in range, else 0.
	 */
	private void setupEmailSpinner()
	{
		if (ContactData.emailAddresses == null || ContactData.emailAddresses.length == 0)
		{
			ContactData.emailAddresses = new String[]
			{ getResources().getString(R.string.no_email) };
			ContactData.emailTypes = new Integer[]
			{ 0 };
			ContactData.emailLabels = new String[]
			{ "" };
			
			if (emailSpinner != null)
			{
				View emailLayout = findViewById(R.id.emailLayout);
				if (emailLayout != null)
					((LinearLayout) emailLayout.getParent()).removeView(emailLayout);
			}
		} else if (emailSpinner != null)
		{
			String[] spinnerArray = new String[ContactData.emailAddresses.length];
			
			for (int i = 0; i < ContactData.emailAddresses.length; i++)
			{
				if (ContactData.emailTypes[i] == 0)
					spinnerArray[i] = ContactData.emailAddresses[i] + " - " + ContactData.emailLabels[i];
				else
					spinnerArray[i] = ContactData.emailAddresses[i] + " - " + emailTypeNames[ContactData.emailTypes[i]];
			}

			ColorAdapter emailAdapter = new ColorAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, spinnerArray);
			
			int defEmailIndex = 0;
			int emailIndex = prefs.getInt("defaultEmail" + contactKey, 0);
			if (emailIndex >= ContactData.emailAddresses.length)
				defEmailIndex = 0;
			else
				defEmailIndex = emailIndex;

			emailType.setTextColor(textColor);
			emailType.setText(emailTypeNames[ContactData.emailTypes[defEmailIndex]]);
			
			emailSpinner.setAdapter(emailAdapter);
			emailSpinner.setOnItemSelectedListener(this);
			emailSpinner.setSelection(defEmailIndex);
		}
	}
	
	/**
	 * Fills the horizontal bar with one item per number, each tagged with its index, or with a
	 * collapsed tab when the user hid the bar. It does nothing when there is at most one number
	 * and either calling is enabled or that entry is the placeholder; one real number with calls
	 * disabled still gets a bar. The arrow and the tab flip showPhoneBar, clear the bar and call
	 * this method again.
	 */
	private void buildPhoneBar()
	{
		final int phoneTotal = ContactData.phoneNumbers.length;
		if ((ContactData.phoneNumbers == null || phoneTotal <= 1) && (prefs.getBoolean("callEnabled", true) || ContactData.phoneNumbers == null || ContactData.phoneNumbers[0].equals(getResources().getString(R.string.no_number))))
			return;
		
		final LinearLayout phoneBar = (LinearLayout) findViewById(R.id.llPhoneBar);
		final HorizontalScrollView hsvPhoneBar = (HorizontalScrollView) findViewById(R.id.hsvPhoneBar);
		// After a toggle the bar sits at alpha 0; on API 21 and up it fades back in over 125 ms.
		if (phoneBar.getAlpha() == 0 && sdkVersion >= 21)
			phoneBar.animate().alpha(1f).setDuration(125).setListener(null);
		
		if (prefs.getBoolean("showPhoneBar", true))
		{
			for (int i = 0; i < phoneTotal; i++)
			{
				// inflate appends the item to phoneBar, but findViewById returns the first match
				// in the tree; setting each found view's id to -1 lets the next pass find the
				// newly inflated item instead.
				LayoutInflater.from(this).inflate(R.layout.phonebar_item, phoneBar);
				LinearLayout llPhone = (LinearLayout) findViewById(R.id.llPhone);
				// The tag is the index into ContactData.phoneNumbers that onClickCall reads when
				// the clicked view is not an ImageButton.
				llPhone.setTag(i);
				llPhone.setId(-1);
				
				// With one or two numbers the items get a fixed 100 dp width and a 20 dp gap
				// instead of the layout's own width.
				if (phoneTotal < 3)
				{
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llPhone.getLayoutParams();
					lp.width = Math.round(100 * density);
					lp.setMargins(0, 0, Math.round(20 * density), 0);
				}
				
				if (!isDarkBackground)
				{
					View llPhoneNumber = llPhone.findViewById(R.id.llPhoneNumber);
					llPhoneNumber.setBackgroundResource(R.drawable.tvroundrectlight);
				}
				
				TextView tvPhoneType = (TextView) findViewById(R.id.tvPhoneType);
				// Type 0 shows the custom label from phoneLabels; other types show their name.
				if (ContactData.phoneTypes[i] == 0)
				{
					try
					{
						tvPhoneType.setText(ContactData.phoneLabels[i]);
					} catch (Exception e)
					{
					}
				} else
					tvPhoneType.setText(phoneTypeNames[ContactData.phoneTypes[i]]);
				
				tvPhoneType.setTextColor(textColor);
				tvPhoneType.setId(-1);
				
				TextView tvPhone = (TextView) findViewById(R.id.tvPhoneNumber);
				tvPhone.setText(ContactData.phoneNumbers[i]);
				tvPhone.setTextColor(textColor);
				tvPhone.setId(-1);
				
				ImageView ivPhone = (ImageView) findViewById(R.id.ivPhone);
				if (ContactData.phoneTypes[i] == 2 || ContactData.phoneTypes[i] == 17) // Mobile, work mobile
					ivPhone.setImageResource(R.drawable.cellphone);
				else if (ContactData.phoneTypes[i] == 1) // Home
					ivPhone.setImageResource(R.drawable.homephone);
				else if (ContactData.phoneTypes[i] == 3) // Work
					ivPhone.setImageResource(R.drawable.workphone);
				else if (ContactData.phoneTypes[i] == 6) // Pager
					ivPhone.setImageResource(R.drawable.pager);
				else
					ivPhone.setImageResource(R.drawable.phone);
				
				ivPhone.setId(-1);
			}
			
			// The trailing arrow collapses the bar.
			ImageView arrowImg = new ImageView(this);
			arrowImg.setImageResource(R.drawable.arrowup);
			
			if (isDarkBackground)
				arrowImg.setBackgroundResource(R.drawable.tvroundrect);
			else
				arrowImg.setBackgroundResource(R.drawable.tvroundrectlight);

			arrowImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(Math.round(30 * density), LinearLayout.LayoutParams.MATCH_PARENT);
			lParams.setMargins(Math.round(4 * density), Math.round(4 * density), Math.round(4 * density), Math.round(1 * density));
			arrowImg.setLayoutParams(lParams);
			arrowImg.setPadding(Math.round(5 * density), 0, Math.round(5 * density), 0);
			arrowImg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The choice is committed per widget, so the bar stays collapsed for later
					// contacts on this widget too.
					prefsEditor.putBoolean("showPhoneBar", false).commit();
					if (sdkVersion >= 21)
					{
						phoneBar.animate().alpha(0f).setDuration(100).setListener(null);
						phoneBar.setAlpha(0);
					}
					
					phoneBar.removeAllViews();
					buildPhoneBar();
				}
			});
			
			phoneBar.addView(arrowImg);
		} else
		{
			// Collapsed state: a single tab that expands the bar again.
			LayoutInflater.from(this).inflate(R.layout.phonebar_hidden, phoneBar);
			TextView tv = (TextView) findViewById(R.id.tvHiddenPhoneBar);
			tv.setTextColor(textColor);
			final View rlHiddenPhoneBar = findViewById(R.id.rlHiddenPhoneBar);
			
			if (!isDarkBackground)
				rlHiddenPhoneBar.setBackgroundResource(R.drawable.tvroundrectlight);
			
			rlHiddenPhoneBar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					prefsEditor.putBoolean("showPhoneBar", true).commit();
					phoneBar.removeAllViews();
					
					if (sdkVersion >= 21)
					{
						phoneBar.animate().alpha(0f).setDuration(100).setListener(null);
						phoneBar.setAlpha(0);
					}
					buildPhoneBar();
				}
			});
		}
		
		hsvPhoneBar.setVisibility(View.VISIBLE);
	}
	
	private void showMapButton()
	{
		if (ContactData.postalAddresses != null && ContactData.postalAddresses.length > 0)
			findViewById(R.id.mapContact).setVisibility(View.VISIBLE);
	}

	/**
	 * Updates this contact's in-memory cache entry, if there is one, with one more contact and the
	 * current time; nothing is written to preferences here.
	 */
	private void recordUsage()
	{
		if (WidgetProvider4x1.contactCache != null)
		{
			final WidgetProvider4x1.ContactRecord contact = WidgetProvider4x1.contactCache.get(contactKey);
			if (contact != null)
			{
				contact.timesContacted++;
				contact.lastContacted = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Hands the contact to the system contact viewer by lookup URI and closes the card.
	 */
	private void openInContacts()
	{
		Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contactKey);
		Intent contactIntent = new Intent(Intent.ACTION_VIEW); // Or ACTION_EDIT for directly editing!
		contactIntent.setData(lookupUri);
		startActivity(contactIntent);
		finish();
	}
	
	/**
	 * Refreshes this contact's entry in the shared WidgetProvider4x1 cache with lookup key,
	 * display name, photo URI and a sort name taken from the family name, falling back to the
	 * display name. A missing or failing contact removes the entry. While the bulk load task is
	 * running the cache is left alone and only a redraw is requested.
	 */
	static void loadContactInfo(final Context c, final int wid, final String contactKey)
	{
		if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return;
		
		if (WidgetProvider4x1.contactLoadTask != null && WidgetProvider4x1.contactLoadTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			WidgetProvider4x1.requestWidgetUpdate(c, wid);
			return;
		}
		
		if (WidgetProvider4x1.contactCache == null)
			WidgetProvider4x1.contactCache = new HashMap<String, WidgetProvider4x1.ContactRecord>();
		
		final Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contactKey);
		Cursor contactCursor = null;
		
		try
		{
			// Get the actual Contact URI from the Lookup Key
			Uri contactUri = Contacts.lookupContact(c.getContentResolver(), lookupUri);
			
			// Query the contact info
			String[] infoList =
			{ ContactsContract.Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, ContactsContract.Contacts.TIMES_CONTACTED, ContactsContract.Contacts.LAST_TIME_CONTACTED, "photo_uri", Contacts._ID };
			contactCursor = c.getContentResolver().query(contactUri, infoList, null, null, null);
			
			if (contactCursor == null || !contactCursor.moveToFirst())
			{
				WidgetProvider4x1.contactCache.remove(contactKey);
			} else
			{
				final WidgetProvider4x1.ContactRecord contact = new WidgetProvider4x1.ContactRecord();
				
				int llkColumnIndex = contactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
				if (llkColumnIndex >= 0)
					contact.lookupKey = contactCursor.getString(llkColumnIndex);
				else
					contact.lookupKey = "";
				
				int columnIndex = contactCursor.getColumnIndex(Contacts.DISPLAY_NAME);
				if (columnIndex >= 0)
					contact.displayName = contactCursor.getString(columnIndex);
				else
					contact.displayName = "";
				
				// The counters live only in the cache, so they are copied from the old entry
				// before it is replaced; a new contact starts at zero.
				WidgetProvider4x1.ContactRecord tempContact = WidgetProvider4x1.contactCache.get(contactKey);
				if (tempContact != null)
				{
					contact.timesContacted = tempContact.timesContacted;
					contact.lastContacted = tempContact.lastContacted;
				} else
				{
					contact.timesContacted = 0; // Initialise values
					contact.lastContacted = 0L;
				}
				
				try
				{
					int photoUriColumn = contactCursor.getColumnIndex("photo_uri");
					if (photoUriColumn >= 0)
						contact.photoUri = contactCursor.getString(photoUriColumn);
					
				} catch (Exception e)
				{
					contact.photoUri = null;
				}
				
				// RawContacts._ID and Contacts._ID are both "_id", so this finds the id column of
				// the projection.
				int idColumn = contactCursor.getColumnIndex(ContactsContract.RawContacts._ID);
				if (idColumn >= 0)
				{
					// Reads the contact's structured-name rows; only the first row's family name
					// is used.
					Cursor nameCursor = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]
					{ StructuredName.FAMILY_NAME }, ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?", new String[]
					{ StructuredName.CONTENT_ITEM_TYPE, contactCursor.getString(idColumn) }, null);
					
					if (nameCursor != null)
					{
						if (nameCursor.moveToFirst())
						{
							int columnPrtSurname = nameCursor.getColumnIndex(StructuredName.FAMILY_NAME);
							if (columnPrtSurname >= 0)
								contact.sortName = nameCursor.getString(columnPrtSurname);
						}
						nameCursor.close();
					}
					
					if (contact.sortName == null) // No family name found
						contact.sortName = contact.displayName;
				}
				
				WidgetProvider4x1.contactCache.put(contactKey, contact);
			}
		} catch (Exception e)
		{
			WidgetProvider4x1.contactCache.remove(contactKey);
		} finally
		{
			if (contactCursor != null)
				contactCursor.close();
		}
	}
	
	/**
	 * Fills ContactData for one lookup key: id and name, de-duplicated phone numbers with types
	 * and labels, emails the same way, formatted postal addresses, and a square photo of 295 dp.
	 * Fields are reset first, so contactId stays -1 when the contact cannot be found. Any
	 * exception resets id and name and returns early, skipping the default photo; picId selects
	 * the built-in picture used when the contact has none.
	 */
	public static void loadContactDetails(final Context c, final String contactKey, final int picId)
	{
		WidgetProvider4x1.clickFinished = false;
		
		ContactData.contactId = -1;
		ContactData.displayName = "";
		ContactData.phoneNumbers = null;
		ContactData.phoneTypes = null;
		ContactData.emailAddresses = null;
		ContactData.emailTypes = null;
		
		// The previous bitmap is recycled before the holder drops it, freeing its pixels
		// immediately.
		if (ContactData.photo != null)
			ContactData.photo.recycle();
		
		ContactData.photo = null;
		
		Cursor cursor = null;
		int imageSize = Math.round(295 * c.getResources().getDisplayMetrics().density);
		
		Uri dataUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contactKey);
		try
		{
			ContentResolver cr = c.getContentResolver();

			// lookupContact resolves the lookup key to the contact's current content URI.
			Uri lookupUri = Contacts.lookupContact(cr, dataUri);
			cursor = cr.query(lookupUri, new String[]
			{ ContactsContract.Data._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_URI }, null, null, null);
			
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					final int columnIDIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
					// The id arrives as text, is parsed as an int and then widened to the long
					// field.
					if (columnIDIndex >= 0)
						ContactData.contactId = Integer.valueOf(cursor.getString(columnIDIndex));

					int columnNameIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
					if (columnNameIndex >= 0)
						ContactData.displayName = cursor.getString(columnNameIndex);
					else
						ContactData.displayName = "";
					
					// Listing phones
					int columnHasPhoneIndex = cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER);
					int hasPhone = 0;
					if (columnHasPhoneIndex >= 0)
						hasPhone = Integer.parseInt(cursor.getString(columnHasPhoneIndex));
					
					// Phones are only queried when HAS_PHONE_NUMBER is positive.
					if (hasPhone > 0)
					{
						final String[] phoneProjection = new String[]
						{ CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL };
						Cursor pCursor = cr.query(
								CommonDataKinds.Phone.CONTENT_URI,
								phoneProjection,
								CommonDataKinds.Phone.CONTACT_ID + " = ?",
								new String[] // WHERE parameters
								{ Long.toString(ContactData.contactId) }, null);
						
						if (pCursor != null)
						{
							ArrayList<String> listPhones = new ArrayList<String>();
							ArrayList<Integer> listTypes = new ArrayList<Integer>();
							ArrayList<String> listLabels = new ArrayList<String>();
							
							while (pCursor.moveToNext()) // Loop on phones
							{
								try
								{
									int numColIndex = pCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
									if (numColIndex >= 0)
									{
										String newPhone = pCursor.getString(numColIndex);
										// Numbers with identical text are kept once; "555 0100"
										// and "5550100" still count as different.
										if (!listPhones.contains(newPhone))
										{
											listPhones.add(newPhone);
											
											int typeColIndex = pCursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
											if (typeColIndex >= 0)
											{
												int pType = Integer.parseInt(pCursor.getString(typeColIndex));
												
												listTypes.add(pType);
												// Only custom types carry a label; other types store
												// "" to keep the three lists the same length.
												if (pType == CommonDataKinds.Phone.TYPE_CUSTOM)
												{
													int labelColIndex = pCursor.getColumnIndex(CommonDataKinds.Phone.LABEL);
													if (labelColIndex >= 0)
														listLabels.add(pCursor.getString(labelColIndex));
													else
														listLabels.add("");
												} else
													listLabels.add("");
											} else
											{
												listTypes.add(0);
												listLabels.add("");
											}
										}
									}
								} catch (Exception e)
								{
									// When parsing the type fails after the number was added, a
									// type 0 and an empty label keep the lists aligned.
									listTypes.add(0);
									listLabels.add("");
								}
							}
							
							pCursor.close();
							ContactData.phoneNumbers = listPhones.toArray(new String[listPhones.size()]);
							ContactData.phoneTypes = listTypes.toArray(new Integer[listTypes.size()]);
							ContactData.phoneLabels = listLabels.toArray(new String[listLabels.size()]);
						}
					}
					
					// Listing emails
					final String[] emailProjection = new String[]
					{ CommonDataKinds.Email.DATA, CommonDataKinds.Email.TYPE, CommonDataKinds.Email.LABEL };
					// Emails follow the same rules as phones, and are queried whether or not the
					// contact has phones.
					Cursor eCursor = cr.query(
							CommonDataKinds.Email.CONTENT_URI,
							emailProjection,
							CommonDataKinds.Email.CONTACT_ID + " = ?",
							new String[] // WHERE parameters
							{ Long.toString(ContactData.contactId) }, null);
					
					if (eCursor != null)
					{
						ArrayList<String> listEmails = new ArrayList<String>();
						ArrayList<Integer> listTypes = new ArrayList<Integer>();
						ArrayList<String> listLabels = new ArrayList<String>();
						
						while (eCursor.moveToNext()) // Loop on emails
						{
							try
							{
								int dataColIndex = eCursor.getColumnIndex(CommonDataKinds.Email.DATA);
								if (dataColIndex >= 0)
								{
									String newEmail = eCursor.getString(dataColIndex);
									if (!listEmails.contains(newEmail))
									{
										listEmails.add(newEmail);
										
										try
										{
											final int typeColIndex = eCursor.getColumnIndex(CommonDataKinds.Email.TYPE);
											if (typeColIndex >= 0)
											{
												int emailType = Integer.parseInt(eCursor.getString(typeColIndex));
												listTypes.add(emailType);
												if (emailType == CommonDataKinds.Email.TYPE_CUSTOM)
												{
													final int labelColIndex = eCursor.getColumnIndex(CommonDataKinds.Email.LABEL);
													if (labelColIndex >= 0)
														listLabels.add(eCursor.getString(labelColIndex));
													else
														listLabels.add("");
												} else
													listLabels.add("");
											} else
											{
												listTypes.add(0);
												listLabels.add("");
											}
										} catch (Exception e2)
										{
											listTypes.add(0);
											listLabels.add("");
										}
									}
								}
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						
						eCursor.close();
						ContactData.emailAddresses = listEmails.toArray(new String[listEmails.size()]);
						ContactData.emailTypes = listTypes.toArray(new Integer[listTypes.size()]);
						ContactData.emailLabels = listLabels.toArray(new String[listLabels.size()]);
					}
					
					// Listing postal addresses
					final String[] postalProjection = new String[]
					{ CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS };
					// Postal addresses are kept as formatted text only and de-duplicated; an empty
					// list leaves the map button hidden.
					Cursor aCursor = cr.query(
							CommonDataKinds.StructuredPostal.CONTENT_URI,
							postalProjection,
							CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
							new String[] // WHERE parameters
							{ Long.toString(ContactData.contactId) }, null);
					
					if (aCursor != null)
					{
						ArrayList<String> listAddresses = new ArrayList<String>();
						
						while (aCursor.moveToNext()) // Loop on Addresses
						{
							try
							{
								int addrColIndex = aCursor.getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
								if (addrColIndex >= 0)
								{
									String newAddr = aCursor.getString(addrColIndex);
									if (!listAddresses.contains(newAddr))
										listAddresses.add(newAddr);
								}
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						
						aCursor.close();
						ContactData.postalAddresses = listAddresses.toArray(new String[listAddresses.size()]);
					}
					
					// Listing photo data
					try
					{
						// The full photo is tried first, decoded and scaled to imageSize square.
						// Any exception or out-of-memory error jumps to the catch, which reads the
						// thumbnail stored in the contact's photo directory instead.
						int columnPhotoIndex = cursor.getColumnIndex("photo_uri");
						if (columnPhotoIndex >= 0)
							try (AssetFileDescriptor photoFile = cr.openAssetFileDescriptor(Uri.parse(cursor.getString(columnPhotoIndex)), "r"))
							{
								ContactData.photo = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(photoFile.createInputStream()), imageSize, imageSize, true);
							}
					} catch (Exception | OutOfMemoryError e)
					{ // Fall back to the photo stored with the contact
						// A collection is requested before decoding the thumbnail, after a
						// possible out-of-memory failure.
						System.gc();
						Cursor photoCursor = cr.query(Uri.withAppendedPath(lookupUri, Contacts.Photo.CONTENT_DIRECTORY), new String[]
						{ Contacts.Photo.PHOTO }, null, null, null);
						try
						{
							if (photoCursor.moveToFirst())
							{
								byte[] photoBlob = photoCursor.getBlob(0);
								if (photoBlob != null)
									ContactData.photo = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(photoBlob)), imageSize, imageSize, true);
							}
						} catch (Exception | OutOfMemoryError e2)
						{
							System.gc();
						} finally
						{
							if (photoCursor != null)
								photoCursor.close();
						}
					}
				}
			}
		} catch (Exception e)
		{
			ContactData.displayName = "";
			ContactData.contactId = -1;
			return;
		} finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		// Last ditch - no photo set at all
		if (ContactData.photo == null)
			ContactData.photo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(), WidgetProvider4x1.contactPhotos[picId]), imageSize, imageSize, true);
	}
	
	/**
	 * Returns false for -1; otherwise true when a contact row with ContactData.contactId exists.
	 * After the editor returns, a deleted contact yields no row.
	 */
	private boolean contactExists(long contactId, Context context)
	{
		Uri contactUri;
		if (contactId == -1)
			return false;
		
		contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactData.contactId);
		
		Cursor cursor = context.getContentResolver().query(contactUri, new String[]
		{ Contacts.DISPLAY_NAME }, null, null, null);
		try
		{
			if (cursor.moveToFirst())
				return true;
			else
				return false;
		} finally
		{
			cursor.close();
		}
	}
	
	/**
	 * Request codes come from pickContact (1001 for a slot, 1003 when reordering) and from
	 * onClickEditContact (1002). Every result ends in finish(), including a cancelled pick.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);
		SharedPreferences.Editor editor = prefs.edit();
		Cursor cur = null;
		
		switch (reqCode)
		{
			case (1001):
				if (data == null) // Back button pressed
					break;
				
				try
				{ // Receive contact data
					
					Uri contactData = data.getData();
					cur = getContentResolver().query(contactData, new String[]
					{ ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY }, null, null, null);
					
					cur.moveToFirst();
					int columnCKeyIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
					if (columnCKeyIndex >= 0)
					{
						String newContactKey = cur.getString(columnCKeyIndex);
						// The new contact goes into this slot, and the slot's stored quick action
						// is removed so it is not replayed for the new contact.
						editor.putString("contactKey" + contactPos, newContactKey);
						editor.remove(contactPos + "quickAction");
						editor.commit();
					}
				} catch (Exception e)
				{
					// A result without a readable lookup key ends here and leaves the slot
					// unchanged.
					Toast.makeText(this, "Not a valid contact", Toast.LENGTH_LONG).show();
				} finally
				{
					if (cur != null)
						cur.close();
				}
				
				WidgetProvider4x1.requestWidgetUpdate(getBaseContext(), widgetId);
				break;
			
			case (1002):
				// After editing, a contact that no longer exists empties the slot; otherwise its
				// cache entry is reloaded unless the widget is locked to a group that is loaded
				// only once.
				if (!contactExists(ContactData.contactId, getBaseContext()))
				{
					editor.putString("contactKey" + contactPos, "");
					editor.apply();
				} else
				{
					if (!prefs.getBoolean("lockToGroup", false) || !prefs.getBoolean("getGroupOnce", false))
						loadContactInfo(this, widgetId, contactKey);
				}

				WidgetProvider4x1.requestWidgetUpdate(getBaseContext(), widgetId);
				break;
			
			case (1003):
				if (data == null) // Back button pressed
					break;
				
				try
				{ // Receive contact data
					
					Uri contactData = data.getData();
					cur = getContentResolver().query(contactData, new String[]
					{ ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY }, null, null, null);
					
					cur.moveToFirst();
					int columnCKeyIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);
					if (columnCKeyIndex >= 0)
						editor.putString("ReorderContacts_AddContactKey", cur.getString(columnCKeyIndex)).apply();
				} catch (Exception e)
				{
					Toast.makeText(this, "Not a valid contact", Toast.LENGTH_LONG).show();
				} finally
				{
					if (cur != null)
						cur.close();
				}
				break;
		}
		
		finish();
	}
	
	/**
	 * With a real widget this opens the per-contact options for the slot; with widgetId -1 it
	 * opens the info screen.
	 */
	public void onClickAdvOptions(View v)
	{
		if (widgetId != -1)
		{
			Intent advOptions = new Intent(this, ContactDoubleClick.class);
			advOptions.putExtra("widgetId", widgetId);
			advOptions.putExtra("contactPos", contactPos);
			startActivity(advOptions, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
		} else
		{
			Intent info = new Intent(this, Info.class);
			info.putExtra("widgetId", widgetId);
			startActivity(info, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
		}
	}
	
	/**
	 * Dials the number selected in the call spinner, or the phone-bar item whose tag holds its
	 * index. Without CALL_PHONE it saves the view, requests the permission and returns;
	 * onRequestPermissionsResult calls back here on a grant. In quick-action mode it stores
	 * "Calltel:<number>" and its type under the slot key, or under the contact key when opened
	 * from more contacts or locked to a group.
	 */
	public void onClickCall(View v)
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
		{
			awaitingPermissionReturn = true;
			pendingView = v;
			ActivityCompat.requestPermissions(this, new String[]
			{ Manifest.permission.CALL_PHONE }, 1);
			return;
		}
		
		if (ContactData.phoneNumbers == null)
			return;
		
		String callNumber;
		int typeNumber = 0;
		// null comes from runQuickAction or a permission callback without a view, and an
		// ImageButton uses the spinner selection; any other view must carry a phone-bar index tag.
		if (v == null || v instanceof ImageButton)
		{
			callNumber = ContactData.phoneNumbers[callIndex];
			try
			{
				typeNumber = ContactData.phoneTypes[callIndex];
			} catch (Exception e)
			{
			}
		} else
		{
			callNumber = ContactData.phoneNumbers[(Integer) v.getTag()];
			try
			{
				typeNumber = ContactData.phoneTypes[(Integer) v.getTag()];
			} catch (Exception e)
			{
			}
		}

		try
		{
			// A raw "#" would start the URI fragment, so it is encoded; e.g. "*123#" becomes
			// "*123%23".
			callNumber = callNumber.replace("#", "%23");
		} catch (Exception e)
		{
		}
		
		if (!quickActionMode)
		{
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + callNumber));
			
			try
			{
				if (v != null)
					startActivity(callIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				else
					startActivity(callIntent);
				recordUsage();
			} catch (Exception e)
			{
				Toast.makeText(getBaseContext(), "Cannot make a call...", Toast.LENGTH_LONG).show();
			}
		} else
		{
			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false))
			{
				prefsEditor.putString(contactPos + "quickAction", "Calltel:" + callNumber);
				prefsEditor.putInt(contactPos + "quickType", typeNumber);
			} else
			{
				prefsEditor.putString(contactKey + "quickAction", "Calltel:" + callNumber);
				prefsEditor.putInt(contactKey + "quickType", typeNumber);
			}
			prefsEditor.commit();
		}
		// Calling onPause schedules the delayed finish, closing the card after the launch.
		onPause();
	}
	
	/**
	 * Opens the SMS composer for the selected number with an empty body. In quick-action mode it
	 * always stores "Smssms:<number>" under the contact key, and also under the slot key for a
	 * plain slot click.
	 */
	public void onClickSms(View v)
	{
		if (!quickActionMode)
		{
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + ContactData.phoneNumbers[smsIndex]));
			smsIntent.putExtra("sms_body", "");
			smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			
			try
			{
				if (v != null)
					startActivity(smsIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				else
					startActivity(smsIntent);
				recordUsage();
			} catch (Exception e)
			{
				Toast.makeText(getBaseContext(), "Cannot send SMS...", Toast.LENGTH_LONG).show();
			}
		} else
		{
			prefsEditor.putString(contactKey + "quickAction", "Smssms:" + ContactData.phoneNumbers[smsIndex]);
			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false))
				prefsEditor.putString(contactPos + "quickAction", "Smssms:" + ContactData.phoneNumbers[smsIndex]);
			
			prefsEditor.commit();
		}
		onPause();
	}
	
	/**
	 * Looks for a data row of this contact with the messenger's profile or voice-call MIME type,
	 * chosen by the whatsappCall preference, and opens that row directly. Without such a row it
	 * falls back to the send-by-phone web link; setPackage limits both intents to the app, so a
	 * missing app throws and shows the toast.
	 */
	public void onClickWhatsapp(View v)
	{
		if (!quickActionMode)
		{
			Intent whatsappIntent;
			// Find the data ID of the WhatsApp entry
			String dataId = null;
			String mimeType;
			if (prefs.getBoolean("whatsappCall", false))
				mimeType = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
			else
				mimeType = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

			Cursor cursor = getContentResolver().query(Data.CONTENT_URI, new String[]
			{ Data._ID, Data.MIMETYPE }, Data.LOOKUP_KEY + "=?", new String[]
			{ contactKey }, null);
			
			if (cursor != null)
			{
				try
				{
					// The loop does not stop at the first match, so the last matching row's id is
					// the one used.
					while (cursor.moveToNext())
					{
						int mimetypeColumnIndex = cursor.getColumnIndex(Data.MIMETYPE);
						if (mimetypeColumnIndex >= 0)
							if (mimeType.equals(cursor.getString(mimetypeColumnIndex)))
							{
								int idColumnIndex = cursor.getColumnIndex(Data._ID);
								if (idColumnIndex >= 0)
									dataId = String.valueOf(cursor.getLong(idColumnIndex));
							}
					}
				} finally
				{
					cursor.close();
				}
			}
			
			if (dataId != null)
			{ // Found WhatsApp ID
				whatsappIntent = new Intent(Intent.ACTION_VIEW);
				whatsappIntent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + dataId), mimeType);
			} else
			{ // WhatsApp ID is unknown
				whatsappIntent = new Intent(Intent.ACTION_VIEW);
				whatsappIntent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + ContactData.phoneNumbers[whatsappIndex]));
			}
			whatsappIntent.setPackage("com.whatsapp");
			
			try
			{
				if (v != null)
					startActivity(whatsappIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				else
					startActivity(whatsappIntent);

				recordUsage();
			} catch (Exception e)
			{
				Toast.makeText(getBaseContext(), "Whatsapp not found...", Toast.LENGTH_LONG).show();
			}
		} else
		{
			// Stored as "Whatsappsmsto:<number>"; runQuickAction strips this 14-character prefix.
			prefsEditor.putString(contactKey + "quickAction", "Whatsappsmsto:" + ContactData.phoneNumbers[whatsappIndex]);
			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false))
				prefsEditor.putString(contactPos + "quickAction", "Whatsappsmsto:" + ContactData.phoneNumbers[whatsappIndex]);
			
			prefsEditor.commit();
		}
		onPause();
	}
	
	/**
	 * Matches the contact's digits against data3 of the messenger's rows with the profile or call
	 * MIME type and opens the first match; without a match it only launches the app. Call mode
	 * needs CALL_PHONE first, and pendingTelegramCall makes the grant resume here.
	 */
	public void onClickTelegram(View v)
	{
		if (!quickActionMode)
		{
			Intent telegramIntent;
			// Only digits are kept for the LIKE pattern, so "+1 234-567" becomes "1234567".
			String phoneNumber = ContactData.phoneNumbers[telegramIndex].replaceAll("[^0-9]", "");
			String mimeType;
			if (prefs.getBoolean("telegramCall", false))
			{
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
				{
					awaitingPermissionReturn = true;
					pendingView = v;
					pendingTelegramCall = true;
					ActivityCompat.requestPermissions(this, new String[]
							{ Manifest.permission.CALL_PHONE }, 1);

					return;
				}

				mimeType = "vnd.android.cursor.item/vnd.org.telegram.messenger.android.call";
			} else
				mimeType = "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile";

			String[] projection = new String[]
			{ ContactsContract.Data._ID, "data3" };
			
			Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, "mimetype = '" + mimeType + "' AND data3 LIKE '%" + phoneNumber + "%'", null, null);
			Uri dataUri = null;
			
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					String dataId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
					if (!TextUtils.isEmpty(dataId))
						dataUri = Uri.parse(ContactsContract.Data.CONTENT_URI + "/" + dataId);
				}
				cursor.close();
			}
			
			try
			{ // Throws if Telegram is not installed
				// Throws NameNotFoundException when the package is absent, which the catch turns
				// into the toast.
				getPackageManager().getPackageInfo("org.telegram.messenger", PackageManager.GET_ACTIVITIES);
				
				telegramIntent = new Intent(Intent.ACTION_VIEW);
				if (dataUri != null)
					telegramIntent.setData(dataUri);
				else
					telegramIntent = getPackageManager().getLaunchIntentForPackage("org.telegram.messenger");
				
				telegramIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				
				if (v != null)
					startActivity(telegramIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				else
					startActivity(telegramIntent);

				recordUsage();
			} catch (Exception e)
			{
				Toast.makeText(getBaseContext(), "Telegram not found...", Toast.LENGTH_LONG).show();
			}
		} else
		{
			// Stored as "Telegramsmsto:<number>", again a 14-character prefix.
			prefsEditor.putString(contactKey + "quickAction", "Telegramsmsto:" + ContactData.phoneNumbers[telegramIndex]);
			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false))
				prefsEditor.putString(contactPos + "quickAction", "Telegramsmsto:" + ContactData.phoneNumbers[telegramIndex]);
			
			prefsEditor.commit();
		}
		onPause();
	}
	
	/**
	 * Starts the messenger's welcome activity by explicit class with a tel: URI of the encoded
	 * number; a missing app lands in the toast. Quick mode stores "Vibertel:<number>", a
	 * 9-character prefix.
	 */
	public void onClickViber(View v)
	{
		if (!quickActionMode)
		{
			Intent viberIntent = new Intent(Intent.ACTION_VIEW);
			viberIntent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
			viberIntent.setData(Uri.parse("tel:" + Uri.encode(ContactData.phoneNumbers[viberIndex])));
			try
			{
				if (v != null)
					startActivity(viberIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				else
					startActivity(viberIntent);
				
				recordUsage();
			} catch (Exception e)
			{
				Toast.makeText(getBaseContext(), "Viber not found...", Toast.LENGTH_LONG).show();
			}
		} else
		{
			prefsEditor.putString(contactKey + "quickAction", "Vibertel:" + ContactData.phoneNumbers[viberIndex]);
			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false))
				prefsEditor.putString(contactPos + "quickAction", "Vibertel:" + ContactData.phoneNumbers[viberIndex]);
			
			prefsEditor.commit();
		}
		onPause();
	}
	
	/**
	 * Builds the URI before branching, so launch and quick-action modes use the same one: a synced
	 * account row gives "skype:<id>?chat", no row gives "tel:<number>", and a query failure gives
	 * "skype:<number>". Quick mode stores "Skype" plus that URI, which runQuickAction strips with
	 * substring(5).
	 */
	public void onClickSkype(View v)
	{
		String lUri;
		// A value already in skype:, ?chat or tel: form comes from a replayed quick action and skips
		// the lookup.
		if (ContactData.phoneNumbers[skypeIndex].startsWith("skype:") || ContactData.phoneNumbers[skypeIndex].endsWith("?chat") || ContactData.phoneNumbers[skypeIndex].startsWith("tel:"))
			lUri = ContactData.phoneNumbers[skypeIndex];
		else
		{
			// Looks for the contact's name row synced by that account type; its sourceid forms the
			// chat URI.
			Cursor skypeCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]
			{ "sourceid" }, "account_type=? AND mimetype= ? AND contact_id= ?", new String[]
			{ "com.skype.contacts.sync", StructuredName.CONTENT_ITEM_TYPE, String.valueOf(ContactData.contactId) }, null);
			try
			{
				int sourceIdColumn = skypeCursor.getColumnIndex("sourceid");
				if (skypeCursor.moveToFirst() && sourceIdColumn >= 0)
					lUri = "skype:" + skypeCursor.getString(sourceIdColumn) + "?chat";
				else
					lUri = "tel:" + ContactData.phoneNumbers[skypeIndex];
			} catch (Exception e)
			{
				lUri = "skype:" + ContactData.phoneNumbers[skypeIndex];
			} finally
			{
				skypeCursor.close();
			}
		}
		
		if (!quickActionMode)
		{
			Intent skypeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lUri));
			skypeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			
			try
			{
				if (v != null)
					startActivity(skypeIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				else
					startActivity(skypeIntent);
				
				recordUsage();
			} catch (Exception e)
			{
				Toast.makeText(getBaseContext(), "Skype not found...", Toast.LENGTH_LONG).show();
			}
		} else
		{
			prefsEditor.putString(contactKey + "quickAction", "Skype" + lUri);
			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false))
				prefsEditor.putString(contactPos + "quickAction", "Skype" + lUri);
			
			prefsEditor.commit();
		}
		onPause();
	}
	
	/**
	 * Sends to the selected address with the message/rfc822 type; the optional "sent with" footer
	 * carries a store link converted from HTML, using the mode-flag form of fromHtml on API 24 and
	 * up. If no app accepts the send intent, a mailto: SENDTO intent is tried next.
	 */
	public void onClickEmail(View v)
	{
		if (!quickActionMode)
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
			{ ContactData.emailAddresses[emailIndex] });
			if (prefs.getBoolean("sentWith", true))
			{
				String linkToApp = "<a href=\"https://play.google.com/store/apps/details?id=com.syvovo.madcontactsads" + "\">" + "https://play.google.com/store/apps/details?id=com.syvovo.madcontactsads" + "</a></body></html>";
				if (sdkVersion >= 24)
					emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getResources().getString(R.string.sent_with) + "\n" + Html.fromHtml(linkToApp, Html.FROM_HTML_MODE_LEGACY));
				else
					emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getResources().getString(R.string.sent_with) + "\n" + Html.fromHtml(linkToApp));
			}
			
			try
			{
				if (v != null)
					startActivity(emailIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				else
					startActivity(emailIntent);
				
				recordUsage();
			} catch (android.content.ActivityNotFoundException ex)
			{
				try
				{
					emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
					emailIntent.setType("text/plain");
					emailIntent.setData(Uri.parse("mailto:" + ContactData.emailAddresses[emailIndex]));
					startActivity(emailIntent);
				} catch (Exception e)
				{
					Toast.makeText(this, "No email client found.", Toast.LENGTH_LONG).show();
				}
			}
		} else
		{
			// Stored as "Email<address>" under the contact key, and also under the slot key for a
			// plain slot click.
			prefsEditor.putString(contactKey + "quickAction", "Email" + ContactData.emailAddresses[emailIndex]).commit();
			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false))
				prefsEditor.putString(contactPos + "quickAction", "Email" + ContactData.emailAddresses[emailIndex]).commit();

			prefsEditor.commit();
		}
		onPause();
	}
	
	/**
	 * A single address opens the maps directions URL directly; two or more show a list dialog
	 * whose items open the same URL. The button only becomes visible when postalAddresses is
	 * non-empty.
	 */
	public void onClickMap(View v)
	{
		if (ContactData.postalAddresses.length == 1)
		{
			try
			{
				Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(ContactData.postalAddresses[0])));
				startActivity(mapIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
			} catch (Exception e)
			{
				Toast.makeText(getBaseContext(), "Unable to get contact address", Toast.LENGTH_LONG).show();
			}
		} else
			showMessageDialog(getResources().getString(R.string.choose_address), "choose_address");
	}
	
	/**
	 * Opens this widget's settings and marks the launch with fromContactClick.
	 */
	public void onClickWidgetPrefs(View v)
	{
		Intent widgetSettings = new Intent(this, Preferences.class);
		widgetSettings.putExtra("widgetId", widgetId);
		widgetSettings.putExtra("fromContactClick", true);
		startActivity(widgetSettings, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
	}
	
	/**
	 * Opens the system editor for this contact id with request code 1002, and sets
	 * awaitingPermissionReturn so this activity stays alive and onActivityResult can refresh the
	 * slot once editing ends.
	 */
	public void onClickEditContact(View v)
	{
		try
		{
			awaitingPermissionReturn = true;
			Intent editIntent = new Intent(Intent.ACTION_EDIT);
			editIntent.putExtra("finishActivityOnSaveCompleted", true);
			Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(ContactData.contactId));
			editIntent.setData(uri);
			ActivityCompat.startActivityForResult(this, editIntent, 1002, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
		} catch (Exception e)
		{
			Toast.makeText(getBaseContext(), "Unable to edit contact. Your device may not support contact edition.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Mode 0 opens the developer's store page, falling back to the web page when no app handles
	 * market: links; modes 1 and 2 show the loaded interstitial ad. Afterwards the button is
	 * hidden, so it acts once per card.
	 */
	public void onClickMoreApps(View v)
	{
		try
		{
			awaitingPermissionReturn = true;
			
			if (moreAppsMode == 0)
			{
				try
				{
					Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Sample_Studio"));
					playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(playIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				} catch (ActivityNotFoundException e)
				{
					Intent m = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample_Studio"));
					m.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(m);
				}
			} else
				WidgetProvider4x1.interstitialAd.show(this);
			
			findViewById(R.id.moreAppsBtn).setVisibility(View.GONE);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Serves every spinner: stores the chosen position in the matching index field, updates the
	 * type label and saves the choice per contact key, so the card opens on it next time. It
	 * returns early while the spinner has no child view yet.
	 */
	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (spinner == null || spinner.getChildAt(0) == null)
			return;
		
		// Show only the number in the closed spinner
		try
		{
			// The text is cut at " - ", so "0123 456 - Home" shows "0123 456" in the closed
			// spinner while the open list keeps the full entry.
			TextView selectedView = (TextView) view;
			String text = (String) selectedView.getText();
			if (text != null && text.contains(" - "))
				selectedView.setText(text.substring(0, text.indexOf(" - ")));
		} catch (Exception e)
		{
		}
		
		switch (spinner.getId())
		{
			case R.id.callSpinner:
				callIndex = pos;
				try
				{
					if (ContactData.phoneTypes[pos] == 0)
						callType.setText(ContactData.phoneLabels[pos]);
					else
						callType.setText(phoneTypeNames[ContactData.phoneTypes[pos]]);
				} catch (Exception e)
				{
					callType.setText("Other");
				}
				
				editor.putInt("defaultCall" + contactKey, pos);
				
				// Same icon rule as in setupSpinners, except that type 17 also counts as mobile.
				if (ContactData.phoneTypes != null)
				{
					if (ContactData.phoneTypes[callIndex] == 2 || ContactData.phoneTypes[callIndex] == 17) // Mobile, work mobile
						((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.cellphone);
					else if (ContactData.phoneTypes[callIndex] == 1) // Home
						((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.homephone);
					else if (ContactData.phoneTypes[callIndex] == 3) // Work
						((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.workphone);
					else if (ContactData.phoneTypes[callIndex] == 6) // Pager
						((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.pager);
					else
						((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.phone);
				}
				
				break;
			case R.id.smsSpinner:
				smsIndex = pos;
				
				try
				{
					if (ContactData.phoneTypes[pos] == 0)
						smsType.setText(ContactData.phoneLabels[pos]);
					else
						smsType.setText(phoneTypeNames[ContactData.phoneTypes[pos]]);
				} catch (Exception e)
				{
					smsType.setText("Other");
				}
				
				editor.putInt("defaultSms" + contactKey, pos);
				break;
			case R.id.whatsappSpinner:
				whatsappIndex = pos;
				
				try
				{
					if (ContactData.phoneTypes[pos] == 0)
						whatsappType.setText(ContactData.phoneLabels[pos]);
					else
						whatsappType.setText(phoneTypeNames[ContactData.phoneTypes[pos]]);
				} catch (Exception e)
				{
					whatsappType.setText("Other");
				}
				
				editor.putInt("defaultWhatsapp" + contactKey, pos);
				break;
			case R.id.telegramSpinner:
				telegramIndex = pos;
				
				try
				{
					if (ContactData.phoneTypes[pos] == 0)
						telegramType.setText(ContactData.phoneLabels[pos]);
					else
						telegramType.setText(phoneTypeNames[ContactData.phoneTypes[pos]]);
				} catch (Exception e)
				{
					telegramType.setText("Other");
				}
				
				editor.putInt("defaultTelegram" + contactKey, pos);
				break;
			case R.id.viberSpinner:
				viberIndex = pos;
				
				try
				{
					if (ContactData.phoneTypes[pos] == 0)
						viberType.setText(ContactData.phoneLabels[pos]);
					else
						viberType.setText(phoneTypeNames[ContactData.phoneTypes[pos]]);
				} catch (Exception e)
				{
					viberType.setText("Other");
				}
				
				editor.putInt("defaultViber" + contactKey, pos);
				break;
			case R.id.skypeSpinner:
				skypeIndex = pos;
				
				try
				{
					if (ContactData.phoneTypes[pos] == 0)
						skypeType.setText(ContactData.phoneLabels[pos]);
					else
						skypeType.setText(phoneTypeNames[ContactData.phoneTypes[pos]]);
				} catch (Exception e)
				{
					skypeType.setText("Other");
				}
				
				editor.putInt("defaultSkype" + contactKey, pos);
				break;
			case R.id.emailSpinner:
				emailIndex = pos;
				
				try
				{
					if (ContactData.emailTypes[pos] == 0)
						emailType.setText(ContactData.emailLabels[pos]);
					else
						emailType.setText(emailTypeNames[ContactData.emailTypes[pos]]);
				} catch (Exception e)
				{
					emailType.setText("Other");
				}
				
				editor.putInt("defaultEmail" + contactKey, pos);
				break;
		}
		editor.commit();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
	}
	
	/**
	 * Plays the slide-down animation on the scroll view, hides it when the animation ends and
	 * finishes; returns true so the fling counts as handled.
	 */
	public boolean slideOutAndFinish()
	{
		final View mainView = findViewById(R.id.contactScrollView);
		Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		slideDown.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
			}
			
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			public void onAnimationEnd(Animation animation)
			{
				mainView.setVisibility(View.INVISIBLE);
				finish();
			}
		});
		mainView.startAnimation(slideDown);
		return true;
	}
	
	/**
	 * Any pause, including the direct calls from the click handlers, finishes the card 25 ms later
	 * unless awaitingPermissionReturn is set.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if (!awaitingPermissionReturn)
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					finish();
				}
			}, 25);
	}
	
	/**
	 * Handles only request code 1 (CALL_PHONE). A denial shows the retry dialog, whose yes button
	 * asks again; a grant resumes onClickCall, or onClickTelegram when pendingTelegramCall is set,
	 * with the saved view. awaitingPermissionReturn is cleared first so the resumed handler's
	 * onPause can finish the card.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		awaitingPermissionReturn = false;
		switch (requestCode)
		{
			case 1:
				// An empty result array, as with an interrupted request, is treated as a denial.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
					showMessageDialog(getResources().getString(R.string.permissions_call), "permissions_call");
				else
				{
					if (!pendingTelegramCall)
						onClickCall(pendingView);
					else
					{
						pendingTelegramCall = false;
						onClickTelegram(pendingView);
					}
				}
				break;
		}
	}
	
	/**
	 * Detects a downward fling that closes the card. onDown returns true so the touch listener
	 * reports the down event as consumed and the view keeps receiving the rest of the gesture.
	 */
	private class SwipeListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent start, MotionEvent finish, float xSpeed, float ySpeed)
		{
			boolean result = false;
			try
			{
				float diffVertical = finish.getY() - start.getY();
				float diffHorizontal = finish.getX() - start.getX();
				// Needs a mostly vertical move of over 100 px at over 100 px/s, going down, while
				// flingEnabled is set; e.g. 250 px down with 30 px sideways at 800 px/s closes the
				// card.
				if ((Math.abs(diffVertical) > Math.abs(diffHorizontal)) && (Math.abs(diffVertical) > 100) && Math.abs(ySpeed) > 100)
					if (diffVertical > 0 && flingEnabled)
						result = slideOutAndFinish();
			} catch (Exception exception)
			{
				exception.printStackTrace();
			}
			return result;
		}
	}
	
	/**
	 * Routes touches on the contact scroll view through the gesture detector and gates the fling
	 * on scroll position. flingEnabled turns false on any scroll away from the top and true again
	 * 150 ms after reaching y = 0, so the scroll that returns to the top does not also close the
	 * card.
	 */
	private void setupScrollListeners()
	{
		gestureDetector = new GestureDetector(this, new SwipeListener());
		ContactScrollView cs = (ContactScrollView) findViewById(R.id.contactScrollView);
		cs.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		cs.setOnScrollViewListener(new ContactScrollView.OnScrollViewListener()
		{

			public void onScrolled(ContactScrollView scrollView, int x, int y, int oldx, int oldy)
			{
				if (y == 0)
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							flingEnabled = true;
						}
					}, 150);

				else
					flingEnabled = false;
			}
		});
	}
	
	/**
	 * Created in setupScrollListeners and read by its touch listener.
	 */
	private GestureDetector gestureDetector;
	
	/**
	 * Decodes a stored action: the prefix chooses the handler and the rest replaces the phone or
	 * email array with one entry, then that handler runs as a click with no view. Prefix lengths
	 * are fixed: "Calltel:" 8, "Smssms:" 7, "Whatsappsmsto:" and "Telegramsmsto:" 14, "Vibertel:"
	 * 9, "Skype" and "Email" 5. An unknown prefix just finishes.
	 */
	private void runQuickAction(String qAction)
	{
		if (qAction.startsWith("Call"))
		{
			// E.g. "Calltel:0123456" becomes the array {"0123456"}, read at callIndex 0.
			ContactData.phoneNumbers = new String[]
			{ qAction.substring(8) };
			onClickCall(null);
		} else if (qAction.startsWith("Sms"))
		{
			ContactData.phoneNumbers = new String[]
			{ qAction.substring(7) };
			onClickSms(null);
		} else if (qAction.startsWith("Whatsapp"))
		{
			ContactData.phoneNumbers = new String[]
			{ qAction.substring(14) };
			onClickWhatsapp(null);
		} else if (qAction.startsWith("Telegram"))
		{
			ContactData.phoneNumbers = new String[]
			{ qAction.substring(14) };
			onClickTelegram(null);
		} else if (qAction.startsWith("Viber"))
		{
			ContactData.phoneNumbers = new String[]
			{ qAction.substring(9) };
			onClickViber(null);
		} else if (qAction.startsWith("Skype"))
		{
			ContactData.phoneNumbers = new String[]
			{ qAction.substring(5) };
			onClickSkype(null);
		} else if (qAction.startsWith("Telegram"))
		{
			ContactData.phoneNumbers = new String[]
					{ qAction.substring(8) };
			onClickTelegram(null);
		} else if (qAction.startsWith("Email"))
		{
			ContactData.emailAddresses = new String[]
			{ qAction.substring(5) };
			onClickEmail(null);
		} else
			finish();
	}
	
	/**
	 * A widget locked to a group takes no manual pick, so it only redraws and closes. Otherwise
	 * the contact picker starts with code 1001, or 1003 when opened from reordering, falling back
	 * to a GET_CONTENT picker; awaitingPermissionReturn keeps this activity alive for the result.
	 */
	public void pickContact()
	{
		
		if (prefs.getBoolean("lockToGroup", false))
		{
			WidgetProvider4x1.requestWidgetUpdate(getBaseContext(), widgetId);
			finish();
		} else
		{
			awaitingPermissionReturn = true;
			Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);

			int rCode = 1001;
			if (fromReorder)
				rCode = 1003;

			try
			{
				startActivityForResult(intent, rCode);
			} catch (Exception e)
			{
				Intent alternateIntent = new Intent(Intent.ACTION_GET_CONTENT);
				alternateIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				try
				{
					startActivityForResult(alternateIntent, rCode);
				} catch (Exception e2)
				{
					Toast.makeText(getBaseContext(), "Unable to start contact picker activity. Your device may not support contacts.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Inflates the layout for the message type, themes it with the card colours and wires only the
	 * buttons that layout contains, checking each for null. "setQuickAction" and "moreApps" use
	 * ok/cancel, "surveyComplete" ok only, "permissions_call" yes/no, "fullVersionInstalled" an
	 * uninstall layout and "choose_address" the address list.
	 */
	private void showMessageDialog(String message, final String messageType)
	{
		// Initialise the Alertdialog ad view
		LayoutInflater adAlertDiagInflater = LayoutInflater.from(this);
		View adView = null;

		if (messageType.equals("setQuickAction") || messageType.equals("moreApps"))
			adView = adAlertDiagInflater.inflate(R.layout.alertdiagokcancel, null);
		else if (messageType.equals("surveyComplete"))
			adView = adAlertDiagInflater.inflate(R.layout.alertdiagok, null);
		else if (messageType.equals("permissions_call"))
			adView = adAlertDiagInflater.inflate(R.layout.alertdiagyesno, (ViewGroup) getCurrentFocus());
		else if (messageType.equals("fullVersionInstalled"))
			adView = adAlertDiagInflater.inflate(R.layout.alertdiaguninstall, (ViewGroup) getCurrentFocus());
		else if (messageType.equals("choose_address"))
			adView = adAlertDiagInflater.inflate(R.layout.alertdiag_chooseaddress, (ViewGroup) getCurrentFocus());
		
		final AlertDialog alertDiagAd;
		if (prefs.getBoolean("bgndIsDark", true))
			alertDiagAd = new AlertDialog.Builder(this, R.style.AppCompatTheme).setView(adView).create();
		else
			alertDiagAd = new AlertDialog.Builder(this, R.style.AppCompatThemeLight).setView(adView).create();

		alertDiagAd.show();
		
		WindowManager.LayoutParams lp = alertDiagAd.getWindow().getAttributes();
		lp.dimAmount = 0.80f;
		alertDiagAd.getWindow().setAttributes(lp);
		
		// Find views
		LinearLayout layoutAD = (LinearLayout) adView.findViewById(R.id.layoutAD);
		
		// When the dialog comes before any layout was built, the colours are computed first;
		// applyTheme works without a layout.
		if (gradientColors == null)
			applyTheme();

		GradientDrawable gradDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		gradDrawable.setShape(GradientDrawable.RECTANGLE);
		
		gradDrawable.setCornerRadius(density * 5);
		gradDrawable.setStroke(Math.round(1 * density), borderColor);
		
		layoutAD.setBackgroundDrawable(gradDrawable);
		
		adView.findViewById(R.id.adline1).setBackgroundColor(borderColor);
		if (adView.findViewById(R.id.adline2) != null)
			adView.findViewById(R.id.adline2).setBackgroundColor(borderColor);
		
		
		final CheckedTextView neverShowAgain = (CheckedTextView) adView.findViewById(R.id.cbNeverShowAgain);
		
		TextView tvAdMessage = (TextView) adView.findViewById(R.id.tvMessage);
		
		tvAdMessage.setTextColor(textColor);
		tvAdMessage.setText(message);
		
		TextView cancel = ((TextView) adView.findViewById(R.id.tvCancel));
		if (cancel != null)
		{
			cancel.setTextColor(textColor);
			cancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Cancelling the quick-action hint or the survey message closes the whole
					// card; the other types only close the dialog.
					if (messageType.equals("setQuickAction") || messageType.equals("surveyComplete"))
					{
						finish();
					} else
					{
						alertDiagAd.dismiss();
						// The never-show flag is saved only for the full-version dialog, and only
						// when it is ticked.
						if (messageType.equals("fullVersionInstalled"))
							if (neverShowAgain != null)
								if (neverShowAgain.isChecked())
									prefs.edit().putBoolean("fullVersionInstalledChecked", true).commit();
						
					}
				}
			});
		}
		
		TextView ok = ((TextView) adView.findViewById(R.id.tvOk));
		if (ok != null)
		{
			ok.setTextColor(textColor);
			ok.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					alertDiagAd.dismiss();
				}
			});
		}
		
		TextView yes = (TextView) adView.findViewById(R.id.tvYes);
		if (yes != null)
		{
			yes.setTextColor(textColor);
			yes.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Keeps the card alive through the second permission request.
					awaitingPermissionReturn = true;
					ActivityCompat.requestPermissions(ContactClick.this, new String[]
					{ Manifest.permission.CALL_PHONE }, 1);
					alertDiagAd.dismiss();
				}
			});
		}
		
		TextView no = (TextView) adView.findViewById(R.id.tvNo);
		if (no != null)
		{
			no.setTextColor(textColor);
			no.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					alertDiagAd.dismiss();
				}
			});
		}
		
		TextView uninstall = ((TextView) adView.findViewById(R.id.tvUninstall));
		if (uninstall != null)
		{
			uninstall.setTextColor(textColor);
			uninstall.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					Uri packageURI = Uri.parse("package:com.syvovo.madcontactsads");
					Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
					startActivity(uninstallIntent);
					finish();
				}
			});
			
			// The check box is toggled by hand on each click.
			neverShowAgain.setTextColor(textColor);
			neverShowAgain.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					neverShowAgain.setChecked(!neverShowAgain.isChecked());
				}
			});
		}
		
		ListView aList = (ListView) adView.findViewById(R.id.lvAdresses);
		if (aList != null)
		{
			// Items map one-to-one onto postalAddresses, so the clicked position indexes the same
			// array.
			aList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ContactData.postalAddresses));
			aList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3)
				{
					Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(ContactData.postalAddresses[pos])));
					startActivity(mapIntent);
				}
			});
		}
	}

	/**
	 * Expires the colours reward 2592000000 ms (30 × 24 × 3600 × 1000, i.e. 30 days) after
	 * colorsTime and flags the widget for a redraw. Then slides the more-apps button in after a
	 * random delay under 2 s: with the store label and mode 0 while no interstitial ad exists, in
	 * which case loading one is started, otherwise with one of the two ad labels and mode 1 or 2.
	 */
	private void setupMoreAppsButton()
	{
		if (globalPrefs.getBoolean("rewardColors", false))
			if (System.currentTimeMillis() > (globalPrefs.getLong("colorsTime", 0) + 2592000000L))
			{
				globalPrefsEditor.putBoolean("rewardColors", false).commit();
				WidgetProvider4x1.redraw = true;
			}

		final Button moreAppsBtn = (Button) findViewById(R.id.moreAppsBtn);
		if (moreAppsBtn != null)
			if (WidgetProvider4x1.interstitialAd == null)
			{
				WidgetProvider4x1.loadInterstitialAd(this);
				moreAppsBtn.setVisibility(View.INVISIBLE);
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						moreAppsMode = 0;
						moreAppsBtn.setVisibility(View.VISIBLE);
						moreAppsBtn.setText(getResources().getString(R.string.more_syvovo));
						
						// The button slides in from 2000 px to the left over 750 ms.
						TranslateAnimation btnAnim = new TranslateAnimation(-2000, 0, 0, 0);
						btnAnim.setDuration(750);
						moreAppsBtn.startAnimation(btnAnim);
					}
				}, new Random().nextInt(2000));
			} else
			{
				moreAppsBtn.setVisibility(View.INVISIBLE);
				
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						
						final String[] options =
						{ getResources().getString(R.string.more_syvovo), getResources().getString(R.string.ads_offers), getResources().getString(R.string.ads_more_apps) };
						
						// nextInt(2) + 1 yields 1 or 2, so options[0] is never picked here; that
						// label only appears in mode 0.
						moreAppsMode = new Random().nextInt(2) + 1;
						moreAppsBtn.setVisibility(View.VISIBLE);
						moreAppsBtn.setText(options[moreAppsMode]);
						
						TranslateAnimation btnAnim = new TranslateAnimation(-2000, 0, 0, 0);
						btnAnim.setDuration(750);
						moreAppsBtn.startAnimation(btnAnim);
					}
				}, new Random().nextInt(2000));
			}
	}
}
