/*
 * Keeps version rows (id, version, type, extra, date, size) in a "versions" table of a SQLite file
 * whose path is datadir followed directly by filename, so datadir needs its own trailing
 * separator. The constructor reads every row into a list once. addVersionInfo and
 * removeVersionInfo write only to the file and leave the list as it was, so getRecords and
 * getCount show the state at construction. Each method opens the file through init and closes it
 * again.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class SQLiteDatabaseFile {
	
	
	private ArrayList<SQLiteRec> records;
	private String filename = "";
	
	public SQLiteDatabaseFile (String datadir, String filename) {
		this.filename = datadir + filename;
		records = new ArrayList<SQLiteRec>();
		buildArrayList();
	}
	
	
	/**
	 * Reads the id as a string and falls back to the integer value if that fails or gives null;
	 * any other error is logged and null is returned.
	 */
	public static SQLiteRec getDBCursorEntry(Cursor cur) {
		String id = null;
		try {
			id = cur.getString(0);
		} catch (Exception e) {
		}
		try{
			if (id == null) id = "" + cur.getInt(0);
			
			return new SQLiteRec(id,cur.getString(1),cur.getString(2),cur.getString(3),cur.getString(4),cur.getInt(5));
		} catch (Exception e) {
			Log.e("ub","getDBCursorEntry: " + e);
		}
		return null;
	}
	
	
	public void buildArrayList() {
		Cursor cursor;
			SQLiteDatabase db = init ();
			if (db == null) {
				return;
			}
			
			try {
				
				// This column order matches the indexes 0 to 5 that getDBCursorEntry reads.
				String[] tab = { "id", "version", "type", "extra", "date", "size"};
				cursor =db.query ("versions", tab, null, null, null, null, null);
				
			} catch(Exception e) {
				// A failed query closes the database and leaves the records list empty.
				Log.e("ub","getDBCursor error: " + e.toString());
				db.close();
				return;
			}
			
			if (cursor != null) {
				while(cursor.moveToNext()) {

					// The result is added as returned, so a row that cannot be read becomes a null
					// entry.
					records.add(getDBCursorEntry(cursor));

				}
				cursor.close();
			}
			db.close();
		
	}

	private SQLiteDatabase init () {
		SQLiteDatabase db = null;
		File fullPathFile = new File(filename);
		String fullPath = fullPathFile.getPath();

		try {
			
			// If opening throws, null is returned; if only the CREATE statement fails, the open
			// handle is still returned.
			db = SQLiteDatabase.openDatabase (fullPath, null, SQLiteDatabase.CREATE_IF_NECESSARY );
			
			String create = "CREATE TABLE IF NOT EXISTS versions" +
							" ( "+
			" id String(100) , "+
			"version String(100), "+
			"type varchar(100), "+
			  "extra varchar(255), "+
			  "date timestamp, "+
			  "size int, PRIMARY KEY (id, type)"+
			");";
			
			db.execSQL(create);
			
		} catch (Exception e) {
			Log.e("ub","init: " + e.toString());
		}
		return db;

	}
	
	public void addVersionInfo(String id, String version, String type, String extra, String date, String size) {

		SQLiteDatabase db = init();
		if (db == null)
			return;
		
		ContentValues values = new ContentValues();
		values.put("id", 		id);
		values.put("version",	version);
		values.put("type",		type);
		values.put("extra",		extra);
		values.put("date",		date);
		// size must be a decimal string, or Integer.valueOf throws NumberFormatException, which is not
		// caught.
		values.put("size", Integer.valueOf(size) );
		
		db.insert("versions", null, values );
		
		
		db.close();
		return;
	}
	
	public void addVersionInfo(SQLiteRec rec) {

		SQLiteDatabase db = init();
		if (db == null)
			return;
		
		ContentValues values = new ContentValues();
		values.put("id", 		rec.getID());
		values.put("version",	rec.getVersion());
		values.put("type",		rec.getType());
		values.put("extra",		rec.getExtra());
		values.put("date",		rec.getDate());
		// The int size from the record is stored, and no string is parsed here as in the other
		// overload.
		values.put("size", rec.getSize() );
		
		db.insert("versions", null, values );
		
		db.close();
		return;
	}
	
	public void removeVersionInfo(SQLiteRec rec) {

		SQLiteDatabase db = init();
		if (db == null)
			return;
			
		try {
			// Matches on the primary-key pair alone, so the row goes whatever its version.
			db.delete("versions","id=? and type=?", new String[] {String.valueOf(rec.getID()), String.valueOf(rec.getType())});
		} catch (SQLiteException e) {
			Log.e("ub", "problem: " + e);
		}
		
		db.close();
		return;
	}
	
	public int getCount() {
		return records.size();
	}	
	
	/**
	 * Returns the list this object holds, so changes made by callers show up in later calls.
	 */
	public ArrayList<SQLiteRec> getRecords() {
		return records;
	}
}
