package com.quanetix.android.index;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * A category's index: its nodes (tabs, table idx: id, position, name) in position order, each
 * with its records (table idxrec: node, position, record = ct name) titled from ct.
 */
public class IndexManager {
    public static final String TAG = "ub-index";

    // one node of the index and its records
    public static class IndexNode {
        private final int id;
        private final String name;
        private final ArrayList<IndexRecord> records = new ArrayList<IndexRecord>();

        IndexNode(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId()                     { return id; }
        public String getName()                { return name; }
        public List<IndexRecord> getRecords()  { return records; }
    }

    private final ArrayList<IndexNode> nodes = new ArrayList<IndexNode>();
    private ContentCategory category = null;

    /**
     * Reads the index of the category of that name; withRecords also reads each node's records
     * (a list of the nodes needs only their names). A category that is not installed or has no
     * index gives no nodes.
     */
    public void read(Context context, String catName, boolean withRecords, String creatorId) {
        // Cleared first so that a missing category or a failed open leaves no nodes from an
        // earlier read.
        nodes.clear();
        CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
        category = catDB.getCategory(context, catDB.getCatCode(catName));
        String path = category == null ? null : category.getSQLStyleDBPath(context);
        // With no path the result is no nodes, while category may still hold the category found.
        if (path == null)
            return;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            // Opened read-only, without localized collators.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            cur = db.query("idx", new String[]{"id", "name"}, null, null, null, null, "position");
            while (cur.moveToNext())
                nodes.add(new IndexNode(cur.getInt(0), cur.getString(1)));
            cur.close();
            // Nulled so that finally only closes a cursor still open, and each node's query can
            // reuse the variable.
            cur = null;
            if (withRecords) {
                for (IndexNode node : nodes) {
                    // The inner join drops index records with no ct row. Records come in their
                    // position order.
                    cur = db.rawQuery("SELECT idxrec.record, ct.title FROM idxrec JOIN ct ON ct.name = idxrec.record"
                            + " WHERE idxrec.node = ? ORDER BY idxrec.position", new String[]{"" + node.id});
                    while (cur.moveToNext())
                        node.records.add((IndexRecord) Record.createRecord(Record.RecordType.index,
                                new RecordUrl(cur.getInt(0), 0), category, cur.getString(1), 0));
                    cur.close();
                    cur = null;
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "read " + catName + ": " + e);
        } finally {
            if (cur != null) cur.close();
            if (db != null) db.close();
        }
    }

    public int getNumberOfTabs() {
        return nodes.size();
    }

    /**
     * Throws for i outside 0..getNumberOfTabs()-1.
     */
    public IndexNode getIndexNode(int i) {
        return nodes.get(i);
    }

    // the category read, null before read or when it is not installed
    public ContentCategory getCategory() {
        return category;
    }
}
