package com.quanetix.android.resource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The account's resource database (resources.db in the data dir, written by the sync): records by
 * type, id and extra, each with a blob. A missing database reads as empty.
 */
public class ResourceDB {
    public static final String TAG = "ub-resourcedb";
    public static final String DB_NAME = "resources.db";
    public static final String TABLE_NAME = "resources";

    public enum Columns {
        id,
        type,
        extra,
        blob
    }

    /**
     * One instance per process; resetInstance makes the next getResourceDB read the data dir
     * again.
     */
    private static ResourceDB instance = null;

    private final String dbPath;

    private ResourceDB(Context context) {
        // The dir string is joined as is, so it has to end with a separator.
        dbPath = UBActivity.getDataDir(context) + DB_NAME;
    }

    public static synchronized ResourceDB getResourceDB(Context context) {
        if (instance == null)
            instance = new ResourceDB(context);
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    // each row matching where, blobs only when asked for
    private ArrayList<ResourceRec> query(String where, String[] args, boolean withBlobs) {
        ArrayList<ResourceRec> recs = new ArrayList<ResourceRec>();
        // Without the file, this returns an empty list rather than trying a read-only open of a
        // database that isn't there.
        if (!new File(dbPath).exists())
            return recs;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            // Each query opens and closes its own read-only connection; no connection is kept
            // between calls.
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // Rows come ordered by id, so the "first" resource of a lookup is the one with the
            // lowest id.
            cur = db.query(TABLE_NAME, null, where, args, null, null, Columns.id.name());
            while (cur.moveToNext()) {
                recs.add(new ResourceRec(cur.getInt(cur.getColumnIndexOrThrow(Columns.id.name())),
                        cur.getString(cur.getColumnIndexOrThrow(Columns.type.name())),
                        cur.getString(cur.getColumnIndexOrThrow(Columns.extra.name())),
                        withBlobs ? cur.getBlob(cur.getColumnIndexOrThrow(Columns.blob.name())) : null));
            }
        } catch (SQLiteException e) {
            // An SQL error is only logged; the caller gets the rows read before it, possibly none.
            Log.e(TAG, "query: " + e);
        } finally {
            if (cur != null) cur.close();
            if (db != null) db.close();
        }
        return recs;
    }

    public ResourceRec getResourceByID(Context context, int id) {
        ArrayList<ResourceRec> recs = query(Columns.id.name() + "=?", new String[]{"" + id}, true);
        return recs.isEmpty() ? null : recs.get(0);
    }

    // the first resource of the type, or null
    public ResourceRec getResourceByType(Context context, String type) {
        ArrayList<ResourceRec> recs = query(Columns.type.name() + "=?", new String[]{type}, true);
        return recs.isEmpty() ? null : recs.get(0);
    }

    public void getResourcesByType(Context context, String type, ArrayList<ResourceRec> recs, boolean withBlobs) {
        recs.addAll(query(Columns.type.name() + "=?", new String[]{type}, withBlobs));
    }

    // the ids of the resources of the type, and with the extra when one is given
    public void getResIdsByTypeExtra(String type, String extra, ArrayList<Integer> ids) {
        // A null extra matches every extra of the type, not just rows whose extra is null.
        ArrayList<ResourceRec> recs = extra == null
                ? query(Columns.type.name() + "=?", new String[]{type}, false)
                : query(Columns.type.name() + "=? AND " + Columns.extra.name() + "=?", new String[]{type, extra}, false);
        for (ResourceRec rec : recs)
            ids.add(rec.getId());
    }

    // one row per resource: id, type and extra
    public ListAdapter getResourcesListModel(Context context) {
        ArrayList<String> rows = new ArrayList<String>();
        for (ResourceRec rec : query(null, null, false))
            rows.add(rec.getId() + " " + rec.getType() + " " + rec.getExtra());
        // One text row per resource, in id order.
        return new ArrayAdapter<String>(context, R.layout.prof_list_item, rows);
    }
}
