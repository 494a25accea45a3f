package com.quanetix.android.alerts;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.UBGroupSettingsDB;

import java.io.File;
import java.util.ArrayList;

/**
 * The alerts shown over the category list (alerts.db in the app dir), copied from the group
 * settings after each sync: table alerts(id, type, name, title, message, error).
 */
public class UBAlertsDB {
    public static final String TAG = "ub-alerts";
    public static final String DB_NAME = "alerts.db";

    private static UBAlertsDB instance = null;

    private final String path;

    /**
     * Creates the directory and the table once, because the later opens pass no create flag and
     * need the file to exist.
     */
    private UBAlertsDB(Context context) {
        path = UBActivity.getAppDir(context) + DB_NAME;
        new File(path).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS alerts (id INTEGER PRIMARY KEY, type INTEGER, name INTEGER,"
                + " title TEXT, message TEXT, error INTEGER)");
        db.close();
    }

    public static synchronized UBAlertsDB getInstance(Context context) {
        if (instance == null)
            instance = new UBAlertsDB(context);
        return instance;
    }

    /**
     * The next getInstance builds a new instance, which recreates the file and table if they are
     * gone.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    // replaces the stored alerts with those of the group settings
    public static void copyAlertsFromGroupSettings(UBActivity activity) {
        getInstance(activity).replaceAlerts(UBGroupSettingsDB.getInstance(activity).getAlerts());
    }

    /**
     * The delete and the inserts share one transaction. If anything throws, endTransaction rolls
     * back and the old alerts stay.
     */
    private synchronized void replaceAlerts(ArrayList<UBAlert> alerts) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.beginTransaction();
            db.delete("alerts", null, null);
            for (UBAlert alert : alerts) {
                ContentValues values = new ContentValues();
                values.put("type", alert.getType());
                values.put("name", alert.getName());
                values.put("title", alert.getTitle());
                values.put("message", alert.getMessage());
                values.put("error", alert.getIsErrorMessage() ? 1 : 0);
                // id is left out so SQLite assigns it.
                db.insert("alerts", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    // alerts of that type and name; -1 matches any
    public ArrayList<UBAlert> getAlertsOfTypeAndName(int type, int name) {
        ArrayList<String> args = new ArrayList<String>();
        // Error alerts never come back from here, only from getErrorMessageAlert. For example,
        // type 2 and name -1 give "error = 0 AND type = ?" with ["2"].
        String where = "error = 0";
        if (type != -1) {
            where += " AND type = ?";
            args.add("" + type);
        }
        if (name != -1) {
            where += " AND name = ?";
            args.add("" + name);
        }
        return query(where, args.toArray(new String[0]));
    }

    public ArrayList<UBAlert> getErrorMessageAlert() {
        return query("error = 1", null);
    }

    /**
     * A failed open or read gives an empty list, not an exception. It is synchronized with
     * replaceAlerts, so this instance never reads in the middle of its own replacement.
     */
    private synchronized ArrayList<UBAlert> query(String where, String[] args) {
        ArrayList<UBAlert> alerts = new ArrayList<UBAlert>();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            UBGroupSettingsDB.readAlerts(db, where, args, alerts);
        } catch (SQLiteException e) {
            Log.e(TAG, "query: " + e);
        } finally {
            if (db != null) db.close();
        }
        return alerts;
    }
}
