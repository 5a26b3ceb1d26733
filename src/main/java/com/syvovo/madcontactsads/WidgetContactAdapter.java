/*
 * Holds the list of slots edited on the reorder screen and persists it. The constructor fills a
 * WidgetSlot array from one of three sources. It turns each slot into a ContactItem whose id is
 * its starting index, using a random default photo when a slot has none. Move, swap, update and
 * reset edit the item list and set ReorderContacts.contactsChanged, and saveSettings writes the
 * final order back to the widget's preferences. The slot array is also cached in a private file
 * named after the widget id; writeContacts and readContacts must keep the same field order.
 */
package com.syvovo.madcontactsads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import common.ReorderableAdapter;

public class WidgetContactAdapter extends ReorderableAdapter {

	/**
	 * Slots as loaded; after construction they serve as the pool of default photos for placeholder
	 * items.
	 */
	private WidgetProvider4x1.WidgetSlot[] contacts;
	private List<ContactItem> items;
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Read once when the adapter is created, so the adapter stays tied to that widget.
	 */
	private int widgetId = ReorderContacts.widgetId;
	private int idCounter;

	@Override
	public ReorderableAdapter.ReorderableItem getItem(int index) {
		// Any index outside the list, including -1, throws instead of returning null.
		if (index < 0 || index >= getItemCount()) {
			throw new IndexOutOfBoundsException("index = " + index);
		}
		return items.get(index);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void updateItem(int position, String key, String label, Bitmap photo) {
		ReorderContacts.contactsChanged = true;
		int randomIndex;
		// Keeping the old id keeps the slot's stable RecyclerView id.
		int currentId = items.get(position).getId();
		Bitmap myPhoto;
		if (photo != null) {
			myPhoto = photo;
		} else {
			// Without a photo, a default photo from one of the first six slots is used, so at
			// least six slots must exist.
			randomIndex = new Random().nextInt(6);
			myPhoto = contacts[randomIndex].defaultPhoto;
		}
		// Selected is false and quick type is 0, so the updated slot has no quick action.
		items.set(position, new ContactItem(currentId, key, label, myPhoto, false, 0, false));
	}

	@Override
	public void moveItem(int fromPosition, int toPosition) {
		if (fromPosition == toPosition) {
			return;
		}
		ReorderContacts.contactsChanged = true;
		// Remove, then insert at the target index, so the items in between shift by one: moving 0
		// to 2 in [A, B, C] gives [B, C, A].
		final ContactItem item = items.remove(fromPosition);
		items.add(toPosition, item);
	}

	@Override
	public void swapItems(int fromPosition, int toPosition) {
		if (fromPosition == toPosition) {
			return;
		}
		ReorderContacts.contactsChanged = true;
		// Exchanges only the two items; every other position stays.
		Collections.swap(items, toPosition, fromPosition);
	}

	public WidgetContactAdapter(Context context) {
		this.context = context;
		items = new LinkedList<ContactItem>();
		String prefName = "com.example.maddial.preferences" + widgetId;
		prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Defaults to 20 slots when the preference is unset.
		int totalContacts = prefs.getInt("totalContacts", 20);
		// The MoreContacts snapshot is used when coming from that screen. The preferences flow, or
		// six slots or fewer, gets freshly built slots, which also rewrite the cache file.
		// Otherwise the cached file is read.
		if (ReorderContacts.fromMoreContacts) {
			loadDefaultContacts();
			// The snapshot's length replaces the stored count so the loop below stays inside the
			// array.
			totalContacts = contacts.length;
		} else if (ReorderContacts.fromPrefContacts || totalContacts <= 6) {
			initContacts();
		} else {
			loadContacts();
		}
		int randomIndex;
		// Default photos are picked from the first six slots only, or fewer when the list is
		// shorter, matching the slots loadDefaultContacts fills.
		int min = Math.min(totalContacts, 6);
		for (int a = 0; a < totalContacts; a++) {
			// Ids equal the starting index; saveSettings uses this to find quick actions stored
			// under a slot's old index.
			int currentId = items.size();
			if (contacts[a].photo == null) {
				randomIndex = new Random().nextInt(min);
				items.add(new ContactItem(currentId, contacts[a].lookupKey, contacts[a].name,
						contacts[randomIndex].defaultPhoto, contacts[a].isApplication, contacts[a].quickIcon, false));
			} else
				items.add(new ContactItem(currentId, contacts[a].lookupKey, contacts[a].name, contacts[a].photo,
						contacts[a].isApplication, contacts[a].quickIcon, false));
		}
	}

	public void saveSettings() {
		if (ReorderContacts.fromMoreContacts) {
			// Each item's position is stored under a key built from the group id and its contact
			// key; two items with the same key overwrite each other.
			for (int a = 0, count = getItemCount(); a < count; a++) {
				String key = ReorderContacts.groupId + "ManSort" + getItem(a).getKey();
				prefsEditor.putInt(key, a);
			}
		} else {
			// Writes only the stored slot count, so that count must not exceed getItemCount or
			// getItem throws.
			int total = prefs.getInt("totalContacts", 20);
			for (int a = 0; a < total; a++) {
				prefsEditor.putString("contactKey" + a, getItem(a).getKey());
				if (getItem(a).getQuickType() == 0) {
					prefsEditor.remove(a + "quickAction");
				} else {
					// Reads go to prefs, not to the pending editor, so they still see values under
					// the old slot index. Example: an item with id 3 now at index 0 copies
					// 3quickAction and 3quickType to 0quickAction and 0quickType; a missing type
					// defaults to 1.
					String data = prefs.getString(getItem(a).getId() + "quickAction", "");
					prefsEditor.putString(a + "quickAction", data);
					int oldType = prefs.getInt(getItem(a).getId() + "quickType", 1);
					prefsEditor.putInt(a + "quickType", oldType);
				}
			}
		}
		// commit writes synchronously before returning.
		prefsEditor.commit();
	}

	private void writeBitmap(ObjectOutputStream out, Bitmap image) throws IOException {
		// Four bytes per pixel: a 96 x 96 bitmap needs 36864 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(image.getWidth() * image.getHeight() * 4);
		image.copyPixelsToBuffer(byteBuffer);
		byte[] byteArray = new byte[byteBuffer.limit()];
		if (byteBuffer.hasArray())
			try {
				byteArray = byteBuffer.array();
			} catch (BufferUnderflowException e) {
				e.printStackTrace();
			}
		// Written as array, width, height and config name; readBitmap reads them in the same
		// order.
		String imgType = image.getConfig().name();
		out.writeObject(byteArray);
		out.writeInt(image.getWidth());
		out.writeInt(image.getHeight());
		out.writeObject(imgType);
	}

	private Bitmap readBitmap(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte[] byteArray = (byte[]) in.readObject();
		// A null array marks a missing bitmap and is not followed by width, height or config.
		if (byteArray != null) {
			int width = in.readInt();
			int height = in.readInt();
			String imgType = (String) in.readObject();
			Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.valueOf(imgType));
			ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
			image.copyPixelsFromBuffer(byteBuffer);
			return image;
		}
		return null;
	}

	private void loadContacts() {
		FileInputStream fis = null;
		try {
			// The cache file lives in app-private storage, named after the widget id.
			fis = context.openFileInput(String.valueOf(widgetId));
			ObjectInputStream readObject = new ObjectInputStream(fis);
			contacts = readContacts(readObject);
			readObject.close();
		} catch (Exception e) {
			e.printStackTrace();
			try { if (fis != null) fis.close(); } catch (IOException f) {}
			initContacts();
		}
	}

	private void loadDefaultContacts() {
		// The snapshot array is used directly, and the default photos of its first slots are
		// overwritten.
		contacts = MoreContacts.reorderSnapshot;
		int end = Math.min(contacts.length, 6);
		for (int i = 0; i < end; i++) {
			contacts[i].defaultPhoto = BitmapFactory.decodeResource(context.getResources(),
					WidgetProvider4x1.contactPhotos[i]);
			int size = MoreContacts.photoPixelSize;
			// Each default photo is scaled to a MoreContacts.photoPixelSize square.
			contacts[i].defaultPhoto = Bitmap.createScaledBitmap(contacts[i].defaultPhoto, size, size, true);
		}
	}

	private Bitmap createPrefsEntryPhoto() {
		int photoSizeIndex = prefs.getInt("photoSize", 5);
		float density = context.getResources().getDisplayMetrics().density;
		// Same pixel size as the photos in ReorderAdapter, so the entry matches the other cells.
		int newSize = Math.round(WidgetProvider4x1.photoSizeDp[photoSizeIndex] * density);
		Drawable gIcon = context.getResources().getDrawable(R.drawable.widgetprefs);
		Bitmap image = Bitmap.createBitmap(gIcon.getIntrinsicWidth(), gIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		// A blank bitmap is scaled to the target size, and the icon is then drawn to fill it.
		image = Bitmap.createScaledBitmap(image, newSize, newSize, true);
		Canvas myCanvas = new Canvas(image);
		gIcon.setBounds(0, 0, myCanvas.getWidth(), myCanvas.getHeight());
		gIcon.draw(myCanvas);
		return image;
	}

	private WidgetProvider4x1.WidgetSlot[] readContacts(ObjectInputStream readObject) throws IOException,
			ClassNotFoundException {
		// The slot count comes from preferences, not the file, so it must match the count that was
		// written.
		int totalContacts = prefs.getInt("totalContacts", 20);
		WidgetProvider4x1.WidgetSlot[] localContacts = new WidgetProvider4x1.WidgetSlot[totalContacts];
		for (int id = 0; id < totalContacts; id++) {
			localContacts[id] = new WidgetProvider4x1.WidgetSlot();
			String contactKey = readObject.readUTF();
			// The marker means an empty slot with only its default photo stored.
			if (!contactKey.equals("isNullContact")) {
				localContacts[id].lookupKey = contactKey;
				localContacts[id].name = readObject.readUTF();
				localContacts[id].isApplication = readObject.readBoolean();
				localContacts[id].quickIcon = readObject.readInt();
				localContacts[id].photo = readBitmap(readObject);
			}
			localContacts[id].defaultPhoto = readBitmap(readObject);
		}
		return localContacts;
	}

	private void initContacts() {
		contacts = WidgetProvider4x1.buildSlots(context, widgetId, prefs);
		FileOutputStream fos = null;
		try {
			// Writing the cache right after building lets later openings load it instead.
			fos = context.openFileOutput(String.valueOf(widgetId), Context.MODE_PRIVATE);
			ObjectOutputStream writeObject = new ObjectOutputStream(fos);
			writeContacts(writeObject);
			writeObject.flush();
			writeObject.close();
		} catch (Exception e) {
			e.printStackTrace();
			try { if (fos != null) fos.close(); } catch (IOException f) {}
			File fileDir = context.getFilesDir();
			File file = new File(fileDir, String.valueOf(widgetId));
			// On failure, a partly written file is deleted so loadContacts never reads it.
			file.delete();
		}
	}

	/**
	 * Format per slot: the key or the empty-slot marker. Real slots then add the name (an empty
	 * string when missing), isApplication, quickIcon and photo. Every slot ends with its default
	 * photo.
	 */
	private synchronized void writeContacts(ObjectOutputStream writeObject) throws IOException {
		for (int a = 0, totalContacts = contacts.length; a < totalContacts; a++) {
			if (contacts[a].lookupKey != null) {
				writeObject.writeUTF(contacts[a].lookupKey);
				if (contacts[a].name != null && !contacts[a].name.isEmpty())
					writeObject.writeUTF(contacts[a].name);
				else
					writeObject.writeUTF("");
				writeObject.writeBoolean(contacts[a].isApplication);
				writeObject.writeInt(contacts[a].quickIcon);
				if (contacts[a].photo != null)
					writeBitmap(writeObject, contacts[a].photo);
				else {
					writeObject.writeObject(null);
				}
			} else {
				// marker for an empty slot; only its default photo follows
				writeObject.writeUTF("isNullContact");
			}
			if (contacts[a].defaultPhoto != null) {
				writeBitmap(writeObject, contacts[a].defaultPhoto);
			} else {
				writeObject.writeObject(null);
			}
		}
	}

	@Override
	public void setItemCount(int itemCount) {
		int randomIndex;
		int currItemCount = items.size();
		// Growing appends placeholders with an empty key; shrinking drops items from the end.
		if (currItemCount <= itemCount) {
			for (int a = currItemCount; a < itemCount; a++) {
				// Default photo from one of the first five slots.
				randomIndex = new Random().nextInt(5);
				// idCounter grows by the old count for each added item: starting at 0 with 8
				// items, the new ids are 8 and 16.
				int currentId = idCounter += currItemCount;
				items.add(new ContactItem(currentId, "", context.getResources().getString(R.string.add_contact),
						contacts[randomIndex].defaultPhoto, false, 0, false));
			}
		} else {
			for (int a = currItemCount - 1; a >= itemCount; a--) {
				items.remove(a);
			}
		}
		// the last slot holds the preferences entry unless the user removed it
		if (!prefs.getBoolean("noWidgetPrefs", false)) {
			// When growing, the old last item is turned back into a placeholder, keeping its id,
			// if it was the preferences entry. Then a placeholder in the new last slot becomes the
			// preferences entry. Example: 8 items ending in Prefs grown to 10 turns index 7 into a
			// placeholder and index 9 into Prefs.
			if (currItemCount < itemCount)
				if (items.get(--currItemCount).getName().equals(context.getResources().getString(R.string.prefs))) {
					randomIndex = new Random().nextInt(5);
					items.set(currItemCount, new ContactItem(items.get(currItemCount).getId(), "", context
							.getResources().getString(R.string.add_contact), contacts[randomIndex].defaultPhoto, false, 0, false));
				}
			// The size check guards an empty list; itemCount is decremented to the last index.
			if (items.size() > 0 && items.get(--itemCount).getName().equals(context.getResources().getString(R.string.add_contact))) {
				items.set(itemCount, new ContactItem(items.get(itemCount).getId(), "applicationPreferences", context
						.getResources().getString(R.string.prefs), createPrefsEntryPhoto(), false, 0, false));
			}
		}
	}

	@Override
	public void resetItem(int index) {
		// Clearing the last slot records that the preferences entry was removed, so setItemCount
		// stops adding it and removeSelected stops reserving that slot.
		if (index == items.size() - 1)
			prefsEditor.putBoolean("noWidgetPrefs", true).commit();
		int randomIndex = new Random().nextInt(5);
		items.set(index, new ContactItem(items.get(index).getId(), "", context.getResources().getString(
				R.string.add_contact), contacts[randomIndex].defaultPhoto, false, 0, false));
	}

	/**
	 * Only id and selected can change; every other update replaces the whole item in the list.
	 */
	private final static class ContactItem extends ReorderableAdapter.ReorderableItem {

		public int id;
		private final String key;
		private final String name;
		public final transient Bitmap photo;
		public final boolean quickEnabled;
		public final int quickType;
		/**
		 * New items start unselected; only setSelected changes this.
		 */
		public boolean selected;

		ContactItem(int id, String key, String name, Bitmap photo, boolean quickEnabled, int quickType, boolean selected) {
			this.id = id;
			this.key = key;
			this.name = name;
			this.photo = photo;
			this.quickEnabled = quickEnabled;
			this.quickType = quickType;
			this.selected = selected;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public boolean isSelected() {
			return selected;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Bitmap getPhoto() {
			return photo;
		}

		@Override
		public int getQuickType() {
			return quickType;
		}

		@Override
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
