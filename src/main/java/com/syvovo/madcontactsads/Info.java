/*
 * Shows a dimmed, full-screen information screen with the app name, its version and rows for
 * contacting support, rating the app, opening a Facebook page and seeing more apps. onCreate reads
 * a widget id from the launching intent and opens that widget's own preference file, which
 * supplies the theme, colors and transparency. The layout is inflated first, then initViews caches
 * the views and paint, and applyStyle colors them. A banner ad is loaded last. The public handlers
 * that take a View respond to taps by closing the screen, sending an email or handing off to
 * ExternalLinks.
 */
package com.syvovo.madcontactsads;

import android.app.ActivityOptions;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import v3.ExternalLinks;

public class Info extends AppCompatActivity {

	private SharedPreferences prefs;
	private int widgetId, sdkVersion;
	private TextView tvAppName, tvVersion, tvQuestions, tvRate, tvFacebook, tvMore;

	private int backgroundColor, textColor;
	private Paint strokePaint;

	private final int defaultRequestCode = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// AppWidgetManager.INVALID_APPWIDGET_ID is 0, so a 0 here means the standard extra was
			// absent and the plain "widgetId" extra is tried, defaulting to -1. With no extras at
			// all, widgetId keeps its field default of 0.
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (widgetId == 0)
				widgetId = extras.getInt("widgetId", -1);
		}

		// The widget id is appended to the file name so each widget keeps separate settings, e.g.
		// id 7 reads "com.example.maddial.preferences7".
		prefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, MODE_PRIVATE); // private mode, just this application has access to the file.
		boolean backgroundIsDark = prefs.getBoolean("bgndIsDark", true);
		
		// choose dark/light style
		if (!backgroundIsDark) 
			super.setTheme(R.style.AppCompatThemeLight);
		// The light theme is applied before this call and before setContentView, so the inflated
		// views use it.
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// set translucent black behind the Activity
		WindowManager.LayoutParams params = getWindow().getAttributes(); 
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);

        sdkVersion = android.os.Build.VERSION.SDK_INT;

		setContentView(R.layout.prefinfo);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);  // set layout to fill entire display

		// initViews must come first, since applyStyle colors strokePaint and the cached TextViews,
		// which are null until initViews assigns them.
		initViews();
		applyStyle();

		
		// Ads
		AdView mAdView = (AdView) findViewById(R.id.adView);
		// A layout without an adView skips ad loading instead of failing.
		if (mAdView != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mAdView.getLayoutParams();
			// Converts the 50 dp banner height to pixels, e.g. density 2.0 gives 100 px.
			layoutParams.height = Math.round(getResources().getDisplayMetrics().density * 50);  // banner height in dp
			mAdView.setVisibility(View.VISIBLE );			
		}
	}
	
	private void applyStyle() {
		// dim whatever is behind the window
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float density = metrics.density;
		
		// background outside the app window: translucent black.
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.4f;
		getWindow().setAttributes(params);
		
		// app window background and border color based on user preferences
		int borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
		strokePaint.setColor(borderColor);
		LinearLayout layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		// A non-null drawable held by Preferences is used unchanged. Only when it is null is a
		// three-stop opaque gradient built with rounded corners and a 1 dp border.
		GradientDrawable backgroundDrawable = Preferences.backgroundDrawable;
		if (backgroundDrawable == null) {
			int[] colors;
			int transparency = 0xff;
			colors = buildGradientColors(transparency);
			backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors); //create the background
			backgroundDrawable.setShape(GradientDrawable.RECTANGLE); //set shape of the background
			float radius = 5 * density;
			backgroundDrawable.setCornerRadius(radius);
			backgroundDrawable.setStroke(Math.round(1 * density), borderColor);   
		}

		float outerRadius = 5 * density;
		float[] outR = new float[]{ outerRadius, outerRadius, outerRadius, outerRadius,
				outerRadius, outerRadius, outerRadius, outerRadius };

		RoundRectShape rr = new RoundRectShape(outR, null, null);

		// shadow layer drawn under the background
		ShapeDrawable sd = new ShapeDrawable(rr);
		int shadowColor = 0x60000000;
		Paint paint = sd.getPaint();
		paint.setColor(shadowColor);

		// The first layer is the shadow and is drawn under the background. Layer 0 is inset 1 dp
		// at left and top, and layer 1 is inset 3 dp right and 4 dp bottom, so the shadow shows at
		// the lower right. At density 2 this gives 2, 2, 6 and 8 px.
		Drawable[] layers = new Drawable[]{  sd, backgroundDrawable  };
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		layerDrawable.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
		layerDrawable.setLayerInset(1, 0,0, Math.round(3 * density), Math.round(4 * density));
		layoutMain.setBackgroundDrawable(layerDrawable);

		// The stored value is a transparency percentage turned into alpha: 0 gives 255, and 40
		// gives round(60 × 2.55) = 153.
		double opacity = 100 - prefs.getInt("bgndTransCScreen", 0);
		int alpha = (int) Math.round(opacity * 2.55);
		// The stored alpha is masked off so the slider alpha replaces it. With the default color
		// and alpha 153 the result is 0x99034173.
		backgroundColor = prefs.getInt("bgndColorCScreen", 0xFF034173) & 0xFFFFFF; // transparency set by slider
		backgroundColor = (alpha << 24) | backgroundColor;

		findViewById(R.id.flQuestions).setBackgroundColor(backgroundColor);
		findViewById(R.id.flRate).setBackgroundColor(backgroundColor);
		findViewById(R.id.flFacebook).setBackgroundColor(backgroundColor);
		findViewById(R.id.flMore).setBackgroundColor(backgroundColor);

		findViewById(R.id.line1).setBackgroundColor(borderColor);

        //  version name
		String mVersion = "";
		// If the package lookup fails, mVersion stays empty and the label reads just "Version ".
		try {
            mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
        }

		textColor = prefs.getInt("textColorCScreen", Color.WHITE); // default WHITE
		tvVersion.setText("Version " + mVersion);
		
		tvAppName.setTextColor(textColor);
		tvVersion.setTextColor(textColor);
		tvQuestions.setTextColor(textColor);
		tvRate.setTextColor(textColor);
		tvFacebook.setTextColor(textColor);
		tvMore.setTextColor(textColor);
	}
	
	/**
	 * Returns three colors for a left-to-right gradient: slightly lighter, the background color
	 * itself, and slightly darker. Each gets gradientTransparency as its alpha.
	 */
	private int[] buildGradientColors(int gradientTransparency) {
		int bgColor = prefs.getInt("bgndColorCScreen", 0xFF034173);
		int alpha = Color.alpha(bgColor);
		float[] prevbghsv = new float[3];
		Color.colorToHSV(bgColor, prevbghsv);
		int red = Color.red(bgColor); 
		int green = Color.green(bgColor);
		int blue = Color.blue(bgColor);  
		int[] colorRGB = {red,green,blue};  
		int[] colors;
		int baseColor = bgColor;
		int colorToHSVlighter = baseColor;
		int colorToHSVdarker = baseColor;
		
		// Weighted RGB brightness, scaled 0–255. For the default 0x034173 (r 3, g 65, b 115) it is
		// sqrt(2.2 + 2919.5 + 899.3) ≈ 61.
		int luminance = (int)Math.sqrt(colorRGB[0] * colorRGB[0] * .241 + colorRGB[1]
		    	      * colorRGB[1] * .691 + colorRGB[2] * colorRGB[2] * .068);
		// Colors at or above 35 get wider HSV value steps (−0.05 and +0.025). Very dark colors get
		// small steps (−0.0075 and +0.0125) so the gradient stays subtle. The default's value
		// 115/255 ≈ 0.451 becomes 0.401 and 0.476.
		if (luminance >= 35) {  // not so dark
			float V = prevbghsv[2];
			prevbghsv[2] -= 0.050;
			colorToHSVdarker = Color.HSVToColor(alpha, prevbghsv);
			// The value is restored before the lighter step so both steps start from the original.
			prevbghsv[2] = V;
			prevbghsv[2] += 0.025;
			colorToHSVlighter = Color.HSVToColor(alpha, prevbghsv);
		}
		else {  // very dark
			float V = prevbghsv[2];
			prevbghsv[2] -= 0.0075;
			colorToHSVdarker = Color.HSVToColor(alpha, prevbghsv);
			prevbghsv[2] = V;
			prevbghsv[2] += 0.0125;
			colorToHSVlighter = Color.HSVToColor(alpha, prevbghsv);
		}

		// Each color's alpha byte is replaced by gradientTransparency, and the order lighter,
		// base, darker maps left to right.
		colors = new int[] { (colorToHSVlighter & 0xFFFFFF) | (gradientTransparency << 24),
		(baseColor & 0xFFFFFF) | (gradientTransparency << 24), (colorToHSVdarker & 0xFFFFFF) | (gradientTransparency << 24) };
		return colors;
	} 

    private void initViews() {
        float density = getResources().getDisplayMetrics().density;
        // stroke paint, colored with the border color in applyStyle()
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1 * density);

        tvAppName = findViewById(R.id.tvAppName);
        tvVersion = findViewById(R.id.tvVersion);
        tvQuestions = findViewById(R.id.tvQuestions);
        tvRate = findViewById(R.id.tvRate);
        tvFacebook = findViewById(R.id.tvFacebook);
        tvMore = findViewById(R.id.tvMore);
    }
	
	public void onClickCancel(View v) {
	    finish();
	 }
	
	public void onClickQuestions(View v) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The mail app opens in its own task instead of on top of this screen.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		try {
			// The scale-up animation grows from the bounds of the tapped view.
			startActivity(emailIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle()); // throws if no mail app installed
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getBaseContext(), "No email client installed.", Toast.LENGTH_LONG).show();
		}
	}

	public void onClickRate(View v) {
		// The tapped view and this activity are passed to ExternalLinks. The rating, Facebook and
		// more-apps handlers all delegate this way.
		ExternalLinks.openRatePage(v, Info.this);
	}
	
	public void onClickFacebook(View v) {
		ExternalLinks.openFacebookPage(v, Info.this);
	}
	
	public void onClickMore(View v) { 
		ExternalLinks.openMoreApps(v, Info.this);
	}
	
}
