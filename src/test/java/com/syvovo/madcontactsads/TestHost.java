package com.syvovo.madcontactsads;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.android.providers.contacts.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Does the home screen's and the device's part for the start and the tests: contacts, permissions, widgets. */
public class TestHost {

    /** Widget sizes as the launcher offers them: provider class and its appwidget-provider XML. */
    public static final String[] SIZES = {"4x1", "4x2", "4x3", "4x4", "5x2", "5x5", "resizable"};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the contacts stand-in, fills it from the lines of a contacts file, and grants contacts access. */
    public static ContactsProvider contacts(String lines) throws IOException {
        return contacts(new StringReader(lines), null);
    }

    public static ContactsProvider contacts(Reader file, File photoDir) throws IOException {
        freshProcess();
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        provider.load(file, photoDir);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        return provider;
    }

    /** The app's statics outlive a test in Robolectric's sandbox; a device process starts without them. */
    static void freshProcess() {
        WidgetProvider4x1.contactCache = null;
        WidgetProvider4x1.contactsReady = false;
        WidgetProvider4x1.loadFailed = false;
        WidgetProvider4x1.contactLoadTask = null;
        WidgetProvider4x1.redraw = true;
        WidgetProvider4x1.clickFinished = false;
        WidgetProvider4x1.clickTask = null;
        ReflectionHelpers.setStaticField(WidgetProvider4x1.class, "lastClickTime", 0L);
        ReorderContacts.contactsChanged = false;
    }

    /**
     * Robolectric hands an explicit broadcast to every manifest receiver whose filter matches its action,
     * so the app's update to WidgetProvider4x1 would reach its six subclasses too, which a device never
     * does. The subclasses keep only the broadcasts addressed to them by class.
     */
    public static void deliverByClassOnly() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof WidgetProvider4x1 && receiver.getClass() != WidgetProvider4x1.class) {
                app().unregisterReceiver(receiver);
                app().registerReceiver(receiver, new IntentFilter());
            }
        }
    }

    public static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /**
     * Adds a widget of the given size the way a launcher does: binds a new id to the provider, runs the
     * configure activity (Preferences) with EXTRA_APPWIDGET_ID, presses its Confirm, closes it and lets
     * the update it sends draw the widget.
     */
    public static int addWidget(String size) throws Exception {
        int widgetId = bindWidget(size);
        ActivityController<Preferences> configure = configure(widgetId);
        configure.get().onClickConfirm(null);
        configure.pause().stop().destroy();
        idle();
        return widgetId;
    }

    /** Binds a new widget id of the given size, as the launcher does before it starts the configure activity. */
    public static int bindWidget(String size) throws Exception {
        String name = size.equals("resizable") ? "Resizable" : size;
        Class<?> providerClass = Class.forName("com.syvovo.madcontactsads.WidgetProvider" + name);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), providerClass);
        int xml = app().getResources().getIdentifier("widget" + size, "xml", app().getPackageName());
        try (XmlResourceParser parser = app().getResources().getXml(xml)) {
            while (parser.next() != XmlResourceParser.START_TAG) ;
            String android = "http://schemas.android.com/apk/res/android";
            info.initialLayout = parser.getAttributeResourceValue(android, "initialLayout", 0);
            float density = app().getResources().getDisplayMetrics().density;
            info.minWidth = Math.round(Float.parseFloat(parser.getAttributeValue(android, "minWidth").replaceAll("[a-z]", "")) * density);
            info.minHeight = Math.round(Float.parseFloat(parser.getAttributeValue(android, "minHeight").replaceAll("[a-z]", "")) * density);
        }
        deliverByClassOnly();
        widgets().addInstalledProvider(info);
        widgets().setAlwaysRecreateViewsDuringUpdate(true);
        int widgetId = widgets().createWidget((Class) providerClass, info.initialLayout);
        widgets().putWidgetInfo(widgetId, info);
        return widgetId;
    }

    public static ActivityController<Preferences> configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app(), Preferences.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(Preferences.class, intent).setup();
    }

    /** Lets the main looper run what is due, and the background loads finish. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The view the launcher shows for a widget, as its last RemoteViews draw it. */
    public static View widgetView(int widgetId) {
        return widgets().getViewFor(widgetId);
    }

    /**
     * For a scrollable widget: binds WidgetService's factory to the widget's list as the home screen does,
     * lays the widget out, and returns the rows, which taps reach as list items.
     */
    public static List<View> widgetRows(int widgetId) {
        Intent intent = new Intent(app(), WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        View widget = widgetView(widgetId);
        GridView list = widget.findViewById(R.id.contactlist);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(app(), list));
        }
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int position) {
                return rows.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        int size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        widget.measure(size, size);
        widget.layout(0, 0, 800, 800);
        return rows;
    }
}
