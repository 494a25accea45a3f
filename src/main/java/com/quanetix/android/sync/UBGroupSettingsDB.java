package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.UBAlert;

import java.io.File;
import java.util.ArrayList;

/**
 * The settings of the account's group as the server delivers them with the content
 * (groupsettings.db in the data dir); the group's alerts are its table alerts(id, type, name,
 * title, message, error). Without that database the group has no settings.
 */
public class UBGroupSettingsDB {
    public static final String TAG = "ub-groupsettings";
    public static final String DB_NAME = "groupsettings.db";

    private static UBGroupSettingsDB instance = null;

    private final String path;

    private UBGroupSettingsDB(Context context) {
        // Fixed when the instance is made; resetInstance lets the next getInstance take a changed
        // data dir.
        path = UBActivity.getDataDir(context) + DB_NAME;
    }

    public static synchronized UBGroupSettingsDB getInstance(Context context) {
        if (instance == null)
            instance = new UBGroupSettingsDB(context);
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public synchronized ArrayList<UBAlert> getAlerts() {
        ArrayList<UBAlert> alerts = new ArrayList<UBAlert>();
        // Without the file the list is empty, not an open error.
        if (!new File(path).exists())
            return alerts;
        SQLiteDatabase db = null;
        try {
            // Read-only; NO_LOCALIZED_COLLATORS means the delivered file needs no android_metadata
            // table.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            readAlerts(db, null, null, alerts);
        } catch (SQLiteException e) {
            // A damaged file or one without the table yields the alerts read so far, possibly
            // none.
            Log.e(TAG, "getAlerts: " + e);
        } finally {
            if (db != null) db.close();
        }
        return alerts;
    }

    // the rows of an alerts table, in id order, into alerts
    public static void readAlerts(SQLiteDatabase db, String where, String[] args, ArrayList<UBAlert> alerts) {
        // Columns by position: type and name as ints, title, message, and error, where any
        // non-zero value is true. A null where reads every row.
        Cursor cur = db.query("alerts", new String[]{"type", "name", "title", "message", "error"}, where, args, null, null, "id");
        try {
            while (cur.moveToNext())
                alerts.add(new UBAlert(cur.getInt(0), cur.getInt(1), cur.getString(2), cur.getString(3), cur.getInt(4) != 0));
        } finally {
            cur.close();
        }
    }
}
