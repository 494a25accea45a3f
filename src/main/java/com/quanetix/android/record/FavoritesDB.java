package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The user's saved records, PubMed citations and searches (favorites.db beside notes.db): the
 * favourites with their tags, the favourites removed since the last sync, and the history of
 * opened records. A record is keyed by category, record code and toc; a citation by catcode 364,
 * its PMID and toc 0; a search by catcode 364, its term (URI-encoded) and toc 1. Tags are kept as
 * ",tag1,tag2," in the favourite's row.
 */
public class FavoritesDB {
    private static final String TAG = "ub-favoritesdb";
    private static final String DBNAME = "favorites.db";
    private static final String KEY_WHERE = "catcode=? AND code=? AND toc=?";

    private static FavoritesDB instance = null;
    private final Context context;

    private FavoritesDB(Context context) {
        // This is the application context, so the singleton holds on to no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized FavoritesDB getInstance(Context context) {
        if (instance == null)
            instance = new FavoritesDB(context);
        return instance;
    }

    /**
     * The next getInstance builds a new instance with the context it is given then.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    private SQLiteDatabase openOrCreateDB() {
        // The file is opened and closed on every call. The public methods are synchronized on the
        // singleton, so calls through it never overlap.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(UBActivity.getAppPrivateDataDir(context) + DBNAME, null);
        // All three tables share these key columns, so KEY_WHERE finds the same saved item in each
        // of them.
        String key = "catcode INTEGER, code INTEGER, toc INTEGER, ";
        // synced 0: added or tagged here since the last sync
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites (" + key + "title TEXT, time INTEGER, tags TEXT, synced INTEGER,"
                + " PRIMARY KEY (catcode, code, toc))");
        // removed holds only keys: favourites deleted here that have not yet been sent to the
        // sync.
        db.execSQL("CREATE TABLE IF NOT EXISTS removed (" + key + "PRIMARY KEY (catcode, code, toc))");
        // history keeps one row per record; reopening a record replaces its row.
        db.execSQL("CREATE TABLE IF NOT EXISTS history (" + key + "title TEXT, time INTEGER, PRIMARY KEY (catcode, code, toc))");
        return db;
    }

    // savable: a Record, Citation or SearchData
    private static String[] keyOf(Object savable) {
        // Citations and searches share MEDLINE_CAT_CODE and differ by toc, 0 or 1. SQLite keeps a
        // non-numeric code, such as a search term, as text even in an INTEGER column.
        if (savable instanceof Citation)
            return new String[]{"" + MedlineCategory.MEDLINE_CAT_CODE, ((Citation) savable).getPmid(), "0"};
        // Encoding the term keeps '|' out of the sync lines.
        if (savable instanceof SearchData)
            return new String[]{"" + MedlineCategory.MEDLINE_CAT_CODE, Uri.encode(((SearchData) savable).getTitle()), "1"};
        // Anything else has to be a Record; any other type throws ClassCastException.
        Record rec = (Record) savable;
        return new String[]{"" + rec.getCatCode(), "" + rec.getRecordCode(), "" + rec.getToc()};
    }

    private static ContentValues keyValues(Object savable) {
        String[] key = keyOf(savable);
        ContentValues values = new ContentValues();
        values.put("catcode", key[0]);
        values.put("code", key[1]);
        values.put("toc", key[2]);
        return values;
    }

    private ContentValues valuesOf(Object savable) {
        ContentValues values = keyValues(savable);
        values.put("title", savable instanceof Record ? ((Record) savable).getTitle(context) : ((MedlineDBSavable) savable).getTitle());
        values.put("time", System.currentTimeMillis());
        return values;
    }

    // saves the record, citation or search as a favourite (again: with the time of now, keeping its tags)
    public synchronized void addFavorite(Object savable) {
        SQLiteDatabase db = openOrCreateDB();
        ContentValues values = valuesOf(savable);
        // synced 0 marks the row for the next incremental sync.
        values.put("synced", 0);
        // Update comes first so that an existing favourite keeps its tags. Only a new row gets
        // ",", the empty tag list.
        if (db.update("favorites", values, KEY_WHERE, keyOf(savable)) == 0) {
            values.put("tags", ",");
            db.insert("favorites", null, values);
        }
        // Saving an item again cancels its pending removal, so the sync does not send it as
        // removed.
        db.delete("removed", KEY_WHERE, keyOf(savable));
        db.close();
    }

    // savable: a FavMedRecord's getSavable()
    public synchronized void removeSavable(Object savable) {
        SQLiteDatabase db = openOrCreateDB();
        // Only a favourite that existed is recorded as removed; REPLACE keeps one row per key.
        if (db.delete("favorites", KEY_WHERE, keyOf(savable)) > 0)
            db.insertWithOnConflict("removed", null, keyValues(savable), SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public synchronized void removeRecFromAllTags(Object savable) {
        // "," is the empty tag list.
        setTags(savable, ",");
    }

    // adds the tag to a saved item
    public synchronized void addTag(Object savable, String tag) {
        // Commas would break the ",tag," format, so they become spaces: "a,b " becomes "a b".
        tag = tag.replace(',', ' ').trim();
        // A tag that is empty after trimming is ignored. A tag already present is not added again.
        if (tag.length() == 0)
            return;
        List<String> tags = getTags(savable);
        if (!tags.contains(tag)) {
            tags.add(tag);
            // For example, tags [pin, work] are stored as ",pin,work,". Every tag, the first and
            // last included, is then bounded by commas for the search in getFavorites.
            setTags(savable, "," + join(tags, ",") + ",");
        }
    }

    // the saved item's tags, in the order they were added
    private List<String> getTags(Object savable) {
        List<String> tags = new ArrayList<String>();
        SQLiteDatabase db = openOrCreateDB();
        Cursor c = db.query("favorites", new String[]{"tags"}, KEY_WHERE, keyOf(savable), null, null, null);
        // With no row there are no tags, and setTags then updates nothing.
        if (c.moveToFirst())
            addTags(tags, c.getString(0));
        c.close();
        db.close();
        return tags;
    }

    private void setTags(Object savable, String tags) {
        SQLiteDatabase db = openOrCreateDB();
        ContentValues values = new ContentValues();
        values.put("tags", tags);
        values.put("synced", 0);
        db.update("favorites", values, KEY_WHERE, keyOf(savable));
        db.close();
    }

    private static void addTags(List<String> tags, String field) {
        // split drops the trailing empty string but not the leading one: ",a,b," gives "", "a" and
        // "b", hence the length check.
        for (String tag : field.split(",")) {
            if (tag.length() > 0)
                tags.add(tag);
        }
    }

    // every tag in use, sorted
    public synchronized List<String> getAllTags() {
        // The TreeSet removes tags repeated across favourites and sorts them in natural String
        // order, so case matters.
        TreeSet<String> all = new TreeSet<String>();
        SQLiteDatabase db = openOrCreateDB();
        Cursor c = db.query("favorites", new String[]{"tags"}, null, null, null, null, null);
        while (c.moveToNext()) {
            List<String> tags = new ArrayList<String>();
            addTags(tags, c.getString(0));
            all.addAll(tags);
        }
        c.close();
        db.close();
        return new ArrayList<String>(all);
    }

    /**
     * The saved items the filter picks, newest first unless the filter orders them otherwise:
     * ALL_GROUP by category, ALL_NAME by title, PINS those tagged "pin", TAGS those with the tag,
     * CITATIONS, SEARCHES and RECORDS those of the kind; null is ALL_DATE. Records of categories
     * that are not installed are left out.
     */
    public synchronized ArrayList<FavMedRecord> getFavorites(FilterType type, String tag) {
        ArrayList<FavMedRecord> favs = new ArrayList<FavMedRecord>();
        String where = null;
        String[] args = null;
        String medline = "" + MedlineCategory.MEDLINE_CAT_CODE;
        if (type == FilterType.PINS || type == FilterType.TAGS) {
            where = "instr(tags, ?) > 0";
            // The search is for ",tag,", so a tag is not found inside a longer one: "pin" does not
            // match ",pinned,".
            args = new String[]{"," + (type == FilterType.PINS ? FavoritesFilterRecyclerAdapter.PIN_TAG_STRING : tag) + ","};
        } else if (type == FilterType.CITATIONS || type == FilterType.SEARCHES) {
            where = "catcode=? AND toc=?";
            // toc separates citations (0) from searches (1).
            args = new String[]{medline, type == FilterType.SEARCHES ? "1" : "0"};
        } else if (type == FilterType.RECORDS) {
            where = "catcode<>?";
            // Records are every row outside the PubMed category.
            args = new String[]{medline};
        }
        // Every other type, null included, is ordered by time, newest first.
        String order = type == FilterType.ALL_GROUP ? "catcode, time DESC"
                : type == FilterType.ALL_NAME ? "title COLLATE NOCASE" : "time DESC";
        SQLiteDatabase db = openOrCreateDB();
        Cursor c = db.query("favorites", new String[]{"catcode", "code", "toc", "title", "time"}, where, args, null, null, order);
        while (c.moveToNext()) {
            FavMedRecord fmr = toFavMedRecord(c);
            // A row that cannot be rebuilt is skipped but stays in the database.
            if (fmr != null)
                favs.add(fmr);
        }
        c.close();
        db.close();
        return favs;
    }

    // a favourite's row as a record (null when its category is not installed), citation or search
    private FavMedRecord toFavMedRecord(Cursor c) {
        if (c.getInt(0) != MedlineCategory.MEDLINE_CAT_CODE) {
            Record rec = toRecord(c);
            return rec == null ? null : new FavMedRecord(context, rec);
        }
        try {
            // A search's title is its term, so the search is rebuilt as the query "term=" plus the
            // title.
            return new FavMedRecord(context, c.getInt(2) == 0 ? new Citation(c.getString(1), c.getString(3))
                    : new SearchData("term=" + c.getString(3)));
        } catch (ParseException e) {
            return null;
        }
    }

    // a row's catcode, code, toc, title and time as a record; null when its category is not installed
    private Record toRecord(Cursor c) {
        int toc = c.getInt(2);
        // Columns are read by position (0 catcode, 1 code, 2 toc, 3 title, 4 time), so callers
        // must query them in that order.
        return Record.createRecord(Record.getRecordType(context, c.getInt(1), toc), new RecordUrl(c.getInt(1), toc),
                CategoriesDB.getCategoriesDB(context).getCategory(context, c.getInt(0)), c.getString(3), c.getLong(4));
    }

    // puts the opened record first in the history
    public synchronized void addToHistory(Record rec) {
        SQLiteDatabase db = openOrCreateDB();
        // REPLACE on the key gives a reopened record its new time, which puts it first.
        db.insertWithOnConflict("history", null, valuesOf(rec), SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    // the opened records, newest first
    public synchronized ArrayList<Record> getHistory() {
        ArrayList<Record> recs = new ArrayList<Record>();
        SQLiteDatabase db = openOrCreateDB();
        Cursor c = db.query("history", new String[]{"catcode", "code", "toc", "title", "time"}, null, null, null, null, "time DESC");
        while (c.moveToNext()) {
            Record rec = toRecord(c);
            if (rec != null)
                recs.add(rec);
        }
        c.close();
        db.close();
        return recs;
    }

    public synchronized void clearHistory() {
        SQLiteDatabase db = openOrCreateDB();
        db.delete("history", null, null);
        db.close();
    }

    /**
     * For the sync: the favourites as lines "catcode|code|toc|time|title|tags" (title and tags
     * URI-encoded), all of them when full, else those not synced yet.
     */
    public synchronized List<String> getSyncLines(boolean full) {
        List<String> lines = new ArrayList<String>();
        SQLiteDatabase db = openOrCreateDB();
        // An incremental sync sends only rows with synced=0.
        Cursor c = db.query("favorites", new String[]{"catcode", "code", "toc", "time", "title", "tags"},
                full ? null : "synced=0", null, null, null, null);
        // code is read as a string because a search's code is text. Title and tags are encoded so
        // that a '|' in them cannot split the line.
        while (c.moveToNext())
            lines.add(c.getInt(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getLong(3) + "|"
                    + Uri.encode(c.getString(4)) + "|" + Uri.encode(c.getString(5)));
        c.close();
        db.close();
        return lines;
    }

    // for the sync: the removed favourites as lines "catcode|code|toc"
    public synchronized List<String> getRemovedLines() {
        List<String> lines = new ArrayList<String>();
        SQLiteDatabase db = openOrCreateDB();
        Cursor c = db.query("removed", new String[]{"catcode", "code", "toc"}, null, null, null, null, null);
        while (c.moveToNext())
            lines.add(c.getInt(0) + "|" + c.getString(1) + "|" + c.getInt(2));
        c.close();
        db.close();
        return lines;
    }

    /**
     * Takes the server's favourites (lines as getSyncLines gives them) after a sync that sent the
     * favourites sent and the removed ones: synced favourites the server no longer has go; those
     * added or changed here while the sync ran stay as they are, to be sent next time.
     */
    public synchronized void applySync(List<String> serverLines, List<String> sentRemoved, List<String> sent) {
        List<String> changed = new ArrayList<String>();
        // Unsynced lines that were not sent were added or changed while the sync ran. Only their
        // key is kept: "5|42|0|900|T|%2C" gives "5|42|0".
        for (String line : getSyncLines(false)) {
            // This runs before the transaction, because getSyncLines opens and closes the database
            // itself.
            if (!sent.contains(line))
                changed.add(line.replaceAll("^([^|]*\\|[^|]*\\|[^|]*).*", "$1"));
        }
        SQLiteDatabase db = openOrCreateDB();
        db.beginTransaction();
        try {
            // Removals the server has now received are cleared; a removal made during the sync
            // stays for next time.
            for (String line : sentRemoved)
                db.delete("removed", KEY_WHERE, line.split("\\|"));
            // All synced rows go and the server's rows replace them; local rows with synced=0 are
            // kept.
            db.delete("favorites", "synced=1", null);
            for (String line : serverLines) {
                // The limit -1 keeps trailing empty fields, so a line whose tags are empty still
                // has six fields.
                String[] f = line.split("\\|", -1);
                // Skipped are short lines, items changed here during the sync, and items removed
                // here since.
                if (f.length < 6 || changed.contains(f[0] + "|" + f[1] + "|" + f[2])
                        || DatabaseUtils.queryNumEntries(db, "removed", KEY_WHERE, new String[]{f[0], f[1], f[2]}) > 0)
                    continue;
                ContentValues values = new ContentValues();
                values.put("catcode", Integer.parseInt(f[0]));
                values.put("code", f[1]);
                values.put("toc", Integer.parseInt(f[2]));
                values.put("time", Long.parseLong(f[3]));
                values.put("title", Uri.decode(f[4]));
                values.put("tags", Uri.decode(f[5]));
                values.put("synced", 1);
                // REPLACE overwrites the local copy of a sent item and marks it synced.
                db.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (NumberFormatException e) {
            Log.e(TAG, "applySync: " + e);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    private static String join(List<String> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts)
            sb.append(sb.length() > 0 ? sep : "").append(p);
        return sb.toString();
    }
}
