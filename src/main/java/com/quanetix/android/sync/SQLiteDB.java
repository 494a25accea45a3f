package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class SQLiteDB {
	
	public static final String CONTROL_DB_NAME = "versions.db";
	
	
	//map from nameKey of sqlite db to SQLiteRec, stores data about web db
	private Hashtable<String, SQLiteRec> liteRecs = new Hashtable<String,SQLiteRec>();
	private Hashtable<String, Boolean> brandNewOrNotMap = new Hashtable<String,Boolean>();
	
	private Context context;
	private String baseUrl;
	private String dataDir;
	private String customerKey;
	@SuppressWarnings("unused")
	private String creatorId;
	
	//may be null, in which case the databases are downloaded on the calling thread
	private UpdateStatus updateStatus;
	
	
	public SQLiteDB(String baseUrl, String dataDir, String customerKey, String creatorId, Context context, UpdateStatus updateStatus) {
		this.baseUrl = baseUrl;
		this.dataDir = dataDir;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
		this.context = context;
		this.updateStatus = updateStatus;
	}
	
	
	
	/**
	 * Downloads happen only if the server list was fetched and the device state was reconciled.
	 * readSQLiteFromDevice always returns true.
	 */
	public void syncSQLiteDBs() {
		//get the download status of each catId
		HashMap<Integer, Integer> currentCatIds = CategoriesDB.getCategoriesDB(context).getCatDownloadStatuses(new HashMap<Integer, Integer>());
		if (getInfoFromWeb(currentCatIds)&&
				readSQLiteFromDevice(currentCatIds)) {
			
				loadSQLiteOntoDevice();
				
		}
	}

	
	/**
	 * getInfoFromWeb connects to the server and gets data about available sqlitedbs
	 */
	private boolean getInfoFromWeb(HashMap<Integer, Integer> currentCatIds) {
		
		String getURL = getSQLiteUrl(baseUrl, customerKey);
		Log.i("jjj", "db url: " + getURL);
		
		//response from the server, split up into different lines
		String response = null;
		String firstLine = null;
		StringTokenizer responseLines = null; 
		
		response = PalmHelper.readUrl(null, getURL);
		if (response != null) {
			response = response.trim();
			//split on new lines
			responseLines = new StringTokenizer(response, "\n");
			
			if (responseLines.hasMoreTokens())
				firstLine = responseLines.nextToken();
		}
		
		//test whether the response is valid, then continue reading the response
		if (firstLine != null && firstLine.compareToIgnoreCase ("OK") == 0) {
			// The line right after "OK" is not a record and is skipped.
			if (responseLines.hasMoreTokens()){
				//skip the line following OK
				responseLines.nextToken();
			}
			while (responseLines.hasMoreTokens()) {
				
				try {
					
					String nextLine = responseLines.nextToken();
					// Blank or very short lines are skipped before tokenizing.
					if (nextLine.length() < 3) 
						continue;
					
					// Format is ID|version|type|nameKey|date|size. A missing field throws
					// NoSuchElementException, and only that line is skipped.
					StringTokenizer line = new StringTokenizer(nextLine,"|");
					
					String ID = line.nextToken();
					String version = line.nextToken();
					String type = line.nextToken();
					String nameKey = line.nextToken();
					String date = line.nextToken();
					//the size field is checked but not stored
					try {
						Integer.parseInt(line.nextToken());
					} catch (NumberFormatException e) {
						Log.e("jjj", "SQLiteDB: getInfoFromWeb: " + e);
					}
					
					// Only numeric nameKeys for categories currently on the device are kept. Each
					// starts out marked brand-new until the device's control db says otherwise.
					if (nameKey.matches("-?\\d+")  && currentCatIds.containsKey(Integer.parseInt(nameKey))) {
						SQLiteRec rec = new SQLiteRec(ID, version, type, nameKey, date, -1);
						liteRecs.put(nameKey, rec);
						brandNewOrNotMap.put(nameKey, true);
					}
				} catch (NoSuchElementException e) {
					Log.e("jjj", "SQliteDB: getInfoFromWeb: " + e);
				}
			}
			return true;
			
		} else {
			Log.i("jjj", "getting sqlitedb web data: " + ((response == null) ? "null" : response.substring(0, Math.min(30, response.length())) ));
			return false;
		}
	}
	
	private boolean readSQLiteFromDevice(HashMap<Integer, Integer> currentCatIds) {
		
		String dbPath = dataDir;
		SQLiteDatabaseFile db = new SQLiteDatabaseFile(dbPath, CONTROL_DB_NAME);
		ArrayList<SQLiteRec> records = db.getRecords();
		
		for (int a=0; a<records.size(); a++) {
			
			SQLiteRec deviceRec = records.get(a);
			
			String nameKey = deviceRec.getExtra();
			if (!nameKey.matches("-?\\d+")) {
				continue;
			}
			int catId = Integer.parseInt(nameKey);
			Log.i("jjj", "readSQLiteFromDevice(), nameKey: " + nameKey);
			
			SQLiteRec updatedRec = liteRecs.get(nameKey);
			//first test if we have the nameKey in question
			if (updatedRec != null) {
				
				String filename = dbPath + File.separatorChar + nameKey + ".db";
				
				//if we don't have the cat then we don't really care about the file, just remove it
				//from the sqlite control db
				if (!currentCatIds.containsKey(catId)) {
					db.removeVersionInfo(deviceRec);
					continue;
				}
				
				File dbFile = new File(filename);
				int dbDownloadStatus = (currentCatIds.get(catId));
				// A download status of 1 counts as present even when the file is missing.
				boolean fileExists = ((dbFile.exists() || dbDownloadStatus == 1));
				Log.i("jjj", "readSQLiteFromDevice: " + dbFile.getAbsolutePath());
				
				// When the version matches and the file exists, the entry is removed from liteRecs
				// so it is not downloaded again.
				if (deviceRec.isTheSameVersion(updatedRec) && fileExists) {
					//don't need to redo if we have the same database
					Log.i("jjj", " readSQLiteFromDevice, already have: " + nameKey);
					liteRecs.remove(nameKey);
					
				//we don't yet have the the same version, need to delete the old record and replace with new
				} else {
						Log.i("jjj", " readSQLiteFromDevice, new version, deleting file: " + dbFile.getAbsolutePath());
					
					//delete the old record from the control db
					db.removeVersionInfo(deviceRec);
					// An older version is on the device, so a successful download is badged as
					// UPDATED instead of NEW.
					brandNewOrNotMap.put(nameKey, false);
					
				}				
			 //remove the version record if we no longer have any record of the nameKey
			} else {
				Log.i("jjj", " readSQLiteFromDevice, deleting file");
				db.removeVersionInfo(deviceRec);
				
			}
			}
		return true;
	}
	
	private void loadSQLiteOntoDevice() {

		Log.i("jjj", "loadSQLiteOntoDevice()");
		
		//get the paths
		String controlDBPath = dataDir;
		String loadingDirPath = UBActivity.getLoadingDir (dataDir);
		
		//get the database file representations
		SQLiteDatabaseFile controlDB = new SQLiteDatabaseFile(controlDBPath, CONTROL_DB_NAME);
		
		Set<String> keySet = liteRecs.keySet();
		int numDBsLeft = keySet.size();
		Iterator<String> it = keySet.iterator();
		int numDBsDownloaded = 0;
		
		if (updateStatus != null) {
			// All catIds are set to 0% progress before any thread starts, so the total is known up
			// front.
			updateStatus.setThreadsLeftToComplete(numDBsLeft);
			//set the percentages
			while (it.hasNext()) {
				String nextDBName = it.next();
				SQLiteRec rec = liteRecs.get(nextDBName);	
				int catId = Integer.parseInt(rec.getExtra()); 
				Log.i("jjj", "setting prog to 0 for db: " + nextDBName);
				updateStatus.setProg(catId, 0);
			}
		}
		
		final String dbURL = baseUrl + "syncdb/profile?key=" + customerKey;
		final SQLiteDatabaseFile control = controlDB;
		final String loadingPath = loadingDirPath;
		//get a set on which to iterate
		it = keySet.iterator();
		while (it.hasNext()) {
			numDBsDownloaded++;
			final String nameKey = it.next();
			// A final copy is needed because the anonymous Runnable cannot capture the changing
			// counter.
			final int tempCount = numDBsDownloaded; 
			//for use with updateStatus threads, the brandNewOrNotMap contains boolean values used to set the appropriate badge
			if (updateStatus != null) {
				// Busy-waits in 100 ms steps until updateStatus allows another download thread.
				while (!updateStatus.registerThread()) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
				}
				new Thread (new Runnable() {
					@Override
					public void run() {
						downloadDB (nameKey, dbURL, tempCount, loadingPath, control, brandNewOrNotMap.get(nameKey));
						updateStatus.unregisterThread();
					}
				}).start();
			//for use in a single-threaded fashion
			} else {
				// In single-threaded mode every download is badged UPDATED, never NEW.
				downloadDB (nameKey, dbURL, tempCount, loadingPath, control, false);
				
			}
		}
	}
	
	
	
	private void downloadDB (String nameKey, String dbURL, int numDBsDownloaded, String loadingPath, SQLiteDatabaseFile control, boolean brandNewCat) {
		
		boolean goodDownload = false;
		SQLiteRec rec = liteRecs.get(nameKey);
		int catId = Integer.parseInt(nameKey);
		
		String urlStr = dbURL + 
		"&type=" + rec.getType()+
		"&id=" + rec.getID()+
		"&ver=" + rec.getVersion();
		
		Log.i("jjj", "db url " + numDBsDownloaded + ": " + urlStr);
		
		urlStr = urlStr.replaceAll(" ", "%20"); 
		
		FileOutputStream fos = null; 
		
		try {
			
		
		
			
			File loadingDirFile = new File(loadingPath);
			if (!loadingDirFile.exists()) {
				Log.i("jjj", "making loadingDirPath dir: " + loadingPath);
				loadingDirFile.mkdirs();
			}
			
			String localPath = loadingPath + nameKey + ".db";
			File dbFileDest = new File(localPath);
			
			int connectAttempt = 0;
			// Retries up to 3 failed downloads, each into a freshly truncated file. An IOException
			// ends the retries immediately. The FileOutputStream from each failed attempt is
			// closed before the next; the last one is closed in finally.
			while (true) {
				if (fos != null) fos.close();
				if (dbFileDest.exists()) {
					dbFileDest.delete();
				}
				dbFileDest.createNewFile();
				fos = new FileOutputStream(localPath);
				goodDownload = PalmHelper.readBinaryUrlToFile(fos, urlStr, updateStatus, catId, false);
				if (!goodDownload) {
					connectAttempt++;
					Log.e("jjj", "problem downloading sqlitedb url: " + urlStr);
				} else {
					Log.i("jjj", "wrote db file: " + localPath  + " from url: " + urlStr);
				}
				
				if (goodDownload || connectAttempt >= 3) {
					break;
				}
			}  
		
		} catch (IOException e) {
			Log.e("jjj", "downloadDB(): " + e);
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
				
			if (goodDownload) {
			//set the new badge status
				Log.i("jjj", "downloadDB(), nameKey: " + nameKey + ", brandNewCat: " + brandNewCat  );
				// The badge and control record are written only after a good download.
				BadgePropsLoader.getProperties(context).setBadgeStatus(nameKey, (brandNewCat) ? BadgePropsLoader.Status.NEW : BadgePropsLoader.Status.UPDATED , context);
				
				
				//add info on the file to the control db
				control.addVersionInfo(rec);
				
				CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(context);
				
				categoriesDB.updateCatInfoStatus(nameKey, 1);
				
				//if we are in user interface
				if (updateStatus != null && updateStatus.getActivityIsActive()) {
					// The file is moved from the loading dir only while the activity is active. A
					// failed move reports the download as unsuccessful in the log below.
					goodDownload = categoriesDB.moveFromLoadingDir(context, nameKey);
				}
			} 
			
			
			
			if (!goodDownload) {
				Log.i("jjj", "no success adding " + rec.getDBName());
			}
			
			// Progress reaches 100 even when the download failed, so the progress display always
			// completes.
			if (updateStatus != null)
				updateStatus.setProg(catId,  100);
		} 
		
	}
	
	public static String getSQLiteUrl(String baseUrl, String customerKey) {
		return new StringBuffer(baseUrl)
		.append("syncdb").append("/profile?key=")
		.append(customerKey)
		.append("&type=nall")
		.toString();
	}
			
	
}
