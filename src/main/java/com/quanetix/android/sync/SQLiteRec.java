package com.quanetix.android.sync;

/**
 * One row of versions.db, or one line of the server's database listing: a category database
 * by id, version, type and extra (the category's code, which names its file).
 */
public class SQLiteRec {
    private final String id;
    private final String version;
    private final String type;
    private final String extra;
    private final String date;
    private final int size;

    public SQLiteRec(String id, String version, String type, String extra, String date, int size) {
        this.id = id;
        this.version = version;
        this.type = type;
        this.extra = extra;
        this.date = date;
        this.size = size;
    }

    public String getID()      { return id; }
    public String getVersion() { return version; }
    public String getType()    { return type; }
    public String getExtra()   { return extra; }
    public String getDate()    { return date; }
    public int getSize()       { return size; }

    // the database file's name in the data dir
    public String getDBName() {
        return extra + ".db";
    }

    /**
     * False when this record has no version, even if rec has none either; rec must not be null.
     */
    public boolean isTheSameVersion(SQLiteRec rec) {
        return version != null && version.equals(rec.getVersion());
    }

    public String toString() {
        // Fields in constructor order, joined by '|'; a null field prints as "null".
        return id + "|" + version + "|" + type + "|" + extra + "|" + date + "|" + size;
    }
}
