/*
 * Shows a how-to dialog with a fixed blue layered background before MoreContacts. If the
 * "neverShowHowto" flag in its own preferences file is set, onCreate goes straight on to
 * MoreContacts. The never-show check box toggles that flag, and the Info and MoreContacts buttons
 * open those screens with a widget id of -1.
 */
package com.syvovo.madcontactsads;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class IconApp extends AppCompatActivity {

    private SharedPreferences prefs;
    private CheckedTextView neverShowCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses one fixed preferences file that is not tied to any widget id.
        prefs = getSharedPreferences("com.syvovo.madcalculator.preferences", Context.MODE_PRIVATE);
        if (prefs.getBoolean("neverShowHowto", false)) {
            // openMoreContacts starts MoreContacts and calls finish; the rest of onCreate still
            // runs before this activity closes.
            openMoreContacts();
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        setContentView(R.layout.iconapp);
        final float density = getResources().getDisplayMetrics().density;
        final int mainGradientColors[] = new int[]{0xFF074679, 0xFF034173, 0xFF003870};
        final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, mainGradientColors);
        gradient.setShape(GradientDrawable.RECTANGLE);
        final float radius = 5 * density;
        gradient.setCornerRadius(radius);
        final float borderWidth = 1 * density;
        gradient.setStroke(Math.round(borderWidth), 0x75FFFFFF);
        final RoundRectShape shape = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);
        final ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(0x60000000);
        // The shadow is inset top-left by the border width and the gradient bottom-right by 3dp
        // and 4dp, giving a drop shadow below and to the right.
        final LayerDrawable layers = new LayerDrawable(new Drawable[]{drawable, gradient});
        layers.setLayerInset(0, Math.round(borderWidth), Math.round(borderWidth), 0, 0);
        layers.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));
        ((LinearLayout) findViewById(R.id.layoutIcon)).setBackgroundDrawable(layers);
        neverShowCheckBox = (CheckedTextView) findViewById(R.id.cbNeverShowAgain);
    }

    public void onClickCancel(View view) {
        finish();
    }

    public void onClickInfo(View view) {
        final Intent infoIntent = new Intent(IconApp.this, Info.class);
        infoIntent.putExtra("widgetId", -1);
        final Bundle opts = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
        IconApp.this.startActivity(infoIntent, opts);
    }

    public void onClickMoreContacts(View view) {
        openMoreContacts();
    }

    /**
     * Passes -1 as both widget id and spot position, since no widget spot is involved here.
     */
    public void openMoreContacts() {
        Intent intent = new Intent(IconApp.this, MoreContacts.class);
        intent.putExtra("widgetId", -1);
        intent.putExtra("contactPos", -1);
        IconApp.this.startActivity(intent);
        finish();
    }

    public void onClickNeverShow(View view) {
        SharedPreferences.Editor ed = prefs.edit();
        // Sets both the stored flag and the check mark to the opposite of the current check state,
        // committing the flag immediately.
        if (neverShowCheckBox.isChecked()) {
            ed.putBoolean("neverShowHowto", false).commit();
            neverShowCheckBox.setChecked(false);
        } else {
            ed.putBoolean("neverShowHowto", true).commit();
            neverShowCheckBox.setChecked(true);
        }
    }

}
