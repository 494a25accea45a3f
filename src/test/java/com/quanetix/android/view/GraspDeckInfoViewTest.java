package com.quanetix.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.CardBox;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.itemizedcontent.GraspSampleData;
import com.quanetix.android.model.GraspDecksModel;
import com.quanetix.android.resource.ResourceDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GraspDeckInfoViewTest {
    @After
    public void tearDown() {
        ResourceDB.resetInstance();
    }

    private static String text(GraspDeckInfoView v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // the count/capacity under each compartment image, after the deck's image
    private static String compartments(GraspDeckInfoView v) {
        ViewGroup ll = (ViewGroup) v.findViewById(R.id.card_box_comp_ll);
        ArrayList<String> res = new ArrayList<String>();
        // Starts at 1 to skip the deck's image, which is the first child.
        for (int i = 1; i < ll.getChildCount(); i++)
            res.add(((TextView) ll.getChildAt(i).findViewById(R.id.tv)).getText().toString());
        return res.toString();
    }

    @Test
    public void showsTheDecksCardBoxAndResetsIt() throws Exception {
        UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
        GraspCategory cat = GraspSampleData.install(a);
        // the category's deck list, by title; its second deck has 6 cards in 4 compartments
        GraspDecksModel decks = new GraspDecksModel(a, cat);
        // Index 1 is the second deck, "Vital signs".
        assertEquals(2, decks.getCount());
        TextView row = (TextView) decks.getView(1, null, null).findViewById(R.id.deck_cards_tv);
        assertEquals("6 cards", row.getText().toString());
        Deck deck = (Deck) decks.getItem(1);

        GraspDeckInfoView v = new GraspDeckInfoView(a, cat, deck, null);
        assertEquals("Vital signs", text(v, R.id.deck_title_tv));
        assertEquals("6 cards", text(v, R.id.deck_cards_tv));
        assertEquals("0.0% complete", text(v, R.id.deck_progress_tv));
        assertEquals("[0/1, 0/1, 0/3, 0/6]", compartments(v));
        // Reset stays disabled while the deck has no progress.
        assertFalse(v.findViewById(R.id.reset_b).isEnabled());

        CardBox cb = new CardBox(a, cat);
        // The inner call presents a card. The outer call presents again with that card's id and
        // true, which leaves one card in the second compartment.
        cb.presentCard(deck, cb.presentCard(deck, 0, false).getId(), true);
        final int[] resets = {0};
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                resets[0]++;
                return true;
            }
        });
        // The deck is read again from the database, so the view shows the stored progress and not
        // the earlier Deck object.
        v = new GraspDeckInfoView(a, cat, Deck.getDeckFromDB(a, cat, 2), handler);
        assertEquals("5.6% complete", text(v, R.id.deck_progress_tv));
        assertEquals("[0/1, 1/1, 0/3, 0/6]", compartments(v));
        assertTrue(v.findViewById(R.id.reset_b).isEnabled());

        v.findViewById(R.id.reset_b).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset runs once the confirmation is handled on the main looper, and the handler is
        // notified exactly once.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.0% complete", text(v, R.id.deck_progress_tv));
        assertEquals("[0/1, 0/1, 0/3, 0/6]", compartments(v));
        assertFalse(v.findViewById(R.id.reset_b).isEnabled());
        assertEquals(1, resets[0]);
    }
}
