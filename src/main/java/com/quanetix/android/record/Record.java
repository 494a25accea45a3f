package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

/**
 * One record of a category database: a row of its ct table (name = record code, title, type,
 * compressed data). It travels in Intents as a Parcelable; the category is looked up again by its
 * code. getType gives the ct type: 0 a page, 2 an exam (its ts id is the record code).
 */
public abstract class Record implements Parcelable {
    public static final String TAG = "ub-record";
    public static final int TYPE_PAGE = 0;
    public static final int TYPE_EXAM = 2;

    // which class a record is built as
    public enum RecordType {
        index,
        journal
    }

    protected int catCode;
    protected int recordCode;
    protected int toc;
    // the anchor to show, without '#'
    public String section = "";
    protected String title;
    protected long time;
    /**
     * -1 means not read yet; getType reads the value from ct once.
     */
    protected int type = -1;
    protected ContentCategory category;

    protected Record(RecordUrl url, ContentCategory cat) {
        category = cat;
        // The category's code takes precedence over the one in the link.
        catCode = cat != null ? cat.getCatCode() : url.getCatCode();
        recordCode = url.getRecordCode();
        toc = url.getToc();
    }

    protected Record(Parcel in) {
        // The order must match writeToParcel. category is not parcelled; getCategory looks it up
        // again by catCode.
        catCode = in.readInt();
        recordCode = in.readInt();
        toc = in.readInt();
        section = in.readString();
        title = in.readString();
        time = in.readLong();
        type = in.readInt();
    }

    /**
     * Subclasses write their own fields after these and read them back in the same order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(catCode);
        out.writeInt(recordCode);
        out.writeInt(toc);
        out.writeString(section);
        out.writeString(title);
        out.writeLong(time);
        out.writeInt(type);
    }

    public int describeContents() {
        return 0;
    }

    // an article of a journal (toc) is a journal record, anything else an index record
    public static RecordType getRecordType(Context context, int recordCode, int toc) {
        // toc alone decides the type.
        return toc != 0 ? RecordType.journal : RecordType.index;
    }

    // null without a category
    public static Record createRecord(RecordType recordType, RecordUrl url, ContentCategory cat, String title, long time) {
        // Both record classes read their rows through the category, so there is no record without
        // one.
        if (cat == null)
            return null;
        Record rec = recordType == RecordType.journal ? new Journal(url, cat) : new IndexRecord(url, cat);
        rec.title = title;
        rec.time = time;
        return rec;
    }

    public static Record createRecord(Context context, String url, ContentCategory cat, String title) {
        return createRecord(context, url, cat, title, 0);
    }

    /**
     * The record a link names (see RecordUrl), with the link's anchor; null when its category is
     * not installed or has no such record.
     */
    public static Record createRecord(Context context, String url, ContentCategory cat, String title, long time) {
        RecordUrl recUrl = new RecordUrl(url);
        if (cat == null)
            cat = CategoriesDB.getCategoriesDB(context).getCategory(context, recUrl.getCatCode());
        // contains is checked for recordCode, not for the toc row, so a journal link passes when
        // the journal exists.
        if (cat == null || !cat.contains(context, recUrl.getRecordCode()))
            return null;
        Record rec = createRecord(getRecordType(context, recUrl.getRecordCode(), recUrl.getToc()), recUrl, cat, title, time);
        // The anchor is taken from the full URL string.
        rec.setAnchor(RecordUrl.getAnchorFromURL(url));
        return rec;
    }

    public int getCatCode()    { return catCode; }
    public int getRecordCode() { return recordCode; }
    public int getToc()        { return toc; }

    public void setAnchor(String anchor) {
        // null becomes "", so section is never null after this.
        section = anchor == null ? "" : anchor;
    }

    // null when the category is not installed
    public ContentCategory getCategory(Context context) {
        // A found category is cached; a null result is looked up again on the next call.
        if (category == null)
            category = CategoriesDB.getCategoriesDB(context).getCategory(context, catCode);
        return category;
    }

    public String getTitle(Context context) {
        // The lookup uses getRowCode, so a journal article's title comes from its own row.
        if (title == null)
            title = CategoriesDB.getCategoriesDB(context).getTitleByRecordCode(context, catCode, getRowCode());
        return title;
    }

    // the ct type; TYPE_PAGE when the record cannot be read
    public int getType(Context context) {
        if (type == -1) {
            Object value = readColumn(context, "type");
            // A record that cannot be read counts as a page, and that answer is cached as well.
            type = value == null ? TYPE_PAGE : (Integer) value;
        }
        return type;
    }

    // the record's stored (compressed) bytes, null when there are none
    public byte[] getData(Context context) {
        return (byte[]) readColumn(context, "data");
    }

    // the page built from the record's bytes
    public RecordPage getRecordPage(Context context, boolean isHistory) {
        // The data is read again on every call; it is not cached.
        return new RecordPage(context, catCode, null, null, getRowCode(), getData(context), isHistory);
    }

    // the ct row (name) that holds the record
    protected int getRowCode() {
        return recordCode;
    }

    // the record's ct column: data as bytes, type as an Integer; null when it cannot be read
    private Object readColumn(Context context, String column) {
        ContentCategory cat = getCategory(context);
        String path = cat == null ? null : cat.getSQLStyleDBPath(context);
        if (path == null)
            return null;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            // The file is opened read-only and without localized collators, so no locale setup is
            // attempted on the category file.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            // name is matched as text, so row 2031 is matched as "2031".
            cur = db.query("ct", new String[]{column}, "name=?", new String[]{"" + getRowCode()}, null, null, null);
            // A missing row and a NULL value both give null. Only data and type are asked for, so
            // any column other than data comes back as an Integer.
            if (cur.moveToFirst() && !cur.isNull(0))
                return column.equals("data") ? cur.getBlob(0) : (Object) cur.getInt(0);
        } catch (SQLiteException e) {
            Log.e(TAG, "readColumn " + catCode + ":" + recordCode + ": " + e);
        } finally {
            // Both are closed on every path, the early return included.
            if (cur != null) cur.close();
            if (db != null) db.close();
        }
        return null;
    }
}
