package com.quanetix.android.sync;

import android.content.Context;

import com.quanetix.android.UBActivity;

/**
 * The signed-in user's own settings database (usersettings.db in the data dir). One instance is
 * shared; a sync drops it (resetInstance) so the next use opens the account's new one.
 */
public class UBUserSettingsDB {
    public static final String DB_NAME = "usersettings.db";

    private static UBUserSettingsDB instance = null;

    private final String path;

    private UBUserSettingsDB(Context context) {
        // Fixed when the instance is made; only resetInstance lets a new data dir take effect.
        path = UBActivity.getDataDir(context) + DB_NAME;
    }

    public static synchronized UBUserSettingsDB getInstance(Context context) {
        if (instance == null)
            instance = new UBUserSettingsDB(context);
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Nothing here opens or creates the file, so it may not exist yet.
     */
    public String getPath() {
        return path;
    }
}
