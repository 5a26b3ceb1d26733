/*
 * Asks for the READ_CONTACTS permission on behalf of the widget named by the widgetId extra,
 * finishing at once if it is already granted. When the user grants it, the widget is asked to
 * update through WidgetProvider4x1; either way, the activity then finishes.
 */
package com.syvovo.madcontactsads;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsCheck extends AppCompatActivity {

    private int widgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        widgetId = extras.getInt("widgetId", -1);

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_CONTACTS},
                    0);
        }
        else finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0:
                // An empty result, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    WidgetProvider4x1.requestWidgetUpdate(this, widgetId);
                }
                finish();
                break;
        }
    }
}
