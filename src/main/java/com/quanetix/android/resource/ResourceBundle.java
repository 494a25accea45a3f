package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.images.ContentImage;
import com.quanetix.android.images.SQLStyleImage;
import com.quanetix.android.videos.ContentVideo;
import com.quanetix.android.videos.SQLStyleVideo;

import java.io.File;
import java.util.HashMap;

/**
 * The images and videos of one category (its dt blobs), written out to files on first use. The
 * images made are kept until clearImageCache.
 */
public class ResourceBundle {
    /**
     * One bundle per category code, made on first request and shared by every caller.
     */
    private static final HashMap<Integer, ResourceBundle> bundles = new HashMap<Integer, ResourceBundle>();

    private final HashMap<String, ContentImage> images = new HashMap<String, ContentImage>();

    public static synchronized ResourceBundle getResourceBundle(Context context, int catCode) {
        ResourceBundle bundle = bundles.get(catCode);
        if (bundle == null) {
            bundle = new ResourceBundle();
            bundles.put(catCode, bundle);
        }
        return bundle;
    }

    /**
     * Dropping the bundles drops their cached images too, so images are made again on next use.
     */
    public static synchronized void clearImageCache() {
        bundles.clear();
    }

    /**
     * The image named by a link's parts (prefix, catCode, name); null, with the reason in error,
     * when the category is not installed or has no such image.
     */
    public synchronized ContentImage createImage(Context context, String prefix, String catCode, String name, StringBuilder error) {
        ContentImage image = images.get(name);
        // A cached image whose file has gone is made anew instead of being returned.
        if (image == null || !new File(image.getFullFileName(context)).exists()) {
            image = new SQLStyleImage(context, catCode, name);
            if (!new File(image.getFullFileName(context)).exists()) {
                error.append("no image ").append(name).append(" in category ").append(catCode);
                return null;
            }
            // Only images whose file exists are cached.
            images.put(name, image);
        }
        return image;
    }

    /**
     * Videos are never cached: each call makes a new one and checks its file again.
     */
    public ContentVideo createVideo(Context context, String prefix, String catCode, String name, StringBuilder error) {
        ContentVideo video = new SQLStyleVideo(context, catCode, name);
        if (!new File(video.getFullFileName(context)).exists()) {
            error.append("no video ").append(name).append(" in category ").append(catCode);
            return null;
        }
        return video;
    }

    // what a page shows in place of an image or video that could not be made
    public static String getImageErrorMessage(String[] info, StringBuilder error) {
        // info needs at least three entries; info[2] is the name shown. The reason follows a colon
        // only when error is not empty.
        return "<span class=\"imgerr\">[" + info[2] + " not available" + (error.length() > 0 ? ": " + error : "") + "]</span>";
    }
}
