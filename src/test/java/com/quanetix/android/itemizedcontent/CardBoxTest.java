package com.quanetix.android.itemizedcontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.resource.ResourceDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardBoxTest {
    private UBActivity activity;
    private GraspCategory cat;
    private CardBox cb;
    private Deck deck;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UBActivity.class).setup().get();
        cat = GraspSampleData.install(activity);
        cb = new CardBox(activity, cat);
        deck = Deck.getDeckFromDB(activity, cat, 1);    // 3 cards (11, 12, 13), 3 compartments
    }

    @After
    public void tearDown() {
        // Dropped so the next test does not keep a handle to this test's resources database.
        ResourceDB.resetInstance();
    }

    private String stats() {
        // Counts per compartment for deck 1 over its 3 compartments.
        return Arrays.toString(cb.getCardBoxStats(activity, 1, 3));
    }

    private String progress() {
        SQLiteDatabase db = CardBox.getDB(activity);
        // "#.#" keeps one decimal, as in "16.7".
        String res = cb.getProgress(db, 1, "#.#");
        db.close();
        return res;
    }

    @Test
    public void answersMoveCardsBetweenCompartmentsUntilTheDeckIsComplete() {
        // compartment sizes 1, 1, 3: each full compartment shows its oldest card
        FlashCard card = cb.presentCard(deck, 0, false);
        assertEquals(11, card.getId());
        assertEquals("[1, 0, 0]", stats());

        // A right answer moves card 11 up one compartment.
        card = cb.presentCard(deck, card.getId(), true);
        assertEquals(11, card.getId());
        assertEquals("[0, 1, 0]", stats());
        assertEquals("16.7", progress());

        // A wrong answer sends the card back to the first compartment, and progress falls to zero.
        card = cb.presentCard(deck, card.getId(), false);
        assertEquals("[1, 0, 0]", stats());
        assertEquals("0.0", progress());

        // Capped at 20 answers, so a box that never completes fails the assertion instead of
        // looping.
        for (int i = 0; i < 20 && card != FlashCard.getLastCard(); i++)
            card = cb.presentCard(deck, card.getId(), true);
        assertSame(FlashCard.getLastCard(), card);
        assertEquals("[0, 0, 3]", stats());
        assertEquals("100.0", progress());
    }

    @Test
    public void cleaningDropsCardsThatLeftTheDeck() {
        cb.presentCard(deck, 0, false);
        assertEquals("[1, 0, 0]", stats());
        // Flag 0 is OPEN_READWRITE. The card is removed from the deck without the card box being
        // told.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(activity) + "1003.db", null, 0);
        db.execSQL("DELETE FROM flashcards WHERE id=11");
        db.close();
        // The box entry for the removed card goes, so every count falls to zero.
        CardBox.cleanCardboxes(activity, cat);
        assertEquals("[0, 0, 0]", stats());
    }

    @Test
    public void compartmentSizesForSmallAndLargeDecks() {
        // In both cases the last compartment holds the whole deck. A deck no bigger than that gets
        // the deck size in every compartment.
        assertArrayEquals(new int[]{3, 3, 3, 3}, cb.calculateCompartmentSizes(3, 4));
        assertArrayEquals(new int[]{2, 5, 10, 20}, cb.calculateCompartmentSizes(20, 4));
    }
}
