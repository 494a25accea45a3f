package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.resource.ResourceDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest extends StubbedServices {

    @Test
    public void syncWritesTheAccountsCategoriesAndItsResources() throws Exception {
        // The what=2 reply carries the SyncResult ordinal in arg1.
        assertEquals(SyncService.SyncResult.success.ordinal(), sync("KEY-TWO").arg1);

        CategoriesDB cdb = CategoriesDB.getCategoriesDB(app);
        // Category codes come back comma-joined in the order asserted.
        assertEquals("1001,1002", cdb.getAllCatCodes(Category.CatType.index));
        // the flashcards database (version 0, metaid 0) is kept out of the list
        assertEquals("1003", cdb.getAllCatCodes(Category.CatType.journals));
        assertEquals(1002, cdb.getCatCode("Drugs"));
        // both are left for UpdateService to download
        HashMap<Integer, Integer> statuses = cdb.getCatDownloadStatuses(new HashMap<Integer, Boolean>());
        // 0 means not yet downloaded. After UpdateService has put the file in place it reads 2.
        assertEquals(Integer.valueOf(0), statuses.get(1001));
        assertEquals(Integer.valueOf(0), statuses.get(1002));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(dataDir + ResourceDB.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        // Only checks that the table exists with these columns; rawQuery throws if any is missing.
        db.rawQuery("SELECT id, type, extra, blob FROM " + ResourceDB.TABLE_NAME, null).close();
        db.close();
    }

    @Test
    public void aRefusedKeyLeavesTheDataAlone() throws Exception {
        assertEquals(SyncService.SyncResult.profile_failure.ordinal(), sync("KEY-UNKNOWN").arg1);
        // A refused profile must create neither database file.
        assertFalse(new File(dataDir + CategoriesDB.DB_NAME).exists());
        assertFalse(new File(dataDir + ResourceDB.DB_NAME).exists());
    }

    @Test
    public void aCategoryTheProfileNoLongerListsIsRemovedAndTheOthersKept() throws Exception {
        sync("KEY-TWO");
        // Downloads 1001 and 1002 under KEY-TWO. KEY-ONE's profile lists only 1001.
        update();
        assertTrue(new File(dataDir + "1002.db").exists());

        assertEquals(SyncService.SyncResult.success.ordinal(), sync("KEY-ONE").arg1);
        CategoriesDB cdb = CategoriesDB.getCategoriesDB(app);
        assertEquals("1001", cdb.getAllCatCodes(null));
        // The dropped category's database file is deleted with its entry.
        assertFalse(new File(dataDir + "1002.db").exists());
        // same version, file in place: not downloaded again
        assertEquals(Integer.valueOf(2), cdb.getCatDownloadStatuses(new HashMap<Integer, Boolean>()).get(1001));
    }
}
