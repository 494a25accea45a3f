package com.quanetix.android.js;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * JS files can be stored in the SQLite database as blobs.  This class writes those files out to disk.
 */
public class SQLStyleJS {

    /**
     * Relative to the app's files dir; getFilePath and the write path both append the file name
     * directly after it, so the trailing slash is required.
     */
    private static final String JS_DIR_NAME = "js/";

    private String fileName;
    private File filesDir;

    /**
     * @param context A context.
     * @param categoryId The id of the category being viewed.
     * @param fileName The filename (found in the dt table).
     */
    public SQLStyleJS(Context context, String categoryId, String fileName) {

        SQLiteDatabase db = null;
        Cursor c = null;
        // Throws NumberFormatException on a non-numeric id, before any state is set.
        int cat = Integer.parseInt(categoryId);
        String dataDir = UBActivity.getDataDir(context);
        PropsLoader.getCreatorId(context);
        CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
        SQLiteRec catRec = catDB.getSQLiteRec(cat);
        filesDir = context.getFilesDir();
        // With no category record fileName stays null, so getFilePath names a js/null file that
        // is never written.
        if (catRec == null) {
            return;
        }

        // The category id prefix keeps files with the same dt name from different categories
        // apart, e.g. "12-main.js".
        this.fileName = categoryId + "-" + fileName;
        File jsFile = new File(filesDir, JS_DIR_NAME + this.fileName);
        // An existing file is reused as is; a changed blob is only picked up after deleteJSDir
        // clears the directory.
        if (jsFile.exists()) {
            // Already written out.
            return;
        }

        try {
            String dbName = dataDir + catRec.getDBName();
            File f = new File(dbName);
            if (f.exists()) {
                db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            if (db == null) {
                // No local database, nothing to write out.
                return;
            }

            // Pull the js file out of the db and save it.
            c = db.query("dt", new String[] { "*" }, "name=?", new String[] { fileName }, null, null, null);

            // On an empty result moveToFirst fails, but the count check below keeps the row from
            // being read.
            c.moveToFirst();
            if (c.getCount() > 0) {
                int columnIndex = c.getColumnIndexOrThrow("data");
                byte[] blob = c.getBlob(columnIndex);

                // The parent directory must exist before the stream opens, or FileOutputStream
                // throws FileNotFoundException.
                new File(filesDir, JS_DIR_NAME).mkdirs();
                // If write throws, the stream is closed and the partial file deleted below, so
                // the exists check above never treats it as written.
                FileOutputStream outputStream = new FileOutputStream(jsFile);
                try {
                    outputStream.write(blob);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            }

        } catch (SQLiteException e) {
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
            jsFile.delete();

        } catch (IllegalStateException e) {
            e.printStackTrace();

        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * return the absolute path to the file
     */
    public String getFilePath() {
        return (filesDir.getPath() + "/" + JS_DIR_NAME + fileName);
    }

    /**
     * Splits a js url into its colon-separated parts.
     *
     * @param url A url of the form prefix:categoryId:fileName.
     * @return array of the url's parts.
     */
    public static String[] processJSUrl(String url) {
        // A file name that itself contains a colon is split into extra tokens.
        String[] tokens = url.split(":");
        return tokens;
    }

    /**
     * Deletes the directory of written-out js files.
     */
    public static void deleteJSDir(Context context) {
        File filesDir = context.getFilesDir();
        File jsDir = new File(filesDir, JS_DIR_NAME);
        UBActivity.deleteDir(jsDir);
    }
}
