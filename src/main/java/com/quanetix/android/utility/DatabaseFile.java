package com.quanetix.android.utility;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/**
 * A category database file held open under a name.
 */
public class DatabaseFile {
    public static final String TAG = "ub-databasefile";

    private final String identPath;
    /**
     * Keeps its last value when an open fails, and is null until the first successful open.
     */
    private SQLiteDatabase db = null;

    // identPath: where the file is known from (for the log); path: the file, which open names again
    public DatabaseFile(String identPath, String path) {
        this.identPath = identPath;
    }

    public void open(String name, String path, boolean readOnly, boolean noLocalizedCollators) {
        // Example: readOnly with noLocalizedCollators gives OPEN_READONLY |
        // NO_LOCALIZED_COLLATORS.
        int flags = (readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE)
                | (noLocalizedCollators ? SQLiteDatabase.NO_LOCALIZED_COLLATORS : 0);
        try {
            db = SQLiteDatabase.openDatabase(path, null, flags);
        } catch (SQLiteException e) {
            // A failed open is only logged, and the caller is not told.
            Log.e(TAG, "open " + name + " (" + identPath + "): " + e);
        }
    }
}
