/*
 * Stores command records in a private SQLite table and later sends them all to a server in a
 * single URL. storeEntryInDB adds one row per KeepRec. send opens the same database, has
 * makeSendURL join every stored row into one query string, requests it through PalmHelper.readUrl,
 * and empties the table only on an accepted reply. Each public call opens its own database handle
 * and closes it before returning.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.utility.PalmHelper;

public class KeepDB {


	
	//database table information
	private static final String TABLE_NAME = "KEEP_TABLE";
	private static final String DBNAME = "keep.db";		

	private static final String CREATE_COLUMNS = "("+
		"command TEXT NOT NULL"
		+");";

	public void storeEntryInDB (Context context, Object recs, boolean upgrade) {

		// The cast requires recs to be a KeepRec; any other object throws ClassCastException
		// before the database is touched.
		KeepRec rec = (KeepRec) recs;

		ContentValues values = new ContentValues();

		values.put("command", rec.getRec());
		
		SQLiteDatabase db = openOrCreateDB (context );
		db.insert(TABLE_NAME, null, values);
		
		
		db.close();
	}

	private SQLiteDatabase openOrCreateDB(Context context){


		SQLiteDatabase db = null;
		try {
			// MODE_PRIVATE keeps the database file private to this app; an open failure is turned
			// into a null return.
			db = context.openOrCreateDatabase (KeepDB.DBNAME, ContextWrapper.MODE_PRIVATE, null);
		} catch (Exception e) {
			db = null;
		}

		if (db == null) return null;

		try {
			// IF NOT EXISTS makes this safe to run on every open; a failure is only logged and the
			// handle is still returned.
			String create = "CREATE TABLE IF NOT EXISTS "+
			TABLE_NAME+CREATE_COLUMNS;
			db.execSQL(create);
		} catch (Exception e) {
			Log.i("ub", e.toString());
		}

		return db;

	}

	private String makeSendURL( SQLiteDatabase db, String myServer,  String myUID, String id) {
		String url = null;
		if (db == null) return null;
		Cursor cursor = null;
		try {
			String[] columnsTable = {"command"};
			cursor = db.query(TABLE_NAME, columnsTable, null, null, null, null, null);
			int rowCount = cursor.getCount();
			// An empty table yields null, which send reads as nothing to send.
			if (rowCount <= 0) {
				cursor.close();
				return null;
			}
			url = myServer + "cogniq";
			url = url + "/update/keep?p=";
			url = url + myUID;
			url = url + "&count=";
			url = url + rowCount;
			url = url + "&id=";
			url = url + id;
			url = url + "&keep=";
			int rowIndex;
			cursor.moveToFirst();
			// Each row is followed by "|", so rows "a" and "b" give "&keep=a|b|"; count carries
			// the row total because each row already has "|" field separators of its own.
			for (rowIndex = 0; rowIndex < cursor.getCount(); rowIndex++) {
				
				url = url + cursor.getString(0);
				url = url + "|";
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			Log.i("ub", e.toString());
			if (cursor != null) cursor.close();
			return url;
		}
		return url;
	}
	
	public void send( ContextWrapper ctx, String server, String webID, String myUID) {
		// open or create the database
		SQLiteDatabase db = openOrCreateDB( ctx );
		// make the url to send data back to the server
		String url = makeSendURL(db, server, myUID, webID);
		// if nothing is returned, then there is nothing in the database
		if (url != null) {
			Log.i("ub","keep URL = " + url);
			String msg = PalmHelper.readUrl(null, url);
			// Rows are cleared only on a null, empty or "OK..." reply; any other reply leaves them
			// to be sent again on the next call.
			if ((msg == null) || (msg.compareToIgnoreCase("") == 0) || (msg.startsWith("OK"))) {
				db.delete(TABLE_NAME, null, null);
			}
		}
		db.close();
	}
}
