/*
 * Extracts a named video blob from a category's SQLite database into a temp file and records its
 * name and file URI in the inherited fields. The numeric category id selects the database through
 * CategoriesDB. The row named videoName in table dt is written to videos/<catId>-<name> under the
 * temp directory, and the step is skipped when that file already exists. SQLite, I/O and state
 * errors are printed and swallowed, and the cursor and database are closed in the finally block.
 */
package com.quanetix.android.videos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SQLStyleVideo extends ContentVideo {

	public SQLStyleVideo(Context context, String catIdStr, String videoName) {
		SQLiteDatabase sqldb = null;
		Cursor videoRecCursor = null;
	
		try {
			int catId = Integer.parseInt(catIdStr);
			SQLiteRec sqlRec = CategoriesDB.getCategoriesDB(context).getSQLiteRec(catId);
			if (sqlRec != null) {
				// fileName and fileUri are set as soon as the category record exists, before any
				// extraction.
				fileName = (catIdStr + "-" + videoName);  
				File tempPath = new File(UBActivity.getDataTempDir(context));
				File tempVideoFile = new File(tempPath, "videos/" + fileName);
				fileUri = Uri.fromFile(tempVideoFile);
				if (!tempVideoFile.exists()) {  // no sense loading a file that's already on disk
					sqldb = SQLiteDatabase.openDatabase(UBActivity.getDataDir(context) + sqlRec.getDBName(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
					int dataLen = 0;
					byte[] blob = null;
					if (sqldb !=  null) {
						// Only the blob's length is queried first, so its size can choose the read
						// strategy without loading the data.
						videoRecCursor = sqldb.query("dt", new String[] {"length(data)"}, "name=?", new String[] {videoName}, null, null, null);
						videoRecCursor.moveToFirst();
						if (videoRecCursor.getCount() > 0) {
							dataLen = videoRecCursor.getInt(0);
						}
				
						// large blobs are read in blocks
						if (dataLen > 1000000) {
							// SQLite substr is 1-based, so blockStart starts at 1. For example,
							// 2,500,000 bytes are read as 1–1,000,000, then 1,000,001–2,000,000,
							// then the tail from 2,000,001 with no length. Each step advances by
							// the bytes actually returned, and the loop ends once blockStart
							// passes dataLen.
							int blockStart = 1;
							int blockLen = 1000000;
							blob = new byte[dataLen];
							int outputPos = 0;
							while (blockStart <= dataLen) {
								// Each block opens a new cursor, so the previous one is closed
								// first.
								videoRecCursor.close();
								if (blockStart + blockLen > dataLen) {
									videoRecCursor = sqldb.query("dt", new String[] {"substr(data, " + blockStart + ")"}, "name=?", new String[] {videoName}, null, null, null);
								} else {
									videoRecCursor = sqldb.query("dt", new String[] {"substr(data, " + blockStart + ", " + blockLen + ")"}, "name=?", new String[] {videoName}, null, null, null);  // second parameter is number of bytes to return
								}
								videoRecCursor.moveToFirst();
								byte[] blobpart = videoRecCursor.getBlob(0);
								System.arraycopy(blobpart, 0, blob, outputPos, blobpart.length);
								outputPos += blobpart.length;
								blockStart += blobpart.length; 
							}
						} else {
							// Blobs of up to 1,000,000 bytes are read whole in one query. When no
							// row matched, dataLen stays 0 and blob stays null.
							videoRecCursor.close();
							videoRecCursor = sqldb.query("dt", new String[] {"*"}, "name=?", new String[] {videoName}, null, null, null);
							videoRecCursor.moveToFirst();
							if (videoRecCursor.getCount() > 0) {
								blob = videoRecCursor.getBlob(videoRecCursor.getColumnIndexOrThrow("data"));
							}
				 
						}
						// videos/ is created before writing, and nothing is written when no row
						// matched.
						if (blob != null) {
							File tmpPath = new File(tempPath, "videos/");
							tmpPath.mkdirs();
							FileOutputStream fos = new FileOutputStream(tempVideoFile);
							try {
								fos.write(blob);
								fos.flush();
							} catch (IOException ioe) {
								// a partial file would be reused by the exists check above
								tempVideoFile.delete();
								throw ioe;
							} finally {
								fos.close();
							}
						}
					}
				}
			}

		} catch (SQLiteException sqle) {
			sqle.printStackTrace();
		
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		} finally {
			if (videoRecCursor != null) {
				videoRecCursor.close();
			}
			if (sqldb != null) {
				sqldb.close();
			} 
		}
	} // constructor

	private void checkBlob() {
	}
}
