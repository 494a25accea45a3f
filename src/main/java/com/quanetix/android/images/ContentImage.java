package com.quanetix.android.images;

import android.content.Context;
import android.net.Uri;

import com.quanetix.android.UBActivity;

import java.io.File;

/**
 * An image of a category written out to the temp dir's images/ folder; subclasses read it from
 * where the category keeps it.
 */
public class ContentImage {
    /**
     * The trailing slash matters because fileName is appended directly.
     */
    public static final String IMAGES_DIR = "images/";

    protected String fileName;
    protected Uri fileUri;
    protected File imageFile;

    // the path of the written file, the src a page shows it by
    public String getFullFileName(Context context) {
        // getDataTempDir must end in a separator. A null fileName gives a path ending in
        // "images/null".
        return UBActivity.getDataTempDir(context) + IMAGES_DIR + fileName;
    }
}
