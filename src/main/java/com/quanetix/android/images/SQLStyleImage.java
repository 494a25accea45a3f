/*
 * Turns a named image into a file in the app's temp images folder so it can be referenced by a
 * file Uri. One constructor pulls the blob from the dt table of the category's SQLite database and
 * reuses a file that is already on disk. The other writes bytes supplied by the caller. Both name
 * the file madcatId-name, set fileName and fileUri, and put a .nomedia marker in the folder.
 */
package com.quanetix.android.images;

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

public class SQLStyleImage extends ContentImage {

	/**
	 * madcatId must parse as an int, or NumberFormatException escapes. If the category has no
	 * SQLiteRec, fileName, imageFile and fileUri stay unset.
	 */
	public SQLStyleImage(Context ctxt, String madcatId, String name) {
		int catId = Integer.parseInt(madcatId);
		String dataDir = UBActivity.getDataDir(ctxt);
		SQLiteRec sqlRec = CategoriesDB.getCategoriesDB(ctxt).getSQLiteRec(catId);
		if(sqlRec==null)
			return;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			fileName = madcatId + "-" + name;
			File tempDir = new File(UBActivity.getDataTempDir(ctxt));
			imageFile = new File(tempDir, "images/" + fileName);
			String strLoc;
			fileUri = Uri.fromFile(imageFile);
			// An existing file counts as a cache hit, so the database is never opened.
			if (imageFile.exists())
				return;
			strLoc = dataDir + sqlRec.getDBName();
			db = SQLiteDatabase.openDatabase(strLoc, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			byte[] data = null;
			if(db==null)
				return;
			// Only the blob's length is fetched first, so a large blob is never loaded as a single
			// cursor value.
			c =  db.query("dt", new String[] {"length(data)"}, "name=?", new String[] {name}, null, null, null);
			c.moveToFirst();
			int cnt = c.getCount();
			int length = 0;
			// A missing row leaves length at 0; the whole-row query below then finds nothing, and
			// no file is written.
			if(cnt>0)
				length = c.getInt(0);
			// large blobs are read in chunks of at most 1000000 bytes
			if(length>1000000) {
				int offset = 0;
				data = new byte[length];
		      // SQLite substr is 1-based, so start begins at 1. For a 2500000-byte blob, the reads
		      // at 1 and 1000001 take 1000000 bytes each, and at 2000001 the open-ended substr
		      // takes the last 500000.
		      for ( int start = 1; start <= length; start += 1000000 ) {
		        c.close();
		        if ( (start + 1000000) > length ) {
		          c =  db.query("dt", new String[] {"substr(data, " + start + ")"}, "name=?", new String[] {name}, null, null, null);
		        }
		        else {
		        	c =  db.query("dt", new String[] {"substr(data, " + start + ", 1000000)"}, "name=?", new String[] {name}, null, null, null);
		        }
		        c.moveToFirst();
		        byte[] bc = c.getBlob(0);
		        System.arraycopy(bc, 0, data, offset, bc.length);
		        offset += bc.length;
		        // Moves start back by any shortfall, so the next read resumes right after the
		        // bytes actually received. In the example, the last 500000-byte chunk sets start
		        // to 1500001, and the loop step makes it 2500001, which ends the loop.
		        start -= (1000000 - bc.length);
		      }
			}
			else {
				c.close();
				c =  db.query("dt", new String[] {"*"}, "name=?", new String[] {name}, null, null, null);
				c.moveToFirst();
				if(c.getCount()>0)
					data = c.getBlob(c.getColumnIndexOrThrow("data"));
			}
			if(data!=null) {
				File destDir = new File(tempDir, "images/");
				destDir.mkdirs();
				// The .nomedia marker keeps Android media scanners from indexing the cached
				// images.
				new File(destDir, ".nomedia").createNewFile();
				FileOutputStream fos = null;
				fos = new FileOutputStream(imageFile);
				try {
					fos.write(data);
					fos.flush();
				} finally {
					fos.close();
				}
			}
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
			// a partial file would be reused by the exists check above
			imageFile.delete();
		}
		catch(IllegalStateException e) {
			e.printStackTrace();
		}
		finally {
			if(c!=null)
				c.close();
			if(db!=null)
				db.close();
		}
	}

	/**
	 * Overwrites any existing file of the same name; with a null image, only the name and Uri are
	 * set.
	 */
	public SQLStyleImage(Context ctxt, String madcatId, String name, byte[] image) {
		fileName = madcatId + "-" + name;
		File tempDir = new File(UBActivity.getDataTempDir(ctxt));
		File imageFile = new File(tempDir, "images/" + fileName);
		fileUri = Uri.fromFile(imageFile);
		if(image!=null) {
			File destDir = new File(tempDir, "images/");
			destDir.mkdirs();
			FileOutputStream fos = null;
			try {
				new File(destDir, ".nomedia").createNewFile();
				fos = new FileOutputStream(imageFile);
				fos.write(image);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a partly written file, which the other constructor would otherwise treat
				// as already cached.
				imageFile.delete();
			} finally {
				if (fos!=null)
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}
}
