package com.syvovo.madcontactsads;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

/**
 * The start: runs the app with Robolectric as its Android host, the way a user begins. It fills the
 * contacts stand-in from a contacts file (-Dcontacts, default the sample beside the stand-in), grants
 * contacts access, opens the launcher screen, then adds a widget of the size -Dsize (default 4x2) the
 * way a launcher does, links it to all contacts in its Contact group settings, confirms, and saves both
 * screens as PNG files under target/, printing the widget's spot labels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        File contacts = new File(System.getProperty("contacts", "stubs/com/android/providers/contacts/sample-contacts.txt"));
        String size = System.getProperty("size", "4x2");
        TestHost.contacts(new FileReader(contacts), contacts.getAbsoluteFile().getParentFile());

        ActivityController<IconApp> launcher = Robolectric.buildActivity(IconApp.class).setup();
        save(launcher.get().getWindow().getDecorView(), 480, 800, "target/start-iconapp.png");

        int widgetId = TestHost.bindWidget(size);
        ActivityController<Preferences> configure = TestHost.configure(widgetId);
        ActivityController<PrefContacts> group = Robolectric.buildActivity(PrefContacts.class,
                new android.content.Intent().putExtra("widgetId", widgetId)).setup();
        ((android.widget.Spinner) group.get().findViewById(R.id.spGroup)).setSelection(1);
        group.get().onClickConfirm(null);
        group.pause().stop().destroy();
        TestHost.idle();
        configure.get().onClickConfirm(null);
        configure.pause().stop().destroy();
        TestHost.idle();

        View widget = TestHost.widgetView(widgetId);
        GridView list = widget.findViewById(R.id.contactlist);
        if (list != null) {
            for (View row : TestHost.widgetRows(widgetId)) printLabel(row.findViewById(R.id.contactname));
        } else {
            for (int k = 1; k <= 20; k++) {
                int id = widget.getResources().getIdentifier("contact" + k + "name", "id", widget.getContext().getPackageName());
                printLabel(widget.findViewById(id));
            }
        }
        float density = widget.getResources().getDisplayMetrics().density;
        // The home screen shows the widget in its window; text is laid out for drawing only there.
        android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        home.setContentView(widget, new ViewGroup.LayoutParams(Math.round(320 * density), Math.round(320 * density)));
        TestHost.idle();
        save(widget, Math.round(320 * density), Math.round(320 * density), "target/start-widget-" + size + ".png");
        System.out.println("Saved target/start-iconapp.png and target/start-widget-" + size + ".png");
    }

    private static void printLabel(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            System.out.println("spot: " + ((TextView) view).getText());
        }
    }

    private static void save(View view, int width, int height, String path) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
