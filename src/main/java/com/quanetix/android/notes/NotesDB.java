/*
 * Stores notes attached to records in an SQLite file, each keyed by type, category code, record
 * code, start location and length. Every public operation opens the file through openOrCreateDB,
 * which also creates the table, runs one statement or query, and closes the handle again. Rows are
 * turned back into Note objects by getDBCursorEntry. Local inserts (serverSync false) and
 * updateNote then start an upload through SyncNotes, while the server-side variants change rows
 * without one. getAllNotes keeps its last result in noteItems, and syncOrCreateAndSync recreates
 * the file when its schema lacks the screenName column before starting a full sync.
 */
package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;

/**
 * One shared object comes from getInstance, but the constructor is public, so other instances each
 * keep their own noteItems cache while working on the same database file.
 */
public class NotesDB {

	/**
	 * Each constant's name is used verbatim as a column name in every statement, so renaming one
	 * changes the SQL schema; isNotesDBUpToDate also searches the stored schema text for the
	 * screenName name.
	 */
	public enum Columns {
		id,type,catcode,code,startLocation,length,color,time,note,title,screenName;
	}

	private static final String DBNAME = "notes.db";
	private static final String TABLE_NAME = "NOTES_TABLE";
	private static final String MASTER_TABLE_NAME = "sqlite_master";
	
	private static final String TAG = "NotesDB";
	private Context context;
	/**
	 * Created on the first getInstance call; the Context given by that first caller is the one
	 * used for every later call on the shared object.
	 */
	private static NotesDB instance = null;
	/**
	 * Filled by getAllNotes and returned unchanged when it is called with getFromDB false; no
	 * write method here resets it, so callers needing current rows must pass true.
	 */
	private ArrayList<Note> noteItems = null;
	
	public NotesDB(Context context) {

		this.context = context;
	}

	public static NotesDB getInstance(Context context) {
		if (instance == null)
			instance = new NotesDB(context);
		
		return instance;
	}
	
	/**
	 * Returns null when the file cannot be opened, because the exception is swallowed, and every
	 * caller checks for that. The CREATE TABLE IF NOT EXISTS runs on each open, so the table is
	 * back even right after deleteDataBase. The caller owns the returned handle and must close it.
	 */
	private SQLiteDatabase openOrCreateDB() {

		SQLiteDatabase db = null;

		try {
			db = SQLiteDatabase.openDatabase(UBActivity
					.getAppPrivateDataDir(context)
					+ DBNAME, null, SQLiteDatabase.OPEN_READWRITE
					| SQLiteDatabase.CREATE_IF_NECESSARY
					| SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		} catch (Exception e) {

		}

		if (db != null) {
			try {
				// note, color, title and screenName are NOT NULL, so an insert whose Note yields
				// null for any of them is rejected by SQLite.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
						+ Columns.id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ Columns.type.name() + " TEXT,"
						+ Columns.catcode.name() + " INTEGER, "
						+ Columns.code.name() + " INTEGER, "
						+ Columns.startLocation.name() + " TEXT, "
						+ Columns.length.name() + " INTEGER, "
						+ Columns.note.name() + " TEXT NOT NULL, "
						+ Columns.color.name() + " TEXT NOT NULL, "
						+ Columns.time.name() + " LONG, "
						+ Columns.title.name() + " TEXT NOT NULL, "
						+ Columns.screenName.name() + " TEXT NOT NULL"
						+ ");");
			} catch (Exception e) {
				Log.i("ub",e.toString());
			}
		}

		return db;
	}

	/**
	 * Deletes the file openOrCreateDB opens, under getAppPrivateDataDir.
	 */
	public void deleteDataBase() {
		try {
			PropsLoader.getCreatorId(context);
			String dbName = UBActivity.getAppPrivateDataDir(context)+DBNAME;
			context.deleteDatabase(dbName);
		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
		}
	}

	public int addNote(Note note) {
		return addNote(note,false);
	}
	
	// Returns inserted note id
	public int addNote(Note note, boolean serverSync) {
		if (note == null)
			return -1;

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return -1;
		}
		
		ContentValues values = new ContentValues();
		
		if (serverSync)
		{
			values.put(Columns.time.name(), note.getTime());
		}
		else
		{
			values.put(Columns.time.name(), System.currentTimeMillis());	
		}
		
		values.put(Columns.type.name(), note.getType().name());
		values.put(Columns.catcode.name(), note.getCatcode());
		values.put(Columns.code.name(), note.getCode());
		values.put(Columns.startLocation.name(), note.getStartLocation());
		values.put(Columns.length.name(), note.getLength());
		values.put(Columns.color.name(), note.getColorInfo().getColorRGB());
		values.put(Columns.note.name(), note.getNote());
		values.put(Columns.title.name(), note.getTitle());
		values.put(Columns.screenName.name(), note.getScreenName());
		
		// The insert's returned row id is not used; the id is looked up afterwards by the key
		// fields.
		db.insert(getTableName(), null, values);

		db.close();
		
		// Numbers are passed as strings because selection arguments are strings; the INTEGER
		// column affinity lets "12" match a stored 12. A note of type MBN, catcode 12, code 345,
		// start "p3" and length 20 is searched with {"MBN","12","345","p3","20"}. If several rows
		// share these values, the last one the cursor returns wins.
		int noteId = getIDByValues(context, note.getType().name(), ""+note.getCatcode(), ""+note.getCode(), note.getStartLocation(), ""+note.getLength());
		
        note.setDBId(noteId);
        
        // Only inserts with serverSync false start an upload here; inserts with serverSync true
        // store the note silently.
        if (!serverSync)
        {
        	// sync notes with server
        	SyncNotes.getSyncNotes(context).sync(false, null);
        }

        // The skill is recorded only while AppSkillsManager reports it as not yet completed.
        if (!AppSkillsManager.isSkillCompleted(context, UBAppSkill.SkillType.notes.name()))
		{
        	AppSkillsManager.recordSkill(context, UBAppSkill.SkillType.notes.name());
		}
        
        return noteId;
    }
	
	/**
	 * Matches the row by getDBID, so the Note must carry the id set by addNote or read back by
	 * getDBCursorEntry. Only text, color and type change, and the time is reset to now; title and
	 * location stay as stored. The sync runs after the handle is closed.
	 */
	public void updateNote(Note note) {
		if (note == null)
			return;

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(Columns.note.name(), note.getNote());
		values.put(Columns.color.name(), note.getColorInfo().getColorRGB());
		values.put(Columns.type.name(), note.getType().name());
		values.put(Columns.time.name(), System.currentTimeMillis());
		db.update(getTableName(), values, Columns.id.name() + "=" + note.getDBID(), null);
		db.close();
		
		SyncNotes.getSyncNotes(context).sync(false, null); // sync notes with server
    }

	// updates the note matching type, catcode, code, start location and length, keeping the note's time
	public void updateServerNote(Note note) {
	    	
		if (note == null)
			return;
		
		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(Columns.note.name(), note.getNote());
		values.put(Columns.color.name(), note.getColorInfo().getColorRGB());
		values.put(Columns.time.name(), note.getTime());

		String where = Columns.type.name()+"=? AND "+
						Columns.catcode.name()+"=? AND "+
				 		Columns.code.name()+"=? AND "+
						Columns.startLocation.name()+"=? AND "+
				 		Columns.length.name()+"=?";
 
		String noteTypeString = note.getType().name();
		String catCodeString = ""+note.getCatcode();
		String codeString = ""+note.getCode();
		String startLocationString = note.getStartLocation();
		String lengthString = ""+note.getLength();
		
		String[] whereArray = { noteTypeString, catCodeString, codeString, startLocationString, lengthString };

		try {
			db.update(getTableName(), values, where, whereArray);
		}
		catch (SQLException se) {
			Log.e(TAG,se.getMessage());
		}
		finally
		{
			db.close();
		}
    }
	
	/**
	 * Deletes by id, then records the note in NotesDeletedDB whether or not a row matched, since
	 * the delete count is not checked.
	 */
	public void removeNote(Note note) {

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return;
		}

		try {
			db.delete(getTableName(), Columns.id.name() + "= ?", new String[] { ""+note.getDBID() });
		} catch (SQLException se) {
			Log.e(TAG, se.getMessage());
		}

		db.close();
	
		// Add note to deleted notes DB
		NotesDeletedDB.getNotesDeletedDB(context).addNote(note);
    }
	
	/**
	 * Matches on start location, catcode, code and length but not type, so notes of any type at
	 * that position are removed. Nothing is added to NotesDeletedDB and no sync is started.
	 */
	public void removeServerNote(Note note) {

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return;
		}

		try {
			db.delete(getTableName(), Columns.startLocation.name() + "=? AND " +
									  Columns.catcode.name() + "=? AND "+
									  Columns.code.name() + "=? AND " +
									  Columns.length.name() + "=?",
			new String[] { note.getStartLocation(), ""+note.getCatcode(), ""+note.getCode(), ""+note.getLength() });
		} catch (SQLException se) {
			Log.e(TAG, se.getMessage());
		}

		db.close();
    }
	/**
	 * A null where clause deletes every row; the table itself stays.
	 */
	public void removeAll() {

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return;
		}

		try {
			db.delete(getTableName(), null,null);
		} catch (SQLException se) {
			Log.e(TAG, se.getMessage());
		}

		db.close();
    }

	/**
	 * Returns notes whose stored time is at or after the given millisecond value, newest first;
	 * passing 1000 includes a row stored at 1000. An unopenable file gives an empty Vector.
	 */
	public Vector<Note> getNotesByDate(Context context, long time) {
		Vector<Note> notes = new Vector<Note>();

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return notes;
		}

		Cursor cursor = null;
		try {
			cursor = db.query(getTableName(), new String[] { Columns.id.name(),
					Columns.type.name(), Columns.catcode.name(), Columns.code.name(),
					Columns.startLocation.name(), Columns.length.name(),
					Columns.color.name(), Columns.time.name(),
					Columns.note.name(), Columns.title.name(), Columns.screenName.name() }, Columns.time.name() + " >= ?",
					new String[] { "" + time }, null, null, Columns.time.name() + " DESC");

			while (cursor.moveToNext()) {
				Note noteItem = getDBCursorEntry(context, cursor);
				if (noteItem != null) {
					notes.add(noteItem);
				}
			}
			cursor.close();

		} catch (SQLException se) {
			Log.e("ub", "Exception on query" + se.toString());
		}

		db.close();

		return notes;
	}
	
	/**
	 * Filters on code alone, not catcode, so notes with the same code in different categories are
	 * returned together, each serialized through Note.toJSON.
	 */
	public JSONArray getNotesByCode(Context context, int code) {
		SQLiteDatabase db = openOrCreateDB();
		JSONArray jsonArray = new JSONArray();
		
		if (db == null) {
			return jsonArray;
		}

		Cursor cursor = null;
		try {
			cursor = db.query(getTableName(), new String[] { Columns.id.name(), Columns.type.name(),
					Columns.catcode.name(), Columns.code.name(), Columns.startLocation.name(),
					Columns.length.name(), Columns.color.name(), Columns.note.name(),
					Columns.time.name(), Columns.title.name(), Columns.screenName.name() },
					Columns.code.name() + " = ?", new String[] { ""+code }, null, null,null);

			while (cursor.moveToNext()) {
				Note noteItem = getDBCursorEntry(context, cursor);
				if (noteItem != null) {
					jsonArray.put(noteItem.toJSON());
				}
			}
			cursor.close();

		} catch (SQLException se) {
			Log.e("ub", "Exception on query" + se.toString());
		}
		finally
		{
			db.close();	
		}
		return jsonArray;
	}
	
	/**
	 * Same query as getNotesByCode, but returns Note objects instead of JSON.
	 */
	public ArrayList<Note> getNotesListByCode(Context context, int code) {
		SQLiteDatabase db = openOrCreateDB();
		ArrayList<Note> list = new ArrayList<Note>();
		
		if (db == null) {
			return list;
		}

		Cursor cursor = null;
		try {
			cursor = db.query(getTableName(), new String[] { Columns.id.name(), Columns.type.name(),
					Columns.catcode.name(), Columns.code.name(), Columns.startLocation.name(),
					Columns.length.name(), Columns.color.name(), Columns.note.name(),
					Columns.time.name(), Columns.title.name(), Columns.screenName.name() },
					Columns.code.name() + " = ?", new String[] { ""+code }, null, null,null);

			while (cursor.moveToNext()) {
				Note noteItem = getDBCursorEntry(context, cursor);
				if (noteItem != null) {
					list.add(noteItem);
				}
			}
			cursor.close();

		} catch (SQLException se) {
			Log.e("ub", "Exception on query" + se.toString());
		}

		db.close();

		return list;
	}

	/**
	 * id is the primary key, so at most one row matches; null is returned when none does or the
	 * query fails.
	 */
	public Note getNoteById(Context context, int id) {
		SQLiteDatabase db = openOrCreateDB();
		
		if (db == null) {
			return null;
		}
		
		Note noteItem = null;
		Cursor cursor = null;
		
		try {
			cursor = db.query(getTableName(), new String[] { Columns.id.name(),
					Columns.type.name(), Columns.catcode.name(), Columns.code.name(),
					Columns.startLocation.name(), Columns.length.name(),
					Columns.color.name(), Columns.note.name(),
					Columns.time.name(), Columns.title.name(), Columns.screenName.name() }, "id = ?",
					new String[] { "" + id }, null, null, null);

			while (cursor.moveToNext()) {
				noteItem = getDBCursorEntry(context, cursor);
			}
			cursor.close();

		} catch (SQLException se) {
			Log.e("ub", "Exception on query" + se.toString());
		}	

		db.close();
		
		return noteItem;
	}

	/**
	 * Returns -1 when the file cannot be opened or no row matches; otherwise the id of the last
	 * matching row read.
	 */
	public int getIDByValues(Context context, String type, String catcode, String code, String startLoc, String length) {
		SQLiteDatabase db = openOrCreateDB();
		int id = -1;
		
		if (db == null) {
			return id;
		}
		
		Cursor cursor = null;
		
		try {
			cursor = db.query(getTableName(), new String[] { Columns.id.name() },
					Columns.type.name() + " = ? AND "+Columns.catcode.name()+" = ? AND "+Columns.code.name()+" = ? AND "+
					Columns.startLocation.name()+" = ? AND "+Columns.length.name()+" = ?",
					new String[] { type,catcode, code, startLoc, length }, null, null, null);

			while (cursor.moveToNext()) {
				
				int noteId = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.id.name()));
				
				id = noteId;
			}
			cursor.close();

		} catch (SQLException se) {
			Log.e("ub", "Exception on query" + se.toString());
		}	

		db.close();
		
		return id;
	}
	
	/**
	 * Columns are found by name, so the order in each query's projection does not matter. It
	 * returns a new Note or throws, so callers' null checks never filter anything. The constructor
	 * takes length before startLocation, unlike the table's column order.
	 */
	private static Note getDBCursorEntry(Context context,Cursor cursor) {
		int id = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.id.name()));
		String noteTypeString = cursor.getString(cursor.getColumnIndexOrThrow(Columns.type.name()));
		Note.Type noteType = Note.Type.FTD; // default
		try
		{
			// If the type does not exist in enum, this will throw an exception
			noteType = Note.Type.valueOf(noteTypeString);
		}
		catch (Exception e)
		{
			Log.e("NOTES","Invalid string to Enum Type: + "+e.getMessage());
		}
		
	    int catcode = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.catcode.name()));
	    int code = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.code.name()));
		int length = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.length.name()));
		String startLocation = cursor.getString(cursor
				.getColumnIndexOrThrow(Columns.startLocation.name()));
		String colorRGB = cursor
				.getString(cursor
						.getColumnIndexOrThrow(Columns.color.name()));
		long time = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.time.name()));
		String note = cursor.getString(cursor.getColumnIndexOrThrow(Columns.note.name()));
		String title = cursor.getString(cursor.getColumnIndexOrThrow(Columns.title.name()));
		String screenName = cursor.getString(cursor.getColumnIndexOrThrow(Columns.screenName.name()));

		return new Note(id, noteType, catcode, code, length, startLocation,
				colorRGB, time, note, title, screenName);
	}

	/**
	 * True when at least one row matches all five key fields, the same set used by getIDByValues
	 * and updateServerNote.
	 */
	public boolean containsNote(Note note) {

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return false;
		}

		boolean ret = false;
		Cursor cursor = null;

		try {
			cursor = db.query(getTableName(), new String[] { "*" },
					Columns.type.name() + " = ? AND "+Columns.catcode.name()+" = ? AND "+Columns.code.name()+" = ? AND "+
					Columns.startLocation.name()+" = ? AND "+Columns.length.name()+" = ?",
					new String[] { note.getType().name(), ""+note.getCatcode(), ""+note.getCode(), note.getStartLocation(), ""+note.getLength() }, null, null, null);

			while (cursor.moveToNext()) {
				ret = true;
			}
			cursor.close();

		} catch (SQLException se) {
			Log.e("ub", "Exception on query" + se.toString());
		}
		finally
		{
			db.close();
		}

		return ret;

	}
	
	/**
	 * Every row is read newest first, then passed through two filters before being cached in
	 * noteItems.
	 */
	public ArrayList<Note> getAllNotes(Context context, boolean getFromDB) {
		
		if( noteItems!=null && !getFromDB )
			return noteItems;
		
		ArrayList<Note> notes = new ArrayList<Note>();
		SQLiteDatabase db = openOrCreateDB();
		CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
		
		if (db == null) {
			return notes;
		}

		Cursor cursor = null;
		try {
			
			// retrieve a cursor that points to all records on the DB...
			cursor = db.query(getTableName(), new String[] { "*" }, null,null,null, null, Columns.time + " DESC");
			
			while (cursor.moveToNext()) {
				
				Note noteItem = getDBCursorEntry(context, cursor);
				boolean validNote = true;
				
				if (noteItem != null) {
					String savedTitle = noteItem.getTitle();
					// A blank stored title is filled from the record; if the record gives none,
					// the note is left out.
					if (savedTitle.equalsIgnoreCase(""))
					{
						// no title saved, load it from the record
						String recordTitle = catDB.getTitleByRecordCode(context, noteItem.getCatcode(), noteItem.getCode());
						
						if (recordTitle == null)
						{
							validNote = false;
						}
						else
						{
							// loaded title from record. set and update DB
							noteItem.setTitle(recordTitle);
							// Writes the found title back through a separate open and close of the
							// file, so the lookup is not repeated on later reads.
							updateNoteTitle(noteItem);
						}
					}

					// Make sure not adding notes on a deleted category
					if (validNote == true) {
						
						int categoryCode = noteItem.getCatcode();
						
						// check if notes Category exists and is correctly initialized
						boolean catDBExists = CategoriesDB.getCatSQLiteDBExists(context,noteItem.getCatcode());
						Category category = null;
						
						if (catDBExists)
							category = CategoriesDB.getCategoriesDB(context).getCategory(context,categoryCode);
						
						// A note is kept when its category's own database exists and the category
						// loads, or when its catcode is the Medline code even without a category
						// database.
						if ( (catDBExists && category!=null) || categoryCode==MedlineCategory.MEDLINE_CAT_CODE )
							notes.add(noteItem);
					}
				}
			}
			cursor.close();

		} catch (SQLException se) {
			Log.e("ub", "Exception on query" + se.toString());
		}

		db.close();
		
		noteItems = notes;

		return notes;
	}
	
	/**
	 * Picks the query from the filter type, then applies the same title and category checks as
	 * getAllNotes, except that the category database file is not checked first. The result is not
	 * cached.
	 */
	public ArrayList<Note> getFilteredNotes(Context context, NoteFilter noteFilter) {
		
		ArrayList<Note> notes = new ArrayList<Note>();
		SQLiteDatabase db = openOrCreateDB();
		CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
		
		if (db == null) 
			return notes;

		Cursor cursor = null;
		try {
			
			// retrieve a cursor that points to the records matching the filter...
			if (noteFilter.getType() == NoteFilter.Type.COLOR ){
				// A COLOR filter holds the color's enum name, so it is turned back into the stored
				// RGB string before matching the color column.
				Note.ColorInfo colorinfo = new Note.ColorInfo(noteFilter.getValue() );
				cursor = db.query(getTableName(), new String[] { "*" }, Columns.color.name()+" = ?", new String[]{colorinfo.getColorRGB()}, null,null, Columns.time + " DESC");
			}
			else if (noteFilter.getType() == NoteFilter.Type.SCREENNAME ){
				cursor = db.query(getTableName(), new String[] { "*" }, Columns.screenName.name()+" = ?", new String[]{ noteFilter.getValue()}, null,null, Columns.time + " DESC");
			} else if (noteFilter.getType() == NoteFilter.Type.ALL && noteFilter.getValue().equalsIgnoreCase("My Blue Notes")) {
                cursor = db.query(getTableName(), new String[] { "*" }, Columns.type.name()+" = ?", new String[]{ Note.Type.MBN.name() }, null,null, Columns.time + " DESC");
            } else 
				cursor = db.query(getTableName(), new String[] { "*" }, null,null,null, null, Columns.time + " DESC");
			
			while (cursor.moveToNext()) {
				Note noteItem = getDBCursorEntry(context, cursor);
				if (noteItem != null) {
					
					String savedTitle = noteItem.getTitle();
					boolean gotRecordTitle = true;
					
					if (savedTitle.equalsIgnoreCase("")){
						// no title saved, load it from the record
						String recordTitle = catDB.getTitleByRecordCode(context, noteItem.getCatcode(), noteItem.getCode());
					
						if ( recordTitle == null) {
							gotRecordTitle = false;
						}else{
							// loaded title from record. set and update DB
							noteItem.setTitle(recordTitle);
							updateNoteTitle(noteItem);
						}
					}
					
					// Make sure not adding notes on a deleted category
					if (gotRecordTitle){
						if (CategoriesDB.getCategoriesDB(context).getCategory(context,noteItem.getCatcode()) != null || noteItem.getCatcode()==MedlineCategory.MEDLINE_CAT_CODE	)
							notes.add(noteItem);
					}
				
				}
			}
			cursor.close();

		} catch (SQLException se) {
			Log.e("ub", "Exception on query" + se.toString());
		}

		db.close();
		
		return notes;
	}
	
	/**
	 * Counts every row, including notes that getAllNotes would drop for a missing title or
	 * category; failures give 0.
	 */
	public int size() {
		int size = 0;
		SQLiteDatabase db=null;
		try {
			db = openOrCreateDB();
			if (db == null) {
				return size;
			}
	
			Cursor cursor = null;
			String[] selectionArgs = {};
			cursor = db.rawQuery("SELECT COUNT(*) AS size FROM "+getTableName() , selectionArgs);
			
			if (cursor.moveToFirst()) {
				size = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
			}
	
			cursor.close();
			db.close();
		}
		catch (SQLiteException se) {
			Log.i("ub", se.getMessage());
		}
		
		return size;
	}
	
	/**
	 * Uses the cached list when one exists, so the count can lag behind the table until
	 * getAllNotes is called with getFromDB true.
	 */
	public int activeNotesSize(Context context) {
		int size = 0;
		ArrayList<Note> noteItems = getAllNotes(context, false);
		size = noteItems.size();	
		
		return size;
	}
	
	/**
	 * Writes only the title, matched by id, and starts no sync.
	 */
	public void updateNoteTitle(Note note) {
		if (note == null || note.getTitle() == null)
			return;

		SQLiteDatabase db = openOrCreateDB();
		if (db == null) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(Columns.title.name(), note.getTitle() );
		db.update(getTableName(), values, Columns.id.name() + "=" + note.getDBID(), null);
		db.close();
    }

	/**
	 * Fetches the citation title for the given PubMed id from the Medline category. When no title
	 * comes back, the row is left unchanged.
	 */
	public void updateNoteTitleForCitation(int pubmedID, int noteId){
		String title = RecordViewClient.getCitationTitleUnthreaded(context, new MedlineCategory(context), "" + pubmedID);

		if (title != null) {
			SQLiteDatabase db = openOrCreateDB();
			if (db == null) {
				return;
			}

			ContentValues values = new ContentValues();
			values.put(Columns.title.name(), title );
			db.update(getTableName(), values, Columns.id.name() + "=" + noteId, null);
			db.close();
		}
	}
		
	/**
	 * Builds the list in a fixed order: the "all notes" entry, then one COLOR entry per distinct
	 * stored color, then a "My Blue Notes" entry if any MBN note exists, then one SCREENNAME entry
	 * per distinct PBN screen name. Only notes whose catcode is a known category or Medline count.
	 */
	public ArrayList<NoteFilter> getAllFilters(Context context) {
		
		ArrayList<NoteFilter> filterItems = new ArrayList<NoteFilter>();
		
		SQLiteDatabase db = openOrCreateDB();
		
		if (db == null) {
			return filterItems;
		}
		
		filterItems.add(new NoteFilter( NoteFilter.Type.ALL, context.getString( R.string.all_notes),"all"));
		
		try {
		
			String catcodes = CategoriesDB.getCategoriesDB(this.context).getAllCatCodes( null ); // this returns the catcodes comma separated
			
			// Example: "3,7" becomes "3,7," before the Medline code is appended, while a null or
			// empty list leaves just the Medline code, so the IN clause is never empty.
			if( catcodes==null || catcodes.length()<=0 )
				catcodes = "";
			else 
				catcodes += ",";
			catcodes += MedlineCategory.MEDLINE_CAT_CODE;// always include catcode 364
			Log.i("jjjsync2", "getAllFilters, getting all color filters, commaCatCodes: "+catcodes);
			
			// retrieve all the different colors from the notes, but for notes on the existing categories...
			Cursor cursor = db.query(getTableName(), new String[] { "DISTINCT "+Columns.color.name() }, Columns.catcode.name()+" IN ("+catcodes+")", null,null, null, null);
			
			while (cursor.moveToNext()) {
				
				String color = cursor.getString(cursor.getColumnIndexOrThrow(Columns.color.name()));
				
				Note.ColorInfo colorInfo = new Note.ColorInfo( color );
	
				String colorString = colorInfo.getColorEnum().name();
				// Upper-cases only the first letter of the enum name for display, so a name "abc"
				// would show as "Abc" while the filter value keeps "abc".
				colorString = colorString.substring(0, 1).toUpperCase() + colorString.substring(1);
				filterItems.add(new NoteFilter( NoteFilter.Type.COLOR, colorString, colorInfo.getColorEnum().name()));
				
			}
			cursor.close();
						
			cursor = db.query(getTableName(), new String[] { "DISTINCT "+Columns.screenName.name() }, Columns.type.name()+"=? AND "+Columns.catcode.name()+" IN ("+catcodes+")", new String[]{Note.Type.MBN.name()}, null,null, null);

			// Only whether at least one MBN row exists is used here; the selected screen names are
			// never read.
			if (cursor.moveToFirst()) {
				filterItems.add(new NoteFilter( NoteFilter.Type.ALL, " - My Blue Notes","My Blue Notes"));
			}
			cursor.close();
			
			// retrieve all the different screen names from the note objects, but their catcodes must exist...
			cursor = db.query(getTableName(), new String[] { "DISTINCT "+Columns.screenName.name() }, Columns.type.name()+"=? AND " + Columns.catcode.name() + " IN ("+catcodes+")",
					new String[] {Note.Type.PBN.name()}, null,null, null);

			while (cursor.moveToNext()) {
				
				String screenName = cursor.getString(cursor.getColumnIndexOrThrow(Columns.screenName.name()));
				
				filterItems.add(new NoteFilter( NoteFilter.Type.SCREENNAME, " - "+screenName, screenName));
				
			}
			cursor.close();

		} catch (SQLException se) {
			Log.e(TAG, "Exception on query" + se.toString());
		}

		db.close();	
		Log.i("jjjsync2", "getAllFilters, filters size: "+filterItems.size());
		
		return filterItems;
	}

	/**
	 * Reads the stored CREATE statement from sqlite_master and reports true when any table's SQL
	 * text contains "screenName". A missing file counts as current, because openOrCreateDB has
	 * just created the table with that column.
	 */
	public boolean isNotesDBUpToDate()
	{
		boolean containsScreenName = false;
			
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = openOrCreateDB();
		
			if (db == null) {
				return false;
			}
			
			String[] selectionArgs = {};
			cursor = db.rawQuery("SELECT sql FROM "+MASTER_TABLE_NAME+" WHERE type='table' AND sql LIKE '%"+Columns.screenName.name()+"%'" , selectionArgs);
			
			if (cursor.moveToFirst()) {
				containsScreenName = true;
			}
	
		}
		catch (SQLiteException se) {
			 Log.i(TAG, se.getMessage());
		}
		finally {
			if (cursor!=null)
				cursor.close();
			if (db!=null)			
				db.close();
		}
		
		return containsScreenName;
	}

	/**
	 * When the schema is outdated, the whole file is deleted, so all local notes are lost, and an
	 * empty table is recreated before the full sync. sync is always called with true and the
	 * caller's handler.
	 */
	public void syncOrCreateAndSync(Context context, Handler postSyncHandler)
	{
		if (!isNotesDBUpToDate())
		{
			// the sql schema needs to be upgraded
			this.deleteDataBase();
			SQLiteDatabase db = this.openOrCreateDB();
			if (db != null)
				db.close();
		}
		
		SyncNotes.getSyncNotes(context).sync(true, postSyncHandler);
	}

	public String getDBName() {
		return DBNAME;
	}

	public String getTableName() {
		return TABLE_NAME;
	}
	
}
