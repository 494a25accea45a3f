package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.sync.DeletedDB;
import com.quanetix.android.sync.SyncNotes;

/**
 * NotesDeletedDB.java
 *
 * DB wrapper that handles the recently deleted notes
 */
public class NotesDeletedDB extends DeletedDB{
	private static final String TABLE_NAME = "UNNOTE_TABLE";
	private static final String DBNAME = "notes.db";
	protected Context context;
	
	private static NotesDeletedDB instance;

	/**
	 * Constructor
	 * @param context
	 */
	private NotesDeletedDB(Context context) {
		super(context);
		this.context = context;
	}
	
	public static NotesDeletedDB getNotesDeletedDB(Context context){
		// Singleton: the context from the first call is kept for every later caller.
		if (instance==null){
			instance = new NotesDeletedDB(context);
		}
		return instance;
	}
	public void addNote(Note note){
		if (note==null){
			return;
		}

		// The ID is built with the current UTC date, not the note's own date.
		String uniqueId = note.getID(true);
		
		// Open the db
		SQLiteDatabase db = openOrCreateDB();

		if (db==null){
			return;
		}
		long time = System.currentTimeMillis();
		
		// Create the values for the deleted notes table
		ContentValues values = new ContentValues();
	    values.put("id", uniqueId); 
	    values.put("time", time);
	    
	    // Insert into the deleted notes table
	    db.insert(getTableName(), null, values);
	    
	    // The DB is closed before the sync starts.
	    db.close();


		
		// sync with the server
		SyncNotes.getSyncNotes(context).sync(false, null);
	}
	
	/**
	 * Return the DB name of the notes deleted db
	 */
	@Override
	public String getDBName() {
		return DBNAME;
	}

	/**
	 * Return the table name of the notes deleted db
	 * @return
	 */
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


}
