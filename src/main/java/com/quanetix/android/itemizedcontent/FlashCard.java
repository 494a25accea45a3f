package com.quanetix.android.itemizedcontent;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.HashMap;

/**
 * One flashcard of a deck (table flashcards in the Grasp category's database): the question on
 * its front and the answer on its back.
 */
public class FlashCard {
    /**
     * The constructor reads these by index, so their order must stay id, question, answer.
     */
    private static final String[] columns = new String[]{"id", "question", "answer"};

    // what CardBox.presentCard returns once the whole deck sits in the last compartment
    private static final FlashCard lastCard = new FlashCard(-1, null, null);

    private int id;
    private String question;
    private String answer;

    private FlashCard(int id, String question, String answer) {
        this.id = id;
        this.question = question;
        this.answer = answer;
    }

    // the card at the cursor's row (a row of queryFlashCards); throws when the cursor is past its end
    public FlashCard(Cursor c) {
        // Column positions follow columns: 0 id, 1 question, 2 answer.
        this(c.getInt(0), c.getString(1), c.getString(2));
    }

    // the deck's cards in deck order
    public static Cursor queryFlashCards(SQLiteDatabase db, int deck_id) {
        // Deck order is id order.
        return db.query("flashcards", columns, "deck_id=?", new String[]{"" + deck_id}, null, null, "id");
    }

    public static HashMap<Integer, FlashCard> getAllFlashCardsFromDB(SQLiteDatabase db, Integer deck_id) {
        HashMap<Integer, FlashCard> res = new HashMap<Integer, FlashCard>();
        Cursor c = queryFlashCards(db, deck_id);
        // The map is keyed by id, so the deck order of the cursor is lost.
        while (c.moveToNext()) {
            FlashCard card = new FlashCard(c);
            res.put(card.getId(), card);
        }
        c.close();
        return res;
    }

    // the card with its question and answer, or null when there is none with that id
    public static FlashCard getFullFlashCard(SQLiteDatabase db, int id) {
        FlashCard res = null;
        try {
            // An SQLite error is logged and gives null, the same as a missing card.
            Cursor c = db.query("flashcards", columns, "id=?", new String[]{"" + id}, null, null, null);
            if (c.moveToFirst())
                res = new FlashCard(c);
            c.close();
        } catch (SQLiteException e) {
            Log.e("ub-flashcard", "getFullFlashCard: " + e);
        }
        return res;
    }

    /**
     * Always the same instance, so callers can compare it by reference.
     */
    public static FlashCard getLastCard() {
        return lastCard;
    }

    public int getId()            { return id; }
}
