package com.quanetix.android.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteDatabaseFile;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The categories database (cats.db in the data dir), which the sync writes: the cats table holds
 * the account's categories, cat_info each one's versions and download status (0 downloading,
 * 1 downloaded into the loading dir, 2 in place).
 */
public class CategoriesDB {
    public static final String TAG = "ub-categoriesdb";
    public static final String DB_NAME = "cats.db";

    public enum ColumnNameCats {
        name,
        version,
        catcode,
        metaid,
        cattype
    }

    public enum ColumnNameCatInfo {
        catcode,
        identifier,
        live_version,
        current_version,
        live_name,
        current_name,
        new_version_exists,
        show_new_version_exists,
        status
    }

    private static CategoriesDB instance = null;

    private final String dataDir;

    /**
     * Only the data dir is kept. Every method opens and closes its own connection.
     */
    private CategoriesDB(Context context) {
        dataDir = UBActivity.getDataDir(context);
    }

    public static synchronized CategoriesDB getCategoriesDB(Context context) {
        if (instance == null)
            instance = new CategoriesDB(context);
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * IF NOT EXISTS lets this run on every open without touching the rows. An existing table keeps
     * its old columns even if these enums change.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS cats ("
                + ColumnNameCats.name.name() + " TEXT, "
                + ColumnNameCats.version.name() + " INTEGER, "
                + ColumnNameCats.catcode.name() + " INTEGER, "
                + ColumnNameCats.metaid.name() + " INTEGER, "
                + ColumnNameCats.cattype.name() + " INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS cat_info ("
                + ColumnNameCatInfo.catcode.name() + " INTEGER, "
                + ColumnNameCatInfo.identifier.name() + " TEXT, "
                + ColumnNameCatInfo.live_version.name() + " INTEGER, "
                + ColumnNameCatInfo.current_version.name() + " INTEGER, "
                + ColumnNameCatInfo.live_name.name() + " TEXT, "
                + ColumnNameCatInfo.current_name.name() + " TEXT, "
                + ColumnNameCatInfo.new_version_exists.name() + " TEXT, "
                + ColumnNameCatInfo.show_new_version_exists.name() + " TEXT, "
                + ColumnNameCatInfo.status.name() + " INTEGER)");
    }

    // null when the query fails
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String where) {
        // Callers must check for null, because a failing query does not throw.
        try {
            return db.query(table, columns, where, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "query: " + e);
            return null;
        }
    }

    // null when cats.db doesn't exist yet
    private SQLiteDatabase open() {
        // cats.db is never created here; only the sync writes it. Until then the readers answer as
        // if there were no categories: no statuses, all downloaded, 0 categories, catCode -1, and
        // "" for the codes.
        File file = new File(dataDir + DB_NAME);
        if (!file.exists())
            return null;
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            // Runs on each open, so a file that lacks one of the tables can still be queried.
            createTables(db);
            return db;
        } catch (SQLiteException e) {
            Log.e(TAG, "open: " + e);
            return null;
        }
    }

    /**
     * catCode to download status for every category; catCodeClickableMap gets false for each one
     * that is not in place yet.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized HashMap<Integer, Integer> getCatDownloadStatuses(Map catCodeClickableMap) {
        HashMap<Integer, Integer> statuses = new HashMap<Integer, Integer>();
        SQLiteDatabase db = open();
        if (db == null)
            return statuses;
        Cursor c = query(db, "cat_info", new String[]{ColumnNameCatInfo.catcode.name(), ColumnNameCatInfo.status.name()}, null);
        if (c != null) {
            while (c.moveToNext()) {
                int catCode = c.getInt(0);
                int status = c.getInt(1);
                statuses.put(catCode, status);
                // Only status 2 makes a category clickable. This only sets entries to false and
                // never to true, and a category with no cat_info row is left alone.
                if (status != 2)
                    catCodeClickableMap.put(catCode, false);
            }
            c.close();
        }
        db.close();
        return statuses;
    }

    /**
     * With no matching row, or no cats.db, nothing changes and nothing is reported.
     */
    public synchronized void updateCatInfoStatus(String catCode, int status) {
        SQLiteDatabase db = open();
        if (db == null)
            return;
        ContentValues values = new ContentValues();
        values.put(ColumnNameCatInfo.status.name(), status);
        db.update("cat_info", values, ColumnNameCatInfo.catcode.name() + "=?", new String[]{catCode});
        db.close();
    }

    /**
     * Moves the category's downloaded file from the loading dir into the data dir, and on success
     * makes its live version current (in cat_info and cats) and its status 2.
     */
    public synchronized boolean moveFromLoadingDir(Context context, String catCode) {
        File from = new File(UBActivity.getLoadingDir(dataDir) + catCode + ".db");
        File to = new File(dataDir + catCode + ".db");
        // Without a downloaded file, nothing moves and the status stays as it was.
        if (!from.exists())
            return false;
        // The old database is removed before the rename, so a failed rename leaves none for the
        // category in the data dir.
        to.delete();
        if (!from.renameTo(to)) {
            Log.e(TAG, "moveFromLoadingDir failed: " + from);
            return false;
        }
        // Without cats.db the file has still moved and true is returned, with status and versions
        // unchanged.
        SQLiteDatabase db = open();
        if (db != null) {
            // For example, live_version 5 and current_version 4 become current 5 with status 2. If
            // cat_info has no row for the code, the subquery makes cats.version NULL.
            db.execSQL("UPDATE cat_info SET " + ColumnNameCatInfo.status.name() + "=2, "
                    + ColumnNameCatInfo.current_version.name() + "=" + ColumnNameCatInfo.live_version.name() + ", "
                    + ColumnNameCatInfo.current_name.name() + "=" + ColumnNameCatInfo.live_name.name()
                    + " WHERE " + ColumnNameCatInfo.catcode.name() + "=?", new Object[]{catCode});
            // the version the next sync compares the profile's with
            db.execSQL("UPDATE cats SET " + ColumnNameCats.version.name() + "=(SELECT " + ColumnNameCatInfo.live_version.name()
                    + " FROM cat_info WHERE " + ColumnNameCatInfo.catcode.name() + "=?) WHERE " + ColumnNameCats.catcode.name() + "=?",
                    new Object[]{catCode, catCode});
            db.close();
        }
        return true;
    }

    public synchronized boolean areAllCatsDownloaded() {
        SQLiteDatabase db = open();
        // A missing cats.db, or a failed query, counts as all downloaded.
        if (db == null)
            return true;
        Cursor c = query(db, "cat_info", new String[]{ColumnNameCatInfo.catcode.name()}, ColumnNameCatInfo.status.name() + "<>2");
        boolean all = c == null || c.getCount() == 0;
        if (c != null) c.close();
        db.close();
        return all;
    }

    public synchronized int getNumCats() {
        SQLiteDatabase db = open();
        if (db == null)
            return 0;
        Cursor c = query(db, "cats", new String[]{ColumnNameCats.catcode.name()}, null);
        int num = c == null ? 0 : c.getCount();
        if (c != null) c.close();
        db.close();
        return num;
    }

    // -1 when no category has the name
    public synchronized int getCatCode(String name) {
        int catCode = -1;
        SQLiteDatabase db = open();
        if (db == null)
            return catCode;
        // This calls db.query directly, so an SQLiteException reaches the caller instead of giving
        // -1.
        Cursor c = db.query("cats", new String[]{ColumnNameCats.catcode.name()}, ColumnNameCats.name.name() + "=?",
                new String[]{name}, null, null, null);
        if (c.moveToFirst())
            catCode = c.getInt(0);
        c.close();
        db.close();
        return catCode;
    }

    // the catCodes of all categories, comma separated; of one CatType when it is given
    public synchronized String getAllCatCodes(Category.CatType catType) {
        StringBuilder sb = new StringBuilder();
        SQLiteDatabase db = open();
        if (db == null)
            return "";
        // Sorted by catcode as a number, e.g. "3,12,40". The type is matched by its ordinal, so
        // the CatType order must match the stored cattype values.
        Cursor c = db.query("cats", new String[]{ColumnNameCats.catcode.name()},
                catType == null ? null : ColumnNameCats.cattype.name() + "=?",
                catType == null ? null : new String[]{"" + catType.ordinal()}, null, null, ColumnNameCats.catcode.name());
        while (c.moveToNext()) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(c.getInt(0));
        }
        c.close();
        db.close();
        return sb.toString();
    }

    // the category's record in versions.db, or null when its database was never downloaded
    public SQLiteRec getSQLiteRec(int catCode) {
        if (!new File(dataDir + SQLiteDB.CONTROL_DB_NAME).exists())
            return null;
        // The first record whose extra equals the catCode as decimal text wins. Null records are
        // skipped.
        for (SQLiteRec rec : new SQLiteDatabaseFile(dataDir, SQLiteDB.CONTROL_DB_NAME).getRecords()) {
            if (rec != null && ("" + catCode).equals(rec.getExtra()))
                return rec;
        }
        return null;
    }

    public static boolean getCatSQLiteDBExists(Context context, int catCode) {
        SQLiteRec rec = getCategoriesDB(context).getSQLiteRec(catCode);
        // A category counts as present only when it has a record and the file that the record
        // names exists.
        return rec != null && new File(UBActivity.getDataDir(context) + rec.getDBName()).exists();
    }

    /**
     * The categories of the cats table by name, as ContentCategories; channelsOnly leaves out
     * all but the index (channel) categories.
     */
    public synchronized void collectListModelItems(Context context, ArrayList<Category> cats, boolean channelsOnly) {
        SQLiteDatabase db = open();
        if (db == null)
            return;
        Cursor c = db.query("cats", new String[]{ColumnNameCats.name.name(), ColumnNameCats.version.name(),
                        ColumnNameCats.catcode.name(), ColumnNameCats.metaid.name()},
                channelsOnly ? ColumnNameCats.cattype.name() + "=?" : null,
                channelsOnly ? new String[]{"" + Category.CatType.index.ordinal()} : null, null, null, ColumnNameCats.name.name());
        // Rows are appended to cats, which is not cleared first.
        while (c.moveToNext())
            cats.add(new ContentCategory(c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3)));
        c.close();
        db.close();
    }

    // the category of the code, or null when it is not in the cats table or its database is not in place
    public synchronized ContentCategory getCategory(Context context, int catCode) {
        // Checked before cats.db is opened. Each call reads the control database again.
        if (!getCatSQLiteDBExists(context, catCode))
            return null;
        SQLiteDatabase db = open();
        if (db == null)
            return null;
        ContentCategory cat = null;
        Cursor c = db.query("cats", new String[]{ColumnNameCats.name.name(), ColumnNameCats.version.name(),
                ColumnNameCats.metaid.name()}, ColumnNameCats.catcode.name() + "=?", new String[]{"" + catCode}, null, null, null);
        if (c.moveToFirst())
            cat = new ContentCategory(c.getString(0), c.getInt(1), catCode, c.getInt(2));
        c.close();
        db.close();
        return cat;
    }

    // the title of the category's record, or null when there is no such record
    public String getTitleByRecordCode(Context context, int catCode, int recordCode) {
        SQLiteRec srec = getSQLiteRec(catCode);
        File file = srec == null ? null : new File(dataDir + srec.getDBName());
        if (file == null || !file.exists())
            return null;
        String title = null;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            // NO_LOCALIZED_COLLATORS lets a read-only open work without the locale table, which it
            // could not create.
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // The record code is matched as text against the name column.
            c = db.query("ct", new String[]{"title"}, "name=?", new String[]{"" + recordCode}, null, null, null);
            if (c.moveToFirst())
                title = c.getString(0);
        } catch (SQLiteException e) {
            Log.e(TAG, "getTitleByRecordCode: " + e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return title;
    }

    /**
     * Adds an acknowledgements link, <a l="catCode:record">title</a>, for each category whose pt
     * table names its acknowledgements record (abt); the title is its pt title, else its name.
     */
    public void collectAbts(Context context, ArrayList<String> abts) {
        // collectListModelItems adds only ContentCategory, so the cast below holds.
        ArrayList<Category> cats = new ArrayList<Category>();
        collectListModelItems(context, cats, false);
        for (Category cat : cats) {
            int catCode = ((ContentCategory) cat).getCatCode();
            String abt = ContentCategory.getProperty(context, catCode, "abt");
            if (abt == null)
                continue;
            String title = ContentCategory.getProperty(context, catCode, "title");
            // For example, catCode 7, abt "12" and title "Drugs" give <a l="7:12">Drugs</a>.
            abts.add("<a l=\"" + catCode + ":" + abt + "\">" + (title != null ? title : cat.getName()) + "</a>");
        }
    }
}
