package com.quanetix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The record screen on phones, which Favorites and History start with a `record`: the record
 * part of IndexAndRecActivity.
 */
public class RecordActivity extends IndexAndRecActivity {

    // a downloaded PDF in the device's PDF viewer, through the app's FileProvider; a chooser with chooserTitle when given
    public static void launchPDF(Activity activity, File file, String chooserTitle) {
        // The authority, the package name plus ".provider", must match the FileProvider the app
        // declares.
        Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Without the read grant the viewer cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(chooserTitle == null ? intent : Intent.createChooser(intent, chooserTitle));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no PDF viewer for " + file + ": " + e);
        }
    }
}
