/*
 * Renders a home-screen contact widget whose settings live in one SharedPreferences file per
 * widget id. These settings cover which contact lookup key, application shortcut or group link
 * sits at each position, plus layout, sizes and colors. onUpdate migrates stored settings, draws
 * or reuses a gradient background bitmap, then either binds a scrollable list to WidgetService or,
 * for fixed layouts, builds WidgetSlot entries through loadSlots and drawContactPhotos before
 * pushing RemoteViews. A static lookup-key-to-ContactRecord cache, written to and read back from
 * the private "contacts" file and refreshed by an AsyncTask over the contacts provider, is shared
 * by slot loading, sorting and photo drawing. onReceive routes update, resize and click
 * broadcasts, telling single from double taps by timing. Out-of-memory errors and failed updates
 * lower stored size multipliers and rebuild.
 */
package com.syvovo.madcontactsads;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Most state is static because a broadcast may be handled by a fresh provider instance, so the
 * background bitmap, contact cache, load task and click timing persist across broadcasts; slots
 * and the view id arrays belong to the instance.
 */
public class WidgetProvider4x1 extends AppWidgetProvider {

	/**
	 * Filled by onUpdate for fixed layouts and read by onDeleted to recycle bitmaps; stays null on
	 * an instance that only served scrollable widgets or other broadcasts.
	 */
	private WidgetSlot slots[];
	/**
	 * Maps lookup key to ContactRecord; null until loadContactCacheFile or a finished load assigns
	 * it. Each load replaces the whole map, and after ContactClick.loadContactInfo the code looks
	 * the key up again in this map.
	 */
	static HashMap<String, ContactRecord> contactCache;
	/**
	 * Only one load runs at a time: loadContactsAsync and loadSlots check this task's status
	 * before starting another.
	 */
	static AsyncTask<Void, Void, Void> contactLoadTask;
	
	final static Object[] fileLock = new Object[0];

	/**
	 * Photo edge in dp, indexed by the "photoSize" preference 0..9 in scrollable mode; index 5 at
	 * density 2 gives 68 * 2 = 136 px.
	 */
	static final int[] photoSizeDp = {44, 49, 53, 57, 61, 68, 80, 92, 120, 137};				
	/**
	 * Corner radius in dp for the same "photoSize" index, so a bigger photo gets a proportionally
	 * rounder corner.
	 */
	static final int[] photoCornerRadiusDp = {4, 5, 6, 7, 8, 9, 11, 12, 15, 18};					
	/**
	 * Indexed by WidgetSlot.quickIcon; entry 0 is transparent, so a slot whose quickIcon stays at
	 * its default 0 shows no quick-action badge.
	 */
	static final int[] typeIcons = { android.R.color.transparent, R.drawable.phone_small,
		R.drawable.sms_small, R.drawable.whatsapp_small, 
		R.drawable.viber_small, R.drawable.email_small, R.drawable.cellphone_small, R.drawable.homephone_small,
		R.drawable.workphone_small, R.drawable.pager_small, R.drawable.skype_small, R.drawable.telegram_small };
	//name views, allow up to 20 contacts
	static final int[] nameViewIds = { R.id.contact1name, R.id.contact2name, R.id.contact3name, R.id.contact4name,
		R.id.contact5name, R.id.contact6name, R.id.contact7name, R.id.contact8name, R.id.contact9name,
		R.id.contact10name, R.id.contact11name, R.id.contact12name, R.id.contact13name, R.id.contact14name,
		R.id.contact15name, R.id.contact16name, R.id.contact17name, R.id.contact18name, R.id.contact19name,
		R.id.contact20name };
	/**
	 * Six default photos chosen per position by the "<position>PicId" preference (0..5);
	 * migratePreferences swaps in a colorful or monochrome set on every update.
	 */
	static int[] contactPhotos = { R.drawable.contact1, R.drawable.contact2, R.drawable.contact3, R.drawable.contact4,
		R.drawable.contact5, R.drawable.contact6 };
	/**
	 * Three group images chosen per position by the "<position>GroupPic" preference when no custom
	 * group photo file exists.
	 */
	private static int[] groupPhotos = { R.drawable.contactgroup1, R.drawable.contactgroup2, R.drawable.contactgroup3 };
	/**
	 * The "layoutId" preference holds an index into this array, not a resource id; the default
	 * index 23 is layoutscroll06, and indexes 18..27 are the scroll layouts.
	 */
	static final Integer[] layoutIds = { R.layout.layout4x2c5, R.layout.layout4x3c6, R.layout.layout4x3c9,
			R.layout.layout4x4c10, R.layout.layout4x4c13, R.layout.layout5x2c9,
			R.layout.layout5x5c12, R.layout.layout5x5c17, R.layout.layout5x5c20,
			R.layout.layoutinside4x2c5, R.layout.layoutinside4x3c6, R.layout.layoutinside4x3c9,
			R.layout.layoutinside4x4c10, R.layout.layoutinside4x4c13, R.layout.layoutinside5x2c9,
			R.layout.layoutinside5x5c12, R.layout.layoutinside5x5c17, R.layout.layoutinside5x5c20,
			R.layout.layoutscroll01, R.layout.layoutscroll02, R.layout.layoutscroll03, R.layout.layoutscroll04,
			R.layout.layoutscroll05, R.layout.layoutscroll06, R.layout.layoutscroll07, R.layout.layoutscroll08,
			R.layout.layoutscroll09, R.layout.layoutscroll10 };
	static final int[] itemLayoutIds = { R.layout.widgetitem01, R.layout.widgetitem02, R.layout.widgetitem03,
			R.layout.widgetitem04, R.layout.widgetitem05, R.layout.widgetitem06, R.layout.widgetitem07,
			R.layout.widgetitem08, R.layout.widgetitem09, R.layout.widgetitem10 };
	static final int[] insideItemLayoutIds = { R.layout.widgetiteminside01, R.layout.widgetiteminside02, R.layout.widgetiteminside03,
			R.layout.widgetiteminside04, R.layout.widgetiteminside05, R.layout.widgetiteminside06, R.layout.widgetiteminside07,
			R.layout.widgetiteminside08, R.layout.widgetiteminside09, R.layout.widgetiteminside10 };
	/**
	 * A single bitmap shared by all widgets; bitmapWidgetId records whose settings drew it, so
	 * onUpdate redraws when a different widget is updated.
	 */
	private static Bitmap backgroundBitmap;
	private static int bitmapWidgetId = -1;
	/**
	 * Debounce counters for onAppWidgetOptionsChanged: each call adds to pendingResizes, each
	 * delayed run adds to completedResizes, and only the run that makes them equal resizes.
	 */
	private static int pendingResizes = 0;
	private static int completedResizes = 0;
	/**
	 * Set true to force onUpdate to redraw the background even for the same widget; drawBackground
	 * clears it after a successful draw.
	 */
	static boolean redraw = true;
	/**
	 * Checked by the notify thread started in onUpdate; once true the thread stops sending list
	 * refreshes.
	 */
	static boolean stopUpdates;
	/**
	 * Time of the last accepted "updateWidget" broadcast; one static value throttles all widgets
	 * together.
	 */
	private static long lastUpdateTime;

	/**
	 * Set by the click preload task's onPostExecute once contact details have been loaded.
	 */
	static boolean clickFinished = false;
	/**
	 * Polled by loadSlots while waiting for loadContactsAsync: the wait ends when either
	 * contactsReady or loadFailed becomes true.
	 */
	static boolean contactsReady = false;
	static boolean loadFailed = false;					//set if contacts could not be loaded
	/**
	 * Static so the delayed single-click runnable reads the position at run time; a later click
	 * overwrites it before the runnable fires.
	 */
	static int clickedPosition;
	/**
	 * Set to -1 on a double click so the pending single-click runnable sees it and does nothing.
	 */
	private static long lastClickTime;
	static AsyncTask<Void, Void, Void> clickTask;

	// Each contact view in the widget layout, used to set the
	// onClick behavior, allowing up to 20 contacts
	final private int[] contactViewIds = { R.id.contact1, R.id.contact2, R.id.contact3, R.id.contact4,
			R.id.contact5, R.id.contact6, R.id.contact7, R.id.contact8, R.id.contact9,
			R.id.contact10, R.id.contact11, R.id.contact12, R.id.contact13, R.id.contact14, 
			R.id.contact15, R.id.contact16, R.id.contact17, R.id.contact18, R.id.contact19, R.id.contact20 };
	
	/**
	 * Second image view per position, used when fitXY is on; onUpdate clears whichever of the two
	 * views is not in use.
	 */
	final private int[] contactXyViewIds = { R.id.contact1XY, R.id.contact2XY, R.id.contact3XY, R.id.contact4XY,
			R.id.contact5XY, R.id.contact6XY, R.id.contact7XY, R.id.contact8XY, R.id.contact9XY,
			R.id.contact10XY, R.id.contact11XY, R.id.contact12XY, R.id.contact13XY, R.id.contact14XY, 
			R.id.contact15XY, R.id.contact16XY, R.id.contact17XY, R.id.contact18XY, R.id.contact19XY, R.id.contact20XY };
	
	//Quick action view, allows up to 20 contacts
	final private int[] quickViewIds = { R.id.contact1quick, R.id.contact2quick, R.id.contact3quick, R.id.contact4quick, 
			R.id.contact5quick, R.id.contact6quick, R.id.contact7quick, R.id.contact8quick, R.id.contact9quick,
			R.id.contact10quick, R.id.contact11quick, R.id.contact12quick, R.id.contact13quick, R.id.contact14quick, 
			R.id.contact15quick, R.id.contact16quick, R.id.contact17quick, R.id.contact18quick, R.id.contact19quick, 
			R.id.contact20quick };
	
	/**
	 * Set by the load callback on success and reset to null on failure; the callback fires after
	 * load() returns.
	 */
	static InterstitialAd interstitialAd;

	
	/**
	 * Render state of one widget position; the first six instances also carry the shared default
	 * photos that other positions reference through their PicId.
	 */
	public static class WidgetSlot {
		public String lookupKey;				//lookup key
		public String name;					//display name
		public String photoUri;				//photo Uri

		/**
		 * Already scaled and, unless fitXY, clipped to the photo shape; recycled on reload,
		 * out-of-memory and deletion.
		 */
		public transient Bitmap photo;			//Bitmap in appropriate photo size
		public transient Bitmap defaultPhoto;	//default photo bitmap


		/**
		 * Application icons skip shape clipping and the fitXY view.
		 */
		public boolean isApplication;			//isApplicationShortcut

		/**
		 * Stays 0 (transparent icon) when the position has no recognized quick action.
		 */
		public int quickIcon;					//index into typeIcons for the quick action image
	}
	
	/**
	 * clone() is a shallow copy, which is enough here: every field holds an immutable String or
	 * boxed number, so setting quickAction on a clone leaves the cached record unchanged.
	 */
	public static class ContactRecord implements Cloneable {
		public String lookupKey;		// Lookup Key
		public String displayName;		// Display name
		/**
		 * Taken from the DATA3 column, the family name on structured-name rows, falling back to
		 * the display name when absent.
		 */
		public String sortName;		// name used for sorting (data3 or display name)
		public String quickAction;		// quick action
		public String photoUri;		// photo Uri
		/**
		 * Must be non-null before writeContacts, which unboxes it with writeInt; loadContactsAsync
		 * sets it to 0 when no earlier value exists.
		 */
		public Integer timesContacted;	// times contacted
		public Integer quickType;		// quick action type
		/**
		 * Milliseconds value compared in descending order for the recents sort; 0 marks a contact
		 * with no recorded contact time.
		 */
		public Long lastContacted;		// last time contacted

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}


	/**
	 * Runs only while "conversion2Done" is unset and sets it at the end, so the rewrite happens
	 * once per widget. Every change is queued on one editor and committed together, so reads
	 * inside still see the stored values.
	 */
	private void upgradeLayoutPrefs(SharedPreferences prefs) {
		
		SharedPreferences.Editor e = prefs.edit();
		
		int[] oldLayoutIds = { 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065,
				2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072 };
		int[] newLayoutIds = { R.layout.layoutscroll09, R.layout.layoutscroll10, R.layout.layoutscroll10, R.layout.layoutscroll05,
				R.layout.layoutscroll07, R.layout.layoutscroll03, R.layout.layoutscroll06, R.layout.layoutscroll01,
				R.layout.layoutinside4x2c5, R.layout.layoutinside4x3c6, R.layout.layoutinside4x3c9,
				R.layout.layoutinside4x4c10, R.layout.layoutinside4x4c13};
		int oldLayoutId = prefs.getInt("layoutId", R.layout.layoutscroll06);
		// The two arrays are parallel: a stored value equal to oldLayoutIds[i] becomes
		// newLayoutIds[i], and a value not in the list is left as stored.
		for (int i = 0; i < 13; i++) {
			if (oldLayoutId == oldLayoutIds[i]) {
				e.putInt("layoutId", newLayoutIds[i]);
				break;
			}
		} 
		
		int oldPhotoSize = prefs.getInt("photoSize", 3);
		// Maps stored photo sizes 0..7 to indexes of photoSizeDp; a missing value defaults to 3,
		// which becomes 5. A stored value above 7 would index past this array.
		int[] photoSizeCoef = { 0, 2, 4, 5, 7, 8, 9, 9 };
		e.putInt("photoSize", photoSizeCoef[oldPhotoSize] );
		
		//fix quick actions, do it only if widget is unlocked
		if (false == prefs.getBoolean("lockToGroup", false)) {
			// Copies quick actions kept under "<lookupKey>quickAction" to the position-based key
			// "<position>quickAction" that unlocked widgets read; empty actions are not copied.
			int totalContacts = prefs.getInt("totalContacts", 20);
			for (int c = 0; c < totalContacts; c++) {
				String oldLookupKey = prefs.getString("contactKey" + c, "");
				String quickAction = prefs.getString(oldLookupKey + "quickAction", "");
			
				if (false == "".equals(quickAction)) {
					e.putString(c + "quickAction", quickAction);
				}
			}
		}
		
		//old layout size 0 without photo size gets a fixed photo size
		if (0 == prefs.getInt("layoutSize", -1) && -1 == prefs.getInt("photoSize", -1)) {
			e.putInt("photoSize", 2);
		}
		
		e.putBoolean("conversion2Done", true);
		// commit() is synchronous, so the next preference read in migratePreferences sees the
		// converted values.
		e.commit();
	}
	
	/**
	 * Reads the format written by writeContacts, in the same field order: an int count, then per
	 * contact UTF key, display name, sort name, int times contacted, long last contacted and UTF
	 * photo Uri. An empty photo Uri becomes null, and quick actions are not part of the file.
	 */
	static HashMap<String, ContactRecord> readContactCache(ObjectInputStream os) throws IOException {
		HashMap<String, ContactRecord> contacts = new HashMap<>();
		String key;
		int totalContacts = os.readInt();
		for (int i = 0; i < totalContacts; i++) {
			key = os.readUTF();
			ContactRecord contact = new ContactRecord();
			contact.lookupKey = key;
			contact.displayName = os.readUTF();
			contact.sortName = os.readUTF();
			contact.timesContacted = os.readInt();
			contact.lastContacted = os.readLong();
			String photoUri = os.readUTF();
			if (!photoUri.equals("")) {
				contact.photoUri = photoUri;
			}
			// A repeated key in the file keeps only its last record.
			contacts.put(key, contact);
		}
		return contacts;
	}
	
	/**
	 * Writes the list to the private "contacts" file. On any failure the partial file is deleted,
	 * so a later loadContactCacheFile fails cleanly instead of reading a truncated stream.
	 */
	static void saveContactCache(Context context, ArrayList<ContactRecord> contacts) {
		try {
			FileOutputStream fos = context.openFileOutput("contacts", Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			writeContacts(os, contacts);
			os.flush();
			os.close();
		}
		catch (Exception ex) {
			//if save failed, remove the incomplete file
			ex.printStackTrace();
			File dir = context.getFilesDir();
			File file = new File(dir, "contacts");
			file.delete();
		}
	}
	
	//Builds contact records for the stored keys, sorts them by the sort order
	//and stores the new order of keys and quick actions
	public static ArrayList<ContactRecord> sortAndStoreContacts(final Context context, final SharedPreferences prefs,
			String[] oldContactKeys, int widgetId) {

		// Sort codes: 0 keeps stored order, 1 display name, 2 times contacted, 3 most recent, 4
		// sort name. oldContactKeys must have at least totalContacts entries.
		final int sortOrder = prefs.getInt("sortOrder", 0);
		SharedPreferences.Editor e = prefs.edit();
		
		ArrayList<ContactRecord> contacts = new ArrayList<>();
		
		int totalContacts = prefs.getInt("totalContacts", 20);
		// First pass: only real contacts found in the cache (or loadable through ContactClick) are
		// collected, so the list can be shorter than totalContacts and contains no application,
		// group or empty positions.
		for (int i = 0; i < totalContacts; i ++) {
			
			if (!oldContactKeys[i].equals("")) {
				ContactRecord contact = contactCache.get(oldContactKeys[i]);
				//not in cache, try loading it directly
				if (null == contact && !oldContactKeys[i].startsWith("application") && !oldContactKeys[i].startsWith("morecontacts")) {
					ContactClick.loadContactInfo(context, widgetId, oldContactKeys[i]);
					contact = contactCache.get(oldContactKeys[i]);
				}
				if (contact != null) {
					try {
						//clone so the cached record is not altered
						contact = (ContactRecord) contactCache.get(oldContactKeys[i]).clone();
					}
					catch (CloneNotSupportedException ex) {
						//should never happen
					}
					//quick actions aren't stored in the cache file
					contact.quickAction = prefs.getString(i + "quickAction", "");
					// Quick actions travel with the contact: they are read from the contact's old
					// position here and written to its new position in the second pass.
					contact.quickType = prefs.getInt(i + "quickType", 1);
					contacts.add(contact);
				}
			}
		}
		
		// TERTIARY strength makes case and accent differences count, under the device locale's
		// ordering rules.
		final Collator collator = Collator.getInstance(context.getResources().getConfiguration().locale);
		collator.setStrength(Collator.TERTIARY);
		switch (sortOrder) {
		case 0: //no sorting
			break;
		case 1: //Display name
			Collections.sort(contacts, new Comparator<ContactRecord>() {
				public int compare(ContactRecord o1, ContactRecord o2) {
					try {
						return collator.compare(o1.displayName, o2.displayName);
					}
					catch (Exception ex) {
						// A null name makes the collator throw; the pair is then reported as
						// first-less, which leaves such entries in an unspecified place.
						return -1;
					}
				}
			});
			break;
		case 2: //Times contacted
			Collections.sort(contacts, new Comparator<ContactRecord>() {
				public int compare(ContactRecord o1, ContactRecord o2) {
					try {
						// Arguments are swapped to sort descending: 5 contacts before 2. Equal
						// counts fall back to display-name order.
						int x = o2.timesContacted.compareTo(o1.timesContacted);
						if (0 == x) {
							x = collator.compare(o1.displayName, o2.displayName);
						} 
						return x;
					}
					catch (Exception ex) {
						return -1;
					}
				}
			});
			break;
		case 3: //Recents
			Collections.sort(contacts, new Comparator<ContactRecord>() {
				public int compare(ContactRecord o1, ContactRecord o2) {
					try {
						// Same descending pattern on lastContacted; a contact never contacted
						// carries 0 and sorts last.
						int x = o2.lastContacted.compareTo(o1.lastContacted);
						if (0 == x) {
							x = collator.compare(o1.displayName, o2.displayName);
						} 
						return x;
					}
					catch (Exception ex) {
						return -1;
					}
				}
			});
			break;
		case 4: //Favorites
			Collections.sort(contacts, new Comparator<ContactRecord>() {
				public int compare(ContactRecord o1, ContactRecord o2) {
					try {
						return collator.compare(o1.sortName, o2.sortName);
					}
					catch (Exception ex) {
						return -1;
					}
				}
			});			
			break;
		default:
			break;
		}

		//insert applications and more contacts into contact list
		for (int i = 0; i < totalContacts; i++) {
			// Second pass keeps application and group shortcuts at their original positions.
			// Example: keys [A, appX, B] sorted to [B, A]; position 1 inserts appX, giving [B,
			// appX, A], and the keys are stored in that order.
			if (oldContactKeys[i].equals("") || (!oldContactKeys[i].startsWith("application") && !oldContactKeys[i].startsWith("morecontacts"))) {
				// A position whose sorted list has run out is padded with an empty record, so
				// after step i the list holds at least i + 1 entries and add(i, ...) below stays
				// in range.
				if (contacts.size() <= i) {
					ContactRecord contact = new ContactRecord();
					contact.lookupKey = "";
					contacts.add(contact);
				}				
			}
			else {
				ContactRecord contact = new ContactRecord();
				contact.lookupKey = oldContactKeys[i];
				contacts.add(i, contact);
				e.remove(i + "quickAction");
			}
			// Keys are rewritten in the new order; an empty padding record stores "" and clears
			// its quick action because its quickAction is null.
			e.putString("contactKey" + i, contacts.get(i).lookupKey );
			if (contacts.get(i).quickAction != null) {
				e.putString(i + "quickAction", contacts.get(i).quickAction);
				e.putInt(i + "quickType", contacts.get(i).quickType);
			}
			else {
				e.remove(i + "quickAction");
				e.remove(i + "quickType");
			}
		}
		
		e.commit();

		return contacts;
	}

	
	/**
	 * Sends ACTION_APPWIDGET_UPDATE to this provider with the custom "widget_ids" extra, which
	 * onReceive routes to onUpdate; a widget id of -1 sends nothing.
	 */
	public static void requestWidgetUpdate(Context context, int widgetId) {

		int[] appWidgetIds = { widgetId };

		if (appWidgetIds[0] != -1 ) {
			Intent updateIntent = new Intent(context, WidgetProvider4x1.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			updateIntent.putExtra("widget_ids", appWidgetIds);
			context.sendBroadcast(updateIntent);
		}
	}
	
	
	/**
	 * Synchronized on the class so two writers do not interleave fields. Null or empty names are
	 * written as "" because writeUTF throws on null; readContactCache turns an empty photo Uri
	 * back into null.
	 */
	static synchronized void writeContacts(ObjectOutputStream os, ArrayList<ContactRecord> contacts) throws IOException {
	
		int totalContacts = contacts.size();

		os.writeInt(totalContacts);
		
		//only the needed fields are saved
		for (int i = 0; i < totalContacts; i++) {
			os.writeUTF(contacts.get(i).lookupKey);
			if (null == contacts.get(i).displayName || contacts.get(i).displayName.isEmpty()) {
				os.writeUTF("");
			}
			else {
				os.writeUTF(contacts.get(i).displayName);
			}
			if (null == contacts.get(i).sortName || contacts.get(i).sortName.isEmpty()) {
				os.writeUTF("");
			}
			else {
				os.writeUTF(contacts.get(i).sortName);
			}
			// Unboxing a null timesContacted throws here, and saveContactCache then deletes the
			// file.
			os.writeInt(contacts.get(i).timesContacted);
			if (contacts.get(i).lastContacted == null) {
				os.writeLong(0);
			}
			else{
				os.writeLong(contacts.get(i).lastContacted);
			}
			if (contacts.get(i).photoUri != null) {
				os.writeUTF(contacts.get(i).photoUri);
			}
			else {
				os.writeUTF("");
			}
		}
		
	}
	
	
	//Load async in background
	@SuppressLint("StaticFieldLeak")
	static void loadContactsAsync(final Context context) {

		// Without contacts permission no query is made; loadFailed lets a waiting loadSlots stop
		// polling at once.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			loadFailed = true;
			return;
		}

		// When a load is already queued or running, this call only sets loadFailed; the running
		// task sets the flags again when it finishes.
		if (contactLoadTask != null &&
				(contactLoadTask.getStatus() == AsyncTask.Status.RUNNING || AsyncTask.Status.PENDING == contactLoadTask.getStatus()) ) {
				loadFailed = true;
				return;
		}
		
		// onPreExecute resets both flags before doInBackground starts, so pollers wait for this
		// run rather than a previous result.
		contactLoadTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				loadFailed = false;
				contactsReady = false;
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				//no cache yet, load at higher priority
				if (null == contactCache) {
					Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
				}
				
				// Reads only structured-name rows, one per name per raw contact, so a linked
				// contact can appear several times under one lookup key.
				Uri contactUri = ContactsContract.Data.CONTENT_URI;
				String[] projection = {
						ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME_PRIMARY,
						ContactsContract.Contacts.Data.DATA3, ContactsContract.Data.PHOTO_URI
					};
				String selection = ContactsContract.Contacts.Data.MIMETYPE + " = ?";
				String selectionArgs[] = { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
				// Rows arrive sorted by display name, so the cache file keeps that order.
				String sortOrder = ContactsContract.Data.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC";
				Cursor contactCursor = context.getContentResolver().query(contactUri, projection, selection, selectionArgs, sortOrder);
				// A null or empty result sets loadFailed, so a waiting loadSlots stops polling.
				if (null == contactCursor || contactCursor.getCount() <= 0) {
					if (null != contactCursor) contactCursor.close();
					loadFailed = true;
					return null;
				}
				
				// getColumnIndex returns -1 for a missing column; the sort-name read is wrapped so
				// such a failure falls back to the display name.
				int lookupIdx = contactCursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
				int nameIdx = contactCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY);
				int surnameIdx = contactCursor.getColumnIndex(ContactsContract.Contacts.Data.DATA3);
				int photoUriIdx = contactCursor.getColumnIndex(ContactsContract.Data.PHOTO_URI);

				Set<String> collectedKeys = new HashSet<>();
				ArrayList<ContactRecord> contacts = new ArrayList<>();
				
				while (contactCursor.moveToNext()) {
					String lookupKey = contactCursor.getString(lookupIdx);
					
					// Set.add returns false for a key already seen, so only the first row of each
					// contact is kept.
					if (collectedKeys.add(lookupKey)) {
						ContactRecord contact = new ContactRecord();
						contact.lookupKey = lookupKey;
					
						contact.displayName = contactCursor.getString(nameIdx);
						if(null == contact.displayName) {
							contact.displayName = "";
						}

						try {
							contact.sortName = contactCursor.getString(surnameIdx);
							if(null == contact.sortName) {
								contact.sortName = contact.displayName;
							}
						}
						catch (Exception ex) {
							contact.sortName = contact.displayName;
						}
						
						// Carries usage data over from the previous cache; a null cache or an
						// unknown key throws NullPointerException and leaves both fields null.
						try {
							ContactRecord oldContactData = contactCache.get(contact.lookupKey);
							contact.timesContacted = oldContactData.timesContacted;
							contact.lastContacted = oldContactData.lastContacted;
						}
						catch (Exception ex) {
							//no cache or contact not in cache
						}

						// A contact new to the cache starts with 0 contacts and a last-contact
						// time of 0, so it sorts last under orders 2 and 3.
						if (contact.timesContacted == null) {
							//not in cache before, mark it as never contacted
							contact.timesContacted = 0;
							contact.lastContacted = 0L;
						}

						contact.photoUri = contactCursor.getString(photoUriIdx);

						contacts.add(contact);
					}
				}
				contactCursor.close();
				
				// The list is written and then read back, so the in-memory cache is what the file
				// holds; contactsReady is set only when that read succeeds.
				saveContactCache(context, contacts);
				//reload from the saved file; if that fails, build the cache from the loaded list
				loadFailed = ! loadContactCacheFile(context);
				if (!loadFailed) {
					contactsReady = true;
				}
				else {
					// When reading the file back fails, the cache is still built from the loaded
					// list, but contactsReady stays false and loadFailed stays true.
					contactCache = new HashMap<>();
					for (ContactRecord contact : contacts) {
						contactCache.put(contact.lookupKey, contact);
					}
				}

				return null;
			}
		};
		
		// execute() runs the task on the shared serial executor, so doInBackground waits for any
		// earlier AsyncTask queued there.
		contactLoadTask.execute( (Void[]) null );

	}

	
	//Loads application icon and applications name
	@SuppressWarnings("deprecation")
	public static Bitmap buildAppIconBitmap(Context context, SharedPreferences prefs, WidgetSlot slot,
			int photoSize, int position) {
		
		// Returned only if later steps are skipped; the normal path replaces it with the scaled
		// icon.
		Bitmap appIcon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

		// Keys have the form "application<package name>"; "applicationPreferences" is a built-in
		// shortcut to this widget's settings.
		String packageName = slot.lookupKey.substring("application".length());
		Drawable drawable = null;
		
		if ("Preferences".equals(packageName)) {
			slot.name = context.getResources().getString(R.string.widget_prefs);
			drawable = context.getResources().getDrawable(R.drawable.widgetprefs);
		}
		else {
			// Both the label and the icon come from the package manager; a missing package throws
			// and lands in the catch below.
			try {
				slot.name = (String) context.getPackageManager().getApplicationLabel(
						context.getPackageManager().getApplicationInfo(packageName,
								PackageManager.GET_META_DATA));
				drawable = context.getPackageManager().getApplicationIcon(packageName);
			} catch (Exception e) {
				// The position is cleared in the stored keys, the slot gets the add-contact or
				// add-other label, and the position's default photo is returned from the resource.
				prefs.edit().putString("contactKey" + position, "").commit();
				if (false == prefs.getBoolean("lockToGroup", false)) {
					slot.name = context.getResources().getString(R.string.add_contact);
				}
				else {
					slot.name = context.getResources().getString(R.string.add_other);
				}
				int imgId = prefs.getInt(position + "PicId", 0);
				return BitmapFactory.decodeResource(context.getResources(), contactPhotos[imgId]);
			}
		}
		
		// A blank bitmap of the drawable's intrinsic size is scaled to a photoSize square, and the
		// drawable is then drawn stretched over that whole square.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		appIcon = Bitmap.createScaledBitmap(bitmap, photoSize, photoSize, true);
		Canvas canvas = new Canvas(appIcon);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		
		return appIcon;
	}
	
	
	//Draws widget background
	private Bitmap drawBackground(Context context, int widgetId) {
		
		// densityRounded is used below as a whole-pixel inset so the border stroke stays inside
		// the bitmap.
		float density = context.getResources().getDisplayMetrics().density;
		int densityRounded = Math.round(density);
		int width;
		int height;

		// Per-widget settings live in a file named by this prefix plus the widget id; onDeleted
		// clears the same file.
		SharedPreferences prefs = context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
		SharedPreferences calcPrefs = context.getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
		int defaultColor2 = Color.BLACK;
		// Custom background color and transparency are read only when rewardColors is set in the
		// other preferences file; otherwise the background is black and opaque.
		boolean rewardColors = calcPrefs.getBoolean("rewardColors", false);
		
		int backgroundColor = defaultColor2;
		int borderColorWithTrans = prefs.getInt("borderColorWithTransPref", 0x26FFFFFF);
		int bgndTransparency = 0;
		if (rewardColors) {
			backgroundColor = prefs.getInt("backgroundColorPref", defaultColor2);
			bgndTransparency = prefs.getInt("bgndTransparencyPref", 0);
		}
		
		// Transparency is a 0..100 percent turned into a 0..255 alpha: 40 gives round(60 * 2.55) =
		// 153.
		double bgndAlpha = 100 - bgndTransparency;
		int alpha = (int) Math.round(bgndAlpha * 2.55);
		//Paint to draw border
		Paint outlinePaint = new Paint();
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(borderColorWithTrans);
		outlinePaint.setStrokeWidth(1 * density);				//border width
		
		int oldColor = backgroundColor;
		int oldAlpha = Color.alpha(oldColor);

		float[] hsv = new float[3];
		Color.colorToHSV(oldColor, hsv);
		
		// Builds a three-stop gradient around the background color in HSV: the left stop is 0.10
		// brighter, the right 0.05 darker. A value of 0.50 gives 0.60, 0.50 and 0.45.
		double highColorVibrance = hsv[2] - 0.05;
		hsv[2] = (float) highColorVibrance;
		float[] temp = hsv.clone();
		int highColor = Color.HSVToColor(oldAlpha, hsv);
		double lowColorVibrance = temp[2] + 0.10;
		temp[2] = (float) lowColorVibrance;
		int lowColor = Color.HSVToColor(oldAlpha, temp);

		int [] gradientColors = { 0x00000000, 0x00000000, 0x00000000 };
		// Masking with 0x00FFFFFF keeps the RGB part and the shift puts the computed alpha in the
		// top byte; & binds tighter than |, so no parentheses are needed.
		gradientColors[0] = lowColor & 0x00FFFFFF | alpha << 24;
		gradientColors[1] = backgroundColor & 0x00FFFFFF | alpha << 24;
		gradientColors[2] = highColor & 0x00FFFFFF | alpha << 24;
		
		
		// Sizes are stored in dp per orientation by migratePreferences and
		// onAppWidgetOptionsChanged.
		if ( !isLandscape(context)) {
			height = prefs.getInt("portHeight", 0);
			width = prefs.getInt("portWidth", 0);
		}
		else {
			height = prefs.getInt("landHeight", 0);
			width = prefs.getInt("landWidth", 0);
		}
		
		float widgetMultiplier = prefs.getFloat("bgndSizeMultiplier", 1);

		// Converts dp to pixels, minus a margin and scaled by the out-of-memory multiplier: a 310
		// dp width at density 2 with multiplier 1 gives (300 / 1.5) * 2 = 400 px.
		width = Math.round((width - 10) / 1.5f * density * widgetMultiplier );
		height = Math.round((height - 10) / 1.5f * density * widgetMultiplier );
		
		// Unknown stored sizes fall back to fixed dp sizes by layoutSize code 0..4, enlarged 1.5
		// times on large screens; other codes leave the computed values.
		if (width <= 0 || height <= 0) {
			int layoutSize = prefs.getInt("layoutSize", 0);
			if (0 == layoutSize) {
				width = Math.round(200 * density);
				height = Math.round(50 * density);
			}
			else if (1 == layoutSize || 4 == layoutSize)  {
				width = Math.round(200 * density);
				height = Math.round(100 * density);
			}
			else if (2 == layoutSize)  {
				width = Math.round(200 * density);
				height = Math.round(165 * density);
			}
			else if (3 == layoutSize)  {
				width = Math.round(200 * density);
				height = Math.round(245 * density);
			}
			
			if (isLargeScreen(context)) {
				width = Math.round(width * 1.5f);
				height = Math.round(height * 1.5f);
			}
		}

		
		//Create a rectangle bitmap with support for per-pixel alpha
		Bitmap scaledBitmap;
		// On out-of-memory the stored multiplier is lowered by 0.1 and null is returned; onUpdate
		// calls again, so each attempt draws smaller. A value below 0.11 wraps to 1.0, as in 0.3,
		// 0.2, 0.1, then 1.0.
		try {
			scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError ex) {
			System.gc();
			float sizeMultiplier = prefs.getFloat("bgndSizeMultiplier", 1);
			if (sizeMultiplier < 0.11) {
				sizeMultiplier = 1.1f;
			}
			prefs.edit().putFloat("bgndSizeMultiplier", (float) (sizeMultiplier - 0.1)).commit();
			return null;
		}
		Canvas canvas = new Canvas(scaledBitmap);
		
		float radius = 8 * density;
		
		GradientDrawable mGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		// Gradient and border share the same inset rectangle and corner radius, so the stroke
		// traces the gradient's edge.
		mGradient.setBounds(densityRounded, densityRounded, width - densityRounded, height - densityRounded);
		mGradient.setCornerRadius(radius);
		mGradient.draw(canvas);
		
		RectF rectf = new RectF(densityRounded, densityRounded, width - densityRounded, height - densityRounded);
		canvas.drawRoundRect(rectf, radius, radius, outlinePaint);

		// Records that the cached bitmap is current for this widget, which lets onUpdate skip
		// redrawing on the next update of the same widget.
		redraw = false;
		bitmapWidgetId = widgetId;
		return scaledBitmap;

	}
	
	
	/**
	 * loadSlots places keys, names and photo Uris; drawContactPhotos then builds the bitmaps. When
	 * a group or sort step ran, the flag passed on tells drawContactPhotos to use the names
	 * loadSlots set instead of looking each key up in the cache.
	 */
	public static WidgetSlot[] buildSlots(final Context context, final int widgetId,
			final SharedPreferences prefs) {
		
		boolean getGroupPerformed = false;

		WidgetSlot[] slots = loadSlots(context, prefs, widgetId);
		
		//group or sort flags were handled by loadSlots, reset the one-time flags
		if (prefs.getBoolean("lockToGroup", false) || prefs.getBoolean("getGroupOnce", false)
				|| prefs.getBoolean("keepSorted", false) || prefs.getBoolean("sortOnce", false)) {
			// Only the one-shot flags are cleared; lockToGroup and keepSorted stay set, so those
			// steps repeat on every update.
			getGroupPerformed = true;
			prefs.edit().putBoolean("getGroupOnce", false).apply();
			prefs.edit().putBoolean("sortOnce", false).apply();
		}
		
		drawContactPhotos(context, prefs, widgetId, slots, getGroupPerformed);
		
		return slots;
		
	}

	
	/**
	 * Returns false on any failure, from a missing file to a corrupt stream; contactCache is
	 * replaced only after a complete read, so a failed read keeps the previous map.
	 */
	static boolean loadContactCacheFile(Context context) {

		FileInputStream fis;
		
		try {
			fis = context.openFileInput("contacts");
			ObjectInputStream is = new ObjectInputStream(fis);
			contactCache = readContactCache(is);
			is.close();
		}
		catch (Exception ex) {
			return false;
		}
		
		return true;
	}


	/**
	 * Draws the bitmap, sized diameter - densityRounded by the callers, into a diameter square
	 * with a border. Shape 0 is a framed snapshot, 2 a rounded square, 3 a circle; any other value
	 * returns a blank square. The passed paint keeps the shader set here.
	 */
	public static Bitmap clipBitmapShape(Bitmap bitmap, int diameter, int densityRounded, Paint paint, Paint paintBorder, float radius, int shape) {

		Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		switch(shape) {
			case 0: {//Snapshot
				// Integer division before the float conversion: densityRounded 3 gives an offset
				// of 1 px.
				final float left = densityRounded / 2;
				final float top = densityRounded / 2;
				canvas.drawBitmap(bitmap, left, top, null);
				RectF rect = new RectF(densityRounded, densityRounded, diameter - densityRounded, diameter - densityRounded);
				canvas.drawRect(rect, paintBorder);
				break;
			}
			case 2: {//Square
				paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				RectF rectf = new RectF(densityRounded, densityRounded, diameter - densityRounded, diameter - densityRounded);
				canvas.drawRoundRect(rectf, radius, radius, paint);
				canvas.drawRoundRect(rectf, radius, radius, paintBorder);
				break;
			}
			case 3: {//Round
				paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				// For diameter 136 and densityRounded 2 the circle is centred at 68 with radius
				// 67, leaving room for the stroke.
				final float xc = diameter / 2;
				final float yc = diameter / 2;
				final float safeRadius = (diameter - densityRounded) / 2;

				canvas.drawCircle(xc, yc, safeRadius, paint);
				canvas.drawCircle(xc, yc, safeRadius, paintBorder);
				break;
			}
		}

		return output;
	}


	/**
	 * Runs on every update; each conversion step is guarded by its own flag and commits before the
	 * next reads, so the steps apply in order and once each.
	 */
	private void migratePreferences(Context context, int widgetId, AppWidgetManager appWidgetManager, SharedPreferences prefs) {

		float density = context.getResources().getDisplayMetrics().density;

		if (!prefs.getBoolean("conversion2Done", false)) {
			upgradeLayoutPrefs(prefs);
		}

		// Shifts the stored value by 27; the next step looks up that value plus 6 in layoutIds,
		// and the combined offset decides which layout index is kept.
		if (!prefs.getBoolean("conversion3Done", false)) {
			int layoutId = prefs.getInt("layoutId", R.layout.layoutscroll06);
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("layoutId", layoutId + 27);
			e.putBoolean("conversion3Done", true);
			e.commit();
		}

		//layout resource ids are replaced by indexes into layoutIds
		if (!prefs.getBoolean("conversion4Done", false)) {
			SharedPreferences.Editor e = prefs.edit();
			int layoutId = prefs.getInt("layoutId", R.layout.layoutscroll06);
			// Arrays.asList on the Integer array gives a list usable with indexOf; a value not
			// found makes the widget scrollable at index 23.
			int layoutIndex = new ArrayList<>(Arrays.asList(layoutIds)).indexOf(layoutId + 6);
			if (layoutIndex == -1) {
				e.putBoolean("isScrollable", true);
				layoutIndex = 23;
			}
			e.putInt("layoutId", layoutIndex);
			e.putBoolean("conversion4Done", true);
			//random default photos, never the same twice in a row
			int previousPicId = 0;
			// Fills "<i>PicId" for keys 100 through 499 with values 0..5, redrawing while a value
			// equals the previous one; since previousPicId starts at 0, key 100 never gets 0.
			for (int i = 100; i < 500; i++) {
				int picId = new Random().nextInt(6);
				while (picId == previousPicId) {
					picId = new Random().nextInt(6);
				}
				e.putInt(i + "PicId", picId);
				previousPicId = picId;
			}
			e.commit();
		}

		// Valid indexes are 0..27, so a missing value (default 100) or an unconverted resource id
		// resets the widget to the scrollable layout at index 23.
		if (prefs.getInt("layoutId", 100) >= 100) {
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("layoutId", 23);
			e.putBoolean("isScrollable", true);
			e.commit();
		}

		// Runs only until a portrait width has been stored.
		if (prefs.getInt("portWidth", -1) == -1) {
			SharedPreferences.Editor e = prefs.edit();
			int minWidth = 0;
			if (appWidgetManager != null) {
				try {
					Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
					if (options != null) {
						minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
					}
					try {
						DisplayMetrics m = new DisplayMetrics();
						WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						wmgr.getDefaultDisplay().getMetrics(m);
						// Smaller screen side in dp: 1080 px at density 3 gives 360.
						int minScreenSize = Math.round(Math.min(m.heightPixels, m.widthPixels) / density);
						// A minimum width within the screen's dp size is taken as dp; a larger one
						// is taken as pixels and divided by density, so 880 on that 360 dp screen
						// is stored as 293. Portrait uses min width with max height, landscape
						// uses max width with min height.
						if (minWidth > 0) {
							if (minWidth <= minScreenSize) {
								e.putInt("portWidth", options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
								e.putInt("portHeight", options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
								e.putInt("landWidth", options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
								e.putInt("landHeight", options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
							}
							else {
								e.putInt("portWidth", Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) / density));
								e.putInt("portHeight", Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) / density));
								e.putInt("landWidth", Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) / density));
								e.putInt("landHeight", Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) / density));
							}
						}
					}
					catch (Exception ex) {
						//keep the width read so far
					}
				}
				catch (Exception ex) {
					minWidth = 0;
				}
			}
			// AppWidgetProviderInfo sizes are divided by density; portrait height and landscape
			// width get an extra 60 dp.
			if (minWidth <= 0) {
				//fall back to the provider's minimum size
				AppWidgetProviderInfo info = AppWidgetManager.getInstance(context.getApplicationContext())
						.getAppWidgetInfo(widgetId);
				if (info != null) {
					// Stored only when the provider info is available; otherwise the commit below
					// stores nothing and the next update tries again.
					e.putInt("portWidth", Math.round(info.minWidth / density));
					e.putInt("portHeight", Math.round(info.minHeight / density) + 60);
					e.putInt("landWidth", Math.round(info.minWidth / density) + 60);
					e.putInt("landHeight", Math.round(info.minHeight / density));
				}
			}
			e.commit();
		}

		// Fixed layouts have 20 view ids per array, so their contact count is capped at 20;
		// scrollable widgets may hold more.
		if (!prefs.getBoolean("isScrollable", false) && prefs.getInt("totalContacts", 20) > 20) {
			prefs.edit().putInt("totalContacts", 20).commit();
		}

		// The arrays are static, so the choice made for the widget being updated applies to every
		// later use until the next call.
		if (prefs.getBoolean("defaultContactPhotosColorfull", true)) {
			contactPhotos = new int[] { R.drawable.contact1, R.drawable.contact2, R.drawable.contact3, R.drawable.contact4,
					R.drawable.contact5, R.drawable.contact6 };
			groupPhotos = new int[] { R.drawable.contactgroup1, R.drawable.contactgroup2, R.drawable.contactgroup3 };
		}
		else {
			contactPhotos = new int[] { R.drawable.contactmono, R.drawable.contactmono, R.drawable.contactmono,
					R.drawable.contactmono, R.drawable.contactmono, R.drawable.contactmono };
			groupPhotos = new int[] { R.drawable.contactgroupmono, R.drawable.contactgroupmono, R.drawable.contactgroupmono };
		}
	}
	
	
	/**
	 * Returns at least six slots. Keys come from a group query, a sort through the contact cache,
	 * or the stored keys unchanged, in that order of preference; positions past the chosen list
	 * are cleared both in the slots and in the stored keys.
	 */
	public static WidgetSlot[] loadSlots(Context context, SharedPreferences prefs, int widgetId) {
		
		String[] oldContactKeys;
		ArrayList<ContactRecord> sortedContacts = null;

		SharedPreferences.Editor e = prefs.edit();
		
		// Both the key array and the slot loop depend on this count, which the group step may
		// change below.
		int totalContacts = prefs.getInt("totalContacts", 20);
		oldContactKeys = new String[totalContacts];
		for (int i = 0; i < totalContacts; i++) {
			oldContactKeys[i] = prefs.getString("contactKey" + i, "");
		}
		
		// Group step: lockToGroup repeats it each update, getGroupOnce runs it once.
		if (prefs.getBoolean("lockToGroup", false) || prefs.getBoolean("getGroupOnce", false)) {
			
			sortedContacts = loadGroupContacts(context, prefs, oldContactKeys);
			
			// No group result unlocks the widget; groupId -2 means no group and makes
			// loadGroupContacts return null next time.
			if (null == sortedContacts || sortedContacts.size() <= 0) {
				e.putBoolean("lockToGroup", false);
				e.putBoolean("spotsGroupSize", false);
				e.putInt("groupId", -2);
				e.putString("groupName", "");
			}
			else {
				// loadGroupContacts has already committed the new key order, so the "contactKey"
				// reads below see the group's order.
				boolean locked = prefs.getBoolean("lockToGroup", false);
				if (prefs.getBoolean("getGroupOnce", false)) {
					//move quick actions stored by lookup key to positions
					for (int i = 0; i < totalContacts; i++) {
						// Position-based quick actions are removed; unlocked widgets then get them
						// back from the per-contact keys, while locked widgets read per-contact
						// keys directly in drawContactPhotos.
						e.remove(i + "quickAction");
						if (!locked) {
							String contactKey = prefs.getString("contactKey" + i, "");
							String quickAction = prefs.getString(contactKey + "quickAction", "");
							if (!"".equals(quickAction)) {
								e.putString(i + "quickAction", quickAction);
								int quickType = prefs.getInt(contactKey + "quickType", 1);
								e.putInt(i + "quickType", quickType);
							}
						}
					}
				}
				// Resizes the widget to the group: the returned list, which also holds any
				// application or group shortcuts, plus one position for the settings shortcut
				// unless noWidgetPrefs is set. Seven entries become eight.
				if (prefs.getBoolean("spotsGroupSize", false)) {
					totalContacts = sortedContacts.size();
					if (!prefs.getBoolean("noWidgetPrefs", false)) {
					    totalContacts++;
					}
					e.putInt("totalContacts", totalContacts).commit();
				}
			}
			// A one-shot group fetch resets groupId so the next update does not query the group
			// again.
			if (!prefs.getBoolean("lockToGroup", false)) {
				e.putInt("groupId", -2);
			}
			e.commit();
		
		}
		
		
		//load the contact cache when sorting by usage or when not linked to a group
		final int sortOrder = prefs.getInt("sortOrder", 0);
		// Cache step: runs for the times-contacted and recents orders, and whenever no group step
		// was requested.
		if ((sortOrder == 2 || sortOrder == 3) || (prefs.getBoolean("lockToGroup", false) || prefs.getBoolean("getGroupOnce", false)) == false) {

			// Keys are read again because the group step may have rewritten them and changed
			// totalContacts.
			oldContactKeys = new String[totalContacts];
			for (int i = 0; i < totalContacts; i ++) {
				oldContactKeys[i] = prefs.getString("contactKey" + i, "");
			}
			Boolean cacheFileWasLoaded = false;
			if (contactsReady && contactCache != null) {
				//cache already loaded
			}
			else {	//load the cache file, or wait for the async load
				// The file is read only when no load task is queued or running, so it does not
				// race a running load's write of the same file.
				if (contactLoadTask == null || contactLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
					cacheFileWasLoaded = loadContactCacheFile(context);
					if (cacheFileWasLoaded) {
						contactsReady = true;
					}
				}
				if(!cacheFileWasLoaded) {
					int timeCounter = 0;
					// Polls every 100 ms, starting a load when none is running, and gives up after
					// 101 polls (about 10 s). The loop only runs while both flags are false.
					while(!contactsReady && !loadFailed) {		//wait for async task
						if (contactLoadTask == null || contactLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
							loadContactsAsync(context);
						}
						try {
							Thread.sleep(100);
						}
						catch (Exception ex) {
							//ignore
						}
						timeCounter += 1;
						if (timeCounter > 100) {	//max 10 sec
							loadFailed = true;
							break;
						}
					}
					// An empty map keeps later cache lookups from throwing after a failed load.
					if (loadFailed && contactCache == null) {
						//avoid a null cache after a failed load
						contactCache = new HashMap<>();
					}
				}
			}
			// When the stored "contactFileSaved" time is more than 60 s old (or absent), a fresh
			// load is scheduled 5 s later on the main thread.
			long contactCacheUpdated = System.currentTimeMillis() - prefs.getLong("contactFileSaved", 0);
			if (contactCacheUpdated > 60000) {
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadContactsAsync(context);
					}
				}, 5000);
			}
			// Sorting happens only when keepSorted or sortOnce is set; otherwise sortedContacts
			// stays as the group step left it.
			if (contactCache != null) {	//might be null if failed to load
				if (prefs.getBoolean("keepSorted", false) || prefs.getBoolean("sortOnce", false)) {
					sortedContacts = sortAndStoreContacts(context, prefs, oldContactKeys, widgetId);
				}
			}
		}
		
		// drawContactPhotos stores the six default photos in slots 0..5, and onUpdate reads
		// slots[PicId].defaultPhoto for PicId 0..5, so fewer than six slots would not hold them.
		int totalSlots = Math.max(totalContacts, 6);	//at least 6 slots for the default photos
		WidgetSlot[] slots = new WidgetSlot[totalSlots];
		for (int i = 0; i < totalSlots; i++) {
			slots[i] = new WidgetSlot();
		}
		
		// A non-empty group or sort result fixes key, name and photo Uri per position; positions
		// past its end are emptied in the slots and in preferences.
		if (sortedContacts != null && ! sortedContacts.isEmpty()) {

			int sortedSize = sortedContacts.size();
			
			for (int i = 0; i < sortedSize; i++) {
				slots[i].lookupKey = sortedContacts.get(i).lookupKey;
				slots[i].name = sortedContacts.get(i).displayName;
				slots[i].photoUri = sortedContacts.get(i).photoUri;
			}
			//group might have less elements
			for (int i = sortedSize; i < totalContacts; i++) {
				slots[i].lookupKey = "";
				e.remove("contactKey" + i);
				e.remove(i + "quickAction");
			}

		}
		else {
			// Without such a result, the stored keys are used as they are; names and photos are
			// filled later from the cache.
			int keyCount = oldContactKeys.length;
			for (int i = 0; i < keyCount; i++) {
				slots[i].lookupKey = oldContactKeys[i];
			}
			for (int i = keyCount; i < totalContacts; i++) {
				slots[i].lookupKey = "";
				e.remove("contactKey" + i);
				e.remove(i + "quickAction");
			}
		}
		
		e.commit();
		
		return slots;
	}

	
	/**
	 * Returns null without contacts permission or without a group, and otherwise a list in widget
	 * order where application and group shortcuts keep their positions. New keys are committed to
	 * preferences as it goes. Any exception inside the query block, including a null cursor,
	 * leaves the list as built so far and skips that commit.
	 */
	public static ArrayList<ContactRecord> loadGroupContacts(Context context, SharedPreferences prefs, String[] oldKeys) {

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		
		// groupId -1 selects all contacts, a positive id a group matched on data1, and with
		// groupIsFav the starred contacts.
		final int groupId = prefs.getInt("groupId", -2);
		if (groupId == -2) {
			return null;	//no group
		}
		
		SharedPreferences.Editor e = prefs.edit();
		
		Cursor groupCursor;
		Uri contactUri = ContactsContract.Data.CONTENT_URI;

		String selection = null, sortOrder;
		String[] selectionArgs = null, projection;
		int sortOption = prefs.getInt("sortOrder", 0);
		ArrayList<ContactRecord> contacts = new ArrayList<>();

		if (groupId == -1) {
			if (prefs.getBoolean("onlyNumbers", false) == false) {
				selection = null;	//All
			}
			else {
				selection = ContactsContract.Contacts.HAS_PHONE_NUMBER+">0";
			}
		}
		else {
			if (prefs.getBoolean("groupIsFav", false) == false) {
				if (prefs.getBoolean("onlyNumbers", false) == false) {
					selection = "data1=" + groupId;	//specific groups
				}
				else {
					selection = "((data1="+groupId+") AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER+">0 ))";
				}
			}
			else {
				if (prefs.getBoolean("onlyNumbers", false) == false) {
					selection = "starred=1";
				}
				else {
					selection = "((starred=1) AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER+">0 ))";
				}
			}
		}

		// Used only for sort order 4: positions of shortcuts to reinsert after the in-memory sort.
		ArrayList<Integer> spots = null;
		
		if (sortOption == 4) {
			
			// Sort by sort name over a real group takes two queries: the first collects the
			// group's lookup keys, the second fetches their structured-name rows, which hold the
			// family name in DATA3.
			if (prefs.getBoolean("groupIsFav", false) == false && groupId != -1) {
				//select the name rows of the group's contacts by lookup key
				groupCursor = context.getContentResolver().query(contactUri, new String[] { ContactsContract.Data.LOOKUP_KEY },
						selection, null, null);
				// Builds a quoted SQL list, such as 'k1','k2', after the leading comma is removed
				// below.
				String lookupNames = "";
				try {
					int lookupIdx = groupCursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
					while (groupCursor.moveToNext()) {
						lookupNames = lookupNames + ",'" + groupCursor.getString(lookupIdx) + "'";
					}
				}
				catch (Exception ex) {
					//use the keys read so far
				}
				finally {
					if (groupCursor != null) {
						groupCursor.close();
					}
					if (lookupNames.length() > 0) {
						//remove first comma
						lookupNames = lookupNames.substring(1);
					}
				}
				selection = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.LOOKUP_KEY +
					 	" in (" +  lookupNames + ")";
				selectionArgs = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
			}
			else {
				// For all contacts or starred contacts the structured-name filter is added
				// directly, with or without an existing selection.
				if (selection == null) {
					selection = ContactsContract.Data.MIMETYPE + " = ?";
					selectionArgs = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
				}
				else {
					selection += " AND " + ContactsContract.Data.MIMETYPE + "=?";
					selectionArgs = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
				}
			}
			spots = new ArrayList<>();
		}
		
		// Orders 0 and 4 sort by DATA3 in the query, 1 by display name, 2 and 3 by the provider's
		// usage columns descending with the display name breaking ties; order 4 is sorted again in
		// memory below.
		switch(sortOption) {
			case 0: {
				projection = new String[] { ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME_PRIMARY, 
						ContactsContract.Contacts.Data.DATA3, ContactsContract.Data.PHOTO_URI };
				sortOrder = ContactsContract.Contacts.Data.DATA3 + " COLLATE LOCALIZED ASC";
				break;
			}
			case 1: {
				projection = new String[] { ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME_PRIMARY, ContactsContract.Data.PHOTO_URI };
				sortOrder = ContactsContract.Data.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC";
				break;
			}
			case 2: {
				projection = new String[] { ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.TIMES_CONTACTED,
						ContactsContract.Data.DISPLAY_NAME_PRIMARY, ContactsContract.Data.PHOTO_URI };
				sortOrder = ContactsContract.Data.TIMES_CONTACTED + " DESC, " + ContactsContract.Data.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC";
				break;
			}
			case 3: {
				projection = new String[] { ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.LAST_TIME_CONTACTED,
						ContactsContract.Data.DISPLAY_NAME_PRIMARY, ContactsContract.Data.PHOTO_URI };
				sortOrder = ContactsContract.Data.LAST_TIME_CONTACTED + " DESC, " + ContactsContract.Data.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC";
				break;
			}
			default: {	//case 4 Favorites
				projection = new String[] { ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME_PRIMARY, 
						ContactsContract.Contacts.Data.DATA3, ContactsContract.Data.PHOTO_URI };
				sortOrder = ContactsContract.Contacts.Data.DATA3 + " COLLATE LOCALIZED ASC";
			}
		}
		
		// Without a mimetype filter (orders 0 to 3) several data rows of one contact can match;
		// duplicate keys are skipped in the loop.
		groupCursor = context.getContentResolver().query(contactUri, projection, selection, selectionArgs, sortOrder);

		try {
			int lookupIdx = groupCursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
			int nameIdx = groupCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_PRIMARY);
			int surnameIdx = groupCursor.getColumnIndex(ContactsContract.Contacts.Data.DATA3);
			int photoUriIdx = groupCursor.getColumnIndex(ContactsContract.Data.PHOTO_URI);

			int totalContacts = prefs.getInt("totalContacts", 20);
			String lookupKey;
			// With spotsGroupSize the loop may run past totalContacts up to the cursor's row
			// count, which counts rows, not distinct contacts; it stops when the cursor ends.
			final boolean enlargeToGroup = prefs.getBoolean("spotsGroupSize", false);
			
			int maxContacts = totalContacts;
			if (enlargeToGroup) {
				maxContacts = Math.max(groupCursor.getCount(), totalContacts);
			}
			
			//Remove the preferences shortcut from the last spot
			if (oldKeys[totalContacts - 1].equals("applicationPreferences")) {
				// Freeing the last position lets a group contact take it; drawContactPhotos
				// recreates the settings shortcut there in scrollable mode.
				oldKeys[totalContacts - 1] = "";
			}
		
			Set<String> collectedKeys = new HashSet<>();
		
			int i;
			// oldKeys must hold at least totalContacts entries; positions at or past totalContacts
			// only take group contacts.
			for (i = 0; i < maxContacts; i++) {
				// Shortcuts keep their positions: added in place, or for order 4 remembered in
				// spots. When enlarging, the bound grows by one so a shortcut does not use up room
				// meant for group contacts.
				if (i < totalContacts && (oldKeys[i].startsWith("application") || oldKeys[i].startsWith("morecontacts"))) {
					if (sortOption != 4) {
						ContactRecord contact = new ContactRecord();
						contact.lookupKey = oldKeys[i];
						contacts.add(contact);
					}
					else {
						spots.add(i);	//inserted after sorting
					}
					if (enlargeToGroup) {
						maxContacts++;
					}
					continue;
				}
				else if (groupCursor.moveToNext()) {
					lookupKey = groupCursor.getString(lookupIdx);
				}
				else {				//reached the end of the group
					// Past the group's end, a fixed-size widget pads the remaining positions with
					// empty entries, except order 4, which pads during reinsertion; an enlarging
					// widget simply stops.
					if (!enlargeToGroup) {
						if (sortOption != 4) {
							ContactRecord emptyContact = new ContactRecord();
							emptyContact.lookupKey = "";
							contacts.add(emptyContact);
							e.putString("contactKey" + i, "");
						}
						continue;
					}
					break;
				}
				
				// First row of a new contact: its key is stored at this position and name, sort
				// name and photo Uri are read from the row.
				if (collectedKeys.add(lookupKey)) {

					ContactRecord contact = new ContactRecord();
					contact.lookupKey = lookupKey;

					e.putString("contactKey" + i, contact.lookupKey );

					try {
						contact.displayName = groupCursor.getString(nameIdx);
						if(null == contact.displayName) {
							contact.displayName = "";
						}
					}
					catch (Exception ex) {
						contact.displayName = "";
					}

					try {
						contact.sortName = groupCursor.getString(surnameIdx);
						if(null == contact.sortName) {
							contact.sortName = contact.displayName;
						}
					}
					catch (Exception ex) {
						contact.sortName = contact.displayName;
					}
					
					contact.photoUri = groupCursor.getString(photoUriIdx);

					contacts.add(contact);
				}
				else {
					// Together with the loop's i++ this keeps the position unchanged, so the next
					// row is tried for the same spot.
					i--;	// another data row of a contact already placed takes no spot
				}
			}
			
			// An empty result unlocks the widget the same way loadSlots does.
			if (groupCursor.getCount() < 1) {
				//empty group, unlock the widget
				e.putBoolean("lockToGroup", false);
				e.putInt("groupId", -2);
				e.putString("groupName", "");
			}
			
			e.commit();
		}
		catch (Exception ex)	{

		}
		finally {
			if (groupCursor != null) {
				groupCursor.close();
			}
		}
		
		// Order 4: sort by sort name, then reinsert shortcuts in ascending position. Example: [C,
		// A, B] sorts to [A, B, C]; a shortcut at 1 gives [A, app, B, C]; one at 5 first pads with
		// one empty entry, then lands at index 5.
		if (sortOption == 4) {
			final Collator collator = Collator.getInstance(context.getResources().getConfiguration().locale);
			collator.setStrength(Collator.TERTIARY);
			Collections.sort(contacts, new Comparator<ContactRecord>() {
				public int compare(ContactRecord o1, ContactRecord o2) {
					try {
						return collator.compare(o1.sortName, o2.sortName);
					}
					catch (Exception ex) {
						return -1;
					}
				}
			});
			
			//applications and more contacts are inserted into fetched contacts
			int size = spots.size();
			for (int x = 0; x < size; x++) {
				// Padding brings the size exactly to the target position, so add(position, ...)
				// appends there.
				if (spots.get(x) >= contacts.size()) {
					for(int y = contacts.size(); y < spots.get(x); y++) {
						ContactRecord emptyContact = new ContactRecord();
						emptyContact.lookupKey = "";
						contacts.add(emptyContact);
					}
				}
				ContactRecord contact = new ContactRecord();
				contact.lookupKey = oldKeys[spots.get(x)];
				contacts.add(spots.get(x), contact);
			}
			
			//store the new order
			size = contacts.size();
			// Stores every key in the final order, overwriting keys written during the cursor
			// loop.
			for (int i = 0; i < size; i++) {
				e.putString("contactKey" + i, contacts.get(i).lookupKey);
			}
			e.commit();
		}
		
		return contacts;
	}
	
	/**
	 * Builds the six default photos, then a photo, name and quick-action icon for each position by
	 * key kind: empty, application, group link or contact. When forceAllLoad is false, names and
	 * photo Uris come from the contact cache. On out-of-memory it frees all photos, lowers
	 * "sizeMultiplier" by 0.1 and requests another update.
	 */
	public static void drawContactPhotos(final Context context, final SharedPreferences prefs, int widgetId, WidgetSlot[] slots,
			boolean forceAllLoad) {
		
		// An empty map keeps the cache lookups below from throwing when no load has happened.
		if (null == contactCache) {
			contactCache = new HashMap<>();
		}
		
		SharedPreferences.Editor e = prefs.edit();
		
		float density = context.getResources().getDisplayMetrics().density;
		int densityRounded = Math.round(density);
		// Lowered on out-of-memory here and in shrinkAndRetry; reset to 1 on resize.
		float widgetMultiplier = prefs.getFloat("sizeMultiplier", 1);
		int totalContacts = prefs.getInt("totalContacts", 20);
		final boolean hideNames = prefs.getBoolean("hideNames", false);
		final boolean lockToGroup = prefs.getBoolean("lockToGroup", false);
		final boolean fitXY = prefs.getBoolean("fitXYPref", false);
		final int photoShape = prefs.getInt("photoShape", 2);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Paint paintBorder = new Paint();
		paintBorder.setAntiAlias(true);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setColor(prefs.getInt("borderColorWithTransPref", 0x26FFFFFF));
		paintBorder.setStrokeWidth(1 * density);
		paintBorder.setShadowLayer(density, 0, 0, 0x50505050);
		
		Bitmap photo = null;
		// The first bigContactsQuant positions get the large photo size; the rest use the default
		// size.
		int bigContactsQuant = prefs.getInt("bigContactsQuant", 0);

		int photoSize, defaultPhotoSize;
		// Scrollable widgets size photos from the photoSizeDp table. Fixed layouts derive them
		// from the stored width: 310 dp at density 2 gives (300 * 2) / 4.5 = 133 px, and 133 * 2.2
		// = 293 px for big photos.
		if (prefs.getBoolean("isScrollable", false)) {
			photoSize = Math.round(photoSizeDp[prefs.getInt("photoSize", 5)] * density);
			defaultPhotoSize = photoSize;
		}
		else {
			// Layout sizes 5 and 6 divide by 5.5 instead of 4.5, giving smaller photos.
			if (prefs.getInt("layoutSize", 0) == 5 || prefs.getInt("layoutSize", 0) == 6) {
				defaultPhotoSize = Math.round((prefs.getInt("portWidth", 200) - 10) * density / 5.5f);
			}
			else {
				defaultPhotoSize = Math.round((prefs.getInt("portWidth", 200) - 10) * density / 4.5f);
			}
			
			//bigger photos on the 5x5 layouts with 12 and 17 contacts
			if (layoutIds[prefs.getInt("layoutId", 23)] == R.layout.layout5x5c12
					|| layoutIds[prefs.getInt("layoutId", 23)] == R.layout.layout5x5c17
					|| layoutIds[prefs.getInt("layoutId", 23)] == R.layout.layoutinside5x5c12
					|| layoutIds[prefs.getInt("layoutId", 23)] == R.layout.layoutinside5x5c17) {
				
				// The 5x5 layouts with 12 and 17 contacts make big photos 3.5 times the default
				// instead of 2.2 times.
				photoSize = Math.round(defaultPhotoSize * 3.5f);
			}
			else {
				photoSize = Math.round(defaultPhotoSize * 2.2f);
			}
		}
		
		defaultPhotoSize = Math.round(defaultPhotoSize * widgetMultiplier);
		photoSize = Math.round(photoSize * widgetMultiplier);
		//keep a minimum photo size
		if (defaultPhotoSize - densityRounded <= 0) {
			// When the multiplier has shrunk the photo to one pixel or less, it is reset to 40 px
			// plus the inset, with big photos three times that.
			defaultPhotoSize = 40 + densityRounded;
			photoSize = defaultPhotoSize * 3;
		}
		// The corner radius follows the photoSize index even on fixed layouts.
		float radius = photoCornerRadiusDp[prefs.getInt("photoSize", 5)] * density;
		
		// Needs at least six slots, which loadSlots guarantees; the photos are shared by every
		// position through its PicId.
		for (int i = 0; i < 6; i ++) {
			photo = BitmapFactory.decodeResource(context.getResources(), contactPhotos[i]);
			photo = Bitmap.createScaledBitmap(photo, defaultPhotoSize - densityRounded, defaultPhotoSize - densityRounded, true);
			if (false == fitXY)	{
				photo = clipBitmapShape(photo, defaultPhotoSize, densityRounded, paint, paintBorder, radius, photoShape);
			}
			slots[i].defaultPhoto = photo;
		}
		
		for (int i = 0; i < totalContacts; i++) {
			try {
				photo = null;

				// Frees any photo left from an earlier pass before drawing a new one.
				if (null != slots[i].photo) {
					slots[i].photo.recycle();
					slots[i].photo = null;
				}

				slots[i].isApplication = false;
				
				//the first bigContactsQuant spots get the big size
				int currentSize = (i < bigContactsQuant) ? photoSize : defaultPhotoSize;

				// In a scrollable widget without noWidgetPrefs, the empty last position becomes
				// the settings shortcut and is stored; other empty positions get only the
				// add-contact or add-other label.
				if (null == slots[i].lookupKey || slots[i].lookupKey.equals("") || slots[i].lookupKey.isEmpty()) {
					if (i == totalContacts - 1 && prefs.getBoolean("isScrollable", false) == true
							&& prefs.getBoolean("noWidgetPrefs", false) == false) {	//create preference shortcut
						e.putString("contactKey" + i, "applicationPreferences").commit();
						slots[i].lookupKey = "applicationPreferences";
						photo = buildAppIconBitmap(context, prefs, slots[i], currentSize, i);
						slots[i].isApplication = true;
					}
					else {
						if (false == lockToGroup) {
							slots[i].name = context.getResources().getString(R.string.add_contact);
						}
						else {
							slots[i].name = context.getResources().getString(R.string.add_other);
						}
					}
				}
				else if (slots[i].lookupKey.startsWith("application")) {		//application icon
					photo = buildAppIconBitmap(context, prefs, slots[i], currentSize, i);
					slots[i].isApplication = true;
				}
				else if (slots[i].lookupKey.startsWith("morecontacts")) {		//group icon
					
					// Keys have the form "morecontacts<name>;<groupId>"; without a semicolon the
					// whole rest is the name and groupId stays -2.
					String groupContactName = slots[i].lookupKey.substring("morecontacts".length());
					int semicolon = groupContactName.indexOf(";");
					int groupId = -2;
					if (semicolon != -1) {
						slots[i].name = groupContactName.substring(0, semicolon);
						groupId = Integer.valueOf(groupContactName.substring(semicolon + 1));
					}
					else {
						slots[i].name = groupContactName;
					}
					
					// A missing group image index is drawn at random once and stored, so the
					// position keeps the same image afterwards.
					int groupPhotoIndex = prefs.getInt(i + "GroupPic", -1);
					if (-1 == groupPhotoIndex) {
						Random r = new Random();
						groupPhotoIndex = r.nextInt(3);
						e.putInt(i + "GroupPic", groupPhotoIndex);
						e.commit();
					}

					Bitmap groupPhotoBitmap;
					// A custom photo is read from files/group_photos/groupPhoto<id>; decodeFile
					// returns null for a missing file, the scaling call then throws, and the
					// bundled image is used instead.
					try {
						groupPhotoBitmap = BitmapFactory.decodeFile((new File(context.getFilesDir() + "/group_photos/",
								"groupPhoto" + groupId)).getAbsolutePath(), options);
						photo = Bitmap.createScaledBitmap(groupPhotoBitmap, currentSize - densityRounded,
								currentSize - densityRounded, true);
					}
					catch (Exception ex) {
						groupPhotoBitmap = BitmapFactory.decodeResource(context.getResources(), groupPhotos[groupPhotoIndex]);
						photo = Bitmap.createScaledBitmap(groupPhotoBitmap, currentSize - densityRounded, currentSize - densityRounded, true);
					}

				}
				else {
					try {
						// Without a group or sort step, names and photo Uris come from the cache.
						// A key the cache and ContactClick.loadContactInfo both miss is cleared in
						// the slot only, not in preferences.
						if (false == forceAllLoad) {
							ContactRecord contact = contactCache.get(slots[i].lookupKey);
							if (null == contact) {
								ContactClick.loadContactInfo(context, widgetId, slots[i].lookupKey);
								contact = contactCache.get(slots[i].lookupKey);
								if (null == contact) {
									slots[i].lookupKey = "";
									if (false == lockToGroup) {
										slots[i].name = context.getResources().getString(R.string.add_contact);
									}
									else {
										slots[i].name = context.getResources().getString(R.string.add_other);
									}
									slots[i].photoUri = null;	//Uri
								}
								else {
									slots[i].name = contact.displayName;
									slots[i].photoUri = contact.photoUri;	//Uri
								}
							}
							else {
								slots[i].name = contact.displayName;
								slots[i].photoUri = contact.photoUri;	//Uri
							}
						}
						// The descriptor is closed by try-with-resources; an IOException leaves
						// photo null, so the default photo is used later.
						if (slots[i].photoUri != null) {
							try (AssetFileDescriptor photoFile = context.getContentResolver().openAssetFileDescriptor(
										Uri.parse(slots[i].photoUri), "r")) {
								Bitmap decoded = BitmapFactory.decodeStream(photoFile.createInputStream());
								photo = Bitmap.createScaledBitmap(decoded, currentSize - densityRounded, currentSize - densityRounded, true);
							}
							catch (IOException ex) {
								photo = null;
							}
							// Names are hidden only for contacts that got a photo, so a contact
							// without one still shows its name.
							if (hideNames && photo != null) {
								slots[i].name = "";
							}
						}
						String quickActionTxt;
						int quickActionType;
						// Locked widgets keep quick actions by lookup key, since group refreshes
						// move contacts between positions; unlocked widgets keep them by position.
						if (prefs.getBoolean("lockToGroup", false)) {
							//locked widgets keep quick actions by lookup key
							quickActionTxt = prefs.getString(slots[i].lookupKey + "quickAction", "");
							quickActionType = prefs.getInt(slots[i].lookupKey + "quickType", 1);
						}
						else {
							quickActionTxt = prefs.getString(i + "quickAction", "");
							quickActionType = prefs.getInt(i + "quickType", 1);
						}
						// Icons are chosen by the action text's prefix. For calls the type picks
						// the icon: a "Call..." action with type 3 gets quickIcon 8, typeIcons[8]
						// being workphone_small, and types 2 and 17 or the quickIsCell preference
						// get 6.
						if (!"".equals(quickActionTxt) && quickActionTxt.startsWith("Call")) {
							if (quickActionType == 2 || quickActionType == 17 || prefs.getBoolean("quickIsCell", false) == true) {
								slots[i].quickIcon = 6;	//Cell
							}
							else if (quickActionType == 1) {
								slots[i].quickIcon = 7;	//Home
							}
							else if (quickActionType == 3) {
								slots[i].quickIcon = 8;	//Work
							}
							else if (quickActionType == 6) {
								slots[i].quickIcon = 9;	//Pager
							}
							else {
								slots[i].quickIcon = 1;	//Phone
							}
						}
						else if (!"".equals(quickActionTxt) && quickActionTxt.startsWith("Sms")) {
							slots[i].quickIcon = 2;
						}
						else if (!"".equals(quickActionTxt) && quickActionTxt.startsWith("Whatsapp")) {
							slots[i].quickIcon = 3;
						}
						else if (!"".equals(quickActionTxt) && quickActionTxt.startsWith("Telegram")) {
							slots[i].quickIcon = 11;
						}
						else if (!"".equals(quickActionTxt) && quickActionTxt.startsWith("Viber")) {
							slots[i].quickIcon = 4;
						}
						else if (!"".equals(quickActionTxt) && quickActionTxt.startsWith("Skype")) {
							slots[i].quickIcon = 10;
						}
						else if (!"".equals(quickActionTxt) && quickActionTxt.startsWith("Email")) {
							slots[i].quickIcon = 5;
						}
					}
					catch (SecurityException ex) {
						//contacts permission missing, ask for it
						if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
							// A SecurityException while the permission is missing opens
							// ContactClick to ask for it and ends the pass, leaving later
							// positions without photos.
							Intent contactIntent = new Intent(context, ContactClick.class);
							contactIntent.putExtra("widgetId", widgetId);
							contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							context.startActivity(contactIntent);
							return;
						}
					}
					catch (Exception ex) {
						// Any other failure keeps the position but shows it with the add-contact
						// or add-other label.
						if (false == lockToGroup) {
							slots[i].name = context.getResources().getString(R.string.add_contact);
						}
						else {
							slots[i].name = context.getResources().getString(R.string.add_other);
						}
					}
				}
				
				// Big positions without a photo get their default image scaled to the big size,
				// since the shared default photos are only default-sized; other positions keep
				// null and onUpdate uses slots[PicId].defaultPhoto.
				if (i < bigContactsQuant && null == photo) {
					photo = BitmapFactory.decodeResource(context.getResources(), contactPhotos[prefs.getInt(i + "PicId", 0)]);
					photo = Bitmap.createScaledBitmap(photo, currentSize - densityRounded, currentSize - densityRounded, true);
				}
				if (photo != null) {
					// Application icons stay square and unclipped.
					if (false == fitXY && ! slots[i].isApplication) {
						photo = clipBitmapShape(photo, currentSize, densityRounded, paint, paintBorder, radius, prefs.getInt("photoShape", 2));
					}
					slots[i].photo = photo;
				}
			}
			catch (OutOfMemoryError outOfMemoryException) {
				// Frees every photo drawn so far, not only the failing one, before asking the
				// collector to run.
				int toFree = totalContacts;

				for (int j = 0; j < toFree; j++) {
					if (null != slots[j].photo) {
						slots[j].photo.recycle();
						slots[j].photo = null;
					}
				}

				System.gc();

				//Wait 50 ms for GC to collect
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}

				SharedPreferences widgetPrefs = context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
				//Shrink size and update again
				float sizeMultiplier = widgetPrefs.getFloat("sizeMultiplier", 1);
				// Same wrap as the background multiplier: below 0.11 the value goes back to 1.0
				// instead of reaching zero.
				if (sizeMultiplier < 0.11) {
					sizeMultiplier = 1.1f;
				}
				e.putFloat("sizeMultiplier", (float) (sizeMultiplier - 0.1)).commit();
				// Requests a new update through onReceive and returns, so this pass leaves the
				// slots without photos.
				Intent serviceIntent = new Intent(context, WidgetProvider4x1.class);
				serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				int[] appWidgetIds = { widgetId };
				serviceIntent.putExtra("widget_ids", appWidgetIds);
				context.sendBroadcast(serviceIntent);

				return;
			}
		}

	}
	
	
	/**
	 * Lowers the background multiplier by 0.1 first and the photo multiplier only when the
	 * background was at 0.2 or less. Example: background 0.1 and photos 0.8 give a background of
	 * 0.1 again and photos of 0.7. It then forces a redraw and rebuilds through onUpdate.
	 */
	private void shrinkAndRetry(Context context, int widgetId) {

		System.gc();
		
		SharedPreferences widgetPrefs = context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = widgetPrefs.edit();
		
		//Shrink bitmaps
		float bgndMultiplier = widgetPrefs.getFloat("bgndSizeMultiplier", 1);
		float sizeMultiplier = widgetPrefs.getFloat("sizeMultiplier", 1);
		// With both multipliers low the background wraps back to 1.0; otherwise adding 0.1 cancels
		// the decrement, so the background stays put while the photos shrink.
		if (bgndMultiplier < 0.11) {
			if (sizeMultiplier < 0.11) {
				bgndMultiplier = 1.1f;
			}
			else {
				bgndMultiplier += 0.1f;
			}
		}
		editor.putFloat("bgndSizeMultiplier", (float) (bgndMultiplier - 0.1));
		if (bgndMultiplier < 0.21) {	//Shrink photos only after low background sizes
			if (sizeMultiplier < 0.1) {
				sizeMultiplier = 1.1f;
			}
			editor.putFloat("sizeMultiplier", (float) (sizeMultiplier - 0.1));
		}
		
		editor.commit();

		redraw = true;
		int[] appWidgetIds = { widgetId };
		// onUpdate catches update failures by calling this method again, so each failed attempt
		// retries at a smaller size.
		onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);				//Build again
		
	}


	static void loadInterstitialAd(Context context) {
		// Initializes the ads SDK, then requests an interstitial; the result arrives later through
		// the callback.
		MobileAds.initialize(context);
		InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
				new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				interstitialAd = null;
			}
		});
	}


	/**
	 * Scrollable widgets only. Each call schedules a run 800 ms later on the calling thread's
	 * looper; only the run that brings completedResizes up to pendingResizes stores the new size
	 * and redraws the background. Three calls in quick succession give runs seeing 1 of 3, 2 of 3
	 * and 3 of 3, and only the last acts.
	 */
	@Override
	public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int widgetId, final Bundle newOptions) {

		final SharedPreferences prefs = context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
		final int MAX_UPDATE_DELAY = 800;		//ms
		
		if (false == prefs.getBoolean("isScrollable", false)) {
			return;
		}
		
		pendingResizes++;
		
		//delay the update, only the last of several quick resizes is handled
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {    
        	public void run() {
        		
        		completedResizes++;

        		//only the latest resize will execute
        		if (completedResizes == pendingResizes) {
        			// Both counters are reset so the next burst of resizes starts counting from
        			// zero.
        			pendingResizes = 0;
        			completedResizes = 0;

        			//sizes bigger than the screen are in pixels, convert them to dp
                	DisplayMetrics m = new DisplayMetrics();
                	WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                	wmgr.getDefaultDisplay().getMetrics(m);
                	// Here the width is compared with 95% of the smaller screen side in dp. A
                	// larger width is taken as pixels and converted to dp.
                	int minScreenSize = Math.round(Math.min(m.heightPixels, m.widthPixels) / m.density * 0.95f);

                	SharedPreferences prefs = context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
                	SharedPreferences.Editor e = prefs.edit();
	    			// A new size starts again from full-size bitmaps; earlier out-of-memory
	    			// shrinking is discarded.
	    			e.putFloat("sizeMultiplier", 1.0f);
	    			e.putFloat("bgndSizeMultiplier", 1.0f);
    				
	    			// Same dp-or-pixels rule and orientation mapping as in migratePreferences,
	    			// with a 95% screen threshold; a width of 0 leaves the stored sizes unchanged.
	    			int portWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
	    			if (portWidth > 0) {
		    			if (portWidth <= minScreenSize) {
							e.putInt("portWidth", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
							e.putInt("portHeight", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
							e.putInt("landWidth", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));
							e.putInt("landHeight", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
		    			}
		    			else {
		    				float density = context.getResources().getDisplayMetrics().density;
		    				e.putInt("portWidth", Math.round(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) / density));
		    				e.putInt("portHeight", Math.round(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) / density));
		    				e.putInt("landWidth", Math.round(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) / density));
		    				e.putInt("landHeight", Math.round(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) / density));
		    			}
	    			}
	    			
		    		e.commit();

		    		if (backgroundBitmap != null) {
		    			backgroundBitmap.recycle();
		    			backgroundBitmap = null;
		    		}
		    		
		    		// Only the background is redrawn and sent as a partial update; the list
		    		// content is left as it was.
		    		backgroundBitmap = drawBackground(context, widgetId);
		    		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutIds[prefs.getInt("layoutId", 23)]);
		    		remoteViews.setImageViewBitmap(R.id.background, backgroundBitmap);
		    		try {
		    			appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
		    		}
		    		catch (Exception ex) {
		    			shrinkAndRetry(context, widgetId);
		    		}
        		}
        	}
        }, MAX_UPDATE_DELAY);
	}
	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		// Only the first id of the array is handled.
		int widgetId = appWidgetIds[0];
		
		SharedPreferences pref = context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
		// commit() is synchronous, so later preference reads in this method already see the
		// cleared file.
		pref.edit().clear().commit();
		
		// The shared background is recycled even if another widget uses it; onUpdate checks
		// isRecycled and redraws it on the next update.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}
		
		if (slots != null) {
			int toFree = pref.getInt("totalContacts", 20);

			for (int j = 0; j < toFree; j++) {
				if (null != slots[j].photo) {
					slots[j].photo.recycle();
				}
				if (null != slots[j].defaultPhoto) {
					slots[j].defaultPhoto.recycle();
				}
			}
		}
		
		// Removes a private file named after the widget id.
		File dir = context.getFilesDir();
		File file = new File(dir, String.valueOf(widgetId));
		file.delete();

		super.onDeleted(context, appWidgetIds);
	}
	

	@SuppressLint("ApplySharedPref")
	@Override
	public void onReceive(final Context context, Intent intent) {

		// The superclass dispatches standard widget actions, such as options changes, to their
		// callbacks; the branches below then act on the same intent.
		super.onReceive(context, intent);
		
		if (null == intent) {
			return;
		}

		// Handles custom update broadcasts carrying "widget_ids" and the options-changed
		// broadcast, which carries a single widget id instead.
		if (intent.hasExtra("widget_ids") || 
				intent.getAction().contentEquals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {

			int[] appWidgetIds = intent.getExtras().getIntArray("widget_ids");

			if(appWidgetIds == null) {
				appWidgetIds = new int[] {intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)};
			}
			// Once the framework's options broadcast arrives, the Samsung resize broadcast is ignored for this widget.
			if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {
				context.getSharedPreferences("com.example.maddial.preferences" + appWidgetIds[0], Context.MODE_PRIVATE).edit().putBoolean("optionsChangedCalled", true).commit();
			}
			// Without contacts permission an activity is opened to request it and no update is
			// made.
			if( ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				Intent serviceIntent = new Intent(context, PermissionsCheck.class);
				serviceIntent.putExtra("widgetId", appWidgetIds[0]);
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(serviceIntent);
				return;
			}

			onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
			return;

		}

		// The launcher's resize broadcast is used only until an options-changed broadcast has been
		// seen for the widget, so one resize is not handled twice.
		if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {

			int widgetId = intent.getIntExtra("widgetId", 0);
			if (true == context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE).getBoolean("optionsChangedCalled", false)) {
				return;
			}
			else {
				handleResize(context, intent);	//Samsung resize broadcast
				return;
			}
		}

		// Tap handling by timing: a second tap within 300 ms is a double tap; a tap more than 1000
		// ms after the last starts a single-tap sequence; taps in between are ignored. Taps at 0
		// and 200 ms are a double tap; at 0 and 600 ms the second is ignored.
		if (intent.getAction().contentEquals("contactClick")) {
			
			final int widgetId = intent.getIntExtra("widgetId", -1);
			final SharedPreferences prefs = context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
			
			clickedPosition = intent.getIntExtra("contactPos", -1);

			if (System.currentTimeMillis() - lastClickTime < 300) {	//double click
				// -1 stops the pending single-tap runnable; the next tap then counts as more than
				// 1000 ms later and starts a new single tap.
				lastClickTime = -1;
				if (clickTask != null) {
					clickTask.cancel(true);
				}
			
				Intent contactIntent = new Intent(context, ContactDoubleClick.class);
				contactIntent.putExtra("widgetId", widgetId);
				contactIntent.putExtra("contactPos", clickedPosition);
				contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(contactIntent);
			}
			else {

				if (System.currentTimeMillis() - lastClickTime > 1000) {
					lastClickTime = System.currentTimeMillis();

					// Contact details are preloaded in the background only for real contact keys,
					// so ContactClick can open faster.
					String contactKey = prefs.getString("contactKey" + clickedPosition, "");
					if (!contactKey.equals("") &&
							!contactKey.startsWith("application") && !contactKey.startsWith("morecontacts")) {
						clickTask = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... voids) {
								ContactClick.loadContactDetails(context,
										prefs.getString("contactKey" + clickedPosition, ""),
										prefs.getInt(clickedPosition + "PicId", 0));	//preload in background
								return null;
							}
							@Override
							protected void onPostExecute(Void aVoid) {
								clickFinished = true;
							}
						};
						clickTask.execute();
					}

					final Handler handler = new Handler();
					// Runs 300 ms after the tap and acts only if no double tap came in between,
					// reading the position stored in clickedPosition at that time.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The preload is cancelled whether or not it has finished; cancelling
							// a finished task does nothing.
							if (clickTask != null) {
								clickTask.cancel(true);
							}
							// Routing by key: application shortcuts launch the package or this
							// widget's settings, group links open MoreContacts, an empty position
							// in a locked widget opens ContactDoubleClick, and everything else
							// opens ContactClick.
							if (lastClickTime != -1) {
								String preloadKey = prefs.getString("contactKey" + clickedPosition, "");
								if (preloadKey.startsWith("application")) {
									String packageName = preloadKey.substring("application".length());
									if ("Preferences".equals(packageName)) {
										Intent contactIntent = new Intent(context, Preferences.class);
										contactIntent.putExtra("widgetId", widgetId);
										contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
										context.startActivity(contactIntent);
									}
									else {
										try {
											Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
											context.startActivity(intent);
										} catch (Exception e) {
											//app can't be launched, clear the spot and update this widget
											prefs.edit().putString("contactKey" + clickedPosition, "").commit();
											
											// Same broadcast as requestWidgetUpdate: the cleared
											// position is redrawn as empty.
											int[] appWidgetIds = { widgetId };

											if (appWidgetIds[0] != -1 ) {
												Intent updateIntent = new Intent(context, WidgetProvider4x1.class);
												updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
												updateIntent.putExtra("widget_ids", appWidgetIds);
												context.sendBroadcast(updateIntent);
											}

										}
									}
								}
								else if (preloadKey.startsWith("morecontacts")) {
									Intent contactIntent = new Intent(context, MoreContacts.class);
									contactIntent.putExtra("widgetId", widgetId);
									contactIntent.putExtra("contactPos", clickedPosition);
									contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									context.startActivity(contactIntent);
								}
								else if ("".equals(preloadKey) && prefs.getBoolean("lockToGroup", false)) {
									Intent contactIntent = new Intent(context, ContactDoubleClick.class);
									contactIntent.putExtra("widgetId", widgetId);
									contactIntent.putExtra("contactPos", clickedPosition);
									contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									context.startActivity(contactIntent);
								}
								else {
									Intent contactIntent = new Intent(context, ContactClick.class);
									contactIntent.putExtra("widgetId", widgetId);
									contactIntent.putExtra("contactPos", clickedPosition);
									contactIntent.putExtra("fromOnReceive", true);
									contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									context.startActivity(contactIntent);
								}
							}
						}
					}, 300);
				}
			}
			return;
		}

		// Accepted at most once every 10 s across all widgets, since lastUpdateTime is static;
		// other requests in that window are dropped.
		if (intent.getAction().contentEquals("updateWidget")) {
			//avoid updating too often
			if (System.currentTimeMillis() > lastUpdateTime + 10000) {
				lastUpdateTime = System.currentTimeMillis();
				int widgetId = intent.getIntExtra("widgetId", -1);
				
				// The partial update carries no view actions; the full rebuild follows through
				// onUpdate.
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layoutscroll06);
				AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
				
				onUpdate(context, AppWidgetManager.getInstance(context), new int[] { widgetId });
			}
			return;
		}

	}
	
	
	//Samsung resize broadcast: convert spans to option sizes
	@SuppressLint("ApplySharedPref")
	@SuppressWarnings("deprecation")
	private void handleResize(Context context, Intent intent) {
		
		// Converts the broadcast's cell spans into option sizes and reuses the options-changed
		// path: spans 4 by 2 give minimum width 352, maximum height 214, maximum width 572 and
		// minimum height 128. Missing or zero values skip the resize.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int widgetId = intent.getIntExtra("widgetId", 0);
		int newWidth = intent.getIntExtra("widgetspanx", 0);
		int newHeight = intent.getIntExtra("widgetspany", 0);
		if (widgetId > 0 && newWidth > 0 && newHeight > 0) {
			Bundle bundle = new Bundle();
			bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, newWidth * 88);
			bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, newHeight * 107);
			bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, newWidth * 143);
			bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, newHeight * 64);
			onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, bundle);
		}
	}
	
	
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// The superclass method does nothing, so all work happens in the loop below.
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		for(int widgetId : appWidgetIds) {
			SharedPreferences prefs = context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
			
			// Widgets whose "firstStart" is still true, the default, are skipped, so a widget is
			// drawn only after it has been configured.
			if (prefs.getBoolean("firstStart", true) == true) {
				continue;
			}
			
			migratePreferences(context, widgetId, appWidgetManager, prefs);
			
			// The shared background is reused only when it is intact, current and drawn for this
			// widget.
			if (null == backgroundBitmap || backgroundBitmap.isRecycled() || redraw || bitmapWidgetId != widgetId) {

				if (null != backgroundBitmap) {
					backgroundBitmap.recycle();
					backgroundBitmap = null;
					System.gc();
				}
				
				// drawBackground returns null only after an out-of-memory error, having lowered
				// the size multiplier, so each pass of this loop tries a smaller bitmap.
				while (null == backgroundBitmap) {
					backgroundBitmap = drawBackground(context, widgetId);
				}
			}
			
			// The stored index selects the layout; migratePreferences has already made sure it is
			// below 100.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutIds[prefs.getInt("layoutId", 23)]);
			
			remoteViews.setImageViewBitmap(R.id.background, backgroundBitmap);
			remoteViews.setTextViewText(R.id.groupName, prefs.getString("groupName", ""));
			
			if (prefs.getBoolean("isScrollable", false) == true) {		//Scrollable
				
				// Marks the list as stale before the service is bound.
				prefs.edit().putBoolean("mustUpdate", true).commit();
				
				final Intent serviceIntent = new Intent(context, WidgetService.class);
				serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				// Putting the intent's own URI into its data makes each widget's service intent
				// distinct, since extras alone do not tell intents apart.
				serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
				remoteViews.setEmptyView(R.id.contactlist, R.id.emptyview );
				remoteViews.setRemoteAdapter(R.id.contactlist, serviceIntent);
				
				//a click on the background requests an update; the widget id as request code keeps each widget's extras
				Intent updateIntent = new Intent(context, WidgetProvider4x1.class);
				// The widget id is both an extra and the request code, so each widget keeps its
				// own PendingIntent with its own extras.
				updateIntent.putExtra("widgetId", widgetId);
				updateIntent.setAction("updateWidget");
				remoteViews.setOnClickPendingIntent(R.id.background,
						PendingIntent.getBroadcast(context, widgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
				
				Intent clickIntent = new Intent(context, WidgetProvider4x1.class);
				clickIntent.setAction("contactClick");
				clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				remoteViews.setPendingIntentTemplate(R.id.contactlist,
						PendingIntent.getBroadcast(context, widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
				
				stopUpdates = false;
				// Pushes five list refreshes 200 ms apart from a separate thread; setting
				// stopUpdates ends them early.
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int x = 0; x < 5; x++)	{
							try {
								Thread.sleep(200);
								if (true == stopUpdates) {
									return;
								}
								appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.contactlist);
							}
							catch (Exception ex) {
								continue;
							}
						}
					}
				}).start();
				
			}
			else {		//Not scrollable, build contacts

				// Fixed layouts: at most 20 positions after migratePreferences, matching the 20
				// view ids of each array.
				slots = buildSlots(context, widgetId, prefs);

				final boolean fitXY = prefs.getBoolean("fitXYPref", false);
				final int paintColor = prefs.getInt("borderColorWithTransPref", 0x26FFFFFF);
				int textColor = prefs.getInt("textColorPref", Color.WHITE);
				int totalContacts = prefs.getInt("totalContacts", 20);

				for (int i = 0; i < totalContacts; i ++) {

					// An empty name hides its text view; a null name leaves the view visible and
					// sets it to null.
					if (slots[i].name != null && slots[i].name.equals("")) {
						remoteViews.setViewVisibility(nameViewIds[i], View.INVISIBLE);
					}
					else {
						remoteViews.setViewVisibility(nameViewIds[i], View.VISIBLE);
						remoteViews.setTextColor(nameViewIds[i], textColor);
						remoteViews.setTextViewText(nameViewIds[i], slots[i].name);
					}

					// In fitXY mode the photo goes into the XY view, filled with the border color,
					// and the regular view is cleared; the reverse happens otherwise, so only one
					// view shows an image.
					if (fitXY && ! slots[i].isApplication) {
						remoteViews.setImageViewBitmap(contactViewIds[i], null);

						if (slots[i].photo != null) {
							remoteViews.setImageViewBitmap(contactXyViewIds[i], slots[i].photo);				//actual photo
						}
						else {
							// Positions without a photo show one of the six shared default photos,
							// chosen by the position's PicId.
							int defaultID = prefs.getInt(i + "PicId", 0);
							remoteViews.setImageViewBitmap(contactXyViewIds[i], slots[defaultID].defaultPhoto);		//standard photo
						}

						remoteViews.setInt(contactXyViewIds[i], "setBackgroundColor", paintColor);

					}
					else {
						if (slots[i].photo != null) {
							remoteViews.setImageViewBitmap(contactViewIds[i], slots[i].photo);
						}
						else {
							int defaultID = prefs.getInt(i + "PicId", 0);
							remoteViews.setImageViewBitmap(contactViewIds[i], slots[defaultID].defaultPhoto);
						}
						remoteViews.setImageViewBitmap(contactXyViewIds[i], null);
						remoteViews.setInt(contactXyViewIds[i], "setBackgroundColor", Color.TRANSPARENT);
					}
					// quickIcon 0 shows the transparent entry, hiding the badge.
					remoteViews.setImageViewResource(quickViewIds[i], typeIcons[slots[i].quickIcon]);
					
					remoteViews.setOnClickPendingIntent(contactViewIds[i],
							createContactClickIntent(context, widgetId, i) );

				}
			}

			// An exception from the update is handled by shrinking both bitmap multipliers and
			// rebuilding.
			try {
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
			catch (Exception ex) {
				//update failed, shrink bitmaps and build again
				shrinkAndRetry(context, widgetId);

			}
		}
	}


	/**
	 * The request code combines widget and position, such as widget 12 at position 3 giving 12003,
	 * so each position keeps its own extras while positions stay below 1000. this.getClass()
	 * routes taps to whichever provider class built the widget.
	 */
	protected PendingIntent createContactClickIntent(Context context, int widgetId, int position) {

		Intent clickIntent = new Intent(context, this.getClass());
		clickIntent.putExtra("widgetId", widgetId);
		clickIntent.putExtra("contactPos", position);
		clickIntent.setAction("contactClick");

		//request code made of widget id and a three-digit position to keep intents unique
		return PendingIntent.getBroadcast(context, widgetId * 1000 + position,
				clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
	}


	/**
	 * Landscape means the default display is wider than it is tall in pixels.
	 */
	public boolean isLandscape(Context context) {
		DisplayMetrics m = new DisplayMetrics();
		WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wmgr.getDefaultDisplay().getMetrics(m);
		return m.widthPixels > m.heightPixels;
	}
	
	
	/**
	 * Large means both a screen layout of at least LARGE and a diagonal of at least 6.5 inches
	 * from the physical dpi. Example: 1200 by 1920 px at 240 dpi is 5 by 8 in, a diagonal of about
	 * 9.4 in.
	 */
	public boolean isLargeScreen(Context context) {
		
		final boolean xlarge = ((context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= 
				Configuration.SCREENLAYOUT_SIZE_LARGE);

		DisplayMetrics m = new DisplayMetrics();
		WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wmgr.getDefaultDisplay().getMetrics(m);
		
	    float yInches = m.heightPixels/m.ydpi;
	    float xInches = m.widthPixels/m.xdpi;
	    double diagonal = Math.sqrt(xInches*xInches + yInches*yInches);

	    return xlarge && diagonal >= 6.5;

	}

}
