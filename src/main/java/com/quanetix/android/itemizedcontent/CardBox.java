/*
 * Keeps a Leitner-style card box for each deck in a local SQLite file. Each row places one
 * flashcard of a deck in a numbered compartment at a position, and the lowest position in a
 * compartment is served first. presentCard runs a study step: it moves the previously shown card
 * up one compartment or back to compartment 0, then serves the front card of the first compartment
 * that has reached its target size. When no compartment has, it first tops compartment 0 up with
 * unseen cards from the category's deck database. Targets come from calculateCompartmentSizes,
 * cleanCardboxes brings stored rows in line with the current decks, and the same file also stores
 * the deck list's sort order.
 */
package com.quanetix.android.itemizedcontent;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.model.GraspDecksModel;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

public class CardBox {
    /**
     * getDB, cleanCardboxes and the sort-order methods all append this name to
     * UBActivity.getDataDir(context), so they share one database file.
     */
    private static final String dbName = "cardbox.db";
    /**
     * Each row has the columns deck_id, flashcard_id, compartment and position, as created in
     * getDB.
     */
    private static final String dbTableName = "cardboxes";
    /**
     * Its name selects the deck database that Deck.getDB opens to read decks and flashcards.
     */
    private GraspCategory cat;
    /**
     * Used as the context for opening both the card box database and the deck database.
     */
    private Activity activity;

    public CardBox(Activity activity, GraspCategory cat) {
        this.activity = activity;
        this.cat = cat;
    }

    /**
     * Deletes every row of the deck from an already open connection and leaves it open. Errors are
     * only logged. Both the public resetCardbox and cleanCardboxes share this.
     */
    private static void resetCardbox(SQLiteDatabase cardboxdb, int deck_id) {
        try {
            cardboxdb.delete(dbTableName, "deck_id=\""+deck_id+"\"", null);
        } catch (Exception e) {
            Log.e("ub", "CardBox.resetCardbox: " + e);
        }
    }
    
    /**
     * Opens its own connection through getDB and closes it again after the delete.
     */
    public void resetCardbox(int deck_id) {
        SQLiteDatabase cardboxdb = getDB(activity);
        resetCardbox(cardboxdb, deck_id);
        cardboxdb.close();
    }
    
    /**
     * Scores each card by its compartment index and returns the total as a percentage of the score
     * reached when every card sits in the last compartment. Deck size and compartment count come
     * from the deck database, and counts come from the card box.
     */
    public String getProgress(SQLiteDatabase cardboxdb, int deck_id, String type) {
        int[] deckInfo = getDeckInfo(deck_id);
        int num_compartments = deckInfo[0];
        int num_cards = deckInfo[1];
        // For example, 3 compartments and 4 cards give a maximum of 2*4=8 points. Counts of
        // [1,2,1] then give 0+2+2=4 points, which is 50 percent.
        double maxPoints = (num_compartments-1) * num_cards;
        int[] current_compartment_sizes = getCurrentCompartmentSizes(cardboxdb, deck_id, num_compartments);
        double points = 0;
        for (int i=0; i<current_compartment_sizes.length; i++)
            points += i*current_compartment_sizes[i];

        double progressValue = 0;
        // type is used as a DecimalFormat pattern. Formatting and then parsing back rounds the
        // value to the pattern's digits, and a parse failure gives 0.
        DecimalFormat formatter = new DecimalFormat(type);
        // maxPoints is 0 for a deck with no cards or with a single compartment, so this guard
        // avoids dividing by zero.
        progressValue = maxPoints==0 ? 0 : points / maxPoints * 100;
        try {
            progressValue = formatter.parse(formatter.format(progressValue)).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
            progressValue = 0;
        }
        // Returns the double as text, for example "50.0".
        return progressValue+"";
    }
    
    /**
     * Returns the next card to show. prevCardID greater than 0 names the card just answered, so it
     * is moved before anything else. The deck-complete sentinel from FlashCard.getLastCard is
     * returned once the last compartment is full.
     */
    public FlashCard presentCard(Deck deck, int prevCardID, boolean answeredCorrectly) {
        int deck_id = deck.getID();
        int num_compartments = deck.getNumCompartments();
        int num_cards = deck.getNumFlashCards();
        Log.i("ub", "flashCardId: "+prevCardID);

        SQLiteDatabase cardboxdb = getDB(activity);
        try {
            int[] compartment_sizes = calculateCompartmentSizes(num_cards, num_compartments);
            int[] current_compartment_sizes = getCurrentCompartmentSizes(cardboxdb, deck_id, num_compartments);
            // compartmentInfo[i] holds the [min, max] position of compartment i, with [0, 0] for
            // an empty one.
            int[][] compartmentInfo = getCardBoxInfo(cardboxdb, deck_id, num_compartments);
            // The move changes both counts and positions, so both snapshots are read again before
            // choosing.
            if (prevCardID > 0) {
                moveFlashCard(cardboxdb, deck_id, prevCardID, compartmentInfo, answeredCorrectly);
                current_compartment_sizes = getCurrentCompartmentSizes(cardboxdb, deck_id, num_compartments);
                compartmentInfo = getCardBoxInfo(cardboxdb, deck_id, num_compartments);
            }
            int full_compartment = getFullCompartment(compartment_sizes, current_compartment_sizes);
            if (full_compartment > -1) {
                // The last target equals the deck's card count, so this triggers only once that
                // many cards sit in the last compartment.
                if (full_compartment == num_compartments - 1) { //deck is complete!
                    return FlashCard.getLastCard();
                }
                // The minimum position is the card that entered this compartment earliest, so each
                // compartment is served as a queue.
                return getCardAtPosition(cardboxdb, deck_id, full_compartment, compartmentInfo[full_compartment][0]);
            }
            // Adds cards not yet in the box to compartment 0 until it reaches its target,
            // numbering them after its current highest position.
            fillCompartmentFromDeck(cardboxdb, deck_id, 0, compartmentInfo[0][1], current_compartment_sizes[0], compartment_sizes[0]);
            current_compartment_sizes = getCurrentCompartmentSizes(cardboxdb, deck_id, num_compartments);
            compartmentInfo = getCardBoxInfo(cardboxdb, deck_id, num_compartments);
            full_compartment = getFullCompartment(compartment_sizes, current_compartment_sizes);
            if (full_compartment > -1)
                return getCardAtPosition(cardboxdb, deck_id, full_compartment, compartmentInfo[full_compartment][0]);
            // No compartment reached its target, so the front card of the lowest non-empty
            // compartment is served.
            for (int i = 0; i<current_compartment_sizes.length; i++)
                if (current_compartment_sizes[i] > 0)
                    return getCardAtPosition(cardboxdb, deck_id, i, compartmentInfo[i][0]);
            // When every compartment is empty, compartmentInfo[0][0] is 0, and getCardAtPosition
            // returns null unless a row has that position.
            return getCardAtPosition(cardboxdb, deck_id, 0, compartmentInfo[0][0]);
        } finally {
            // Runs on every return path above, including the early ones.
            cardboxdb.close();
        }
    }

    /**
     * Copies up to goal-cur flashcards, in the deck cursor's order, into the given compartment. It
     * uses its own connection to the deck database, which the finally block closes.
     */
    private void fillCompartmentFromDeck(SQLiteDatabase cardboxdb, int deck_id, int compartment, int maxPosition, int cur, int goal) {
        // A diff of zero or less means the loop below inserts nothing.
        int diff = goal-cur;
        int position = maxPosition+1;
        SQLiteDatabase db = Deck.getDB(activity, cat.getName());
        if (db == null)
            return;
        try {
            Cursor c = FlashCard.queryFlashCards(db, deck_id);
            c.moveToFirst();
            int numCopied=0;
            // The loop moves the deck cursor forward until diff new cards are inserted, or the
            // deck has no more cards. Cards that are already in the cardbox are skipped and not
            // counted.
            while (numCopied<diff && !c.isAfterLast()) {
                FlashCard card = new FlashCard(c);
                // The lookup filters on flashcard_id only, so a card id already present under any
                // deck is skipped.
                Cursor cbCursor = cardboxdb.query(dbTableName, new String[]{"flashcard_id"}, "flashcard_id=\"" + card.getId()+"\"", null, "compartment", null, null);
                cbCursor.moveToFirst();
                if (cbCursor.getCount() == 0) {                                 // make sure this card isn't already in the cardbox
                    ContentValues values = new ContentValues();
                    values.put("deck_id", deck_id);
                    values.put("flashcard_id", card.getId());
                    values.put("compartment", compartment);
                    // Positions rise in cursor order, so cards copied earlier are served earlier.
                    values.put("position", position++);
                    cardboxdb.insert(dbTableName, null, values);
                    numCopied++;
                }
                cbCursor.close();
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            Log.e("ub", "CardBox.fillCompartmentFromDeck: " + e);
        } finally {
            db.close();
        }
    }
    
    /**
     * Returns [num_compartments, card count] for the deck. If the deck database cannot be opened,
     * the deck has no flashcards or the query fails, it returns [0, 0].
     */
    public int[] getDeckInfo(int deck_id) {
        int[] res = new int[2];
        SQLiteDatabase db = Deck.getDB(activity, cat.getName());
        if (db==null)
            return res;
        try {
            // The join is grouped by deck, so a deck without flashcards produces no row and the
            // zero defaults stay.
            Cursor c = db.query("decks, flashcards", new String[]{"decks.num_compartments", "count(flashcards.id)"}, "decks.id=\"" + deck_id + "\" AND flashcards.deck_id=decks.id", null, "flashcards.deck_id", null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                res[0] = c.getInt(0);
                res[1] = c.getInt(1);
            }
            c.close();
        } catch (Exception e) {
            Log.e("ub", "CardBox.getDeckInfo: " + e);
        } finally {
            db.close();
        }
        return res;
    }
    
    /**
     * Returns the number of cards in each compartment, with 0 for compartments that have no rows.
     */
    private int[] getCurrentCompartmentSizes(SQLiteDatabase cardboxdb, int deck_id, int num_compartments) {
        int[] res = new int[num_compartments];
        for (int i=0; i<num_compartments; i++)
            res[i] = 0;
        try {
            Cursor c = cardboxdb.query(dbTableName, new String[]{"count(flashcard_id)", "compartment"}, "deck_id=\"" + deck_id+"\"", null, "compartment", null, null);
            int numRows = c.getCount();
            c.moveToFirst();
            for (int i=0; i<numRows; i++) {
                // A stored compartment at or above num_compartments throws here. The exception is
                // caught and logged, and the counts read so far are returned.
                res[c.getInt(1)] = c.getInt(0);
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            Log.e("ub", "CardBox.getCurrentCompartmentSizes: " + e);
        }
        return res;
    }

    /**
     * Fills [min, max] position per compartment from one grouped query. Compartments with no rows
     * keep [0, 0], so their next free position is 1.
     */
    public int[][] getCardBoxInfo(SQLiteDatabase cardboxdb, int deck_id, int num_compartments) {
        int[][] res = new int[num_compartments][2];
        for (int i=0; i<num_compartments; i++) {
            res[i][0] = 0;
            res[i][1] = 0;
        }
        try {
            Cursor c = cardboxdb.query(dbTableName, new String[]{"compartment", "min(position)", "max(position)"}, "deck_id=\"" + deck_id+"\"", null, "compartment", null, null);
            int numRows = c.getCount();
            int compartment;
            c.moveToFirst();
            for (int i=0; i<numRows; i++) {
                compartment = c.getInt(0);
                res[compartment][0] = c.getInt(1);
                res[compartment][1] = c.getInt(2);
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            Log.e("ub", "CardBox.getCardBoxInfo: " + e);
        }
        return res;
    }

    /**
     * Gives the same per-compartment counts as getCurrentCompartmentSizes, but opens and closes
     * its own connection through getDB.
     */
    public int[] getCardBoxStats(Context context, int deck_id, int num_compartments) {
        SQLiteDatabase cardboxdb = getDB(activity);
        int[] res = new int[num_compartments];
        for (int i=0; i<num_compartments; i++) {
            res[i] = 0;
        }
        try {
            Cursor c = cardboxdb.query(dbTableName, new String[]{"compartment", "count(compartment)"}, "deck_id=\"" + deck_id+"\"", null, "compartment", null, null);
            int numRows = c.getCount();
            int compartment;
            c.moveToFirst();
            for (int i=0; i<numRows; i++) {
                compartment = c.getInt(0);
                res[compartment] = c.getInt(1);
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            Log.e("ub", "CardBox.getCardBoxInfo: " + e);
        } finally {
            cardboxdb.close();
        }
        return res;
    }

    /**
     * Returns the lowest compartment whose current count reaches its target, or -1. For example,
     * targets [2,5,10] and counts [2,1,0] give 0.
     */
    public int getFullCompartment(int[] compartment_sizes, int[] current_compartment_sizes) {
        for (int i=0; i<compartment_sizes.length; i++)
            if (current_compartment_sizes[i] >= compartment_sizes[i])
                 return i;
        return -1;
    }
    
    /**
     * Resolves the card id at that exact slot through a second connection to the deck database.
     * Returns null when no row matches, the deck database cannot be opened or an error is logged.
     */
    private FlashCard getCardAtPosition(SQLiteDatabase cardboxdb, int deck_id, int compartment, int position) {
        FlashCard res = null;
        try {
            Cursor c = cardboxdb.query(dbTableName, new String[]{"flashcard_id"}, "deck_id=\"" + deck_id + "\" AND compartment=\"" + compartment + "\" AND position=\"" + position + "\"", null, null, null, null);
            c.moveToFirst();
            if (c.getCount()>0) {
                int flashcard_id = c.getInt(0);
                SQLiteDatabase db = Deck.getDB(activity, cat.getName());
                if (db==null)
                    return null;
                res = FlashCard.getFullFlashCard(db, flashcard_id);
                db.close();
            }
            c.close();
        } catch (Exception e) {
            Log.e("ub", "getCardAtPosition: " +e+" "+deck_id+" "+compartment+" "+position);
        }
        return res;
    }
    
    /**
     * Promotes a correctly answered card one compartment, or sends a wrongly answered one back to
     * compartment 0. In both cases the card goes behind the target compartment's current highest
     * position. A card id not found in the box is left alone.
     */
    private void moveFlashCard(SQLiteDatabase cardboxdb, int deck_id, int flashcard_id, int[][] compartmentInfo, boolean answeredCorrectly) {
        int compartment;
        int new_compartment;
        int new_pos;
        try {
            Cursor c = cardboxdb.query(dbTableName, new String[]{"compartment"}, "deck_id=\"" + deck_id +"\" AND flashcard_id=\"" + flashcard_id + "\"", null, "compartment", null, null);
            int numRows = c.getCount();
            c.moveToFirst();
            if (numRows > 0) {
                compartment = c.getInt(0);
                if (answeredCorrectly == true) {
                    // A correct answer in the last compartment keeps the card there. For example,
                    // with a maximum position of 7 the card moves to position 8, the back of the
                    // queue.
                    if (compartment == compartmentInfo.length - 1) {
                        new_compartment = compartment;
                        new_pos = compartmentInfo[compartmentInfo.length-1][1] + 1;
                    } else {
                        new_compartment = Math.min(compartment + 1, compartmentInfo.length -1);
                        new_pos = compartmentInfo[new_compartment][1] + 1;
                    }
                } else {
                    new_compartment = 0;
                    // compartmentInfo is the snapshot taken before this move, so the new position
                    // is the old maximum plus 1.
                    new_pos = compartmentInfo[new_compartment][1] + 1;
                }
                ContentValues values = new ContentValues();
                values.put("compartment", new_compartment);
                values.put("position", new_pos);
                cardboxdb.update(dbTableName, values, "deck_id=\"" + deck_id +"\" AND flashcard_id=\"" + flashcard_id + "\"", null);
            }
            c.close();
        } catch (Exception e) {
            Log.e("ub", "CardBox.moveFlashCard: " + e);
        }
    }

    /**
     * Returns the target card count for each compartment.
     */
    public int[] calculateCompartmentSizes(int num_cards, int num_compartments) {
        int[] res = new int[num_compartments];
        int i = 0;
        // With fewer cards than compartments, every target is the whole deck. For example, 2 cards
        // and 3 compartments give [2,2,2].
        if (num_cards < num_compartments) {
            for (i=0; i<num_compartments; i++)
                res[i] = num_cards;
            return res;
        }
        // sizes halve from one compartment to the next; the last compartment gets the full deck size
        ArrayList<String> s = new ArrayList<String>();
        for (i = num_compartments; i>0; i--) {
            s.add(""+num_cards);
            // num_cards/2 is integer division, so halving rounds down, with a minimum of 1. For
            // example, 10 cards and 3 compartments collect 10, 5 and 2.
            num_cards = Math.max(Math.round(num_cards/2), 1);
        }
        int j = 0;
        // The collected list is reversed, so 10 cards and 3 compartments give [2,5,10].
        for (i = num_compartments-1; i>=0; i--)
            res[i] = Integer.parseInt(s.get(j++));
        return res;
    }
    
    /**
     * Opens or creates the card box file and makes sure both tables exist. Returns null if opening
     * throws SQLException.
     */
    public static SQLiteDatabase getDB(Context context) {
        File dbFile = new File(UBActivity.getDataDir(context)+dbName);
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);                  
            if (db != null) {
                db.execSQL("CREATE TABLE IF NOT EXISTS  " + dbTableName + " " + "(deck_id INTEGER, flashcard_id INTEGER, compartment INTEGER, position INTEGER);");
                // sort_order holds the ordinal read by getCurSortOrder. A row with 0 is inserted
                // each time this method opens the database.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + "sort_order" + " " + "(sortorder INTEGER);");
                ContentValues values = new ContentValues();
                values.put("sortorder", 0);
                db.insert("sort_order", null, values);
            }
        } catch (SQLException e) {
            Log.e("jjj", "CardBox.getDB(): "+e.toString());
        }
        return db;
    }

    /**
     * Brings the stored rows of every deck in the box in line with the category's current decks
     * and flashcards.
     */
    public static void cleanCardboxes(Activity activity, GraspCategory category) {
        File cardboxFile = new File(UBActivity.getDataDir(activity)+dbName);
        // If no card box file exists yet, there is nothing to clean, and returning here avoids
        // creating one.
        if (!cardboxFile.exists())
            return;
        SQLiteDatabase db = Deck.getDB(activity, category.getName());
        if (db == null)
            return;
        HashMap<Integer, Integer> deckids;
        try {
            // If the deck ids cannot be read, the card box is left untouched.
            deckids = Deck.getAllDeckIDsFromDB(db);
        } catch (SQLException e) {
            db.close();
            return;
        }
        SQLiteDatabase cardboxdb = null;
        try {
            // The file is opened directly rather than through getDB, so tables are not created
            // here. A missing table makes the query throw SQLException, which is logged.
            cardboxdb = SQLiteDatabase.openOrCreateDatabase(cardboxFile, null);
            if (cardboxdb != null) {
                Cursor c = cardboxdb.query(dbTableName, new String[]{"deck_id"}, null, null, "deck_id", null, null);
                if (c != null) {
                    int numRows = c.getCount();
                    c.moveToFirst();
                    int deck_id;
                    for (int i=0; i<numRows; i++) {
                        deck_id = c.getInt(0);
                        Integer curDeckId = deckids.get(deck_id);
                        // remove all rows with missing deck_ids
                        if (curDeckId==null)
                            resetCardbox(cardboxdb, deck_id);
                        else {
                            // The compartment count may have shrunk since cards were stored. For
                            // example, with 3 compartments, rows in compartment 4 are moved into
                            // compartment 2, the last one.
                            Deck curDeck = Deck.getDeckFromDB(activity, category, curDeckId);
                            int num_compartments = curDeck.getNumCompartments();
                            ContentValues values = new ContentValues();
                            values.put("compartment", num_compartments-1);
                            cardboxdb.update(dbTableName, values, "deck_id="+curDeckId+" AND compartment>"+(num_compartments-1), null);
                            // Rows whose flashcard no longer exists in the deck are deleted one by
                            // one below.
                            HashMap<Integer, FlashCard> retainedFlashCards = FlashCard.getAllFlashCardsFromDB(db, curDeckId);
                            Cursor fc = cardboxdb.query(dbTableName, new String[]{"flashcard_id"}, "deck_id=\"" + curDeckId + "\"", null, null, null, null);
                            int numFCRows = fc.getCount();
                            fc.moveToFirst();
                            int flashcard_id;
                            for (int j=0; j<numFCRows; j++) {
                                flashcard_id = fc.getInt(0);
                                if (retainedFlashCards.get(flashcard_id)==null)
                                    cardboxdb.delete(dbTableName, "deck_id=\"" + curDeckId+"\"" + "AND flashcard_id=\"" + flashcard_id+"\"", null);
                                fc.moveToNext();
                            }
                            fc.close();
                        }
                        c.moveToNext();
                    }
                    c.close();
                }
            }
        } catch (SQLException e) {
            Log.e("ub", e.toString());
        } finally {
            if (cardboxdb != null)
                cardboxdb.close();
            db.close();
        }
    }

    /**
     * Returns the stored sort order, or deck_title when the file cannot be opened or the query
     * throws SQLException.
     */
    public static GraspDecksModel.SortOrderType getCurSortOrder(Context context) {
        File dbFile = new File(UBActivity.getDataDir(context)+dbName);
        SQLiteDatabase cardboxdb = null;
        GraspDecksModel.SortOrderType res = GraspDecksModel.SortOrderType.deck_title;
        try {
            cardboxdb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            if (cardboxdb == null)
                return res;
            Cursor c = cardboxdb.query("sort_order", new String[]{"sortorder"}, null, null, null, null, null);
            c.moveToFirst();
            // The first row's integer is used as an ordinal into SortOrderType.values(), so the
            // order of the enum constants defines the stored meaning.
            res = GraspDecksModel.SortOrderType.values()[c.getInt(0)];
            c.close();
        } catch (SQLException e) {
            Log.e("jjj", "CardBox.getCurSortOrder(): " + e.toString());
        } finally {
            if (cardboxdb != null)
                cardboxdb.close();
        }
        return res;
    }

    /**
     * Stores the sort order as its ordinal, and the update without a where clause writes it into
     * every sort_order row.
     */
    public static void storeCurSortOrder(Context context, GraspDecksModel.SortOrderType sortOrder) {
        File dbFile = new File(UBActivity.getDataDir(context)+dbName);
        SQLiteDatabase cardboxdb = null;
        try {
            cardboxdb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            if (cardboxdb != null) {
                ContentValues values = new ContentValues();
                values.put("sortorder", sortOrder.ordinal());
                cardboxdb.update("sort_order", values, null, null);
            }
        } catch (SQLException e) {
            Log.e("jjj", "CardBox.storeCurSortOrder(): " + e.toString());
        } finally {
            if (cardboxdb != null)
                cardboxdb.close();
        }
    }
}
