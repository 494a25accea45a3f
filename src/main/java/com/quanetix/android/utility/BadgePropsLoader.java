package com.quanetix.android.utility;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.util.Properties;

/**
 * The NEW and UPDATED badges of the categories, by catCode, kept as a properties file in the app
 * dir.
 */
public class BadgePropsLoader {
    public static final String TAG = "ub-badges";
    public static final String BADGE_FILE_NAME = "badges.properties";

    public enum Status {
        NEW,
        UPDATED
    }

    private static BadgePropsLoader instance = null;

    private final Properties props = new Properties();
    private final File file;

    private BadgePropsLoader(Context context) {
        file = new File(UBActivity.getAppDir(context), BADGE_FILE_NAME);
        // A missing file leaves every category without a badge.
        PropsLoader.load(props, file);
    }

    /**
     * One instance per process. The context is used only on the first call.
     */
    public static synchronized BadgePropsLoader getProperties(Context context) {
        if (instance == null)
            instance = new BadgePropsLoader(context);
        return instance;
    }

    /**
     * The next getProperties reads the file again.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    private synchronized void save() {
        PropsLoader.store(props, file);
    }

    public synchronized void setBadgeStatus(String catCode, Status status, Context context) {
        // Each change rewrites the whole file.
        props.setProperty(catCode, status.name());
        save();
    }

    // null when the category has no badge
    public synchronized Status getBadgeStatus(String catCode) {
        String value = props.getProperty(catCode);
        // A stored value other than NEW or UPDATED makes valueOf throw IllegalArgumentException.
        return value == null ? null : Status.valueOf(value);
    }

    public synchronized void removeProperty(String catCode, Context context) {
        props.remove(catCode);
        save();
    }

    // shows the category's NEW or UPDATED badge; hides the view and returns false without one
    public boolean applyBadge(TextView tv, int catCode) {
        Status status = getBadgeStatus("" + catCode);
        return showBadge(tv, status == null ? null : status.name());
    }

    // shows the count of updated items when there are any
    public boolean applyBadgeSearchFeed(TextView tv, int count) {
        // A count of 0 or below hides the badge.
        return showBadge(tv, count > 0 ? "" + count : null);
    }

    public boolean applyBadgeForu(TextView tv, boolean timelineUpdated) {
        // A changed timeline shows the NEW text.
        return showBadge(tv, timelineUpdated ? Status.NEW.name() : null);
    }

    /**
     * Null text sets GONE, so the badge takes no space.
     */
    private static boolean showBadge(TextView tv, String text) {
        if (text == null) {
            tv.setVisibility(View.GONE);
            return false;
        }
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);
        return true;
    }
}
