package com.quanetix.android.utility;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/**
 * A category database file held open under a name, giving its records (the ct table) as
 * DatabaseRecs.
 */
public class DatabaseFile {
    public static final String TAG = "ub-databasefile";

    private final String identPath;
    private String name;
    private SQLiteDatabase db = null;

    // identPath: where the file is known from (for the log); path: the file, which open names again
    public DatabaseFile(String identPath, String path) {
        this.identPath = identPath;
    }

    public void open(String name, String path, boolean readOnly, boolean noLocalizedCollators) {
        this.name = name;
        int flags = (readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE)
                | (noLocalizedCollators ? SQLiteDatabase.NO_LOCALIZED_COLLATORS : 0);
        try {
            db = SQLiteDatabase.openDatabase(path, null, flags);
        } catch (SQLiteException e) {
            Log.e(TAG, "open " + name + " (" + identPath + "): " + e);
        }
    }

    // null when the file is not open or has no such record
    public DatabaseRec getRecord(int code) {
        if (db == null)
            return null;
        Cursor cur = null;
        try {
            cur = db.query("ct", new String[]{"title", "data"}, "name=?", new String[]{"" + code}, null, null, null);
            return cur.moveToFirst() ? new DatabaseRec(code, cur.getString(0), cur.getBlob(1)) : null;
        } catch (SQLiteException e) {
            Log.e(TAG, name + " record " + code + ": " + e);
            return null;
        } finally {
            if (cur != null) cur.close();
        }
    }

    public void close() {
        if (db != null)
            db.close();
        db = null;
    }
}
