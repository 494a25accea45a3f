package com.quanetix.android.images;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.File;

/**
 * Image and video links of a page. Their form is "prefix:catCode:name", e.g. "img:1001:hands.png"
 * (a page's <a l="app:1001:hands.png"> after RecordPage.depalmify, or <img src="img:1001:hands.png">)
 * or "vid:1001:clip.mp4"; name is the blob's name in the category's dt table.
 */
public class BundleImage {
    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp"};

    // {prefix, catCode, name}, or null when the url has not three parts
    public static String[] processImageUrl(String url) {
        // A colon in the name gives more than three parts, and split drops trailing empty parts,
        // so "img:1001:" gives null too. catCode stays a string.
        String[] parts = url.split(":");
        return parts.length == 3 ? parts : null;
    }

    /**
     * Videos use the same three-part form, so they share the same split.
     */
    public static String[] processVideoUrl(String url) {
        return processImageUrl(url);
    }

    // a link in the image form whose name is an image file
    public static boolean isProperImageUrl(String url) {
        String[] parts = processImageUrl(url);
        if (parts == null)
            return false;
        // Lower-cased first, so HANDS.PNG passes.
        String name = parts[2].toLowerCase();
        for (String ext : IMAGE_EXTENSIONS) {
            if (name.endsWith(ext))
                return true;
        }
        return false;
    }

    public static void deleteImagesDir(Context context) {
        // Deletes the whole images folder under the temp data dir, with its files.
        UBActivity.deleteDir(new File(UBActivity.getDataTempDir(context) + ContentImage.IMAGES_DIR));
    }
}
