/*
 * Supplies the rows of a collection widget. In onDataSetChanged the factory reads that widget's
 * preferences. It then either rebuilds the slots through WidgetProvider4x1.buildSlots and caches
 * them in a private file named after the widget id, or reads them back from that file, rebuilding
 * if the read fails. getViewAt turns one slot into a RemoteViews row with a name, photo,
 * quick-action icon and click fill-in intent, and asks for a widget update when rows fail.
 * onDataSetChanged must run before getViewAt, since it sets the layout, colors, preferences and
 * slots that rows use.
 */
package com.syvovo.madcontactsads;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Random;

public class WidgetService extends RemoteViewsService {
	
	@Override
	public ContactsViewFactory onGetViewFactory(Intent intent) {
		return new ContactsViewFactory(this.getApplicationContext(), intent);
	}
	
	private class ContactsViewFactory implements RemoteViewsFactory {

		private Context context;
		private int appWidgetId;
		private WidgetProvider4x1.WidgetSlot[] contacts;
		private int totalContacts;
		private int layoutId; //item layout id
		private int textColor;
		private int borderColor;
		private boolean fitXY;
		private SharedPreferences prefs;
		private boolean retried=false;
        private boolean loadError=false;
        private int errorCount=0;

		public ContactsViewFactory(Context context, Intent intent) {
			this.context = context;
			// Without the extra, the id is INVALID_APPWIDGET_ID, and the preferences and cache
			// file are looked up under that value.
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		@Override
		public void onCreate() {}
		
		
		//write bitmap to stream
		private void writeBitmap(ObjectOutputStream oOut, Bitmap src) throws IOException {
			// The buffer holds four bytes per pixel; a 100 x 100 bitmap gives 40000 bytes.
			int bytes = src.getWidth()*src.getHeight()*4;
	        ByteBuffer buffer = ByteBuffer.allocate(bytes);
	        src.copyPixelsToBuffer(buffer);
	        //Get the underlying array containing the data.
	        byte[] array = new byte[bytes];
	        if (buffer.hasArray()){
	        	try{
	        		array = buffer.array();
	        	} catch (BufferUnderflowException e) {
	        	    e.printStackTrace();
	        	}
	        }
	        // The stream order is pixel array, width, height, then config name, and readBitmap
	        // reads them back in that order.
	        String encodingType = src.getConfig().name();
	        oOut.writeObject(array);
	        oOut.writeInt(src.getWidth());
	        oOut.writeInt(src.getHeight());
	        oOut.writeObject(encodingType);
		}
		
		//read bitmap from stream
		private Bitmap readBitmap(ObjectInputStream oIn) throws IOException, ClassNotFoundException {
			byte[] readBytes = (byte[]) oIn.readObject();
			Bitmap bitmap;
			// A null array marks a missing bitmap and is written alone, so width, height and
			// config are read only when bytes are present.
			if (readBytes!=null){
				int width = oIn.readInt();
				int height = oIn.readInt();
				String encodingType = (String) oIn.readObject();
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.valueOf(encodingType));
				bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(readBytes));
				return bitmap;
			}
			else return null;
		}
		
		//load slots data from file
		private void loadContacts () {
			FileInputStream fIn = null;
			try {
				// Each widget's slots live in a private file whose name is the widget id.
				fIn = WidgetService.this.openFileInput(String.valueOf(appWidgetId));
				ObjectInputStream oIn = new ObjectInputStream(fIn);
				contacts = readContacts(oIn);
				oIn.close();
			} catch (Exception e) {
				e.printStackTrace();
				try { if (fIn != null) fIn.close(); } catch (IOException f) {}
				// Any read failure, including a missing file, rebuilds and rewrites the slots.
				refreshContacts(); //file can't be read: rebuild slots
			}
		}
		
		//return slots from ObjectInputStream
		private WidgetProvider4x1.WidgetSlot[] readContacts(ObjectInputStream oIn) throws IOException, ClassNotFoundException {
			// Reads exactly totalContacts slots, so that value must be set from the same
			// preferences before this is called.
			WidgetProvider4x1.WidgetSlot[] slots = new WidgetProvider4x1.WidgetSlot[totalContacts];
			for (int i=0; i<totalContacts; i++){
				slots[i] = new WidgetProvider4x1.WidgetSlot();
				String check = oIn.readUTF();
				// Each entry holds a marker string, then, unless the marker is "isNullContact",
				// the name, application flag, icon type and photo; the default photo always
				// follows. This order must match writeContacts.
				if (!check.equals("isNullContact")){
					slots[i].name = oIn.readUTF();
					slots[i].isApplication = oIn.readBoolean();
					slots[i].quickIcon = oIn.readInt();
					slots[i].photo = readBitmap(oIn);
				}
				slots[i].defaultPhoto = readBitmap(oIn);
			}
			return slots;
		}
		
		//refresh contact slots (name, photo and icon type)
		private void refreshContacts () {
			// Builds from the widget's current preferences, so prefs must already be loaded.
			contacts = WidgetProvider4x1.buildSlots(context, appWidgetId, prefs);
			FileOutputStream fOut = null;
			//write contact slots to file
			try {
				fOut = WidgetService.this.openFileOutput(String.valueOf(appWidgetId), Context.MODE_PRIVATE);
				ObjectOutputStream oOut = new ObjectOutputStream(fOut);
				writeContacts(oOut);
				oOut.flush();
				oOut.close();
			} catch (Exception e) {
				e.printStackTrace();
				try { if (fOut != null) fOut.close(); } catch (IOException f) {}
				//erase file
				File dir = WidgetService.this.getFilesDir();
				File oldSlotsFile = new File(dir, String.valueOf(appWidgetId));
				// Deleting a partly written file makes the next loadContacts fail and rebuild,
				// instead of reading truncated data.
				oldSlotsFile.delete();
			}
		}
		
		//write slots to ObjectOutputStream
		private synchronized void writeContacts(ObjectOutputStream oOut) throws IOException {
			int length = contacts.length;
			for (int i=0; i<length; i++) {
				if (contacts[i].lookupKey != null) {
					oOut.writeUTF(contacts[i].lookupKey);
					if (contacts[i].name != null && !contacts[i].name.isEmpty()) oOut.writeUTF(contacts[i].name);
					else oOut.writeUTF("");
					oOut.writeBoolean(contacts[i].isApplication);
					oOut.writeInt(contacts[i].quickIcon);
					if (contacts[i].photo != null) writeBitmap(oOut, contacts[i].photo);
					else oOut.writeObject(null);
				}
				else oOut.writeUTF("isNullContact");
				if (contacts[i].defaultPhoto != null) writeBitmap(oOut, contacts[i].defaultPhoto);
				else oOut.writeObject(null);
			}
		}
		
		@Override
		public void onDataSetChanged() {
			WidgetProvider4x1.stopUpdates=true;
			prefs = WidgetService.this
					.getSharedPreferences("com.example.maddial.preferences"
							+ appWidgetId, Context.MODE_PRIVATE);
			textColor = prefs.getInt("textColorPref", Color.WHITE);			
			borderColor = prefs.getInt("borderColorWithTransPref", 0x26FFFFFF);
			fitXY = prefs.getBoolean("fitXYPref", false);
			// The photoSize preference picks one item layout from one of two tables; which table
			// depends on namesInside.
			if (prefs.getBoolean("namesInside", false)) layoutId = WidgetProvider4x1.insideItemLayoutIds[prefs.getInt("photoSize", 5)];
			else layoutId = WidgetProvider4x1.itemLayoutIds[prefs.getInt("photoSize", 5)];
			totalContacts = prefs.getInt("totalContacts", 20); //loadContacts reads this many slots
			if (prefs.getBoolean("mustUpdate", false)){
				// Clearing the flag first means the next data change reads the cached file instead
				// of rebuilding again.
				prefs.edit().putBoolean("mustUpdate", false).commit(); //no need to update next time
				refreshContacts(); //load selected contacts (names, pictures, icon types)
			}
			else loadContacts(); //load slots from file
			totalContacts = prefs.getInt("totalContacts", 20); //a rebuild may have changed it
			// Allows one update request again for the new data.
			retried = false; //prepare variables for possible error
		}
		
		@Override
		public void onDestroy() {
			if (contacts != null) {
				int length = contacts.length;
				for (int i=0; i<length; i++) {
					// Recycled bitmaps can no longer be drawn, so this must happen only after no
					// more rows are built.
					if (contacts[i].photo != null) contacts[i].photo.recycle();
					if (contacts[i].defaultPhoto != null) contacts[i].defaultPhoto.recycle();
				}
			}
		}

		@Override
		public int getCount() {
			// getViewAt indexes contacts by position, so a slot array shorter than this count
			// sends the extra rows to the error path.
			return totalContacts;
		}
		
		@Override
		public RemoteViews getLoadingView() {
			RemoteViews loadingView = new RemoteViews(context.getPackageName(), layoutId);
			loadingView.setImageViewResource(R.id.contact, R.drawable.loading);
			loadingView.setTextViewText(R.id.contactname, "Loading...");
			return loadingView;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews row = new RemoteViews(context.getPackageName(), layoutId);
			try{
				if (contacts != null && contacts.length > 0) {
					if (contacts[position].name != null){
						// An empty name hides the label; a null name leaves the label as the
						// layout defines it.
						if (contacts[position].name.equals("")) row.setViewVisibility(R.id.contactname, View.INVISIBLE);
						else {
							row.setViewVisibility(R.id.contactname, View.VISIBLE);
							row.setTextColor(R.id.contactname, textColor);
							row.setTextViewText(R.id.contactname, contacts[position].name);
						}
					}
					//contact photo/background
					if(fitXY && !contacts[position].isApplication){
						row.setImageViewBitmap(R.id.contact, null); //reset image
						if (contacts[position].photo != null) row.setImageViewBitmap(R.id.contactXY, contacts[position].photo);
						else row.setImageViewBitmap(R.id.contactXY, contacts[prefs.getInt(position + "PicId", new Random().nextInt(6))].defaultPhoto);
						row.setInt(R.id.contactXY, "setBackgroundColor", borderColor);
					}
					else{
						if (contacts[position].photo != null) row.setImageViewBitmap(R.id.contact, contacts[position].photo);
						else {
							//fall back to the first default photo if the stored index fails
							try {
								row.setImageViewBitmap(R.id.contact, contacts[prefs.getInt(position + "PicId", new Random().nextInt(6))].defaultPhoto);
							} catch (Exception e) {
								// An index outside the array throws here, and the first slot's
								// default photo is used instead.
								row.setImageViewBitmap(R.id.contact, contacts[0].defaultPhoto);
							}
						}
						// A reused row may still hold a stretched image, so it is cleared in plain
						// mode.
						row.setImageViewBitmap(R.id.contactXY, null);
						row.setInt(R.id.contactXY, "setBackgroundColor", Color.TRANSPARENT); //transparent background
					}
					//contact quick action icon
					row.setImageViewResource(R.id.contactquick, WidgetProvider4x1.typeIcons[contacts[position].quickIcon]);
					
					Bundle extras = new Bundle();
					// widgetId and contactPos tell the click handler which widget and which slot
					// was tapped.
					extras.putInt("widgetId", appWidgetId);
					extras.putInt("contactPos", position);
					Intent fillIntent = new Intent();
					fillIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					fillIntent.putExtras(extras);
					row.setOnClickFillInIntent(R.id.widgetitem, fillIntent);// This will execute the proper intent using the extras bundled in the fill-in intent
                    loadError = false;
                    errorCount = 0; //reset counter when a slot loaded successfully
                    return row;
				}
			} catch (Exception e){
				// The row returned below may then be only partly filled.
				loadError = true;
			}
			// At most one update is requested per data change, since retried is reset only in
			// onDataSetChanged. errorCount grows once per failing data change and is cleared by
			// any successful row. The third failing data change in a row therefore makes no
			// request, and neither do later ones until a row succeeds.
			if (!retried) {
				if (loadError) errorCount++;
				if (errorCount < 3) { //request a widget update a limited number of times
		            retried = true;
					WidgetProvider4x1.requestWidgetUpdate(WidgetService.this.getBaseContext(), appWidgetId);
				}
			}
			return row;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public boolean hasStableIds() {
			// Ids equal positions and are declared stable.
			return true;
		}
	}
}
