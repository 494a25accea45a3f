package com.quanetix.android.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.js.SQLStyleJS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SQLStyleImageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SampleCategories.reset();
    }

    @Test
    public void readsABlobOverAMillionBytesInChunks() throws Exception {
        SampleCategories.install(context);
        // 2,500,000 bytes, well past the million bytes the test is named for.
        byte[] blob = new byte[2500000];
        for (int i = 0; i < blob.length; i++)
            blob[i] = (byte) (i % 251);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(context) + "1001.db", null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("name", "big.png");
        values.put("data", blob);
        db.insert("dt", null, values);
        // Closed before the image is built, so the image reads the row through its own connection.
        db.close();

        SQLStyleImage image = new SQLStyleImage(context, "1001", "big.png");
        assertArrayEquals(blob, Files.readAllBytes(new File(image.getFullFileName(context)).toPath()));
    }

    @Test
    public void closesEveryCursorOfAChunkedRead() throws Exception {
        SampleCategories.install(context);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(context) + "1001.db", null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("name", "big.png");
        // Only the size matters here, so the contents are left as zeros.
        values.put("data", new byte[2500000]);
        db.insert("dt", null, values);
        db.close();

        // Cleared so that only cursors left open by the constructor below are counted.
        ShadowCloseGuard.reset();
        new SQLStyleImage(context, "1001", "big.png");
        assertEquals(0, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void aJsFileOfACategoryWithNoRecordHasAPathToNoFile() throws Exception {
        SampleCategories.install(context);
        String path = new SQLStyleJS(context, "999", "main.js").getFilePath();
        // A path is still returned, but nothing is written there.
        assertFalse(new File(path).exists());
    }
}
