/*
 * Activity shown as a sized, dimmed dialog that browses the file system, starting in the external
 * storage Downloads folder. It either saves the widget's preferences to a file or picks a file to
 * restore from. onCreate records the start path, then setupUi styles the window from the widget's
 * preference file and builds FileListAdapter, which lists the folder through
 * FileEntry.listDirectory. Tapping a folder row reloads the list in place, and tapping a file
 * toggles selectedEntry, which enables or dims the Go button. In save mode, Go and the add button
 * open showDialog, which serializes the preferences and writes them with writeBytesToFile; in
 * restore mode, Go returns the chosen path as a result extra.
 */
package com.syvovo.madcontactsads;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class OpenFileDialog extends AppCompatActivity {

    /**
     * Pairs a path with its folder flag. The name is the text after the last separator, so
     * "/sdcard/Download/a.bak" gives "a.bak", and the parent marker "...", which has no separator,
     * keeps its whole text.
     */
    private class FileEntry {
        String path;
        boolean isDirectory;
        String name;

        FileEntry(String filePath, boolean isDir) {
            this.path = filePath;
            this.isDirectory = isDir;
            this.name = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
        }

        /**
         * Lists this entry's path as children sorted by lowercase name, with folders and files
         * mixed, leaving out names that begin with a dot. Returns an empty list when listFiles
         * yields null, which java.io.File does for a path that is not a directory or cannot be
         * read.
         */
        List<FileEntry> listDirectory() {
            List<FileEntry> contents = new ArrayList<>();
            File dir = new File(this.path);
            if (dir.listFiles() == null) {
                //Not a readable directory
                return contents;
            }
            File[] list = dir.listFiles();
            Arrays.sort(list, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                }
            });
            for (File f : list) {
                //Skip hidden files which start with "."
                if (!f.getName().startsWith(".")) {
                    contents.add(new FileEntry(f.getAbsolutePath(), f.isDirectory()));
                }
            }
            return contents;
        }
    }

    /**
     * Folder now shown; changeDirectory rewrites it, and new backup files are written into it.
     */
    private String currentPath;
    private FileListAdapter adapter = null;
    /**
     * Suffix of the per-widget preference file name; -1 when the launching intent carries no
     * widgetId.
     */
    private int widgetId;
    /**
     * Display name of the first row, which leads up one level; rows are recognized as that entry
     * by this name alone.
     */
    protected final String parentLabel = "...";
    /**
     * Row backgrounds indexed by position parity, so even rows are clear and odd rows lightly
     * shaded.
     */
    private final int[] rowColors = {0x00000000 /* transparent */,
                                     0x10000000 /* gray shaded */ };
    private TextView tvPath = null;
    private RecyclerView recyclerView = null;
    private Button btnGo;
    private SharedPreferences prefs;
    /**
     * True to write a backup, false to choose a file to restore; fixed from the intent extra for
     * the activity's lifetime.
     */
    private boolean saveMode;
    /**
     * File row the user has picked, or null. Go is enabled only while it is set, and the overwrite
     * dialog writes to its path.
     */
    private FileEntry selectedEntry;
    /**
     * Read from preferences in setupUi before the adapter is built, so every view holder and later
     * dialog uses it.
     */
    private int textColor;
    private Float density;
    private int borderColor;
    private int folderIcon = R.drawable.folder;
    private int fileIcon = R.drawable.file;
    private int upIcon = R.drawable.backspace;
    private boolean selectionBlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        widgetId = extras.getInt("widgetId", -1);
        saveMode = extras.getBoolean("saveMode");
        // Each widget has its own preference file named with the widgetId suffix; the theme,
        // colors and backup data all come from it.
        prefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, MODE_PRIVATE);
        // The light theme has to be applied before super.onCreate so the views are created with
        // it; a dark background, the default, keeps the default theme.
        if (!prefs.getBoolean("bgndIsDark", true)) {
            super.setTheme(R.style.AppCompatThemeLight);
        }
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fades the content in from transparent to opaque over 400 ms.
        View v = findViewById(android.R.id.content);
        if (v != null) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            final int DURATION = 400;
            alphaAnimation.setDuration(DURATION);
            AnimationSet animation = new AnimationSet(true);
            animation.addAnimation(alphaAnimation);
            v.setAnimation(animation);
        }
        // The adapter is still null here, so this only records the start path; the FileListAdapter
        // built in setupUi reads currentPath to fill its first listing.
        navigateTo(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS);
        this.setContentView(R.layout.open_file_dialog);
        setupUi();
    }

    /**
     * Opens a modal built from one of two layouts: "new" asks for a file name, and "overwrite"
     * asks to confirm replacing selectedEntry. Each button is looked up by id and wired only when
     * the inflated layout has it, so the same code serves both layouts.
     */
    private void showDialog(String message, String command) {
        View view = null;
        if (command.equals("new")) {
            view = LayoutInflater.from(this).inflate(R.layout.alertdiagedittext, ((ViewGroup) findViewById(R.id.layoutMain)), false);
        }
        else if (command.equals("overwrite")) {
            view = LayoutInflater.from(this).inflate(R.layout.alertdiagyesno, ((ViewGroup) findViewById(R.id.layoutMain)), false);
        }

        AlertDialog.Builder builder;
        if (prefs.getBoolean("bgndIsDark", true)) {
            builder = new AlertDialog.Builder(this, R.style.AppCompatTheme);
        }
        else builder = new AlertDialog.Builder(this, R.style.AppCompatThemeLight);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // The dialog is shown before its window attributes are changed, and the stronger 0.8 dim
        // is then set on that window.
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount=0.8f;
        dialog.getWindow().setAttributes(lp);
        // Uses the shared background from Preferences and the borderColor set in setupUi, so
        // showDialog must run after setupUi.
        view.findViewById(R.id.layoutAD).setBackgroundDrawable(Preferences.backgroundDrawable);
        view.findViewById(R.id.adline1).setBackgroundColor(borderColor);
        view.findViewById(R.id.adline2).setBackgroundColor(borderColor);
        View v3 = view.findViewById(R.id.adline3);
        if (v3 != null) {
            v3.setBackgroundColor(borderColor);
        }
        TextView tvMessageAD = (TextView) view.findViewById(R.id.tvMessage);
        tvMessageAD.setTextColor(textColor);
        tvMessageAD.setText(message);
        final EditText etBackupName = (EditText) view.findViewById(R.id.etBackupName);
        if (etBackupName != null) {
            etBackupName.setTextColor(textColor);
        }
        TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
        if (tvCancel != null) {
            tvCancel.setTextColor(textColor);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        TextView tvBackup = (TextView) view.findViewById(R.id.tvBackup);
        if (tvBackup != null) {
            tvBackup.setTextColor(textColor);
            tvBackup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name leaves the dialog open and writes nothing.
                    String name = etBackupName.getText().toString();
                    if (name.equals("")) {
                        return;
                    }
                    SharedPreferences prefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, MODE_PRIVATE);
                    // The stored layoutSize index picks a label; for example, 1 gives "4x2" and 4
                    // gives the localized resizable text. The label, current date and file name
                    // are joined with commas into the id passed to the serializer.
                    String[] layoutSizes = {"4x1", "4x2", "4x3", "4x4", getResources().getString(R.string.resizable), "5x2", "5x5"};
                    String layoutSize = layoutSizes[prefs.getInt("layoutSize", 0)];
                    String pid = layoutSize + "," + PrefsBackup.currentDate() + "," + etBackupName.getText().toString();
                    try {
                        byte[] data = createEncoder().serialize(prefs, pid);
                        // The new file goes into the folder now shown, under the typed name. An
                        // existing file with that name is replaced, since FileOutputStream
                        // truncates it.
                        File file = new File(currentPath + "/" + etBackupName.getText().toString());
                        writeBytesToFile(file, data);
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.backup_created) + " " + currentPath + "/" + etBackupName.getText().toString(), Toast.LENGTH_LONG).show();
                        // Success ends the activity without setting a result; failure only closes
                        // the dialog so the user can try again.
                        finish();
                    }
                    catch (IOException ioe) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.bak_unable), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            });
        }
        TextView tvYes = (TextView) view.findViewById(R.id.tvYes);
        if (tvYes != null) {
            tvYes.setTextColor(textColor);
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Overwrites the selected file with the same kind of data. This relies on
                    // selectedEntry being set, which holds because this dialog opens only from Go,
                    // and Go is enabled only after a file is picked.
                    SharedPreferences prefs = getSharedPreferences("com.example.maddial.preferences" + widgetId, MODE_PRIVATE);
                    String[] layoutSizes = {"4x1", "4x2", "4x3", "4x4", getResources().getString(R.string.resizable), "5x2", "5x5"};
                    String layoutSize = layoutSizes[prefs.getInt("layoutSize", 0)];
                    String pid = layoutSize + "," + PrefsBackup.currentDate() + "," + selectedEntry.name;
                    try {
                        byte[] data = createEncoder().serialize(prefs, pid);
                        File file = new File(selectedEntry.path);
                        writeBytesToFile(file, data);
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.backup_created) + " " + selectedEntry.path, Toast.LENGTH_LONG).show();
                        finish();
                    }
                    catch (IOException ioe) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.bak_unable), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            });
        }
        TextView tvNo = (TextView) view.findViewById(R.id.tvNo);
        if (tvNo != null) {
            tvNo.setTextColor(textColor);
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Sizes the window, draws its background from the widget's colors, and builds the list and the
     * Go button. It needs currentPath already set, and it runs after setContentView because it
     * looks views up by id.
     */
    private void setupUi() {
        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = w.getAttributes();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        density = getResources().getDisplayMetrics().density;
        // The window is capped at 500 dp wide and 1000 dp tall but never more than 90% of the
        // screen. At density 2 on a 1080 x 2340 px screen, that is min(1000, 972) = 972 wide and
        // min(2000, 2106) = 2000 tall.
        int width = (int) Math.round(Math.min((500 * density), 0.9 * displayMetrics.widthPixels));
        int height = (int) Math.round(Math.min((1000 * density), 0.9 * displayMetrics.heightPixels));
        params.width = width;
        params.height = height;
        params.dimAmount = 0.4f;
        Window window = this.getWindow();
        window.setAttributes(params);
        int bgndColor = prefs.getInt("bgndColorCScreen", 0xFF034173);
        int bgndTrans = prefs.getInt("bgndTransCScreen", 0);
        // bgndTrans is a transparency percent turned into an alpha byte: 20 gives round(80 x 2.55)
        // = 204, 0 gives 255 and 100 gives 0.
        int[] gradColors = buildGradientColors(bgndColor, (int) Math.round((100 - bgndTrans) * 2.55));
        borderColor = prefs.getInt("borderColorWithTransCScreen", 0x27ffffff);
        float rad = 5;
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradColors);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(rad * density);
        gd.setStroke(Math.round(1 * density), borderColor);
        float[] rads = new float[] { rad * density, rad * density, rad * density, rad * density, rad * density, rad * density,
                rad * density, rad * density };
        RoundRectShape rr = new RoundRectShape(rads, null, null);
        ShapeDrawable dr = new ShapeDrawable(rr);
        dr.getPaint().setColor(0x60000000);
        // Layer 0 is a translucent black rounded rect shifted 1 dp down and right. Layer 1, the
        // gradient, is pulled in 3 dp from the right and 4 dp from the bottom, so the black shows
        // as a shadow along the lower right edges.
        Drawable[] layers = { dr, gd };
        LayerDrawable shadow = new LayerDrawable(layers);
        shadow.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
        shadow.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));
        LinearLayout layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
        layoutMain.setBackgroundDrawable(shadow);
        textColor = prefs.getInt("textColorCScreen", Color.WHITE);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setTextColor(textColor);
        tvPath = ((TextView) findViewById(R.id.tvPath));
        tvPath.setTextColor(textColor);
        tvPath.setText(currentPath);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new FileListAdapter();
        recyclerView.setAdapter(adapter);
        btnGo = (Button) findViewById(R.id.btnGo);
        btnGo.setTextColor(textColor);
        // Go stays disabled and dimmed until a file row is selected.
        btnGo.setEnabled(false);
        btnGo.setAlpha(0.4f);
        // Only save mode shows the add button for naming a new file.
        if (saveMode) {
            tvTitle.setText(getResources().getString(R.string.save_to_file));
            View addBtn = findViewById(R.id.addBtn);
            addBtn.setVisibility(View.VISIBLE);
            btnGo.setText(getResources().getString(R.string.overwrite_file));
        }
        else {
            tvTitle.setText(getResources().getString(R.string.restore_from_file));
            btnGo.setText(getResources().getString(R.string.restore_file));
        }
    }

    /**
     * Returns three colors for a left-to-right gradient, [lighter, color, darker], each with its
     * alpha replaced by transIn256, which must be 0 to 255 to fit the top byte. Perceived
     * brightness, sqrt(0.241 r² + 0.691 g² + 0.068 b²), picks the shift. For the default
     * 0xFF034173 it is about 61, at least 35, so the HSV value drops 0.05 for darker and rises
     * 0.025 for lighter. Below 35, both variants are darkened, by 0.0075 and 0.0125.
     */
    private int[] buildGradientColors(int color, int transIn256) {
        int alpha = Color.alpha(color);

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        int darker, lighter;
        int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        int brightColorTh = 35;
        if ((int)Math.sqrt(rgb[0] * rgb[0] * 0.241 + rgb[1] * rgb[1] * 0.691 + rgb[2] * rgb[2] * 0.068) >= brightColorTh) {
            float colorSav = hsv[2];
            hsv[2] = (float) (hsv[2] - 0.05);
            darker = Color.HSVToColor(alpha, hsv);
            hsv[2] = colorSav;
            hsv[2] = (float) (hsv[2] + 0.025);
            lighter = Color.HSVToColor(alpha, hsv);
        }
        else {
            float colorSav = hsv[2];
            hsv[2] = (float) (hsv[2] - 0.0075);
            darker = Color.HSVToColor(alpha, hsv);
            hsv[2] = colorSav;
            hsv[2] = (float) (hsv[2] - 0.0125);
            lighter = Color.HSVToColor(alpha, hsv);
        }
        // Masking with 0x00ffffff drops each color's own alpha before transIn256 is shifted in;
        // transIn256 204, for example, puts 0xCC in the top byte.
        return new int[] {(lighter & 0x00ffffff) | (transIn256 << 24), (color & 0x00ffffff) | (transIn256 << 24),
                (darker & 0x00ffffff) | (transIn256 << 24)};
    }

    /**
     * Writes data to file, replacing any content, while holding WidgetProvider4x1.fileLock so the
     * write does not interleave with other code that locks the same object. The stream is closed
     * after the lock is released.
     */
    private void writeBytesToFile(File file, byte[] data) throws IOException {
        BufferedOutputStream bos = null;
        try {
            synchronized (WidgetProvider4x1.fileLock) {
                FileOutputStream fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);
                bos.write(data);
                bos.flush();
            }
        }
        finally {
            // The stream is closed even when write or flush throws. Errors from close are
            // swallowed, so only the write's or flush's own exception reaches the caller.
            if (bos != null) {
                try {
                    bos.close();
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Opens the name prompt for a new backup file in the folder now shown.
     */
    public void onClickAdd(View v) {
        showDialog(getResources().getString(R.string.bak_choose_name), "new");
    }

    /**
     * Clears the selection and ends with RESULT_CANCELED.
     */
    public void onClickCancel(View v) {
        selectedEntry = null;
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Save mode asks before overwriting the selected file; restore mode returns its absolute path
     * in the "filePath" extra with RESULT_OK.
     */
    public void onClickGo(View v) {
        if (saveMode) {
            showDialog(getResources().getString(R.string.overwrite_question), "overwrite");
        }
        else {
            if (!selectionBlocked && selectedEntry != null) {
                final Intent data = new Intent();
                data.putExtra("filePath", selectedEntry.path);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Sets the folder to show and returns this for chaining. Before setupUi the adapter is null
     * and only the path is stored. Afterwards, the parent row (unless at the root) and the folder
     * listing are added to the adapter's items, and the list is refreshed.
     */
    public OpenFileDialog navigateTo(String path) {
        this.currentPath = path;
        if (adapter != null) {
            tvPath.setText(path);
            if (!this.currentPath.equals(File.separator)) {
                adapter.items.add(new FileEntry(parentLabel, true));
            }
            adapter.items.addAll(new FileEntry(this.currentPath, true).listDirectory());
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    /**
     * Backs the RecyclerView with FileEntry rows, the "..." parent row first unless at the root,
     * and handles taps that change folder or selection.
     */
    private class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

        private List<FileEntry> items = new ArrayList<>();

        /**
         * Fills the first listing from currentPath, which onCreate sets before setupUi creates
         * this adapter.
         */
        public FileListAdapter() {
            if (currentPath != null) {
                if (!currentPath.equals(File.separator)) {
                    items.add(new FileEntry(parentLabel, true));
                }
                items.addAll(new FileEntry(currentPath, true).listDirectory());
            }
        }

        /**
         * Moves currentPath up or down one level, then rebuilds items and the path label. Up from
         * "/storage/emulated" gives "/storage", and up from "/storage", whose last separator is at
         * index 0, gives "/". Down from "/" into "storage" gives "//storage", and going up from
         * there still returns to "/".
         */
        private void changeDirectory(String label) {
            if (label.equals(parentLabel)) {
                if (currentPath.lastIndexOf(File.separator) == 0) {
                    currentPath = File.separator;
                } else {
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf(File.separator));
                }
            } else {
                currentPath = currentPath + File.separator + label;
            }

            items.clear();
            tvPath.setText(currentPath);

            if (!currentPath.equals(File.separator)) {
                items.add(new FileEntry(parentLabel, true));
            }
            items.addAll(new FileEntry(currentPath, true).listDirectory());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(final FileViewHolder holder, final int position) {
            // The holder keeps the bound entry so the click listener set below acts on the row's
            // current item.
            holder.entry = items.get(position);

            // The parent row gets the up icon, other folders the folder icon, and files the file
            // icon.
            holder.icon.setImageResource(holder.entry.name.equals(parentLabel) ? upIcon : holder.entry.isDirectory ? folderIcon : fileIcon);
            holder.label.setText(holder.entry.name);
            // Paths are compared by reference. This matches because selectedEntry is the same
            // FileEntry object taken from items, and a folder tap clears the selection whenever
            // the list is rebuilt.
            if (selectedEntry != null && selectedEntry.path == holder.entry.path && !selectionBlocked) {
                holder.itemView.setBackgroundColor(0xaabbbbbb);
            }
            else {
                // Unselected rows alternate by position: row 0 clear, row 1 shaded, and so on.
                holder.itemView.setBackgroundColor(rowColors[position % 2]);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.entry.isDirectory) {
                        // Entering a folder drops the selection. selectionBlocked is never set
                        // true in this class, so Go ends up disabled and dimmed.
                        selectedEntry= null;
                        changeDirectory(holder.entry.name);
                        btnGo.setEnabled(selectionBlocked);
                        btnGo.setAlpha(0.4f);
                    } else {
                        // Tapping a file toggles the selection. With nothing selected, the file is
                        // picked; tapping the picked file again clears it; tapping another file
                        // moves the selection. Go's enabled state and alpha follow.
                        if (selectedEntry == null) {
                            btnGo.setEnabled(true);
                            btnGo.setAlpha(1.0f);
                            selectedEntry = holder.entry;
                        }
                        else if (holder.entry.path == selectedEntry.path){
                            btnGo.setEnabled(false);
                            btnGo.setAlpha(0.4f);
                            selectedEntry = null;
                        }
                        else {
                            btnGo.setEnabled(true);
                            btnGo.setAlpha(1.0f);
                            selectedEntry = holder.entry;
                        }
                        // Rebinds every row so the old highlight is removed and the new one is
                        // drawn.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.open_file_dialog_item_layout, parent, false);
            return new FileViewHolder(view);
        }

        /**
         * Holds one row's icon, label and bound entry; the label color comes from textColor, set
         * in setupUi before this adapter exists.
         */
        public class FileViewHolder extends RecyclerView.ViewHolder {

            public final View itemView;
            public final ImageView icon;
            public final TextView label;
            public FileEntry entry;

            public FileViewHolder(View view) {
                super(view);
                this.itemView = view;
                this.icon = (ImageView) view.findViewById(R.id.open_file_dialog_item_image_view);
                this.label = (TextView) view.findViewById(R.id.open_file_dialog_item_text_view);
                label.setTextColor(textColor);
            }
        }
    }

    /**
     * Returns a new PreferencesSerializer for each backup; since it is protected, a subclass can
     * supply another serializer.
     */
    protected PreferencesSerializer createEncoder() {
        return new PreferencesSerializer();
    }
}
