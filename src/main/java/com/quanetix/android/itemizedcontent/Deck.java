package com.quanetix.android.itemizedcontent;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A deck of flashcards in a Grasp category's database (table decks): title, creator, description
 * and number of compartments, with its card count and the progress its card box holds.
 */
public class Deck {
    private static final String TAG = "ub-deck";

    private int id;
    private String name;
    private String creator;
    private String description;
    private int numCompartments;
    private int numFlashCards;
    private float progress;

    // the database of the Grasp category with this name, read only; null when it is not there
    public static SQLiteDatabase getDB(Activity activity, String catName) {
        // The first resource whose extra equals catName decides the result; resources with no blob
        // are skipped.
        ArrayList<ResourceRec> recs = new ArrayList<ResourceRec>();
        ResourceDB.getResourceDB(activity).getResourcesByType(activity, GraspCategory.RESOURCE_TYPE, recs, true);
        for (ResourceRec rec : recs) {
            // A null catName matches nothing, so it gives null.
            if (catName == null || !catName.equals(rec.getExtra()) || rec.getBlob() == null)
                continue;
            // The blob, trimmed, is the file name under the data dir without ".db". For example a
            // blob "deck1\n" opens <dataDir>deck1.db. The caller must close the returned database.
            File dbFile = new File(UBActivity.getDataDir(activity) + new String(rec.getBlob(), StandardCharsets.UTF_8).trim() + ".db");
            // A missing file ends the search: later matching resources are not tried.
            if (!dbFile.exists())
                return null;
            try {
                return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException e) {
                Log.e(TAG, "getDB: " + e);
                return null;
            }
        }
        return null;
    }

    // the deck with its card count and progress, or null when the category has no such deck
    public static Deck getDeckFromDB(Activity activity, GraspCategory cat, Integer deckId) {
        SQLiteDatabase db = getDB(activity, cat.getName());
        if (db == null)
            return null;
        Deck deck = null;
        try {
            // The LEFT JOIN with GROUP BY gives a deck with no cards a count of 0 instead of no
            // row.
            Cursor c = db.rawQuery("SELECT decks.id, title, creator, description, num_compartments, count(flashcards.id)"
                    + " FROM decks LEFT JOIN flashcards ON flashcards.deck_id=decks.id WHERE decks.id=? GROUP BY decks.id",
                    new String[]{"" + deckId});
            if (c.moveToFirst()) {
                deck = new Deck();
                deck.id = c.getInt(0);
                deck.name = c.getString(1);
                deck.creator = c.getString(2);
                deck.description = c.getString(3);
                deck.numCompartments = c.getInt(4);
                deck.numFlashCards = c.getInt(5);
            }
            c.close();
        } catch (SQLiteException e) {
            Log.e(TAG, "getDeckFromDB: " + e);
        } finally {
            // The category database is closed before the card box is opened.
            db.close();
        }
        if (deck != null) {
            SQLiteDatabase cardboxdb = CardBox.getDB(activity);
            // The progress string formatted with "#.#" is parsed back, so it keeps at most one
            // decimal. A string that is not a number throws NumberFormatException.
            deck.progress = Float.parseFloat(new CardBox(activity, cat).getProgress(cardboxdb, deck.id, "#.#"));
            // CardBox.getDB may give null; it is closed only when opened.
            if (cardboxdb != null)
                cardboxdb.close();
        }
        return deck;
    }

    // each deck id mapped to itself
    public static HashMap<Integer, Integer> getAllDeckIDsFromDB(SQLiteDatabase db) {
        // Used as a set of ids. The caller keeps db open and closes it.
        HashMap<Integer, Integer> res = new HashMap<Integer, Integer>();
        Cursor c = db.query("decks", new String[]{"id"}, null, null, null, null, null);
        while (c.moveToNext())
            res.put(c.getInt(0), c.getInt(0));
        c.close();
        return res;
    }

    public int getID()                { return id; }
    public String getName()           { return name; }
    public String getCreator()        { return creator; }
    public String getDescription()    { return description; }
    public int getNumCompartments()   { return numCompartments; }
    public int getNumFlashCards()     { return numFlashCards; }
    public float getProgress()        { return progress; }
}
