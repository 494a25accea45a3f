package com.quanetix.android.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.quanetix.android.UBActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResourceDBTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Drops the shared instance so the next test opens the database anew.
        ResourceDB.resetInstance();
    }

    @Test
    public void looksUpResourcesByTypeIdAndExtra() {
        ResourceDB rdb = ResourceDB.getResourceDB(context);
        // Before the database file exists, a lookup gives null instead of failing.
        assertNull(rdb.getResourceByType(context, "SRT"));

        File dir = new File(UBActivity.getDataDir(context));
        dir.mkdirs();
        // The file is written under ResourceDB's own name in the data dir after rdb was obtained;
        // the same rdb must then see these rows.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, ResourceDB.DB_NAME), null);
        db.execSQL("CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT, extra TEXT, blob BLOB)");
        db.execSQL("INSERT INTO resources VALUES (5, 'ICL', 'web', X'0102')");
        db.execSQL("INSERT INTO resources VALUES (3, 'ICL', 'news', NULL)");
        db.execSQL("INSERT INTO resources VALUES (9, 'SRT', 'Skills^Drugs', NULL)");
        db.close();

        assertEquals("Skills^Drugs", rdb.getResourceByType(context, "SRT").getExtra());
        // Of the two ICL rows, id 3 comes back, though id 5 was inserted first.
        assertEquals(3, rdb.getResourceByType(context, "ICL").getId());
        assertArrayEquals(new byte[]{1, 2}, rdb.getResourceByID(context, 5).getBlob());
        assertNull(rdb.getResourceByID(context, 4));

        ArrayList<Integer> ids = new ArrayList<Integer>();
        rdb.getResIdsByTypeExtra("ICL", null, ids);
        // A null extra matches every extra, and the ids come back as 3, 5, not in insertion order.
        assertEquals(Arrays.asList(3, 5), ids);
        ids.clear();
        rdb.getResIdsByTypeExtra("ICL", "web", ids);
        assertEquals(Arrays.asList(5), ids);

        ArrayList<ResourceRec> recs = new ArrayList<ResourceRec>();
        rdb.getResourcesByType(context, "ICL", recs, false);
        assertEquals(2, recs.size());
        assertNull(recs.get(1).getBlob());
        // The list model counts every row of any type: three here.
        assertEquals(3, rdb.getResourcesListModel(context).getCount());
    }
}
