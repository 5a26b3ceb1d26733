/*
 * Shows a dialog-sized screen that lists the device's contacts as a photo grid, filtered by a
 * contact group chosen in a spinner. It runs either standalone (widgetId -1) or for one slot of a
 * home-screen widget, and each widget keeps its settings in its own preferences file. onCreate
 * sets the theme and size, then builds the group list with loadGroups and setupGroupSpinner; the
 * spinner's selection callback starts loadContacts. loadContacts is an AsyncTask that queries the
 * contacts provider, decodes photos, sorts and then gives the list to the grid adapter. An
 * optional options panel changes sort order, photo size and a phone-number filter, each stored
 * under keys prefixed with contactPos and applied by re-sorting or reloading. Grid taps are told
 * apart as single, double or long clicks and open other activities with the contact's lookup key,
 * while a separate groups app, when installed, supplies group photos and group editing through
 * activity results.
 */
package com.syvovo.madcontactsads;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class MoreContacts extends AppCompatActivity {

    /**
     * Preferences file chosen in onCreate from widgetId, so each widget and the standalone screen
     * keep separate settings; most keys inside are further prefixed with contactPos.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Screen density, used to turn dp sizes such as corner radii, paddings and photo sizes into
     * pixels.
     */
    private float density;

    private Spinner groupSpinner;
    private GridView contactGrid;

    /**
     * Replaced as a whole by the background load and read by the grid adapter, the click handlers
     * and sortContacts; set to null during an out-of-memory retry.
     */
    private ArrayList<ContactItem> contacts = new ArrayList<>();
    private ContactListAdapter contactAdapter;

    /**
     * Parallel to groupNames and to the group spinner's positions: index i holds the id of the
     * spinner's i-th entry, -1 for all contacts, -3 for favorites, otherwise a provider group _ID.
     */
    private int[] groupIds;
    private static String[] groupNames;
    /**
     * Spinner position of the current group, used as the index into groupIds and groupNames.
     */
    private int selectedGroup;
    /**
     * Id of the entry that loadGroups flags as favorite (-3); compared with the selected id to
     * store whether the selection is the favorites list.
     */
    private int favoritesGroupId;

    private AlertDialog infoDialog;
    /**
     * Request code for the group photo request; results with code 1001 come from the group editor
     * instead.
     */
    private final int requestCodeShare = 1000;
    /**
     * Set when a group photo is requested, so the onResume that follows the returning activity
     * skips rebuilding the groups.
     */
    private boolean photoRequested = false;
    /**
     * Three ARGB colors from computeGradientColors, reused for the info dialog background.
     */
    private int[] gradientColors;
    private int backgroundColor;
    private int borderColor;
    private int textColor;

    /**
     * These values equal the positions of the sort spinner and are stored as contactPos +
     * "sortOrder".
     */
    private final int sortByName = 0, sortByTimesContacted = 1, sortByLastContacted = 2,
            sortByFamilyName = 3, sortManual = 4;

    /**
     * Both stay -1 when the screen is opened without extras; contactPos prefixes most preference
     * keys, so standalone use reads the keys that start with "-1".
     */
    private int widgetId = -1;
    private int contactPos = -1;
    /**
     * The current load, kept so that onPause can cancel it.
     */
    private AsyncTask<Void, Void, Boolean> loadTask;

    /**
     * Starts true so that the first group selection callback after the spinner is built only loads
     * contacts, without writing the selection back to preferences.
     */
    private boolean skipSelectionEvent = true;
    /**
     * False until the first onResume, which follows onCreate and must not build the spinner a
     * second time.
     */
    private boolean resumed = false;

    /**
     * Static hand-off of the current list to the reorder activity, filled just before that
     * activity starts.
     */
    static WidgetProvider4x1.WidgetSlot[] reorderSnapshot;
    /**
     * Square photo edge in pixels for the current load, computed in doInBackground.
     */
    static int photoPixelSize;
    private AlertDialog progressDialog;
    /**
     * Static tap counter, shared by the grid's click listener and its delayed runnable, that tells
     * single taps from double taps.
     */
    private static int clickCount;
    /**
     * Shrinks by 10% after each load that runs out of memory; because it is static, the smaller
     * size stays for later loads in the same process.
     */
    private static float photoScale = 1.0f;

    // ========== Lifecycle ==========

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before the preferences file is opened, because the file name depends on
        // widgetId.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt("widgetId", -1);
            contactPos = getIntent().getIntExtra("contactPos", -1);
        }

        prefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // The light theme has to be applied before super.onCreate so that the window and its views
        // are created with it.
        if (!prefs.getBoolean("bgndIsDark", true)) {
            super.setTheme(R.style.AppCompatThemeLight);
        }

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            // Fades the content in over 400 ms.
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(400);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(fadeIn);
            contentView.setAnimation(animationSet);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = getResources().getDisplayMetrics().density;

        // The window is 500 dp wide or 90% of the screen width, whichever is smaller: at density
        // 2.0 on a 1080 px screen that is min(1000, 972) = 972 px.
        int maxWidth = (int) Math.round(Math.min(500 * density, metrics.widthPixels * 0.9));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = maxWidth;
        params.dimAmount = 0;

        // Without the contacts permission no layout is set; the result handler below restarts the
        // screen once the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}, 0);
        } else {
            setContentView(R.layout.morecontacts);

            // Standalone mode shows the top menu, hides the three buttons with the 2 suffix and
            // moves editGroup to the right edge.
            if (widgetId == -1) {
                findViewById(R.id.topMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.line1).setVisibility(View.VISIBLE);

                findViewById(R.id.prefsBtn2).setVisibility(View.GONE);
                findViewById(R.id.optionsBtn2).setVisibility(View.GONE);
                findViewById(R.id.cancelBtn2).setVisibility(View.GONE);

                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) findViewById(R.id.editGroup).getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            // applyBackground supplies backgroundColor and borderColor, and initViews sets
            // groupSpinner and textColor; both must run before setupGroupSpinner and
            // setupOptionsPanel use these fields.
            applyBackground();
            initViews();
            ArrayList<GroupItem> groupItems = loadGroups();
            setupGroupSpinner(groupItems);

            // The options panel is open by default and stays folded once the user folds it for
            // this slot.
            if (prefs.getBoolean(contactPos + "optionsShown", true)) {
                setupOptionsPanel();
            }

            setupGridListeners();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request made in onCreate (code 0) is handled.
        if (requestCode != 0) return;

        // The current instance always closes. If READ_CONTACTS, the first permission requested,
        // was granted, the same intent is started again so that onCreate finds the permission and
        // builds the screen; a denial leaves the screen closed.
        finish();

        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            startActivity(launchIntent);
            return;
        }

        // When there is no launch intent, the standalone screen opens instead.
        launchIntent = new Intent(this, MoreContacts.class);
        launchIntent.putExtra("widgetId", -1);
        launchIntent.putExtra("contactPos", -1);
        startActivity(launchIntent);
    }

    // ========== Theme ==========

    private void applyBackground() {
        // The default background is an opaque blue; bgndTransCScreen holds a transparency
        // percentage.
        backgroundColor = prefs.getInt("bgndColorCScreen", 0xFF034173);
        int transPercent = prefs.getInt("bgndTransCScreen", 0);
        // Maps the transparency percent to an alpha: 0% gives round(100 * 2.55) = 255, and 40%
        // gives round(60 * 2.55) = 153.
        int alphaValue = (int) Math.round((100 - transPercent) * 2.55);

        gradientColors = computeGradientColors(backgroundColor, alphaValue);
        borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);

        // The main panel uses a horizontal three-stop gradient with 5 dp corners and a 1 dp
        // border.
        GradientDrawable bgDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        bgDrawable.setShape(GradientDrawable.RECTANGLE);
        bgDrawable.setCornerRadius(5 * density);
        bgDrawable.setStroke(Math.round(1 * density), borderColor);

        float[] radii = new float[]{5 * density, 5 * density, 5 * density, 5 * density,
                5 * density, 5 * density, 5 * density, 5 * density};
        RoundRectShape shape = new RoundRectShape(radii, null, null);
        ShapeDrawable shadowShape = new ShapeDrawable(shape);
        // A semi-transparent black rounded shape placed under the panel acts as a drop shadow.
        shadowShape.getPaint().setColor(0x60000000);
        Drawable[] drawables = new Drawable[]{shadowShape, bgDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        // The shadow layer starts 1 dp in from the top and left, while the panel stops 3 dp short
        // of the right and 4 dp short of the bottom, so only a strip of shadow shows at the lower
        // right.
        layerDrawable.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
        layerDrawable.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));

        ((LinearLayout) findViewById(R.id.layoutMain)).setBackgroundDrawable(layerDrawable);

        // Keeps the background's RGB and puts the computed alpha in the top byte; for example,
        // alpha 153 with 0x034173 gives 0x99034173.
        int overlayColor = (alphaValue << 24) | (backgroundColor & 0x00FFFFFF);
        findViewById(R.id.flChooseGroup).setBackgroundColor(overlayColor);

        findViewById(R.id.line1).setBackgroundColor(borderColor);
        findViewById(R.id.line2).setBackgroundColor(borderColor);
    }

    /**
     * Builds the gradient as [lighter, original, darker] around bgColor, and gives all three stops
     * alphaValue instead of bgColor's own alpha.
     */
    private int[] computeGradientColors(int bgColor, int alphaValue) {
        int alpha = Color.alpha(bgColor);
        float[] hsvArray = new float[3];
        Color.colorToHSV(bgColor, hsvArray);

        int[] rgb = new int[]{Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)};
        // Weighted perceived brightness; the default color 0x034173 gives sqrt(9*0.241 +
        // 4225*0.691 + 13225*0.068), about 61.8.
        double luminance = Math.sqrt(
                (rgb[0] * rgb[0]) * 0.241 + (rgb[1] * rgb[1]) * 0.691 + (rgb[2] * rgb[2]) * 0.068);

        int color1, color2;
        float originalBrightness;

        // At 35 or above, the stops move by -0.05 and +0.025 in HSV value, so for the default
        // color (value 115/255, about 0.451) color1 is about 0.401 and color2 about 0.476. Darker
        // colors get only shifts of -0.0075 and -0.0125, which makes both stops slightly darker.
        if ((int) luminance >= 35) {
            originalBrightness = hsvArray[2];
            hsvArray[2] = (float) (hsvArray[2] - 0.05);
            color1 = Color.HSVToColor(alpha, hsvArray);
            // The value is restored before each offset, so both stops are computed from the
            // original brightness and not from each other.
            hsvArray[2] = originalBrightness;
            hsvArray[2] = (float) (hsvArray[2] + 0.025);
            color2 = Color.HSVToColor(alpha, hsvArray);
        } else {
            originalBrightness = hsvArray[2];
            hsvArray[2] = (float) (hsvArray[2] - 0.0075);
            color1 = Color.HSVToColor(alpha, hsvArray);
            hsvArray[2] = originalBrightness;
            hsvArray[2] = (float) (hsvArray[2] - 0.0125);
            color2 = Color.HSVToColor(alpha, hsvArray);
        }

        // Only the low 24 bits of each stop are kept, and the chosen alpha goes into the top byte.
        int shiftedAlpha = alphaValue << 24;
        return new int[]{shiftedAlpha | (color2 & 0x00FFFFFF),
                shiftedAlpha | (bgColor & 0x00FFFFFF),
                shiftedAlpha | (color1 & 0x00FFFFFF)};
    }

    // ========== Group Editor Integration ==========

    private void requestGroupPhoto() {
        // Marks that the next onResume comes from this request and must not reload the groups.
        photoRequested = true;
        Intent shareIntent = new Intent();
        shareIntent.setClassName("com.syvovo.madcontactgroups",
                "com.syvovo.madcontactgroups.ShareGroupPhotos");
        // Asks the groups app for the photo file of the selected group, named groupPhoto followed
        // by the group id; if that activity is missing, the request is dropped without notice.
        shareIntent.putExtra("requestedFile", "groupPhoto" + groupIds[selectedGroup]);
        try {
            startActivityForResult(shareIntent, requestCodeShare);
        } catch (ActivityNotFoundException ex) {
            // Groups app not installed
        }
    }

    /**
     * Requires context to be an Activity because of the cast; the result comes back to
     * onActivityResult with code 1001.
     */
    static void openGroupEditor(Context context, int groupId) {
        Intent editorIntent = new Intent();
        editorIntent.setClassName("com.syvovo.madcontactgroups",
                "com.syvovo.madcontactgroups.MainActivity");
        editorIntent.putExtra("groupToEdit", groupId);
        ((Activity) context).startActivityForResult(editorIntent, 1001);
    }

    /**
     * Detects the groups app by looking up its package; any failure, including a missing package,
     * counts as not installed.
     */
    static boolean isGroupsAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.syvovo.madcontactgroups",
                    PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes other than the photo request and 1001 are ignored. A result from the group editor
        // first sends a new photo request, then continues to the same copy step as a photo result.
        if (requestCode != requestCodeShare) {
            if (requestCode != 1001) {
                return;
            }
            requestGroupPhoto();
        }

        if (resultCode == RESULT_OK) {
            // Photos are kept in the app's files directory under group_photos, which is created on
            // first use.
            File directory = new File(getFilesDir() + "/group_photos/");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            try {
                Uri photoUri = data.getData();
                // The query only confirms that the returned Uri resolves to a row before its file
                // is opened.
                Cursor cursor = getContentResolver().query(photoUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(photoUri, "r");
                    InputStream inputStream = new FileInputStream(pfd.getFileDescriptor());

                    File photoFile = new File(getFilesDir() + "/group_photos/",
                            "groupPhoto" + groupIds[selectedGroup]);
                    // An existing non-empty file for this group is deleted before a new one is
                    // written under the same name.
                    if (photoFile.length() > 0) {
                        photoFile.delete();
                    }

                    OutputStream outputStream = new FileOutputStream(photoFile);
                    // Copies in 1 KB chunks until read returns 0 or -1.
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int bytesRead = inputStream.read(buffer);
                        if (bytesRead <= 0) break;
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    pfd.close();
                    cursor.close();

                    // The widget is asked to redraw so it can show the new group photo; any
                    // exception from null data, the query or the copy ends the method without this
                    // update.
                    WidgetProvider4x1.requestWidgetUpdate(this, widgetId);
                    return;
                }
            } catch (Exception ex) {
                // Handle error silently
            }
        }
    }

    // ========== Dialogs ==========

    private void showInfoDialog(String message, String tag) {
        final float scale = getResources().getDisplayMetrics().density;
        // Only the tags getMadContactGroups and mcginfo inflate a layout; the rest of the method
        // reads its views from that layout.
        boolean isGroupsDialog = tag.equals("getMadContactGroups");
        View dialogView = null;

        if (isGroupsDialog) {
            dialogView = LayoutInflater.from(this).inflate(R.layout.alertdiag_getmadcontactgroups, null);
        } else if (tag.equals("mcginfo")) {
            dialogView = LayoutInflater.from(this).inflate(R.layout.alertdiag_bubble, null);
        }

        AlertDialog.Builder dialogBuilder;
        // The dialog theme follows the same dark/light preference as the activity.
        if (prefs.getBoolean("bgndIsDark", true)) {
            dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatTheme);
        } else {
            dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatThemeLight);
        }

        dialogBuilder.setView(dialogView);
        infoDialog = dialogBuilder.create();

        // If show throws, the method returns before it touches the dialog's window or views.
        try {
            infoDialog.show();
        } catch (Exception ex) {
            return;
        }

        WindowManager.LayoutParams dialogParams = infoDialog.getWindow().getAttributes();
        dialogParams.dimAmount = 0;

        final TextView tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        // The bubble variant covers the whole screen but cannot be touched, so touches reach the
        // activity underneath, and its dispatchTouchEvent then dismisses the bubble.
        if (tag.equals("mcginfo")) {
            dialogParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The ad frame is stretched to the full screen height so the message can be placed at
            // any height.
            FrameLayout adFrame = (FrameLayout) dialogView.findViewById(R.id.layoutAD);
            FrameLayout.LayoutParams adParams =
                    (FrameLayout.LayoutParams) adFrame.getLayoutParams();
            adParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            adParams.height = metrics.heightPixels;
            adFrame.setLayoutParams(adParams);

            // Screen position of the edit-group button, which is the target the message points at.
            final int[] location = new int[2];
            final View anchorView = findViewById(R.id.editGroup);
            anchorView.getLocationOnScreen(location);

            // The message first jumps off-screen to the right and down to the button's y position;
            // after that zero-length step it slides left over 500 ms, and then the button shakes.
            tvMessage.animate().translationX(metrics.widthPixels).setDuration(0);
            tvMessage.animate().translationY(location[1]).setDuration(0)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The target offset is the button's x minus (message width minus 10
                            // dp). With the button at 900 px, a 400 px message and density 2, that
                            // is 900 - (400 - 20) = 520, so from a left-edge layout position the
                            // message's right end lies 20 px past the button's left edge.
                            tvMessage.animate()
                                    .translationX(location[0] -
                                            (tvMessage.getMeasuredWidth() - scale * 10))
                                    .setDuration(500)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            anchorView.startAnimation(
                                                    AnimationUtils.loadAnimation(MoreContacts.this,
                                                            R.anim.shake));
                                        }
                                    });
                        }
                    });

        } else {
            // Other dialogs get the same gradient and border as the main panel, plus the
            // configured text color.
            LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.layoutAD);
            GradientDrawable bgDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    gradientColors);
            bgDrawable.setShape(GradientDrawable.RECTANGLE);
            bgDrawable.setCornerRadius(5 * scale);
            bgDrawable.setStroke(Math.round(1 * scale), borderColor);
            dialogLayout.setBackgroundDrawable(bgDrawable);

            tvMessage.setTextColor(textColor);
        }

        // The edited attributes take effect only when written back here: no dimming, and for the
        // bubble also the flags and full size.
        infoDialog.getWindow().setAttributes(dialogParams);

        // Divider lines exist only in some layouts, which is why these null checks are needed.
        View line1 = dialogView.findViewById(R.id.adline1);
        if (line1 != null) {
            line1.setBackgroundColor(borderColor);
        }
        View line2 = dialogView.findViewById(R.id.adline2);
        if (line2 != null) {
            line2.setBackgroundColor(borderColor);
        }

        TextView tvGetMcg = (TextView) dialogView.findViewById(R.id.tvGetMadContactGroups);
        if (tvGetMcg != null) {
            tvGetMcg.setTextColor(textColor);
            tvGetMcg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoDialog.dismiss();
                    // Opens the store listing for the groups app, and falls back to the web page
                    // when nothing handles the market scheme.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.syvovo.madcontactgroups"));
                    try {
                        ActivityOptions options =
                                ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                        startActivity(intent, options.toBundle());
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.syvovo.madcontactgroups")));
                    }
                }
            });
        }

        TextView tvCancel = (TextView) dialogView.findViewById(R.id.tvCancel);
        if (tvCancel != null) {
            tvCancel.setTextColor(textColor);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoDialog.dismiss();
                }
            });
        }
    }

    // ========== Contacts Loading ==========

    private void loadContacts(final int groupId) {
        // Each call replaces loadTask with a new task; the list it builds becomes the grid's data
        // only in onPostExecute.
        loadTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                AlertDialog.Builder loadingDialogBuilder;
                if (prefs.getBoolean("bgndIsDark", true)) {
                    loadingDialogBuilder = new AlertDialog.Builder(MoreContacts.this, R.style.AppCompatTheme);
                } else {
                    loadingDialogBuilder = new AlertDialog.Builder(MoreContacts.this, R.style.AppCompatThemeLight);
                }
                // A wait dialog that cannot be cancelled and does not dim the background; it is
                // kept in progressDialog so that onPause and onPostExecute can dismiss it.
                loadingDialogBuilder.setMessage("Please wait...").setCancelable(false);

                progressDialog = loadingDialogBuilder.create();
                progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                progressDialog.show();

                TextView tvMessage = (TextView) progressDialog.findViewById(android.R.id.message);
                tvMessage.setGravity(Gravity.CENTER);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Uri contactsUri = ContactsContract.Data.CONTENT_URI;
                ContentResolver contentResolver = MoreContacts.this.getContentResolver();

                // Photo edge in px = the size table entry for the stored photo size (default index
                // 4) × density × photoScale; for a 40 dp entry at density 2 that is 80 px, and 72
                // px after one out-of-memory retry.
                photoPixelSize = Math.round(
                        WidgetProvider4x1.photoSizeDp[prefs.getInt(contactPos + "photoSize", 4)] *
                                density * photoScale);

                String[] projection = new String[]{
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.Contacts.TIMES_CONTACTED,
                        ContactsContract.Contacts.LAST_TIME_CONTACTED,
                        ContactsContract.Contacts.PHOTO_URI};

                // First chooses which contacts to read: groupId -1 means all contacts, optionally
                // only those with a number; a favorites selection means starred contacts;
                // otherwise membership rows whose data1 column, the group row id, equals groupId.
                String selection;
                if (groupId == -1) {
                    if (prefs.getBoolean(contactPos + "onlyNumbers", false)) {
                        selection = "has_phone_number>0";
                    } else {
                        selection = null;
                    }
                } else if (prefs.getBoolean("groupIsFav" + contactPos, false) ||
                        (widgetId == -1 && prefs.getBoolean("groupIsFav", false))) {
                    // Favorites are recognised by the per-slot flag, or on the standalone screen
                    // by the global flag; the group spinner listener writes both.
                    if (prefs.getBoolean(contactPos + "onlyNumbers", false)) {
                        selection = "((starred=1) AND (has_phone_number>0 ))";
                    } else {
                        selection = "starred=1";
                    }
                } else if (prefs.getBoolean(contactPos + "onlyNumbers", false)) {
                    selection = "((data1=" + groupId + ") AND (has_phone_number>0 ))";
                } else {
                    selection = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID +
                            "=" + groupId;
                }

                String orderByClause;
                int sortOrder = prefs.getInt(contactPos + "sortOrder", 0);

                String[] selectionArgs;
                // Group membership rows carry no name, so two queries are used: the first collects
                // the lookup keys of the group's rows, and the second selects their StructuredName
                // rows.
                if (groupId != -1 &&
                        (!prefs.getBoolean("groupIsFav" + contactPos, false)) &&
                        (widgetId != -1 || !prefs.getBoolean("groupIsFav", false))) {

                    String[] lookupProjection =
                            new String[]{ContactsContract.Contacts.LOOKUP_KEY};
                    String lookupWhereClause = ContactsContract.Data.MIMETYPE + "=? AND " +
                            ContactsContract.Data.LOOKUP_KEY + " in (";
                    // Builds a quoted key list: keys a and b give ",'a','b'", and the finally
                    // block cuts off the leading comma, giving "... in ('a','b')". A group with no
                    // rows leaves "in ()".
                    String lookupArgs = "";

                    Cursor lookupCursor = contentResolver.query(contactsUri,
                            lookupProjection, selection, null, null);
                    int lookupKeyIndex = lookupCursor.getColumnIndex(
                            ContactsContract.Contacts.LOOKUP_KEY);
                    try {
                        while (lookupCursor.moveToNext()) {
                            lookupArgs += ",'" + lookupCursor.getString(lookupKeyIndex) + "'";
                        }
                    } finally {
                        lookupCursor.close();
                        if (lookupArgs.length() > 0) {
                            lookupArgs = lookupArgs.substring(1);
                        }
                    }
                    selectionArgs = new String[]{
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                    selection = lookupWhereClause + lookupArgs + ")";
                } else {
                    // The all-contacts and favorites queries only add the StructuredName mimetype,
                    // so they return each contact's name rows.
                    if (selection == null) {
                        selection = ContactsContract.Data.MIMETYPE + " = ?";
                        selectionArgs = new String[]{
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                    } else {
                        selection = selection + " AND " + ContactsContract.Data.MIMETYPE + "=?";
                        selectionArgs = new String[]{
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                    }
                }

                // Provider ordering follows the chosen sort; manual order falls into the
                // family-name branch here and is applied in memory by sortContacts.
                if (sortOrder == sortByTimesContacted) {
                    orderByClause = ContactsContract.Contacts.TIMES_CONTACTED +
                            " DESC, " + ContactsContract.Contacts.DISPLAY_NAME +
                            " COLLATE LOCALIZED ASC";
                } else if (sortOrder == sortByLastContacted) {
                    orderByClause = ContactsContract.Contacts.LAST_TIME_CONTACTED +
                            " DESC, " + ContactsContract.Contacts.DISPLAY_NAME +
                            " COLLATE LOCALIZED ASC";
                } else if (sortOrder == sortByName) {
                    // Sort by display name (default)
                    orderByClause = ContactsContract.Contacts.DISPLAY_NAME +
                            " COLLATE LOCALIZED ASC";
                } else {
                    // Sort by family name
                    orderByClause = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME +
                            " COLLATE LOCALIZED ASC";
                }

                Cursor contactCursor = contentResolver.query(contactsUri, projection, selection,
                        selectionArgs, orderByClause);

                if (contactCursor != null) {
                    // A contact can have several name rows; only the first row for each lookup key
                    // is kept, in query order.
                    Set<String> seenKeys = new HashSet<>();
                    // A fresh list is built on the background thread and assigned to the shared
                    // field; the grid adapter receives it in onPostExecute.
                    contacts = new ArrayList<>();

                    try {
                        while (contactCursor.moveToNext()) {
                            int keyIndex = contactCursor.getColumnIndex(
                                    ContactsContract.Contacts.LOOKUP_KEY);
                            if (keyIndex >= 0) {
                                String lookupKey = contactCursor.getString(keyIndex);
                                if (!seenKeys.contains(lookupKey)) {
                                    seenKeys.add(lookupKey);
                                    ContactItem contactItem = new ContactItem();
                                    contactItem.lookupKey = lookupKey;

                                    int nameIndex = contactCursor.getColumnIndex(
                                            ContactsContract.Contacts.DISPLAY_NAME);
                                    // Missing names become empty strings, so later sorting and
                                    // display never get a null displayName.
                                    if (nameIndex >= 0) {
                                        contactItem.displayName = contactCursor.getString(nameIndex);
                                        if (contactItem.displayName == null) {
                                            contactItem.displayName = "";
                                        }
                                    } else {
                                        contactItem.displayName = "";
                                    }

                                    int familyNameIndex = contactCursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                                    // Without a family name, the display name is used for
                                    // family-name sorting.
                                    if (familyNameIndex >= 0) {
                                        String familyName = contactCursor.getString(familyNameIndex);
                                        contactItem.sortName = (familyName != null) ? familyName :
                                                contactItem.displayName;
                                    } else {
                                        contactItem.sortName = contactItem.displayName;
                                    }

                                    // When the widget's contact cache exists it supplies the
                                    // counts; otherwise they are parsed from the cursor as
                                    // strings. Any exception here, such as a contact missing from
                                    // the cache, sets lastContacted, and a missing timesContacted,
                                    // to 0.
                                    try {
                                        if (WidgetProvider4x1.contactCache != null) {
                                            WidgetProvider4x1.ContactRecord record =
                                                    WidgetProvider4x1.contactCache.get(contactItem.lookupKey);
                                            contactItem.timesContacted = record.timesContacted;
                                            contactItem.lastContacted = record.lastContacted;
                                        } else {
                                            int timesContactedIndex = contactCursor.getColumnIndex(
                                                    ContactsContract.Contacts.TIMES_CONTACTED);
                                            if (timesContactedIndex >= 0) {
                                                contactItem.timesContacted = Integer.valueOf(
                                                        contactCursor.getString(timesContactedIndex));
                                            }
                                            int lastContactedIndex = contactCursor.getColumnIndex(
                                                    ContactsContract.Contacts.LAST_TIME_CONTACTED);
                                            if (lastContactedIndex >= 0) {
                                                contactItem.lastContacted = Long.valueOf(
                                                        contactCursor.getString(lastContactedIndex));
                                            }
                                        }
                                    } catch (Exception ex) {
                                        if (contactItem.timesContacted == null) {
                                            contactItem.timesContacted = 0;
                                        }
                                        contactItem.lastContacted = 0L;
                                    }

                                    // Quick action settings are stored for the whole app by lookup
                                    // key, not per slot. The prefix of the action text picks a
                                    // numeric type, and an empty action keeps type 0.
                                    contactItem.quickAction =
                                            prefs.getString(contactItem.lookupKey + "quickAction", "");
                                    int quickType = prefs.getInt(contactItem.lookupKey + "quickType", 1);

                                    if (!"".equals(contactItem.quickAction)) {
                                        // For calls, quickType 2 or 17, or the quickIsCell flag,
                                        // gives 6; quickType 1, 3 and 6 give 7, 8 and 9; any other
                                        // type gives 1.
                                        if (contactItem.quickAction.startsWith("Call")) {
                                            if (quickType == 2 || quickType == 17 ||
                                                    prefs.getBoolean("quickIsCell", false)) {
                                                contactItem.quickActionType = 6;
                                            } else if (quickType == 1) {
                                                contactItem.quickActionType = 7;
                                            } else if (quickType == 3) {
                                                contactItem.quickActionType = 8;
                                            } else if (quickType == 6) {
                                                contactItem.quickActionType = 9;
                                            } else {
                                                contactItem.quickActionType = 1;
                                            }
                                        } else if (contactItem.quickAction.startsWith("Sms")) {
                                            contactItem.quickActionType = 2;
                                        } else if (contactItem.quickAction.startsWith("Whatsapp")) {
                                            contactItem.quickActionType = 3;
                                        } else if (contactItem.quickAction.startsWith("Viber")) {
                                            contactItem.quickActionType = 4;
                                        } else if (contactItem.quickAction.startsWith("Skype")) {
                                            contactItem.quickActionType = 10;
                                        } else if (contactItem.quickAction.startsWith("Email")) {
                                            contactItem.quickActionType = 5;
                                        }
                                    }

                                    String photoUri = null;
                                    int photoUriIndex = contactCursor.getColumnIndex(
                                            ContactsContract.Contacts.PHOTO_URI);
                                    if (photoUriIndex >= 0) {
                                        photoUri = contactCursor.getString(photoUriIndex);
                                    }

                                    // Decoding first tries the full photo at PHOTO_URI and scales
                                    // it to a square of photoPixelSize.
                                    if (photoUri != null) {
                                        try (AssetFileDescriptor photoFile = contentResolver
                                                .openAssetFileDescriptor(Uri.parse(photoUri), "r")) {
                                            Bitmap decodedPhoto = BitmapFactory.decodeStream(
                                                    photoFile.createInputStream());
                                            contactItem.photo = Bitmap.createScaledBitmap(
                                                    decodedPhoto, photoPixelSize, photoPixelSize, true);
                                        } catch (Exception | OutOfMemoryError ex) {
                                            // If that fails or runs out of memory, memory is
                                            // reclaimed and the photo blob from the contact's
                                            // photo directory is tried instead.
                                            System.gc();
                                            Uri contactUri = ContactsContract.Contacts
                                                    .lookupContact(contentResolver,
                                                            Uri.withAppendedPath(
                                                                    ContactsContract.Contacts
                                                                            .CONTENT_LOOKUP_URI,
                                                                    contactItem.lookupKey));
                                            Uri photoDataUri = Uri.withAppendedPath(contactUri,
                                                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                                            Cursor photoCursor = contentResolver.query(photoDataUri,
                                                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                                                    null, null, null);
                                            try {
                                                if (photoCursor.moveToFirst()) {
                                                    byte[] photoBytes = photoCursor.getBlob(0);
                                                    if (photoBytes != null) {
                                                        Bitmap blobPhoto = BitmapFactory.decodeStream(
                                                                new ByteArrayInputStream(photoBytes));
                                                        contactItem.photo = Bitmap.createScaledBitmap(
                                                                blobPhoto,
                                                                photoPixelSize, photoPixelSize, true);
                                                    }
                                                }
                                            } catch (Exception | OutOfMemoryError ex2) {
                                                System.gc();
                                                // Only an exact OutOfMemoryError ends the whole load
                                                // with true. onPostExecute then frees the photos,
                                                // shrinks photoScale and starts again; other errors
                                                // just leave this contact without a photo.
                                                if (ex2.getClass().getName()
                                                        .equals("java.lang.OutOfMemoryError")) {
                                                    return true;
                                                }
                                                contactItem.photo = null;
                                            } finally {
                                                if (photoCursor != null) {
                                                    photoCursor.close();
                                                }
                                            }
                                        }
                                    }

                                    contacts.add(contactItem);
                                }
                            }
                        }
                    } finally {
                        contactCursor.close();
                    }
                }

                // Name order already comes from the provider; every other order is re-sorted in
                // memory, and this is the only place manual order is applied.
                if (sortOrder != sortByName) {
                    sortContacts();
                }

                // false means the load finished and no retry is needed.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean needsRetry) {
                // On success the grid is rebuilt, and then the group photo is requested from the
                // groups app if that app is present.
                if (!needsRetry) {
                    updateGridAdapter();
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }

                    if (isGroupsAppInstalled(MoreContacts.this)) {
                        requestGroupPhoto();
                    }

                    // This flag lives in the preferences file without a widget suffix, so the
                    // bubble about the groups app shows once for the whole app, one second after
                    // the first finished load without that app.
                    SharedPreferences sharedPrefs = getSharedPreferences(
                            "com.example.maddial.preferences", MODE_PRIVATE);
                    if (!sharedPrefs.getBoolean("mcginfodone", false) &&
                            !isGroupsAppInstalled(MoreContacts.this)) {
                        sharedPrefs.edit().putBoolean("mcginfodone", true).commit();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                showInfoDialog(getResources().getString(R.string.mcg_bubble), "mcginfo");
                            }
                        }, 1000);
                    }
                } else {
                    // Retry path: photos already decoded are recycled to free memory, then the
                    // list is dropped and the load restarts for the same group with a 10% smaller
                    // photoScale.
                    progressDialog.dismiss();
                    if (contacts != null) {
                        for (int i = 0; i < contacts.size(); i++) {
                            if (contacts.get(i).photo != null) {
                                contacts.get(i).photo.recycle();
                            }
                        }
                        contacts = null;
                        photoScale *= 0.9f;
                        loadContacts(groupIds[selectedGroup]);
                    }
                }
            }
        };
        loadTask.execute();
    }

    /**
     * Cancelling stops a running load when the screen leaves the foreground. AsyncTask then skips
     * onPostExecute, so its progress dialog is dismissed here; the group spinner that onResume
     * rebuilds loads again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (loadTask != null) {
            loadTask.cancel(true);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume after the first rebuilds the group list and, through the spinner callback,
        // reloads the contacts, except the resume that follows a group photo request.
        if (resumed) {
            if (photoRequested) {
                photoRequested = false;
                return;
            }
            // Setting the flag again keeps the rebuild's own selection callback from rewriting
            // preferences.
            skipSelectionEvent = true;
            ArrayList<GroupItem> groupItems = loadGroups();
            setupGroupSpinner(groupItems);
        } else {
            resumed = true;
        }
    }

    private void updateGridAdapter() {
        int photoSizeSetting = prefs.getInt(contactPos + "photoSize", 4);
        contactAdapter = new ContactListAdapter(this, widgetId, contacts, photoSizeSetting);
        contactGrid.setAdapter(contactAdapter);
        // Column width is the photo size in dp plus 5 dp of spacing, converted to px with density.
        contactGrid.setColumnWidth(Math.round(
                WidgetProvider4x1.photoSizeDp[photoSizeSetting] * density + density * 5));
    }

    /**
     * Copies the name, key and photo reference of each loaded contact, in the current order, for
     * ReorderContacts; the Bitmap references are shared with the loaded list.
     */
    private WidgetProvider4x1.WidgetSlot[] buildReorderSnapshot() {
        WidgetProvider4x1.WidgetSlot[] slots =
                new WidgetProvider4x1.WidgetSlot[contacts.size()];
        int i = 0;
        for (ContactItem item : contacts) {
            slots[i] = new WidgetProvider4x1.WidgetSlot();
            slots[i].lookupKey = item.lookupKey;
            slots[i].name = item.displayName;
            slots[i].isApplication = false;
            slots[i].quickIcon = 0;
            slots[i].photo = item.photo;
            slots[i].photoUri = null;
            i++;
        }
        return slots;
    }

    // ========== Groups Loading ==========

    private ArrayList<GroupItem> loadGroups() {
        // Builds the spinner entries in a fixed order: all contacts (id -1), then favorites (id
        // -3) only if at least one contact is starred, then provider groups sorted by title.
        ArrayList<GroupItem> groupItems = new ArrayList<>();
        ContentResolver contentResolver = getContentResolver();

        int totalContactCount = 0;
        // Each count is the row count of a plain query and is shown in parentheses after the
        // title.
        Cursor allContactsCursor = contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI, new String[]{
                        ContactsContract.CommonDataKinds.Contactables.LOOKUP_KEY},
                null, null, null);
        if (allContactsCursor != null) {
            totalContactCount = allContactsCursor.getCount();
            allContactsCursor.close();
        }

        GroupItem allContactsItem = new GroupItem();
        allContactsItem.title = getResources().getString(R.string.all_contacts);
        allContactsItem.groupId = String.valueOf(-1);
        allContactsItem.countLabel = " (" + totalContactCount + ")";
        groupItems.add(allContactsItem);

        int favoritesCount = 0;
        Cursor favCursor = contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Contactables.STARRED},
                "starred=1", null, null);
        if (favCursor != null) {
            favoritesCount = favCursor.getCount();
            favCursor.close();
            if (favoritesCount > 0) {
                GroupItem favItem = new GroupItem();
                favItem.title = getResources().getString(R.string.fav_contacts);
                favItem.groupId = String.valueOf(-3);
                favItem.countLabel = " (" + favoritesCount + ")";
                groupItems.add(favItem);
                favItem.favorite = true;
            }
        }

        String[] projection = new String[]{
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.SUMMARY_COUNT,
                ContactsContract.Groups.FAVORITES};

        Cursor groupCursor = contentResolver.query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
                projection, null, null,
                ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC");

        if (groupCursor != null) {
            while (groupCursor.moveToNext()) {
                // A group is skipped when its summary count is missing or not positive, its title
                // column is missing, or it is the provider's favorites group, which the starred
                // entry already covers.
                if (groupCursor.getColumnIndex(ContactsContract.Groups.SUMMARY_COUNT) >= 0) {
                    int summaryCountIndex = groupCursor.getColumnIndex(
                            ContactsContract.Groups.SUMMARY_COUNT);
                    if (summaryCountIndex < 0) continue;

                    String countStr = groupCursor.getString(summaryCountIndex);
                    if (Integer.parseInt(countStr) <= 0) continue;

                    int titleIndex = groupCursor.getColumnIndex(ContactsContract.Groups.TITLE);
                    if (titleIndex < 0) continue;

                    String groupTitle = groupCursor.getString(titleIndex);
                    // Cuts everything up to a "Group:" marker, so "System Group: Family" becomes
                    // "Family".
                    if (groupTitle != null && groupTitle.contains("Group:")) {
                        groupTitle = groupTitle.substring(
                                groupTitle.indexOf("Group:") + 6).trim();
                    }

                    int favoritesIndex = groupCursor.getColumnIndex(
                            ContactsContract.Groups.FAVORITES);
                    if (favoritesIndex < 0 || groupCursor.getInt(favoritesIndex) != 0) continue;

                    GroupItem item = new GroupItem();
                    int groupIdIndex = groupCursor.getColumnIndex(ContactsContract.Groups._ID);
                    if (groupIdIndex >= 0) {
                        item.groupId = groupCursor.getString(groupIdIndex);
                    }
                    item.title = groupTitle;
                    item.countLabel = " (" + countStr + ")";
                    groupItems.add(item);
                }
            }
            groupCursor.close();
        }

        return groupItems;
    }

    private void setupGroupSpinner(ArrayList<GroupItem> groupItems) {
        // Fills groupIds, groupNames and the labels at the same index, so a spinner position maps
        // straight to its group.
        String[] displayLabels = new String[groupItems.size()];
        groupIds = new int[groupItems.size()];
        groupNames = new String[groupItems.size()];

        for (int i = 0; i < groupItems.size(); i++) {
            GroupItem item = groupItems.get(i);
            // Ids are kept as strings in GroupItem and parsed here; the favorites entry sets
            // favoritesGroupId to -3.
            groupIds[i] = Integer.valueOf(item.groupId);
            groupNames[i] = item.title;
            displayLabels[i] = item.title + item.countLabel;
            if (item.favorite) {
                favoritesGroupId = Integer.valueOf(item.groupId);
            }
        }

        // Tints a copy of the spinner background white on dark backgrounds and black on light
        // ones.
        Drawable spinnerBackground = groupSpinner.getBackground().getConstantState().newDrawable();
        if (prefs.getBoolean("bgndIsDark", true)) {
            spinnerBackground.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            spinnerBackground.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        }
        groupSpinner.setBackgroundDrawable(spinnerBackground);

        ThemedSpinnerAdapter spinnerAdapter = new ThemedSpinnerAdapter(
                this.getApplicationContext(), android.R.layout.simple_spinner_item, displayLabels);
        groupSpinner.setAdapter(spinnerAdapter);

        // Restores the saved group by id rather than by position, because positions shift when
        // groups gain or lose members; if no entry has the saved id (default -2), position 0 stays
        // selected.
        groupSpinner.setSelection(0);
        int savedGroupId = prefs.getInt(contactPos + "groupId", -2);

        for (int i = 0; i < groupIds.length; i++) {
            if (savedGroupId == groupIds[i]) {
                groupSpinner.setSelection(i);
                break;
            }
        }

        // This callback drives every contact load started by the group spinner, including the
        // first one after the spinner is built.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedGroup = position;
                if (skipSelectionEvent) {
                    skipSelectionEvent = false;
                } else {
                    // User choices are stored as the slot's group id. For a widget slot, the
                    // contact key becomes "morecontacts" + name + ";" + id, such as
                    // "morecontactsFamily;7", and the widget is asked to redraw.
                    prefsEditor.putInt(contactPos + "groupId", groupIds[selectedGroup]).commit();
                    if (widgetId != -1) {
                        prefsEditor.putString("contactKey" + contactPos,
                                "morecontacts" + groupNames[selectedGroup] + ";" + groupIds[selectedGroup]);
                        prefsEditor.putBoolean("groupIsFav" + contactPos,
                                groupIds[selectedGroup] == favoritesGroupId);
                        WidgetProvider4x1.requestWidgetUpdate(getBaseContext(), widgetId);
                    } else {
                        prefsEditor.putBoolean("groupIsFav",
                                groupIds[selectedGroup] == favoritesGroupId);
                    }
                    prefsEditor.commit();
                }
                loadContacts(groupIds[selectedGroup]);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Styles spinner text with the configured color and a black shadow; each instance serves one
     * spinner.
     */
    private class ThemedSpinnerAdapter extends ArrayAdapter<String> {

        private int textSizeSp = 12;

        /**
         * Uses getView's layout for drop-down rows too, and adds padding and the background color;
         * the text size is whatever the last getView call on this instance set.
         */
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View dropdownView = super.getView(position, convertView, parent);
            if (dropdownView instanceof TextView) {
                TextView tvItem = (TextView) dropdownView;
                tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                tvItem.setTextColor(textColor);
                tvItem.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
                dropdownView.setPadding(Math.round(5 * density), Math.round(5 * density),
                        Math.round(5 * density), Math.round(5 * density));
                dropdownView.setBackgroundColor(backgroundColor);
            }
            return dropdownView;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View spinnerItem = super.getView(position, convertView, parent);
            if (spinnerItem instanceof TextView) {
                // The group spinner gets 16 sp text, and any other spinner gets 12 sp.
                if (parent.getId() == R.id.spChooseGroup) {
                    textSizeSp = 16;
                } else {
                    textSizeSp = 12;
                }

                TextView tvItem = (TextView) spinnerItem;
                tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                tvItem.setTextColor(textColor);
                tvItem.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
            }
            return spinnerItem;
        }

        private ThemedSpinnerAdapter(Context context, int layoutRes, String[] items) {
            super(context, layoutRes, items);
        }
    }

    // ========== Grid Setup ==========

    private void initViews() {
        groupSpinner = (Spinner) findViewById(R.id.spChooseGroup);
        // textColor is set here, before any adapter, panel or dialog reads it.
        textColor = prefs.getInt("textColorCScreen", Color.WHITE);
        contactGrid = (GridView) findViewById(R.id.gridMoreContacts);

        TextView titleView = (TextView) findViewById(R.id.tvAppName);
        titleView.setTextColor(textColor);
    }

    private void setupGridListeners() {
        contactGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Taps are counted: the first tap schedules a check after 300 ms, and if no second
                // tap came by then, the check opens ContactClick and closes this screen.
                clickCount++;
                if (clickCount == 1) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (clickCount != 1) return;

                            clickCount = 0;
                            Intent clickIntent = new Intent(MoreContacts.this, ContactClick.class);
                            clickIntent.putExtra("widgetId", widgetId);
                            clickIntent.putExtra("contactKey", contacts.get(position).lookupKey);
                            clickIntent.putExtra("fromMoreContacts", true);
                            clickIntent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(clickIntent);
                            finish();
                        }
                    }, 300);
                    return;
                }
                // A second tap within that time resets the counter, so the pending check sees a
                // value other than 1 and does nothing; ContactDoubleClick opens while this screen
                // stays open.
                if (clickCount > 1) {
                    clickCount = 0;
                    Intent doubleClickIntent = new Intent(MoreContacts.this, ContactDoubleClick.class);
                    doubleClickIntent.putExtra("widgetId", widgetId);
                    doubleClickIntent.putExtra("contactKey", contacts.get(position).lookupKey);
                    doubleClickIntent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(doubleClickIntent);
                }
            }
        });

        contactGrid.setLongClickable(true);
        contactGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press opens ContactClick with longClickSoNoQuick set and closes this
                // screen.
                Intent longClickIntent = new Intent(MoreContacts.this, ContactClick.class);
                longClickIntent.putExtra("widgetId", widgetId);
                longClickIntent.putExtra("contactKey", contacts.get(position).lookupKey);
                longClickIntent.putExtra("fromMoreContacts", true);
                longClickIntent.putExtra("longClickSoNoQuick", true);
                longClickIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(longClickIntent);
                finish();
                // Returning true consumes the press, so no click follows it.
                return true;
            }
        });
    }

    // ========== Button Handlers ==========

    public void onClickCancel(View view) {
        finish();
    }

    public void onClickPrefs(View view) {
        // Passing null starts the preferences screen without the scale-up animation.
        onClickWidgetPrefs(null);
    }

    public void onClickInfo(View view) {
        Intent infoIntent = new Intent(this, Info.class);
        infoIntent.putExtra("widgetId", widgetId);
        ActivityOptions options =
                ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
        startActivity(infoIntent, options.toBundle());
    }

    public void onClickWidgetPrefs(View view) {
        Intent prefsIntent = new Intent(this, Preferences.class);
        prefsIntent.putExtra("widgetId", widgetId);
        if (view != null) {
            ActivityOptions options =
                    ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            startActivity(prefsIntent, options.toBundle());
        } else {
            startActivity(prefsIntent);
        }
    }

    public void onClickEditGroup(View view) {
        // Without the groups app, a dialog offering it is shown instead of the editor.
        if (isGroupsAppInstalled(this)) {
            openGroupEditor(this, groupIds[selectedGroup]);
        } else {
            showInfoDialog(getResources().getString(R.string.get_mad_contact_groups), "getMadContactGroups");
        }
    }

    // ========== Interaction ==========

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch on this screen closes an open info dialog before normal handling.
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        return super.dispatchTouchEvent(event);
    }

    // ========== Options Panel ==========

    public void onClickOptionsBtn(View view) {
        // Reopening inflates the panel again, because folding removed it, and slides it down from
        // 75 dp above its place over 75 ms.
        prefsEditor.putBoolean(contactPos + "optionsShown", true).commit();
        setupOptionsPanel();

        final View optionsInner = findViewById(R.id.llGroupOptionsInner);
        optionsInner.animate().translationY(-75 * density).setDuration(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }
                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        optionsInner.animate().translationY(0).setDuration(75);
                    }
                });
    }

    public void onClickFoldOptions(View view) {
        prefsEditor.putBoolean(contactPos + "optionsShown", false).commit();

        final View optionsInner = findViewById(R.id.llGroupOptionsInner);
        // Slides the panel up by its own height over 100 ms, then removes it and shows the buttons
        // that reopen it.
        optionsInner.animate().translationY(-optionsInner.getHeight()).setDuration(100)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }
                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        ((LinearLayout) findViewById(R.id.llGroupOptions)).removeView(optionsInner);
                        View optionsBtn = findViewById(R.id.optionsBtn);
                        if (optionsBtn != null) {
                            optionsBtn.setVisibility(View.VISIBLE);
                        }
                        View optionsBtn2 = findViewById(R.id.optionsBtn2);
                        if (optionsBtn2 != null) {
                            optionsBtn2.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    public void onClickManualSort(View view) {
        // The snapshot is stored in the static field before ReorderContacts starts; that activity
        // receives the id of the group to reorder.
        reorderSnapshot = buildReorderSnapshot();
        Intent reorderIntent = new Intent(this, ReorderContacts.class);
        reorderIntent.putExtra("widgetId", widgetId);
        reorderIntent.putExtra("fromMoreContacts", true);
        reorderIntent.putExtra("groupID", groupIds[selectedGroup]);
        startActivity(reorderIntent);
    }

    public void onClickOnlyNumbers(View view) {
        boolean onlyNumbers = !prefs.getBoolean(contactPos + "onlyNumbers", false);
        prefsEditor.putBoolean(contactPos + "onlyNumbers", onlyNumbers).commit();
        // For an ArrayAdapter, getSelectedItemId equals the position, so it indexes groupIds just
        // like selectedGroup.
        loadContacts(groupIds[(int) groupSpinner.getSelectedItemId()]);
    }

    private void setupOptionsPanel() {
        View optionsBtn = findViewById(R.id.optionsBtn);
        if (optionsBtn != null) {
            optionsBtn.setVisibility(View.GONE);
        }
        View optionsBtn2 = findViewById(R.id.optionsBtn2);
        if (optionsBtn2 != null) {
            optionsBtn2.setVisibility(View.GONE);
        }

        // Inflates the options layout into llGroupOptions; this runs each time the panel is
        // opened.
        LayoutInflater.from(this).inflate(R.layout.morecontactsoptions,
                (LinearLayout) findViewById(R.id.llGroupOptions));

        Spinner sortSpinner = (Spinner) findViewById(R.id.spSortBy);
        Drawable sortBackground = sortSpinner.getBackground().getConstantState().newDrawable();
        if (prefs.getBoolean("bgndIsDark", true)) {
            sortBackground.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            sortBackground.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        }
        sortSpinner.setBackgroundDrawable(sortBackground);

        String[] sortOptions = getResources().getStringArray(R.array.sort_modes2);
        ThemedSpinnerAdapter sortAdapter = new ThemedSpinnerAdapter(
                this.getApplicationContext(), android.R.layout.simple_spinner_item, sortOptions);
        sortSpinner.setAdapter(sortAdapter);

        // The stored sort order is also the spinner position, and the reorder button shows only
        // for manual order.
        int currentSortOrder = prefs.getInt(contactPos + "sortOrder", 0);
        sortSpinner.setSelection(currentSortOrder);
        if (currentSortOrder == sortManual) {
            findViewById(R.id.btnReorderContacts).setVisibility(View.VISIBLE);
        }

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Callbacks that report the stored order, such as the one after setSelection, are
                // ignored; a real change is saved and applied in memory without reloading.
                if (position != prefs.getInt(contactPos + "sortOrder", 0)) {
                    prefsEditor.putInt(contactPos + "sortOrder", position).commit();
                    sortContacts();
                    View reorderBtn = findViewById(R.id.btnReorderContacts);
                    if (position == sortManual) {
                        reorderBtn.setVisibility(View.VISIBLE);
                    } else {
                        reorderBtn.setVisibility(View.GONE);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView photoSizeLabel = (TextView) findViewById(R.id.tvContactPhotoSize);
        photoSizeLabel.setTextColor(textColor);

        final SeekBar photoSizeSeekBar = (SeekBar) findViewById(R.id.sbContactPhotoSize);
        final TextView photoSizeValue = (TextView) findViewById(R.id.tvPhotoSizeNumber);
        photoSizeValue.setTextColor(textColor);

        // The bar holds the 0-based size index while the label shows it 1-based, so the default 4
        // reads 5.
        photoSizeSeekBar.setProgress(prefs.getInt(contactPos + "photoSize", 4));
        photoSizeValue.setText(String.valueOf(prefs.getInt(contactPos + "photoSize", 4) + 1));

        photoSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int selectedSize = prefs.getInt(contactPos + "photoSize", 4);

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                selectedSize = progress;
                photoSizeValue.setText(String.valueOf(progress + 1));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The size is saved and contacts reloaded only when the drag ends, because photos are
            // decoded again at the new photoPixelSize.
            public void onStopTrackingTouch(SeekBar seekBar) {
                prefsEditor.putInt(contactPos + "photoSize", selectedSize).commit();
                loadContacts(groupIds[selectedGroup]);
            }
        });

        CheckBox onlyWithNumbersCheckbox = (CheckBox) findViewById(R.id.cbOnlyNumbers);
        onlyWithNumbersCheckbox.setTextColor(textColor);
        if (prefs.getBoolean(contactPos + "onlyNumbers", false)) {
            onlyWithNumbersCheckbox.setChecked(true);
        }

        // Same alpha formula as applyBackground, applied to the background color for the option
        // rows.
        int optionAlpha = (int) Math.round((100 - prefs.getInt("bgndTransCScreen", 0)) * 2.55);
        int optionsBgColor =
                (optionAlpha << 24) | (backgroundColor & 0x00FFFFFF);

        findViewById(R.id.flSortBy).setBackgroundColor(optionsBgColor);
        onlyWithNumbersCheckbox.setBackgroundColor(optionsBgColor);
        findViewById(R.id.line3).setBackgroundColor(borderColor);
    }

    // ========== Sorting ==========

    private void sortContacts() {
        // Sorts in two passes: first by display name with a locale collator, then, for the other
        // orders, by the chosen key. Collections.sort is stable, so contacts with equal keys keep
        // their name order.
        final Collator collator = Collator.getInstance(getResources().getConfiguration().locale);
        collator.setStrength(Collator.TERTIARY);

        Collections.sort(contacts, new Comparator<ContactItem>() {
            public int compare(ContactItem lhs, ContactItem rhs) {
                try {
                    return collator.compare(lhs.displayName, rhs.displayName);
                } catch (Exception ex) {
                    // Any comparison error returns -1 instead of failing the sort.
                    return -1;
                }
            }
        });

        int sortOrder = prefs.getInt(contactPos + "sortOrder", 0);

        if (sortOrder == sortByTimesContacted) {
            Collections.sort(contacts, new Comparator<ContactItem>() {
                public int compare(ContactItem lhs, ContactItem rhs) {
                    try {
                        // Swapping the operands gives descending counts; a null count throws and
                        // is treated as -1.
                        return rhs.timesContacted.compareTo(lhs.timesContacted);
                    } catch (Exception ex) {
                        return -1;
                    }
                }
            });
        } else if (sortOrder == sortByLastContacted) {
            Collections.sort(contacts, new Comparator<ContactItem>() {
                public int compare(ContactItem lhs, ContactItem rhs) {
                    try {
                        return rhs.lastContacted.compareTo(lhs.lastContacted);
                    } catch (Exception ex) {
                        return -1;
                    }
                }
            });
        } else if (sortOrder == sortByFamilyName) {
            Collections.sort(contacts, new Comparator<ContactItem>() {
                public int compare(ContactItem lhs, ContactItem rhs) {
                    try {
                        return collator.compare(lhs.sortName, rhs.sortName);
                    } catch (Exception ex) {
                        return -1;
                    }
                }
            });
        } else if (sortOrder == sortManual) {
            Collections.sort(contacts, new Comparator<ContactItem>() {
                public int compare(ContactItem lhs, ContactItem rhs) {
                    try {
                        // Manual positions are stored per group as groupId + "ManSort" +
                        // lookupKey, such as "7ManSortabc". Contacts with no stored position get
                        // 100000, so they come after ranked ones and stay in name order.
                        return Integer.valueOf(prefs.getInt(
                                        groupIds[selectedGroup] + "ManSort" + lhs.lookupKey, 100000))
                                .compareTo(Integer.valueOf(prefs.getInt(
                                        groupIds[selectedGroup] + "ManSort" + rhs.lookupKey, 100000)));
                    } catch (Exception ex) {
                        return -1;
                    }
                }
            });
        }

        // sortContacts also runs on the load's background thread, so the adapter is notified on
        // the UI thread; no adapter exists until the first load finishes.
        if (contactAdapter != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    contactAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    // ========== Data Models ==========

    public static class ContactItem {
        public String displayName;
        public String sortName;
        public String lookupKey;
        public Bitmap photo;
        /**
         * Both counters are boxed, so a value that was never read stays null; the load's error
         * path sets them to 0.
         */
        public Long lastContacted;
        public Integer timesContacted;
        public String quickAction;
        /**
         * Stays 0 when no quick action is stored for the contact.
         */
        public int quickActionType;
    }

    /**
     * groupId is kept as a string and parsed in setupGroupSpinner; favorite marks the
     * starred-contacts entry.
     */
    private class GroupItem {
        public String title;
        public String groupId;
        public String countLabel;
        public boolean favorite;
    }
}
