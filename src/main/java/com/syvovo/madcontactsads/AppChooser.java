/*
 * Shows a dimmed, dialog-styled screen that lets the user pick an installed app for one contact
 * slot of a widget. onCreate reads the widget id and slot number from the launching intent, sets
 * the layout, and colours it from that widget's preferences file. It then loads the apps, sorted
 * by label, into three parallel arrays and binds them to the list. Tapping a row stores the chosen
 * package under the slot's key, drops the slot's quick action, asks WidgetProvider4x1 to redraw,
 * and closes.
 */
package com.syvovo.madcontactsads;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import v3.AppListAdapter;

public class AppChooser extends AppCompatActivity {

	/**
	 * Suffix of the preferences file name; -1 when the intent carries none, in which case
	 * updateWidget sends no broadcast.
	 */
	private int widgetId;
	/**
	 * Slot number built into the preference keys; -1 when absent.
	 */
	private int contactPos;
	/**
	 * labels, packageNames and icons are parallel arrays in sorted order, so one list position
	 * indexes all three.
	 */
	private String[] labels;
	private String[] packageNames;
	private Drawable[] icons;
	/**
	 * Maps a sorted position to the app's index in the unsorted source list.
	 */
	private int[] sortedIndices;
	
	/**
	 * Queries launcher activities first; if anything in that path throws, falls back to the shell
	 * package list, which covers every package and not only launchable ones.
	 */
	private void loadApps() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			final List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities( 
						mainIntent,0);
			int cnt = pkgAppsList.size();
			Map<String,String> mapAppLabels = new HashMap<>();
			// Set application name that will be sorted
			for (int i=0;i<cnt;i++)	{
				ResolveInfo info = pkgAppsList.get(i);
				// The key is the index as a string, so sorting the entries keeps each label's
				// original position, e.g. "2" -> "Camera".
				mapAppLabels.put(String.valueOf(i),info.loadLabel(getPackageManager()).toString());
			}
			// Sort the list by this "label"
			sortedIndices = sortIndicesByLabel(mapAppLabels);
			labels = new String[cnt];
			packageNames = new String[cnt];
			icons = new Drawable[cnt];
			for (int i=0;i<cnt;i++) {
				// app information
				ResolveInfo info = pkgAppsList.get(sortedIndices[i]);
				labels[i] = info.loadLabel(getPackageManager()).toString();
				packageNames[i] = info.activityInfo.packageName;
				icons[i] = info.loadIcon(getPackageManager());
			}           
		} catch (Exception e3) {
		   // Look up with an alternative method
			List<PackageInfo> packList = new ArrayList<>();
			BufferedReader reader = null;
		   try {
			 Process process = Runtime.getRuntime().exec("pm list packages");
			 reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			 String result;
	         while ((result = reader.readLine()) != null) {
	        	 // Keeps the text after the first colon, or the whole line when it has none, since
	        	 // indexOf then gives -1.
	        	 result = result.substring(result.indexOf(':') + 1);
	             // getPackageInfo throws for an unknown name, which ends the loop through the
	             // outer catch while keeping the packages already added.
	             PackageInfo pinfo = getPackageManager().getPackageInfo(result, 0);
	             packList.add(pinfo);
	         }
	         // Waits only after all output is read.
	         process.waitFor();
		   } catch (Exception ex) {
			   ex.printStackTrace();
		   }
			finally {
				if (reader != null)	{
					try {
						reader.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		   // If the fallback also failed, cnt is 0 and the arrays end up empty.
		   int cnt = packList.size();
		   Map<String,String> mapAppLabels = new HashMap<>();
		   for (int i=0;i<cnt;i++)  {
			   // app information
			   PackageInfo info = packList.get(i);
			   ApplicationInfo app = info.applicationInfo;
			   mapAppLabels.put(String.valueOf(i),app.loadLabel(getPackageManager()).toString());
		   }
			// Sort the list by label
		   sortedIndices = sortIndicesByLabel(mapAppLabels); 
		   labels = new String[cnt];
		   packageNames = new String[cnt];
		   icons = new Drawable[cnt];
		    for (int i=0;i<cnt;i++)  {
			   // app information
			   PackageInfo info = packList.get(sortedIndices[i]);
			   ApplicationInfo app = info.applicationInfo;
			   labels[i] = app.loadLabel(getPackageManager()).toString();
			   packageNames[i] = app.packageName;
			   icons[i] = app.loadIcon(getPackageManager());
		   }
		}
	}

	// Apply dialog style
	private void applyStyle()	{
		// One preferences file per widget, named with the widget id as suffix.
		SharedPreferences preferencesWidget = getSharedPreferences("com.example.maddial.preferences" + widgetId, MODE_PRIVATE);
		float scale = getResources().getDisplayMetrics().density;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, 
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.5f;
		getWindow().setAttributes(lp);
		// Set background color
		int backColor = preferencesWidget.getInt("bgndColorCScreen", 0xFF034173);
		// Maps a transparency percent to an alpha byte: 0 gives 255, 40 gives round(60 * 2.55) =
		// 153.
		int alpha = (int) Math.round((100 - preferencesWidget.getInt("bgndTransCScreen", 0)) * 2.55);
		int[] bgColors = buildGradientColors(backColor,alpha);
		// Get border color
		int borderColor = preferencesWidget.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
		GradientDrawable bgndDr = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,bgColors);
		bgndDr.setShape(GradientDrawable.RECTANGLE);
		bgndDr.setCornerRadius(1*scale);
		bgndDr.setStroke(Math.round(1*scale),borderColor);
		// Draw shadow
		RoundRectShape rr = new RoundRectShape(new float[]{5*scale,5*scale,5*scale,5*scale,5*scale,5*scale,5*scale,5*scale},null,null);
		ShapeDrawable sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(0x60000000);
		LayerDrawable layers = new LayerDrawable(new Drawable[]{sd,bgndDr});
		layers.setLayerInset(0, Math.round(1*scale), Math.round(1*scale), 0, 0);
		layers.setLayerInset(1, 0, 0, Math.round(3*scale), Math.round(4*scale));
		((LinearLayout)findViewById(R.id.layoutMain)).setBackgroundDrawable(layers);
		// Set text color
		int clrText = preferencesWidget.getInt("textColorCScreen", Color.WHITE);
		((TextView)findViewById(R.id.tvTitle)).setTextColor(clrText);
		// Set color to horizontal line
		findViewById(R.id.line1).setBackgroundColor(borderColor);
	}
	
	// Build array of color shades of the backround color
	private int[] buildGradientColors(int backColor,int alpha)	{
		// Returns start, base and end shades of the colour, all carrying the given alpha.
		int bckAlpha = Color.alpha(backColor);
		float[] hsv = new float[3];
		Color.colorToHSV(backColor, hsv);
		int[] arrRGB = new int[] {Color.red(backColor),Color.green(backColor),Color.blue(backColor)};
		// Weighted brightness of the RGB parts. For the default 0xFF034173 (3, 65, 115): sqrt(2.2
		// + 2919.5 + 899.3) is about 61, so the wider step is taken.
		long comp = (long) Math.sqrt(0.241 * arrRGB[0] * arrRGB[0] + 0.691 * arrRGB[1] * arrRGB[1] + 0.068 * arrRGB[2] * arrRGB[2]);
		int startColor,endColor;
		// Darker colours get much smaller value steps than brighter ones.
		if (comp >= 35) {
			float value = hsv[2];
			hsv[2] -= 0.05;
			endColor = Color.HSVToColor(bckAlpha, hsv);
			hsv[2] = value;
			hsv[2] += 0.025;
			startColor = Color.HSVToColor(bckAlpha, hsv);
		}
		else {
			float value = hsv[2];
			hsv[2] -= 0.0075;
			endColor = Color.HSVToColor(bckAlpha, hsv);
			hsv[2] = value;
			hsv[2] += 0.0125;
			startColor = Color.HSVToColor(bckAlpha, hsv);
		}
		// Replaces the alpha byte of each shade, so the alpha passed to HSVToColor is discarded.
		return new int[] {startColor & 0x00FFFFFF | (alpha << 24),
				backColor & 0x00FFFFFF | (alpha << 24),endColor & 0x00FFFFFF | (alpha << 24)};
	}

	private void setupList()	{
		ListView listApps = findViewById(R.id.listView);
		// Attach labels and icons to list
		listApps.setAdapter(new AppListAdapter(getBaseContext(),widgetId,labels,icons));
		listApps.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Save app package name to widget settings
				SharedPreferences preferencesWidget = 
							getSharedPreferences("com.example.maddial.preferences" + widgetId, MODE_PRIVATE);
				SharedPreferences.Editor editPrefs = preferencesWidget.edit();
				// Stored as "application" + package name, e.g. "applicationcom.example.app".
				editPrefs.putString("contactKey" + contactPos, "application" + packageNames[position]);
				editPrefs.remove(contactPos + "quickAction");
				// commit writes synchronously, so the choice is stored before the update broadcast
				// is sent.
				editPrefs.commit();
				// Update widget
				updateWidget();
				// Close dialog
				finish();
			}
		});
	}
	
	    /**
	     * Returns the original indices ordered by locale-aware label order; every key must be an
	     * integer string or the parse at the end throws.
	     */
	    private <K extends Comparable<String>, V extends Comparable<String>> int[] sortIndicesByLabel(
	            final Map<K, V> map) {
	        // Get locale of the device
	        final Locale locale = getResources().getConfiguration().locale;
	        List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
	        // Use a collator to sort taking into acount accents and case
	        final Collator collator = Collator.getInstance(locale);
	        // TERTIARY strength counts accent and case differences when ordering.
	        collator.setStrength(Collator.TERTIARY);
	        // Setting the comparator
	        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
	            @Override
	            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
	                // If the collator throws, for instance on a null label, the first entry sorts
	                // before the second.
	                int result = -1; // Default init
	                try	{
	                	result = collator.compare(o1.getValue(),o2.getValue());           	
	                } catch (Exception ex)	{ }
	                return result;
	            }
	        });

	        // Build indices array
	        int counter = 0;
	        int[] indices = new int[list.size()];
	        for (Map.Entry<K, V> k : list) {
	            // Parses the index key back to an int.
	            indices[counter++] = Integer.valueOf(String.valueOf(k.getKey()));
	        }
	        return indices;
	    }
	
	// Update 4x1 widget
	private void updateWidget() {
		int[] ids = new int[] {widgetId};
        // -1 means no widget id was passed, so there is nothing to refresh.
        if (ids[0] != -1) {
        	Intent intent = new Intent(getBaseContext(), WidgetProvider4x1.class);
        	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        	// Explicit intent to the provider carrying the single id under "widget_ids".
        	intent.putExtra("widget_ids",ids);
        	sendBroadcast(intent);
        }
	}
	
	/**
	 * Order matters: the title feature must be requested before setContentView, applyStyle looks
	 * up views from the layout, and setupList needs the arrays filled by loadApps.
	 */
	@Override 
	public void onCreate(Bundle onSavedInstanceState)	{
		super.onCreate(onSavedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Smooth your window appearance
		View v = findViewById(android.R.id.content);
        if (v != null) {
            // Fades the content in over 400 ms.
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(400);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(animation);
            v.setAnimation(animationSet);
        }
		// Get data from parent activity
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		widgetId = extras.getInt("widgetId", -1);
		contactPos = getIntent().getIntExtra("contactPos", -1);
		// Set layout
		setContentView(R.layout.appchooser);
		// Apply style
		applyStyle();
		// Load apps and sort them 
		loadApps();
		setupList();
	}
	
	/**
	 * Closes without writing preferences or refreshing the widget.
	 */
	public void onClickCancel(View view)	{
		finish();
	}
}
