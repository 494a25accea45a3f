package com.quanetix.android.videos;

import android.content.Context;
import android.net.Uri;

import com.quanetix.android.UBActivity;

/**
 * A video of a category written out to the temp dir's videos/ folder; subclasses read it from
 * where the category keeps it.
 */
public class ContentVideo {
    public static final String VIDEOS_DIR = "videos/";

    protected String fileName;
    protected Uri fileUri;

    // the path of the written file, the src a page plays it from
    public String getFullFileName(Context context) {
        // Joined as strings, so getDataTempDir must end in a separator.
        return UBActivity.getDataTempDir(context) + VIDEOS_DIR + fileName;
    }
}
