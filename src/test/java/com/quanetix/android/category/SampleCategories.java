package com.quanetix.android.category;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteDatabaseFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test helper: puts the sample categories of stubs/data (1001 Skills, 1002 Drugs) and
 * resources.db in the data dir as a finished download leaves them.
 */
public class SampleCategories {

    /**
     * Writes resources.db, then categories.db with 1001 and 1002 at status 2. Each also gets its
     * own .db file and control DB entry.
     */
    public static void install(Context context) throws IOException {
        String dataDir = UBActivity.getDataDir(context);
        new File(dataDir).mkdirs();
        // The .sql paths are relative to the working directory, the project root under mvn.
        build(dataDir + ResourceDB.DB_NAME, "stubs/data/resources.sql");
        SQLiteDatabase cats = SQLiteDatabase.openOrCreateDatabase(new File(dataDir + CategoriesDB.DB_NAME), null);
        CategoriesDB.createTables(cats);
        add(cats, dataDir, 1001, "Skills");
        add(cats, dataDir, 1002, "Drugs");
        cats.close();
    }

    /**
     * Files stay on disk; only the cached instances and images are dropped, so the next install is
     * read anew.
     */
    public static void reset() {
        CategoriesDB.resetInstance();
        ResourceDB.resetInstance();
        ResourceBundle.clearImageCache();
    }

    /**
     * Version 1 and status 2 for each, identifier "catcode^1", e.g. "1001^1".
     */
    private static void add(SQLiteDatabase cats, String dataDir, int catCode, String name) throws IOException {
        build(dataDir + catCode + ".db", "stubs/data/categories/" + catCode + ".sql");
        cats.execSQL("INSERT INTO cats (name, version, catcode, metaid, cattype) VALUES (?,1,?,1,0)", new Object[]{name, catCode});
        cats.execSQL("INSERT INTO cat_info (catcode, identifier, live_version, current_version, live_name, current_name, status)"
                + " VALUES (?,?,1,1,?,?,2)", new Object[]{catCode, catCode + "^1", name, name});
        new SQLiteDatabaseFile(dataDir, SQLiteDB.CONTROL_DB_NAME).addVersionInfo("" + catCode, "1", "c", "" + catCode, "2026-01-01", "1");
    }

    // runs the file's statements, one a line, comment lines left out
    private static void build(String dbPath, String sqlFile) throws IOException {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dbPath), null);
        // A statement spread over several lines would fail. Only lines beginning with "--" are
        // skipped, so an indented comment line is executed.
        for (String line : new String(Files.readAllBytes(Paths.get(sqlFile)), StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().length() > 0 && !line.startsWith("--"))
                db.execSQL(line);
        }
        // Closed, so the app opens the finished file itself.
        db.close();
    }
}
