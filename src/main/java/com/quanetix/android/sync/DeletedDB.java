package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;

/**
 * A table of the ids of items the user deleted (id, time), kept in a user database in the app's
 * private data dir until a sync has passed the deletions on to the server. Subclasses name the
 * database and the table.
 */
public abstract class DeletedDB {
    private static final String TAG = "DeletedDB";
    private final Context context;

    public DeletedDB(Context context) {
        this.context = context;
    }

    public abstract String getDBName();

    public abstract String getTableName();

    /**
     * Opens the database, creating it and the table when missing; null when it cannot be opened.
     */
    public SQLiteDatabase openOrCreateDB() {
        SQLiteDatabase db;
        try {
            // The dir string is joined as is, so it has to end with a separator.
            db = SQLiteDatabase.openDatabase(UBActivity.getAppPrivateDataDir(context) + getDBName(), null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // IF NOT EXISTS makes this a no-op on every open after the first.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (id TEXT NOT NULL, time LONG)");
        } catch (Exception e) {
            Log.e(TAG, "openOrCreateDB: " + e);
            return null;
        }
        return db;
    }

    // the ids deleted so far, oldest first
    public ArrayList<String> getDeletedIds() {
        ArrayList<String> ids = new ArrayList<String>();
        // Opened and closed on each call; no connection is kept.
        SQLiteDatabase db = openOrCreateDB();
        if (db == null)
            return ids;
        // Ordered by time.
        Cursor cursor = db.query(getTableName(), new String[]{"id"}, null, null, null, null, "time");
        while (cursor.moveToNext())
            ids.add(cursor.getString(0));
        cursor.close();
        db.close();
        return ids;
    }

    // forgets the ids once the server has them
    public void removeDeletedIds(ArrayList<String> ids) {
        SQLiteDatabase db = openOrCreateDB();
        if (db == null)
            return;
        for (String id : ids)
            db.delete(getTableName(), "id = ?", new String[]{id});
        db.close();
    }
}
