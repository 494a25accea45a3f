package com.quanetix.android.itemizedcontent;

import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.resource.ResourceDB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

// Builds resources.db and the flashcards database 1003.db in the data dir from the SQL in stubs/data.
public class GraspSampleData {
    public static GraspCategory install(UBActivity activity) throws IOException {
        File dir = new File(UBActivity.getDataDir(activity));
        // openOrCreateDatabase does not make parent directories, and the data dir may not exist
        // yet.
        dir.mkdirs();
        run(new File(dir, ResourceDB.DB_NAME), "stubs/data/resources.sql");
        run(new File(dir, "1003.db"), "stubs/data/categories/1003.sql");
        // Reset after writing, so getResourceDB reads the new resources.db instead of a cached
        // instance.
        ResourceDB.resetInstance();
        return new GraspCategory(activity, ResourceDB.getResourceDB(activity).getResourceByType(activity, GraspCategory.RESOURCE_TYPE));
    }

    private static void run(File dbFile, String sqlFile) throws IOException {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // A statement ends only at ";" followed by a line break, so a semicolon inside a line
        // stays in its statement. Blank pieces, such as the one after the last statement, are
        // skipped.
        for (String sql : new String(Files.readAllBytes(Paths.get(sqlFile)), StandardCharsets.UTF_8).split(";\n"))
            if (!sql.trim().isEmpty())
                db.execSQL(sql);
        db.close();
    }
}
