/*
 * Runs full-text searches over one or more category databases and returns all hits in one sorted
 * list. multiSearch cleans the query string once and then calls search for each category. search
 * opens that category's SQLite database read-only and counts its documents. It then runs an FTS
 * MATCH query that returns match statistics and word counts, builds a SearchResult per hit, and
 * scores the hits with BMSearchRanker using the category's average document length and document
 * count. The final sort in multiSearch relies on SearchResult's natural ordering to merge hits
 * across categories.
 */
package com.quanetix.android.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class FTSearch {
	
	/*
	 * Multi search; could in theory call the search() below repeatedly,
	 * but this way we do the sort only after processing all the cats.
	 */
	public ArrayList<SearchResult> multiSearch(Context context, ArrayList<ContentCategory> catl, String params){
        if (params == null) {
        	params="";
        }
        
        // Quotes mark phrases, so they are kept only when they pair up; for example, `"red fox`
        // has one quote, an odd count, so every quote is removed, while `"red fox"` keeps its
        // phrase.
        int quoteCount = 0;
        for (int i = 0; i < params.length(); i++) {
        	char c = params.charAt(i);
	          if (c == '"') {
	        	  quoteCount++;
	          }
        }
        
        //if not matching pairs, strip off quotes
        if (quoteCount%2 != 0) {
        	params=params.replaceAll("\"", "");
        }
        //strip off special chars
        params = params.replaceAll("[-,.?+=!@#$%^]", " ");
          
		
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		
		// Each call returns results already ranked with that category's own statistics; the sort
		// below then orders them all together.
		for (int i=0; i<catl.size(); i++) {
			results.addAll(this.search(context, catl.get(i), params));
		}
		
        Collections.sort(results);
		
		return results;
	}
	
	private ArrayList<SearchResult> search(Context context, ContentCategory cat, String params){

		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		
		//limitedfts used to limit search to journal title only; otherwise to title and contents
		String limitedFTS = null;
		// The category is looked up again by its code to read its "limitedfts" property; the value
		// "true", in any letter case, restricts matching to the title column and requests no
		// snippet.
		CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
		ContentCategory metaCat = catDB.getCategory(context, cat.getCatCode());
		limitedFTS = metaCat.getProperty(context, "limitedfts");
		int catCode = cat.getCatCode();
		// Starts at 1 so the average below never divides by zero when the count row is missing; an
		// empty table matches nothing, so the division is then skipped.
		int numDocs = 1;
		
		Cursor c = null;
		Cursor countCursor = null;
		SQLiteDatabase db = null;
		
		//bm25 parameters
		double avdocLength = 0.0;
		
		try{
                db = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(context), 
                			null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                //how many docs in this db
                String[] columns = new String[] {"count(title) AS numTitles"};
                countCursor = db.query("docs", columns, null, null, null, null, null);
                if (countCursor!=null) {
                  if (countCursor.getCount()>0){
                    if (countCursor.moveToFirst()) {
    	              numDocs = countCursor.getInt(countCursor.getColumnIndex("numTitles"));
                    }
                  }
                  countCursor.close();
                }
                
		        int wordCount = 0;
		        //in case not limited, locate context of search string
		        if (limitedFTS!=null) {
			      if (limitedFTS.equalsIgnoreCase("true")) {
				    // The "pcx" matchinfo blob holds 32-bit ints: the phrase count, the column
				    // count, then three values for each phrase and column pair.
				    c = db.query("docs",  new String[] {"docid", "matchinfo(docs,\"pcx\") AS matchinfo", "title", "wordcount"}, "title MATCH ?", new String[] {params}, null, null, null);
			      }
			      else {
				    c = db.query("docs",  new String[] {"docid", "snippet(docs, '', '', '', 0,6) AS snippet", "matchinfo(docs,\"pcx\") AS matchinfo", "title", "wordcount"}, "docs MATCH ?", new String[] {params}, null, null, null);   
			      }
		        }
		        else {
			      c = db.query("docs",  new String[] {"docid", "snippet(docs, '', '', '', 0,6) AS snippet", "matchinfo(docs,\"pcx\") AS matchinfo", "title", "wordcount"}, "docs MATCH ?", new String[] {params}, null, null, null);   
		        }
		        
		        if (c != null && c.getCount() > 0) {
			      //get avdl. remember to loop through docs
			      if (c.moveToFirst()) {
                    do{
                      // This first pass sums the word counts of matched rows only, while numDocs
                      // counts every titled row; for example, matches of 100, 200 and 300 words in
                      // a 60-document table give 10.0.
                      wordCount += Integer.parseInt(c.getString(c.getColumnIndex("wordcount")));
                    } while (c.moveToNext());
			      }
			      //avdocLength for this category
			      avdocLength = (double) wordCount/numDocs;
			      
			      
			      // Rewinds the cursor for a second pass that builds one result per matched row.
			      if (c.moveToFirst()) {
				    do {
				    	int docid = 0;
				    	byte[] matchBlob = null;
				    	wordCount=0;
				    	String snippet = null;
				    	String title = null;
				        
					    docid = c.getInt(c.getColumnIndex("docid"));
					    matchBlob = c.getBlob(c.getColumnIndex("matchinfo"));
					    wordCount = Integer.parseInt(c.getString(c.getColumnIndex("wordcount")));
					    title = c.getString(c.getColumnIndex("title"));
					    if (limitedFTS!=null) {
					      // Case-insensitive, like the query choice above, so a value like "TRUE"
					      // queries without a snippet and reads none here.
					      if (limitedFTS.equalsIgnoreCase("true")) {
						    snippet = title;
					      }
					      else {
					        snippet = c.getString(c.getColumnIndex("snippet"));
					      }
				        }
					    else {
						    snippet = c.getString(c.getColumnIndex("snippet"));
						}
					    SearchResult result = new SearchResult(catCode, docid, 
					    		convertToIntArray(matchBlob), snippet, title, wordCount); 
					    results.add(result);
				    } while (c.moveToNext());
				  }
			  }
			  else {
				  Log.e("fts", "No Results Found for search string: " + params);
			  }
		}catch (SQLiteException sqle){
			// The error is logged and ranking still runs on whatever was collected, so a failed
			// open or query yields an empty list rather than an exception.
			Log.e("fts", "Error: searching sqlite fts " + sqle);
		} finally {
			if (c != null) {
			  c.close();
			}

			if (db != null) {
			  db.close();
			}
		}
		
		// A new ranker for each category, so scores use this category's document count and average
		// length.
		BMSearchRanker ranker = new BMSearchRanker(avdocLength, numDocs);
        ranker.rankList(results);
        
        Collections.sort(results);
		
		return results;
	}

	
	//Function to turn a little-endian byte array to an int array
	private int[] convertToIntArray(byte[] array) {
	    // Reads the blob as consecutive 4-byte little-endian ints; for example, bytes 01 00 00 00
	    // 02 00 00 00 give [1, 2], and trailing bytes short of four are dropped.
	    IntBuffer buf =
	ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
	    int[] ret = new int[buf.remaining()];
	    buf.get(ret);

	    return ret;
	}	
	
	
	public void FTSearch() {
	}

}
