/*
 * Represents a category whose content lives in a read-only SQLite file named by the record
 * CategoriesDB keeps for its category code; every query opens that file and closes it again. The
 * first instance call that finds loadResult not_loaded runs initialize, which probes sqlite_master
 * for the ct and ts tables to set the sql-style and exams flags, then reads the rid and len
 * properties to copy a mask from ResourceDB. Later lookups read the pt table for properties, the
 * dt table for property blobs, and the ts, tq and tp tables to build exams, which are cached per
 * id. The category code is written to a Parcel after the parent's fields and read back in the same
 * order.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.Question;
import com.quanetix.android.record.Journal;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SectionLevelStyle;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ContentCategory extends Category {
    /**
     * Full path of the category's SQLite file; set while initSQL builds the openDatabase argument,
     * so it holds the path even when opening throws, and stays null when CategoriesDB has no
     * record for this code.
     */
    private String sqlDBPath = null;
    /**
     * True only when the file has a ct table and the mask properties parsed; gates contains and
     * the instance property lookup.
     */
    private boolean sqlstyle = false;
    /**
     * Set when the file has a ts table; reported by getIsExamsCat.
     */
    private boolean examsCat = false;
    /**
     * Exams built by loadExam, keyed by exam id; only found exams are stored, so a missing id is
     * queried again on each call.
     */
    private HashMap<Integer, Exam> examCache = new HashMap<Integer, Exam>();
    /**
     * Bytes copied from a ResourceDB record during initSQL; the length comes from the len
     * property, and the tail stays zero when the record is shorter.
     */
    private byte[] mask = null;
    /**
     * Key used to find this category's SQLiteRec in CategoriesDB, and the one field this class
     * adds to the Parcel.
     */
    protected int catCode = 0;
    /**
     * Filled by initSectionsIndexLevelStyles with one style per level index 0 to 3.
     */
    public HashMap<Integer, SectionLevelStyle> sectionLevelStyleMap = new HashMap<Integer, SectionLevelStyle>();

    public static final int CALCULATORS_CAT_CODE = 384;

    protected ContentCategory() {
    }

    public int getCatCode()       { return catCode; }
    public String getIdentifier() {
        // Joins code and version with a caret; code 12 and version 3 give "12^3".
        return catCode + "^" + getVersion();
    }

    /**
     * Sets loadResult for the lazy load the public getters trigger: failure on a null context,
     * success when initSQL left the category sql-style, and not_loaded otherwise, so a non-sql
     * category reruns initSQL on each later call.
     */
    protected void initialize(Context context) {
        if (context == null) {
            loadResult = LoadResult.load_failure;
            return;
        }

        initSQL(context);

        if (sqlstyle) {
            loadResult = LoadResult.load_success;
            return;
        } else {
            loadResult = LoadResult.not_loaded;
            return;
        }
    }
    /**
     * Builds a DatabaseFile from the ident path and path, then opens it under the name getDBNAME
     * derives from the category name and DBPath, passing true for both trailing flags.
     */
    protected DatabaseFile initializeDBFile(String DBPath, String DBIdentPath, String creatorId) {
        DatabaseFile dbFile = new DatabaseFile(DBIdentPath, DBPath);
        dbFile.open(getDBNAME(name, DBPath), DBPath, true, true);
        return dbFile;
    }

    /**
     * Decides whether the category is sql-style: the CategoriesDB record for catCode supplies the
     * file name under the app data directory, the file must contain a table named ct, and the rid
     * and len properties must parse so the mask can be loaded. Open and query errors are logged
     * and leave both flags false.
     */
    protected void initSQL(Context context) {
        // peek whether sql db exists
        String path = UBActivity.getDataDir(context);
        CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
        SQLiteRec srec = catDB.getSQLiteRec(catCode);

        if (srec != null) {
            SQLiteDatabase sqlDB = null;
            Cursor cur = null;
            try {
                // The assignment inside the call records the path before opening, so later lookups
                // use it even if this open fails.
                sqlDB = SQLiteDatabase.openDatabase(sqlDBPath = path + srec.getDBName(), null,
                                                    SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                                                    SQLiteDatabase.OPEN_READONLY);
                if (sqlDB != null) {
                    cur = sqlDB.query("sqlite_master", new String[]{"name"},
                                      "type='table' AND name='ct'", null, null, null, null);
                    // The row count, not the cursor position, decides whether the ct table exists.
                    cur.moveToFirst();
                    if (cur.getCount() > 0)
                        sqlstyle = true;
                    // Closed before the variable is reused; the finally block only sees the last
                    // cursor.
                    cur.close();
                    // A ts table marks the category as holding exams.
                    cur = sqlDB.query("sqlite_master", new String[]{"name"},
                                      "type='table' AND name='ts'", null, null, null, null);
                    cur.moveToFirst();
                    if (cur.getCount() > 0)
                        examsCat = true;
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                Log.e("jjj", "scode: " + e);
            } catch (SQLiteException e) {
                Log.e("jjj", "sql: " + e);
            }
            finally {
                // Closing in finally releases the handles on every path, including after a caught
                // exception.
                if (cur != null) cur.close();
                if (sqlDB != null) sqlDB.close();
            }
        } else
            sqlstyle = false;

        String ridstr = null;
        String lenstr = null;
        int rid = 0;

        if (sqlstyle) {
            // Get mask.
            ridstr = getProperty("rid");
            lenstr = getProperty("len");
            try {
                // A null or non-numeric rid or len throws NumberFormatException here, which turns
                // the category back into non-sql-style.
                rid = Integer.parseInt(ridstr);
                int len = Integer.parseInt(lenstr);
                mask = new byte[len];
                // If the resource lookup or its blob yields null, the resulting
                // NullPointerException is caught below and also clears sqlstyle.
                byte[] rawres = ResourceDB.getResourceDB(context).getResourceByID(context, rid).getBlob();
                // Copies at most len bytes; len 16 with a 10-byte blob copies 10 and leaves the
                // last 6 zero.
                System.arraycopy(rawres, 0, mask, 0, Math.min(len, rawres.length));
            } catch (NullPointerException e) {
                sqlstyle = false;
                Log.e("ub", "ContentCategory.initSQL, " + e + ", rid: " + rid);
            } catch (NumberFormatException e) {
                sqlstyle = false;
                Log.e("ub", "ContentCategory.initSQL, " + e + ", rids: " + ridstr + ", lens: " + lenstr);

            }
        }
    }
    /**
     * Does not trigger the lazy load, so it returns null until some getter has run initSQL.
     */
    public byte[] getMask() { return mask; }

    /**
     * Returns null after a failed load and for sql-style categories, and the fixed text "no title"
     * otherwise.
     */
    public String getTitleFromRecordId(Context context, int recordId) {
        if (loadResult == LoadResult.not_loaded)
            initialize(context);

        if (loadResult == LoadResult.load_failure)
            return null;

        if (sqlstyle) {   // sql-style category
            return null;
        } else // resource db-style category
            return "no title";
    }

    /**
     * Only sql-style categories can contain records; the test is a row match on the ct table's
     * name column.
     */
    public boolean contains(Context context, int recordId) {
        if (loadResult == LoadResult.not_loaded)
            initialize(context);

        if (loadResult == LoadResult.load_failure)
            return false;

        if (sqlstyle)   // sql-style category
            return sqlcontains(recordId);
        else // resource db-style category
            return false;
    }

    /**
     * Every path returns null; the call still performs the lazy load first.
     */
    public DatabaseRec getDBRec(Context context, int recordId) {
        if (loadResult == LoadResult.not_loaded)
            initialize(context);

        if (loadResult == LoadResult.load_failure)
            return null;

        return null;
    }

    /**
     * Leaves journals untouched and returns false on every path, after the lazy load.
     */
    public boolean getJournals(Context context, List<Journal> journals) {
        if (loadResult == LoadResult.not_loaded)
            initialize(context);

        if (loadResult == LoadResult.load_failure)
            return false;

        return false;
    }

    /**
     * Logs and reports false when the load failed; otherwise reports the flag initSQL set.
     */
    public boolean getIsSQLStyle(Context context) {
        if (loadResult == LoadResult.not_loaded)
            initialize(context);

        if (loadResult == LoadResult.load_failure) {
            Log.i("ub", "load fail");
            return false;
        }

        return sqlstyle;
    }

    /**
     * The path can be non-null even for a category that is not sql-style, since initSQL records it
     * before opening.
     */
    public String getSQLStyleDBPath(Context context) {
        if (loadResult == LoadResult.not_loaded)
            initialize(context);

        if (loadResult == LoadResult.load_failure)
            return null;

        return sqlDBPath;
    }

    /**
     * Opens the file at sqlDBPath and reports whether any ct row has a name equal to the record id
     * as text; any SQLite error yields false.
     */
    private boolean sqlcontains(int recordId) {
        SQLiteDatabase sqlDB = null;
        Cursor cur = null;
        boolean retval = false;
        try {
            sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null,
                                                SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                                                SQLiteDatabase.OPEN_READONLY);
            cur = sqlDB.query("ct", new String[]{"*"}, "name=\'" + recordId + "\'",
                              null, null, null, null);

            cur.moveToFirst();
            if (cur.getCount() > 0)
                retval = true;
        } catch (SQLiteException e) {
        }
        finally {
            if (cur != null) cur.close();
            if (sqlDB != null) sqlDB.close();
        }
        return retval;
    }

    /**
     * Static check that the file for catCode exists under path and lists at least one schema
     * object in sqlite_master; any open or query error yields false.
     */
    public static boolean getIsDBOK(Context context, String path, int catCode) {
        CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
        SQLiteRec srec = catDB.getSQLiteRec(catCode);

        boolean retval = false;
        if (srec != null) {
            SQLiteDatabase sqlDB = null;
            Cursor cur = null;
            String sqlDBPath = path + srec.getDBName();
            try {
                File dbFile = new File(sqlDBPath);
                // Checking existence first means a missing file returns false without an open
                // attempt or a log entry.
                if (dbFile.exists()) {
                    sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null,
                            SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                                    SQLiteDatabase.OPEN_READONLY);
                    cur = sqlDB.query("sqlite_master", new String[]{"*"},
                                      null, null, null, null, null);
                    cur.moveToFirst();
                    if (cur.getCount() > 0)
                        retval = true;
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                Log.e("jjj", "ContentCategory.getProperty() " + e.toString() + " sqlDBPath: " + sqlDBPath);
            } catch (SQLiteException se) {
            } catch (IllegalStateException ex) {
            }
            finally {
                if (cur != null) cur.close();
                if (sqlDB != null) sqlDB.close();
            }

        }
        return retval;
    }

    /**
     * Public property lookup that runs the lazy load first and returns null after a failed load.
     */
    public String getProperty(Context context, String name) {
        if (loadResult == LoadResult.not_loaded)
            initialize(context);

        if (loadResult == LoadResult.load_failure)
            return null;

        return getProperty(name);
    }

    /**
     * Reads the value column of the pt row whose name matches; returns null when the category is
     * not sql-style, the name is absent, or SQLite fails.
     */
    private String getProperty(String name) {
        String retval = null;
        if (sqlstyle) {
            SQLiteDatabase sqlDB = null;
            Cursor cur = null;
            try {
                sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null,
                                                    SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                                                    SQLiteDatabase.OPEN_READONLY);
                // The name is bound as a query argument rather than joined into the selection
                // text.
                cur = sqlDB.query("pt", new String[]{"*"}, "name=?",
                                  new String[]{String.valueOf(name)}, null, null, null);
                cur.moveToFirst();
                if (cur.getCount() > 0)
                    retval = cur.getString(cur.getColumnIndexOrThrow("value"));
            } catch (SQLiteException e) {
            }
            finally {
                if (cur != null) cur.close();
                if (sqlDB != null) sqlDB.close();
            }

        }
        return retval;
    }

    /**
     * Delegates to the static form with this category's code; no lazy load is needed since the
     * static form resolves and opens the file itself.
     */
    public byte[] getPropertyBytes(Context context, String name) {
        return getPropertyBytes(context, catCode, name);
    }

    /**
     * Two-step lookup: the pt value for name is itself the key of a dt row, whose data blob is
     * returned. If pt maps name to "img1", the dt row named "img1" supplies the bytes. Returns
     * null when either lookup finds nothing or SQLite fails.
     */
    public static byte[] getPropertyBytes(Context context, int catCode, String name) {
        byte[] retval = null;

        String res = getProperty(context, catCode, name);
        Log.i("jjj", "ContentCategory.getPropertyBytes(), catCode: " + catCode + ", name: " + name + ", value: " + (res == null ? "is null" : res));
        if (res != null) {
            String path = UBActivity.getDataDir(context);
            PropsLoader.getCreatorId(context);
            SQLiteRec srec = CategoriesDB.getCategoriesDB(context).getSQLiteRec(catCode);
            Log.i("jjj", "ContentCategory.getPropertyBytes(), catCode: " + catCode + ", name: " + name + ", value: " + res + ", srec: " + (srec == null ? "is null" : srec.toString()));
            if (srec != null) {
                SQLiteDatabase sqlDB = null;
                Cursor cur = null;
                try {
                    // Same path the static getProperty just read from, so the file is already
                    // known to exist.
                    sqlDB = SQLiteDatabase.openDatabase(path + srec.getDBName() , null,
                                                        SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                                                        SQLiteDatabase.OPEN_READONLY);
                    cur = sqlDB.query("dt", new String[]{"*"}, "name=?",
                                      new String[]{res}, null, null, null);
                    cur.moveToFirst();
                    int count = cur.getCount();
                    Log.i("jjj", "ContentCategory.getPropertyBytes(), dt table cursor count: " + count + ", value: " + res);
                    if (count > 0)
                        retval = cur.getBlob(cur.getColumnIndexOrThrow("data"));
                } catch (SQLiteException e) {
                }
                finally {
                    if (cur != null) cur.close();
                    if (sqlDB != null) sqlDB.close();
                }
            }
        }

        return retval;
    }

    /**
     * Works without an instance or lazy load: resolves the file from CategoriesDB for the given
     * code and reads its pt value, returning null when the record or the file is missing.
     */
    public static String getProperty(Context context, int catCode, String name) {
        String retval = null;
        String path = UBActivity.getDataDir(context);
        SQLiteRec srec = CategoriesDB.getCategoriesDB(context).getSQLiteRec(catCode);
        if (srec != null) {
            SQLiteDatabase sqlDB = null;
            Cursor cur = null;
            String sqlDBPath = path + srec.getDBName();
            try {
                File dbFile = new File(sqlDBPath);
                if (dbFile.exists()) {
                    sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                    SQLiteDatabase.OPEN_READONLY);
                    cur = sqlDB.query("pt", new String[]{"*"}, "name=?",
                    new String[]{String.valueOf(name)}, null, null, null);
                    cur.moveToFirst();
                    if (cur.getCount() > 0)
                        retval = cur.getString(cur.getColumnIndexOrThrow("value"));
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                Log.e("jjj", "ContentCategory.getProperty() " + e.toString() + " sqlDBPath: " + sqlDBPath);
            } catch (SQLiteException se) {
            } catch (IllegalStateException ex) {
        }
         finally {
                if (cur != null) cur.close();
                if (sqlDB != null) sqlDB.close();
            }
        }
        return retval;
    }

    /**
     * Returns the flag initSQL set; unlike most getters it has no load-failure branch, and a
     * non-sql category reruns initSQL on each call.
     */
    public boolean getIsExamsCat(Context context) {
        if (loadResult == LoadResult.not_loaded)
            initialize(context);

        return examsCat;
    }

    /**
     * The lazy load sets sqlDBPath, which loadExam opens.
     */
    public Exam getExam(Context context, int examId) {
        if (loadResult == LoadResult.not_loaded)
            initialize(context);

        return loadExam(examId);
    }

    /**
     * Builds an Exam from its ts row, adds its tq questions sorted by q_order, and sets randomize
     * from the tp row named randomize for that exam. Only a found exam is cached; a missing id or
     * a SQLite error returns null and is retried next call.
     */
    private Exam loadExam(int examId) {
        if (examCache.containsKey(examId))
            return examCache.get(examId);

        Exam retval = null;

        SQLiteDatabase sqlDB = null;
        Cursor cur = null;
        try {
            sqlDB = SQLiteDatabase.openDatabase(sqlDBPath, null,
                                                SQLiteDatabase.NO_LOCALIZED_COLLATORS |
                                                SQLiteDatabase.OPEN_READONLY);
            cur = sqlDB.query("ts", new String[]{"*"}, Exam.TSDBCol.id.name() + "=" + examId,
                              null, null, null, null);
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                retval = new Exam(cur, catCode, getVersion());
                // Each cursor is closed before the next query reuses the variable, leaving only
                // the last for the finally block.
                cur.close();
                cur = sqlDB.query("tq", new String[]{"*"},
                                  Question.TQDBCol.test_id.name() + "=" + examId,
                                  null, null, null,
                                  Question.TQDBCol.q_order.name());
                cur.moveToFirst();
                int rcd = cur.getCount();
                for (int i = 0; i < rcd; i++) {
                    // Question reads the cursor at its current row; moveToNext then advances
                    // through all rcd rows.
                    retval.addQuestion(new Question(cur, this));
                    cur.moveToNext();
                }
                cur.close();

                boolean randomize = false;
                cur = sqlDB.query("tp", new String[]{"*"},
                                  "test_id=" + examId + " and name=\'randomize\'",
                                  null, null, null, null);
                cur.moveToFirst();
                if (cur.getCount() > 0)
                    randomize = cur.getString(cur.getColumnIndexOrThrow("value")).equals("true");
                cur.close();

                retval.setRandomize(randomize);

                examCache.put(examId, retval);
            }
        } catch (SQLiteException e) {
            Log.e("jjj", "ContentCategory loadExam(): " + e.toString());
        }
        finally {
            if (cur != null) cur.close();
            if (sqlDB != null) sqlDB.close();
        }

        return retval;
    }

    /**
     * Prefixes z_, keeps at most the first 24 characters of the title, then appends an underscore
     * and the database name; title "Cardiology" and name "main" give "z_Cardiology_main".
     */
    public static String getDBNAME(String catTitle, String databaseName) {
        String DBNAME = null;
        if (catTitle.length() > 24) DBNAME = "z_" + catTitle.substring(0, 24);
        else DBNAME = "z_" + catTitle;
        DBNAME += "_";
        DBNAME += databaseName;
        return DBNAME;
    }

    public String toString() {
        return super.toString() + "(" + catCode + ")";
    }

    public ContentCategory(String catTitle, int creatorVersion, int cCatCode, int id) {
        super(catTitle, creatorVersion, id);
        catCode = cCatCode;
    }

    /**
     * No file descriptors are written, so no content-description flag is set.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the parent's fields first, then catCode, matching the order writeToParcel writes them.
     */
    public ContentCategory(Parcel in) {
        super(in);
        catCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(catCode);
    }

    public static final Parcelable.Creator<ContentCategory> CREATOR =
                    new Parcelable.Creator<ContentCategory>() {
                            public ContentCategory createFromParcel(Parcel in) {
                                    return new ContentCategory(in);
                            }

                            public ContentCategory[] newArray(int size) {
                                    return new ContentCategory[size];
                            }
                    };

    /**
     * Creates four styles, one per level index 0 to 3, each colored for its level, replacing any
     * earlier entries under those keys.
     */
    public void initSectionsIndexLevelStyles()
    {
        for (int levelIndex = 0; levelIndex < 4; levelIndex++) {
            SectionLevelStyle sectionLevel = new SectionLevelStyle();
            sectionLevel.setBackgroundColorForLevel(levelIndex);
            sectionLevel.setFontColorForLevel(levelIndex);
            sectionLevelStyleMap.put(levelIndex,  sectionLevel);
        }
    }

    /**
     * True only when the fts property is "true" in any letter case; a failed load or a missing
     * property gives false.
     */
    public boolean getIsFTSCategory(Context context)
    {
        String val = getProperty(context, "fts");
        Log.i("fts", "FTSL: " + val);
        if ((val != null) && val.equalsIgnoreCase("true"))
            return true;
        else
             return false;
    }

    public boolean getIsClickable()
    {
        return true;
    }

}
