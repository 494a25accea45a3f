package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.CategoriesDB.ColumnNameCatInfo;
import com.quanetix.android.category.CategoriesDB.ColumnNameCats;
import com.quanetix.android.category.Category;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class CatsSyncDB {
	
	//we come into this class knowing only what categories are needed based on profile.
	private Context context;
	private HashMap<String, SyncCat> catsToSync;
	private File dbFile;
	private boolean isOK = false;
	//need to keep track of it because each SyncCat needs to create its db actual files
	private String dataDir;
	private String creatorId;
	private String packageName;
	
	public boolean getIsOK() {
		return isOK;
	}

	//for this user only, contains category metadata, and version
	public CatsSyncDB(Context context, String dir, String creatorId, String packageName) {
		
		this.catsToSync = new HashMap<String, SyncCat>();
		this.context = context;
		//now full path
		this.dataDir = dir;
		
		Log.i("sync", "cats db directory: " + dir);
		
		this.creatorId = creatorId;
		this.packageName = packageName;
		
		// isOK stays true when the directory already exists and turns false only if mkdirs fails;
		// a failed open of cats.db does not clear it.
		isOK = true;
	    
	    File d = new File(dir);

	    //create dirs if not exist; shouldn't, but just in case
	    if (!d.exists()) {
        	//make dirs, check if successful
	    	isOK = d.mkdirs();
        }
	    if (isOK){
          // dir is joined directly with "cats.db", so it must already end with a separator.
          this.dbFile = new File(dir + "cats.db");
          
          //create cats db and tables and we're done
          SQLiteDatabase db = null;
          try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	      } catch (SQLiteException e) {
		    Log.e("jjj", "CatsSyncDB init<>: " + e.toString());   
	      }
		  if (db!=null) {
		    // Runs on every construction, so createTables must tolerate tables that already exist.
		    CategoriesDB.createTables(db);
		    db.close();
		  }
	    }
	}
	
	private SQLiteDatabase getSQLDB(){
		SQLiteDatabase db = null;
		try {
            db = SQLiteDatabase.openDatabase(this.dbFile.getPath(),
    			null, SQLiteDatabase.OPEN_READWRITE);
        }
        catch (android.database.sqlite.SQLiteException e) {
            // Callers treat null as "cats.db unavailable" and skip all database work.
            return null;
        }
        return db;
	}	
	
	/*
	 * Communicates with the sqlite db
	 */
	private Cursor query(SQLiteDatabase db, String[] columns, String where) {
		Cursor c = null;
    	try {
    		// Returns null on error; callers below check for it before moveToFirst.
    		c = db.query("cats", columns, where, null, null, null, null);
        } 
       	catch (NullPointerException e) {
        	Log.e("ub", "DB query " + e.toString());
        } 
       	catch (SQLiteException e) {
        	Log.i("ub", "DB query " + e.toString());
        }
        return c;
	}
	
	//how many categories need updating/loading
	public int getNumCatsForUpdating(){
		return this.catsToSync.size();
	}
	
	public void addCategoryFromProfile(JournalDB profile) {
		String catName = profile.getCategory();
		
		// Several journal profiles can share one category name; they are merged into a single
		// SyncCat.
		if (this.catsToSync.containsKey(catName)) {
			SyncCat cat = this.catsToSync.get(catName);
			cat.addJournal(profile);
		}
		else {
			SyncCat cat = new SyncCat(catName, this.packageName, this.dataDir, this.creatorId);
		    cat.addJournal(profile);
		    this.catsToSync.put(catName, cat);
		}
	}
	
	
	public void addCategoryFromProfile(String name, int version, int catCode, int metaid) {
		//keep only one SyncCat per category name
		if (!this.catsToSync.containsKey(name)) {
		  SyncCat cat = new SyncCat(name, version, catCode, metaid, this.packageName, this.dataDir, this.creatorId);
		  this.catsToSync.put (name, cat);
		}
	}
	
	/*
	 * Queries the cats.db to see current state and updates the catsToSync Map.
	 */
	
	public void updateCheck(){
		
		Collection<SyncCat> profCollection = this.catsToSync.values();
		Log.i("sync", "Categories in profile: " + profCollection.size());
		Iterator<SyncCat> itp = profCollection.iterator();
		SyncCat sc;
		while (itp.hasNext()) {
			sc = itp.next();
			Log.i("sync", " " + sc.toString());
		}
				
		try {
			SQLiteDatabase db = this.getSQLDB();
			//db is null when cats.db could not be opened
			if (db!=null) {
				Cursor c = query(db, new String[] { "*" }, null);
				// a failed query leaves the profile's categories to sync, as when cats.db can't be opened
				if (c == null) {
					db.close();
					return;
				}
				c.moveToFirst();
				int catsDBSize = c.getCount();
				String name; 
				int version;
				int catCode;
				int metaID;

				Vector<SyncCat> toDelete = new Vector<SyncCat>();
				SyncCat storedCat;
				
				for (int i=0; i<catsDBSize; i++) {
					name = c.getString(c.getColumnIndexOrThrow(ColumnNameCats.name.name()));
					version = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.version.name()));
					catCode = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.catcode.name()));
					metaID = c.getInt(c.getColumnIndexOrThrow(ColumnNameCats.metaid.name()));
					
					storedCat = new SyncCat(name, version, catCode, metaID, 
							this.packageName, this.dataDir, this.creatorId);
					
					SyncCat existingCat = this.catsToSync.get(name);
					// A category stored in cats.db but absent from the profile is scheduled for
					// removal, both its rows and its files.
					if (existingCat==null) {
						//add to catsToDelete list
						toDelete.add(storedCat);
						Log.i("jjj", "adding cat to delete: " + catCode);
					}
					else {
						//if meta, we are just checking the version number, in case a new
						//version is out.
						if (metaID==0) {
							// For metaid 0 the decision is left to SyncCat.updateCheck; a false
							// result means nothing newer exists and the category is dropped from
							// the sync set.
							if (existingCat.updateCheck(storedCat.getVersion())==false) {
								//this is already the most recent version
								this.catsToSync.remove(name);
							}
						}
						//we have it in both places; first see if the versions are identical
						else if (storedCat.getVersion() == existingCat.getVersion() && storedCat.databaseFileIsOK()) {
							//remove if the same version and if it exists in the directory
							this.catsToSync.remove(name);
						}
					}
					
					// The row count read up front drives the loop, so moveToNext must run once per
					// iteration.
					c.moveToNext();
				}
				
				//we have the list of cats from the cats db
				c.close();

				//delete cats marked for deletion
				Iterator<SyncCat> itd = toDelete.iterator();
				String sql; 
				
				while (itd.hasNext()) {
					SyncCat syncCat = itd.next();
					
					//cat name and catCode for deleting categories
					String catname = syncCat.getName();
					int catcode = syncCat.getCatCode();
					
					//delete from both cats and cat_info tables, and the db files
					sql = "DELETE FROM cats WHERE " + ColumnNameCats.name.name() + "=?";
					db.execSQL(sql, new Object[] { catname });
					
					// catcode is an int, so concatenating it into the SQL cannot alter the
					// statement.
					sql = "DELETE FROM cat_info WHERE " + ColumnNameCatInfo.catcode.name() + "=" + catcode;
					db.execSQL(sql);
		
					//try to delete the database files
					if (syncCat.getMetaID()==0) {
						// Only metaid-0 categories own extra files handled by removeAll; every
						// category then has its named db file and its <catcode>.db removed.
						syncCat.removeAll();
					}
					
					SyncCat.deleteDBFile(this.dataDir, this.creatorId, catname);

					File catFile = new File(this.dataDir + File.separatorChar + catcode + ".db");
					if (catFile.exists()) {
						catFile.delete();
					}
				}
				
				db.close();
			}
		} catch (SQLiteException e) {
			Log.i("jjj", "DB query " + e.toString());
		}
		
		Collection<SyncCat> updateCollection = this.catsToSync.values();
		Log.i("sync", "Categories to update: " + updateCollection.size());
		Iterator<SyncCat> itu = updateCollection.iterator();
		SyncCat syncCat;
		while (itu.hasNext()) {
			syncCat = itu.next();
			Log.i("sync", " " + syncCat.toString());
		}
		
		
	}
	
	/*
	 * (re) load categories based on current state of syncCats
	 */
	public boolean load(SyncStatus status, String currDBVersion, String userid) {
		Log.i("sync", "cat db load, num cats to load: " + this.catsToSync.size());
		
		Iterator<String> it = this.catsToSync.keySet().iterator();

		//DB instance to be used with the catsDB, for creating and updating the tables
		SQLiteDatabase db = null;
		boolean loaded = true;
        
		try {
			db = this.getSQLDB();
			String catname;
		
			while (it.hasNext()) {
		
				catname = it.next();
				SyncCat syncCat = this.catsToSync.get(catname);
		  
				// The first failed update stops loading; later categories are not updated, and
				// every category is still cleared from the map at the end.
				if (!syncCat.update(this.creatorId, status, currDBVersion, userid)) {
					loaded = false;
					break;
				}
				
				if (db!=null) {
					int metaID = syncCat.getMetaID();
					int version = syncCat.getVersion();
					int catCode = syncCat.getCatCode();
			
					//row exists in cats table?
					Cursor c = query(db, new String[] { "*" }, ColumnNameCats.catcode.name() + "=" + catCode);
					if (c == null) {
						loaded = false;
						break;
					}
					// The cursor is only needed for its row count and is closed before inserting.
					c.moveToFirst();
					int counter = c.getCount();
					c.close();
			
					int type = Category.CatType.index.ordinal();
			
					//insert into cats table, if not already there
					if (counter==0) {
						ContentValues map = new ContentValues();
						map.put(ColumnNameCats.name.name(), catname);
						map.put(ColumnNameCats.version.name(), version);
						map.put(ColumnNameCats.catcode.name(), catCode);
						map.put(ColumnNameCats.metaid.name(), syncCat.getMetaID());
						//determine cat type
						if (version==0 && metaID==0) {
							// A category with version 0 and metaid 0 is recorded as a journals
							// category; all others are recorded as index categories.
							type = Category.CatType.journals.ordinal();
						}
						else {
							type = Category.CatType.index.ordinal();
						}
						map.put(ColumnNameCats.cattype.name(), type);
				
						//save to db
						db.insert("cats", null, map);
					}

					//check for existing row in cat_info for this cat
					String cat_infoWhere = ColumnNameCatInfo.catcode.name() + "=" + catCode;
					// An existing cat_info row keeps its identifier and current fields; only
					// live_version, live_name and status are reset.
					c = CategoriesDB.query(db,"cat_info", new String[] { "*" }, cat_infoWhere);

					//either insert or update cat_info table
					boolean inCatInfo = false;
					ContentValues map = new ContentValues();
					c.moveToFirst();
					if (c.getCount() > 0) {
						map.put(ColumnNameCatInfo.live_version.name(), version);
						map.put(ColumnNameCatInfo.status.name(), 0);
						map.put(ColumnNameCatInfo.live_name.name(), catname);
						//save to db
						db.update("cat_info", map, cat_infoWhere, null);
						inCatInfo = true;
					}
					c.close();
			
					if (!inCatInfo) {
						String identifier = syncCat.getIdentifier();
						map = new ContentValues();
						map.put(ColumnNameCatInfo.catcode.name(), catCode);
						map.put(ColumnNameCatInfo.identifier.name(), identifier);
						map.put(ColumnNameCatInfo.live_version.name(), version);
						// current_version of -1 marks a category that has been fetched but not yet
						// made current.
						map.put(ColumnNameCatInfo.current_version.name(), -1);
						map.put(ColumnNameCatInfo.live_name.name(), catname);
						map.put(ColumnNameCatInfo.current_name.name(), catname);
						map.put(ColumnNameCatInfo.new_version_exists.name(), "");
						map.put(ColumnNameCatInfo.show_new_version_exists.name(), "");
						map.put(ColumnNameCatInfo.status.name(), 0);
			    
                        //save to db
                        db.insert("cat_info", null, map);
					}
				
				}
			}
		} finally {
			// The finally block closes the database even when an update throws, but the map is
			// then left uncleared.
			if (db!=null) {
               db.close();
			}
		}
	
		
		//empty hashmap, no longer needed
		this.catsToSync.clear();
		
		return loaded;
	}

}
