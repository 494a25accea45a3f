package com.quanetix.android.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteDatabaseFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

/**
 * Each test opens a fresh categories.db with three categories of statuses 2, 1 and 0.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesDBTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String dataDir;

    @Before
    public void setUp() {
        dataDir = UBActivity.getDataDir(context);
        new File(dataDir).mkdirs();
        // The file is written before CategoriesDB first opens it. Tables come from createTables,
        // so the schema is the one the app reads.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dataDir + CategoriesDB.DB_NAME), null);
        CategoriesDB.createTables(db);
        addCat(db, "Skills", 3, 1001, 2);
        addCat(db, "Drugs", 7, 1002, 1);
        addCat(db, "Labs", 1, 1003, 0);
        db.close();
    }

    /**
     * Identifier is "catcode^version", e.g. "1001^3"; current_version is always -1 and the status
     * is given.
     */
    private static void addCat(SQLiteDatabase db, String name, int version, int catCode, int status) {
        db.execSQL("INSERT INTO cats (name, version, catcode, metaid, cattype) VALUES (?,?,?,1,0)",
                new Object[]{name, version, catCode});
        db.execSQL("INSERT INTO cat_info (catcode, identifier, live_version, current_version, live_name, current_name, status) VALUES (?,?,?,-1,?,?,?)",
                new Object[]{catCode, catCode + "^" + version, version, name, name, status});
    }

    @After
    public void tearDown() {
        // Drops the singleton, so the next test opens its own file instead of this one's.
        CategoriesDB.resetInstance();
    }

    @Test
    public void readsCategoriesAndDownloadStatuses() {
        CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
        assertEquals(3, cdb.getNumCats());
        assertEquals(1002, cdb.getCatCode("Drugs"));
        assertEquals(-1, cdb.getCatCode("Nothing"));
        // Codes are comma-joined, here in ascending order, with no trailing comma.
        assertEquals("1001,1002,1003", cdb.getAllCatCodes(null));

        HashMap<Integer, Boolean> clickable = new HashMap<Integer, Boolean>();
        HashMap<Integer, Integer> statuses = cdb.getCatDownloadStatuses(clickable);
        assertEquals(Integer.valueOf(2), statuses.get(1001));
        assertEquals(Integer.valueOf(1), statuses.get(1002));
        assertEquals(Integer.valueOf(0), statuses.get(1003));
        // only the categories that are not in place are marked unclickable
        assertNull(clickable.get(1001));
        assertEquals(Boolean.FALSE, clickable.get(1002));
        assertEquals(Boolean.FALSE, clickable.get(1003));
        assertFalse(cdb.areAllCatsDownloaded());
    }

    @Test
    public void moveFromLoadingDirPutsTheFileInPlaceAndFinishesTheDownload() throws Exception {
        CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
        // With nothing in the loading dir there is nothing to move, and false is returned.
        assertFalse(cdb.moveFromLoadingDir(context, "1002"));

        File loading = new File(UBActivity.getLoadingDir(dataDir) + "1002.db");
        loading.getParentFile().mkdirs();
        assertTrue(loading.createNewFile());
        // Version info for 1002 goes into the control DB, as a download records it, before the
        // move.
        new SQLiteDatabaseFile(dataDir, SQLiteDB.CONTROL_DB_NAME).addVersionInfo("7", "7", "c", "1002", "2026-01-01", "10");
        // A file that is only in the loading dir does not count as present.
        assertFalse(CategoriesDB.getCatSQLiteDBExists(context, 1002));

        assertTrue(cdb.moveFromLoadingDir(context, "1002"));
        assertFalse(loading.exists());
        assertTrue(CategoriesDB.getCatSQLiteDBExists(context, 1002));
        assertEquals("1002.db", cdb.getSQLiteRec(1002).getDBName());
        assertNull(cdb.getSQLiteRec(1003));
        assertEquals(Integer.valueOf(2), cdb.getCatDownloadStatuses(new HashMap<Integer, Boolean>()).get(1002));

        // 1001 and 1002 are at 2 now, so setting 1003 to 2 leaves every category downloaded.
        cdb.updateCatInfoStatus("1003", 2);
        assertTrue(cdb.areAllCatsDownloaded());
    }
}
