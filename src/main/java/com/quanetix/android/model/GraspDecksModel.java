package com.quanetix.android.model;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.CardBox;
import com.quanetix.android.itemizedcontent.Deck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The decks of a Grasp category as a list: title, card count and progress per row, in the sort
 * order kept in the card box database. getItem gives the Deck a row shows.
 */
public class GraspDecksModel extends BaseAdapter {
    // stored in cardbox.db by ordinal, so new constants go at the end
    public enum SortOrderType {
        deck_title,
        deck_progress
    }

    private UBActivity activity;
    private GraspCategory cat;
    private ArrayList<Deck> decks = new ArrayList<Deck>();

    public GraspDecksModel(UBActivity activity, GraspCategory cat) {
        this.activity = activity;
        this.cat = cat;
        refresh();
    }

    // re-reads the decks and their progress, first dropping card box rows of decks and cards that are gone
    public void refresh() {
        // The list is emptied first, so a missing database or a failed read leaves no rows rather
        // than stale ones.
        decks.clear();
        CardBox.cleanCardboxes(activity, cat);
        // With no database the list stays empty, and the sort below still notifies the view.
        SQLiteDatabase db = Deck.getDB(activity, cat.getName());
        if (db != null) {
            HashMap<Integer, Integer> deckIds = null;
            try {
                deckIds = Deck.getAllDeckIDsFromDB(db);
            } catch (SQLException e) {
                Log.e("ub-decks", "refresh: " + e);
            } finally {
                // The IDs are read and the database is closed before any Deck is fetched, because
                // getDeckFromDB is given the activity and category, not this handle.
                db.close();
            }
            // deckIds is still null after an SQLException, and the list then stays empty.
            if (deckIds != null) {
                // HashMap key order carries no meaning; the sort below sets the row order.
                for (Integer deckId : deckIds.keySet()) {
                    Deck deck = Deck.getDeckFromDB(activity, cat, deckId);
                    // A deck that getDeckFromDB returns as null is left out of the list.
                    if (deck != null)
                        decks.add(deck);
                }
            }
        }
        sort(CardBox.getCurSortOrder(activity));
    }

    private void sort(final SortOrderType sortOrder) {
        Collections.sort(decks, new Comparator<Deck>() {
            @Override
            public int compare(Deck d1, Deck d2) {
                // Progress order is ascending, so 40.0 comes before 75.5. Equal progress, and
                // title order, fall back to the case-insensitive name.
                if (sortOrder == SortOrderType.deck_progress && d1.getProgress() != d2.getProgress())
                    return Float.compare(d1.getProgress(), d2.getProgress());
                return d1.getName().compareToIgnoreCase(d2.getName());
            }
        });
        // The sort reorders rows in place, so the view has to be told.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return decks.size();
    }

    @Override
    public Object getItem(int position) {
        return decks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The deck's ID is the row id, so a row's id stays with its deck when the order changes.
        return decks.get(position).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.grasp_deck_list_item_ll, parent, false);
        Deck deck = decks.get(position);
        ((TextView) row.findViewById(R.id.deck_title_tv)).setText(deck.getName());
        ((TextView) row.findViewById(R.id.deck_cards_tv)).setText(deck.getNumFlashCards() + " " + activity.getString(R.string.cards));
        ((TextView) row.findViewById(R.id.deck_progress_tv)).setText(deck.getProgress() + activity.getString(R.string.percent_complete));
        return row;
    }
}
