/*
 * Backs a list of contacts in which each row shows a rounded photo, a quick-action icon and a
 * name. The constructor reads the widget's own preferences once to fix colors, text size, icon
 * size and photo shape, and prepares six scaled placeholder bitmaps. getView then reuses row views
 * through a holder and binds each contact, falling back to a placeholder when the contact has no
 * photo. The placeholders and preferences are shared by every row, so the constructor must finish
 * before any row is drawn.
 */
package com.syvovo.madcontactsads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Random;

public class ContactListAdapter extends ArrayAdapter<MoreContacts.ContactItem> { 
         
        private final Context context;
        /**
         * Six placeholder images, chosen per row by the stored "<position>PicId" index; all share
         * one square size.
         */
        private Bitmap[] placeholderBitmaps;
        private ArrayList<MoreContacts.ContactItem> contacts;
        private int quickIconSize, nameTextSize, textColor, borderColor;
        private float cornerRadius, density;
        private boolean ovalShape;
        private SharedPreferences prefs;
        
        /**
         * Caches the three child views of an inflated row, so rebinding a recycled row skips the
         * findViewById lookups.
         */
        static class ContactViewHolder {
        	RoundedImageView photo;
        	ImageView quickIcon;
            TextView nameText;
        }
        
        public ContactListAdapter(Context context, int widgetId, ArrayList<MoreContacts.ContactItem> contacts, int photoSize) {
               super(context, R.layout.listitem_morecontacts, contacts);
               this.context = context;
               this.contacts = contacts;
               // Preferences are stored per widget, so the file name ends with the widget id;
               // getView reads the same file later for the placeholder index.
               prefs = context.getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
               textColor = prefs.getInt("textColorCScreen", Color.WHITE);
               borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
       		   density = context.getResources().getDisplayMetrics().density;
       		   // photoSize indexes both photoSizeDp and nameSizes, so it must be from 0 to 9. The
       		   // icon is 30% of the photo size in pixels; for example, a 60 dp photo at density
       		   // 2.0 gives round(0.3*60*2) = 36 px.
       		   quickIconSize = Math.round(0.3f*WidgetProvider4x1.photoSizeDp[photoSize]*density);
       		   int[] nameSizes = {10, 10, 11, 11, 11, 11, 12, 12, 14, 17};
       		   // For example, photoSize 8 gives 14 sp text; larger photo sizes get equal or larger
       		   // text.
       		   nameTextSize = nameSizes[photoSize];
       		   // photoShape 2 gives rounded corners of 10 dp (20 px at density 2.0), 3 gives an
       		   // oval, and any other value gives square corners; both reads use the same default
       		   // of 2.
       		   if (prefs.getInt("photoShape", 2) == 2) { ovalShape = false; cornerRadius = 10*density; }
               else if (prefs.getInt("photoShape", 2) == 3) { ovalShape = true; cornerRadius = 32.5f*density; }
               else { ovalShape = false; cornerRadius = 0; }
       		   // load the placeholder bitmaps, retrying smaller after OutOfMemoryError
               boolean loaded = false;
               // Each pass starts from this size, which is the same for every photoSize.
               int placeholderSize = MoreContacts.photoPixelSize;
       		   // There is no attempt limit. The loop repeats, each time smaller, until one pass
       		   // creates all six placeholders.
       		   while (!loaded){ // load until success
       			   try {
       				   Bitmap[] tmpBitmaps = new Bitmap[6];
               	       tmpBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.contactPhotos[0]);
               	       // Placeholders are scaled to a square of MoreContacts.photoPixelSize,
               	       // shrunk by each retry, independent of the chosen photo size.
               	       tmpBitmaps[0] = Bitmap.createScaledBitmap(tmpBitmaps[0], placeholderSize, placeholderSize, true);
               	       tmpBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.contactPhotos[1]);
               	       tmpBitmaps[1] = Bitmap.createScaledBitmap(tmpBitmaps[1], placeholderSize, placeholderSize, true);
               	       tmpBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.contactPhotos[2]);
               	       tmpBitmaps[2] = Bitmap.createScaledBitmap(tmpBitmaps[2], placeholderSize, placeholderSize, true);
               	       tmpBitmaps[3] = BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.contactPhotos[3]);
               	       tmpBitmaps[3] = Bitmap.createScaledBitmap(tmpBitmaps[3], placeholderSize, placeholderSize, true);
               	       tmpBitmaps[4] = BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.contactPhotos[4]);
               	       tmpBitmaps[4] = Bitmap.createScaledBitmap(tmpBitmaps[4], placeholderSize, placeholderSize, true);
               	       tmpBitmaps[5] = BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.contactPhotos[5]);
               	       tmpBitmaps[5] = Bitmap.createScaledBitmap(tmpBitmaps[5], placeholderSize, placeholderSize, true);
               	       placeholderBitmaps = tmpBitmaps;
               	       loaded = true; // placeholders loaded successfully
       			   } catch (OutOfMemoryError e) { // failed loading - try again
       				   placeholderBitmaps = null;
       				   System.gc();
	       			   try {
	       				   Thread.sleep(50);
	       			   } catch (InterruptedException f) {}
	       			   // Each failed pass keeps 90% of the size, so 200 becomes 180, then 162. The
	       			   // gc call and the short pause give memory a chance to be freed before the
	       			   // next pass.
	       			   placeholderSize = (int) Math.round(placeholderSize * 0.9); // reduce placeholder size
                }
       		}
          }
 
          @Override
          public View getView(int position, View convertView, ViewGroup parent) { 
               
        	   ContactViewHolder holder;
        	   
               if(convertView == null){
                       LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                       convertView = inflater.inflate(R.layout.listitem_morecontacts, parent, false);
                       holder = new ContactViewHolder();
                       holder.photo = (RoundedImageView) convertView.findViewById(R.id.rivContact);
                       holder.quickIcon = (ImageView) convertView.findViewById(R.id.ivContactQuick);
                       holder.nameText = (TextView) convertView.findViewById(R.id.tvContactName);
                       convertView.setTag(holder);
               } else {
            	   holder = (ContactViewHolder) convertView.getTag();
               }
               
               holder.photo.mutateBackground(true);
               // Recycled rows keep their old image, so the image is set on every bind and not
               // only for newly inflated rows.
               if (contacts.get(position).photo != null) holder.photo.setImageBitmap(contacts.get(position).photo);
               else holder.photo.setImageBitmap(placeholderBitmaps[prefs.getInt(position + "PicId", new Random().nextInt(6))]);
               holder.photo.setCornerRadius(cornerRadius);
               holder.photo.setOval(ovalShape);
               // The border is one dp thick, since density is the number of pixels per dp.
               holder.photo.setBorderWidth(density);
               holder.photo.setBorderColor(borderColor);

               RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.quickIcon.getLayoutParams();
               // Changing the layout params in place resizes the icon at its next layout pass;
               // each contact's quickActionType must be a valid index into typeIcons.
               lp.width = lp.height = quickIconSize;
               holder.quickIcon.setImageResource(WidgetProvider4x1.typeIcons[contacts.get(position).quickActionType]);
               
               holder.nameText.setTextColor(textColor);
               // The size is in scaled pixels, so it also follows the user's font scale setting.
               holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, nameTextSize);
               holder.nameText.setText(contacts.get(position).displayName);
               
               return convertView;
          }
}
