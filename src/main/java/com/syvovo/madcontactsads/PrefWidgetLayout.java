/*
 * Lets the user adjust one home-screen widget's settings: the layout choice from a grid, photo
 * size, photo aspect and how names are shown. onCreate reads the widget id and layout size from
 * the launching intent, opens a preferences file named with that id, and applies the light theme
 * before the window is built. setupLayout then styles the panel and decides whether the grid
 * exists, and setupPhotoControls wires the seek bar and spinner. Every control commits its change
 * straight to the preferences, and most also set WidgetProvider4x1.redraw. resultPosition collects
 * what changed and is handed to setResult when the user confirms or presses back.
 */
package com.syvovo.madcontactsads;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

public class PrefWidgetLayout extends AppCompatActivity
{
    /**
     * Static, so it is shared by every instance; it starts from the stored "layoutPos" and is
     * updated on each grid click just before the adapter is refreshed.
     */
    static int layoutPosition;
    private int widgetId;
    private int layoutSize;
    private DisplayMetrics displayMetrics;
    float density;
    private GridView contactsGrid;
    private LayoutImageAdapter contactsAdapter;
    private LinearLayout gridLayout;
    private LinearLayout photoSizeLayout;
    private SeekBar photoSizeSeekBar;
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    private TextView photoSizeNumber;
    private CheckedTextView namesInsideCheckBox;
    private CheckedTextView hideNamesCheckBox;
    private SharedPreferences prefs;
    private int backgroundColor;
    private int borderColor;
    private int textColor;
    /**
     * Layout sizes 0 and 4 drop the grid; any other value, including the default 1, keeps it.
     */
    private final int layoutSizeSmall=0;
    private final int layoutSizeMedium=1;
    private final int layoutSizeLarge=4;
    /**
     * Passed to setResult as the result code. It stays -1 until something changes: releasing the
     * seek bar sets 0, a grid click sets the clicked position, and toggling names-inside sets the
     * stored layout position.
     */
    private int resultPosition=-1;
    // Skips the selection event fired by the initial setSelection of the spinner
    private boolean ignoreSpinnerSelection=true;

	
	/**
	 * Reads the activity's textColor, density and backgroundColor when rows are drawn, so it must
	 * only be created after setupLayout has set them.
	 */
	public class StyledArrayAdapter extends ArrayAdapter<String>
	{
		public StyledArrayAdapter(Context context, int resourceID, String[] objects)
		{
			super(context, resourceID, objects);
		}
		
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	View view = super.getView(position, convertView, parent);
        	if(view instanceof TextView)
        	{
        		TextView textView = (TextView) view;
        		textView.setTextColor(textColor);
        		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP ,14.0f);
        		textView.setShadowLayer(1.0f, 1.0f, 1.0f, 0xFF000000);
        		view.setPadding(Math.round(5.0f*density), Math.round(2.0f*density), Math.round(5.0f*density), 0);
        	}
    		return view;
         }
		
        public View getDropDownView(int position, View convertView, ViewGroup parent) 
        {
        	// Drop-down rows are also built with super.getView, so they use the same item layout
        	// as the closed spinner and differ only in even padding and a solid background fill.
        	View view = super.getView(position, convertView, parent);
        	if(view instanceof TextView)
        	{
        		TextView textView = (TextView) view;
        		textView.setTextColor(textColor);
        		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP ,14.0f);
        		textView.setShadowLayer(1.0f, 1.0f, 1.0f, 0xFF000000);
        		view.setPadding(Math.round(5.0f*density), Math.round(5.0f*density), Math.round(5.0f*density), Math.round(5.0f*density));
        		view.setBackgroundColor(backgroundColor);
        	}
    		return view;
        }
    }	
	
	
    private void setupLayout()
    {
        density = getResources().getDisplayMetrics().density;

		displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.dimAmount = 0.4f;
		getWindow().setAttributes(layoutParams);
		
        // The reward flag lives in a separate preferences file; unless it is set, the fixed
        // default colours are used and any per-widget custom colours are ignored.
        SharedPreferences rewardsSharedPrefs = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
        
        if(rewardsSharedPrefs.getBoolean("rewardColors", false))
        {
        	backgroundColor = prefs.getInt("bgndColorCScreen", 0xFF034173);
        	borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
        }
        else
        {
        	backgroundColor = 0xFF034173;
        	borderColor = 0x26FFFFFF;
        }
        
        // textColor is read here and again below with the same key and default, so both reads give
        // the same value.
        textColor = prefs.getInt("textColorCScreen", 0xFFFFFFFF);
        
    	gridLayout = findViewById(R.id.layoutGrid);
        
        // Sizes 0 and 4 have no layout grid. The grid and its divider are removed and the panel is
        // centred. The cast assumes the panel sits in a FrameLayout.
        if(layoutSize==layoutSizeSmall || layoutSize==layoutSizeLarge)
        {
        	gridLayout.removeView(findViewById(R.id.line3));
        	gridLayout.removeView(findViewById(R.id.gridContactsLayoutID));
        	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) gridLayout.getLayoutParams();
        	lp.gravity=Gravity.CENTER;
        	gridLayout.setLayoutParams(lp);
        	contactsGrid=null;
        }
        else
        {
	        findViewById(R.id.line3).setBackgroundColor(borderColor);
	    	contactsGrid = findViewById(R.id.gridContactsLayoutID);
	    	// Example: at density 2 with a 1080 px width the product is 2160, giving one column at
	    	// 95% width (1026 px); at density 3 with 1440 px it is 4320, giving two columns at 75%
	    	// (1080 px).
	    	if(density * displayMetrics.widthPixels>4000)
	    	{
	    		contactsGrid.setNumColumns(2);
	    		gridLayout.getLayoutParams().width = Math.round(displayMetrics.widthPixels*0.75f);
	    	}
	    	else
	    	{
	    		contactsGrid.setNumColumns(1);
	    		gridLayout.getLayoutParams().width = Math.round(displayMetrics.widthPixels*0.95f);
	    	}
        }
    	
        findViewById(R.id.line1).setBackgroundColor(borderColor);
        findViewById(R.id.line2).setBackgroundColor(borderColor);

        float radius = 5*density;
        float[] outerR = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
        RoundRectShape rr = new RoundRectShape(outerR, null, null);

        ShapeDrawable shadowDrawable = new ShapeDrawable(rr);
        shadowDrawable.getPaint().setColor(0x60000000);
        
        // The shadow is inset 1dp at top and left, and the panel background 3dp at right and 4dp
        // at bottom, so the dark rounded shadow shows only along the bottom-right edge.
        Drawable[] layers = new Drawable[] { shadowDrawable, Preferences.backgroundDrawable };
    	LayerDrawable shadowLayerDrawable = new LayerDrawable(layers);    	
		shadowLayerDrawable.setLayerInset(0, Math.round(1.0f*density), Math.round(1.0f*density), 0, 0);
		shadowLayerDrawable.setLayerInset(1, 0, 0, Math.round(3.0f*density), Math.round(4.0f*density));
        gridLayout.setBackgroundDrawable(shadowLayerDrawable);

		// Background color with its alpha taken from the transparency percentage
		int bgndColorWithTrans = (prefs.getInt("bgndColorCScreen", 0xFF034173) & ~(0xFF << 24) ) | ((int) Math.round((100-prefs.getInt("bgndTransCScreen", 0))*2.55) << 24);
		findViewById(R.id.flSPContactPhotoAspect).setBackgroundColor(bgndColorWithTrans);
		findViewById(R.id.cbNamesInside).setBackgroundColor(bgndColorWithTrans);
		findViewById(R.id.cbHideNames).setBackgroundColor(bgndColorWithTrans);
		
        photoSizeLayout = (LinearLayout) findViewById(R.id.llContactPhotoSize);
		textColor = prefs.getInt("textColorCScreen", 0xFFFFFFFF);
		((TextView) findViewById(R.id.tvTitle)).setTextColor(textColor);
		((TextView) findViewById(R.id.tvContactPhotoSize)).setTextColor(textColor);
		((TextView) findViewById(R.id.tvContactPhotoAspect)).setTextColor(textColor);
		namesInsideCheckBox = findViewById(R.id.cbNamesInside);
		hideNamesCheckBox = findViewById(R.id.cbHideNames);
		namesInsideCheckBox.setTextColor(textColor);
		hideNamesCheckBox.setTextColor(textColor);
		namesInsideCheckBox.setChecked(prefs.getBoolean("namesInside", false));
		hideNamesCheckBox.setChecked(prefs.getBoolean("hideNames", false));
    }
    
    private void setupPhotoControls()
    {
        //Setup photo size seekbar 	    
        photoSizeSeekBar = (SeekBar) findViewById(R.id.sbContactPhotoSize);
        photoSizeNumber = (TextView) findViewById(R.id.tvPhotoSizeNumber);
        // Progress is stored 0-based and shown 1-based, so the default of 5 displays as 6.
        photoSizeSeekBar.setProgress(prefs.getInt("photoSize", 5));
        photoSizeNumber.setText(String.valueOf(prefs.getInt("photoSize", 5)+1));
        seekBarListener = new SeekBar.OnSeekBarChangeListener()
        {
        	// Used only for the label; the value that gets saved comes from seekBar.getProgress
        	// when the touch ends.
        	int progress;
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {
            	this.progress = progress;
            	photoSizeNumber.setText(String.valueOf(this.progress+1));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            // Saving happens only when the thumb is released, not on every step. It also resets
            // sizeMultiplier to 1.0 and marks resultPosition with 0.
            public void onStopTrackingTouch(SeekBar seekBar) 
            { 
                WidgetProvider4x1.redraw = true;
                resultPosition=0;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("photoSize", seekBar.getProgress()); 
	        	editor.putFloat("sizeMultiplier", 1.0f);
	        	editor.commit();
            }
        };
        photoSizeSeekBar.setOnSeekBarChangeListener(seekBarListener); 
	    
		//Contact photo aspect spinner
		Spinner spContactPhotoAspect = findViewById(R.id.spContactPhotoAspect);
        // A fresh drawable is made from the background's constant state and then tinted white on
        // dark backgrounds or black on light ones.
        Drawable drawable = spContactPhotoAspect.getBackground().getConstantState().newDrawable();
        if(prefs.getBoolean("bgndIsDark", true))
        {
	        drawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
	        drawable.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
        }
        spContactPhotoAspect.setBackgroundDrawable(drawable);
		ArrayAdapter photoShapes = new StyledArrayAdapter(this.getApplicationContext(), android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.spinner_contactphotoaspect));
		spContactPhotoAspect.setAdapter(photoShapes);
		// Spinner item 1 stands for the fitXY mode; otherwise the stored photoShape index is
		// selected directly.
		if(prefs.getBoolean("fitXYPref", false)) spContactPhotoAspect.setSelection(1);
		else spContactPhotoAspect.setSelection(prefs.getInt("photoShape", 2));        
		spContactPhotoAspect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				// The listener is attached after setSelection, and the spinner still reports that
				// initial selection once. The flag swallows that first callback, so simply opening
				// the screen does not write anything.
				if(ignoreSpinnerSelection)
				{
					ignoreSpinnerSelection=false;
				}
				else
				{
					WidgetProvider4x1.redraw = true;
					SharedPreferences.Editor editor = prefs.edit();
					// Example: choosing item 1 stores fitXYPref=true with photoShape 0, while
					// choosing item 2 stores fitXYPref=false with photoShape 2. On reopening, the
					// fitXY flag takes priority and reselects item 1.
					if(parent.getSelectedItemPosition()==1)
					{
						editor.putBoolean("fitXYPref", true);
						editor.putInt("photoShape", 0);
						editor.commit();
					}
					else
					{
						editor.putBoolean("fitXYPref", false);
						editor.putInt("photoShape", parent.getSelectedItemPosition());
						editor.commit();
					}
				}
			}
			public void onNothingSelected(AdapterView parent)
			{
        	}
        });
	}
    
    /**
     * Sets the result code, shows the interstitial ad if one is loaded and nextInt(4) returns 3
     * (one time in four), then closes the activity.
     */
    public void onClickConfirm(View v)
    {
    	setResult(resultPosition);
    	if(WidgetProvider4x1.interstitialAd!=null)
 		{
    		if((new Random()).nextInt(4) == 3) WidgetProvider4x1.interstitialAd.show(this);	
 		}
        finish();
    }

    public void onClickHideNames(View v)
    {
    	// The new state is the stored value inverted, not the checkbox's own state; the checkbox
    	// is then set to match. Unlike names-inside, this does not touch resultPosition.
    	boolean hideNamesChecked = !prefs.getBoolean("hideNames", false);
    	hideNamesCheckBox.setChecked(hideNamesChecked);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("hideNames", hideNamesChecked);
    	editor.commit();
    }
    
    public void onClickNamesInside(View v)
    {
    	boolean namesInsideChecked = !prefs.getBoolean("namesInside", false);
    	namesInsideCheckBox.setChecked(namesInsideChecked);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("namesInside", namesInsideChecked);
    	editor.commit();
    	// Only fills resultPosition when nothing else has set it, so an earlier grid click or
    	// seek-bar change is kept.
    	if(resultPosition==-1) resultPosition = prefs.getInt("layoutPos", 0);
    }

    public void onCreate(Bundle savedInstanceState) 
    {
    	Intent intent = getIntent();
    	// If no id is passed, INVALID_APPWIDGET_ID becomes the suffix of the preferences file
    	// name.
    	widgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
    	layoutSize = intent.getIntExtra("layoutSize", layoutSizeMedium);

		prefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, Context.MODE_PRIVATE);
   		// The theme has to be chosen before super.onCreate and setContentView so that it is
   		// applied to the views.
   		if(!prefs.getBoolean("bgndIsDark", true)) this.setTheme(R.style.AppCompatThemeLight);
        
   		super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gridwidgetlayout);	
    	getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    	
        // Order matters: setupLayout sets the colours and density used by the spinner adapter, and
        // it nulls contactsGrid when the size has no grid, which is checked below.
        setupLayout();
    	setupPhotoControls();
    	
        if (contactsGrid != null)
	    {
        	//Set up contacts photos grid
        	layoutPosition = prefs.getInt("layoutPos", 0);
        	// Photo size applies only to layout 0, so for any other stored layout the size row is
        	// dimmed to 20% and the seek bar is disabled.
        	if(layoutPosition!=0)
        	{
        		photoSizeLayout.setEnabled(false);
				photoSizeLayout.setAlpha(0.2f);
  				photoSizeSeekBar.setEnabled(false);	
        	}
  	    	contactsAdapter = new LayoutImageAdapter(this, layoutSize);
	    	contactsAdapter.notifyDataSetChanged();	
	        contactsGrid.setAdapter(contactsAdapter);
	        // Marks and scrolls to the saved layout so the grid opens on the current choice.
	        contactsGrid.setItemChecked(prefs.getInt("layoutPos", 0), true);
	        contactsGrid.setSelection(prefs.getInt("layoutPos", 0));
			// setup click listener to update widget when photo clicked
	        contactsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	        	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	        	{
	                WidgetProvider4x1.redraw = true;
	                resultPosition=position;
					// Clicking layout 0 re-enables the photo size controls; any other layout
					// disables them and also commits spotsGroupSize=false.
					if(position==0)
					{
				 		photoSizeLayout.setEnabled(true);
				 		photoSizeLayout.setAlpha(1.0f);
				  		photoSizeSeekBar.setEnabled(true);
					}
					else
					{
						photoSizeLayout.setEnabled(false);
						photoSizeLayout.setAlpha(0.2f);
			  	  		photoSizeSeekBar.setEnabled(false);
			  	  		prefs.edit().putBoolean("spotsGroupSize", false).commit();
					}
					layoutPosition=position;
	            	contactsAdapter.notifyDataSetChanged();
				}
	        });
	    }
		   
		prefs.getBoolean("firstStart", true);
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Back behaves like confirm (result, possible ad, finish), and the event is still passed
    	// on to the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
            setResult(resultPosition);
            if(WidgetProvider4x1.interstitialAd!=null)
     		{
        		if((new Random()).nextInt(4) == 3) WidgetProvider4x1.interstitialAd.show(this);
     		}
            finish();
    	}
        return super.onKeyDown(keyCode, event);
    }
    
}
