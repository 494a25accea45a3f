package com.quanetix.android.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.savables.FavoritesFilterListAdapter;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.savables.FavoritesFragment;
import com.quanetix.android.savables.RecentFragment;

import java.util.ArrayList;

/**
 * The saved-items screen's body for the row the user picked: the favourites (FavoritesFragment),
 * the notes (RecentFragment) or the history of opened records, newest first, which can be cleared.
 */
public class FavsAndHistoryView extends FrameLayout {

    public enum ViewAllClickType {
        favorites, history, notes
    }

    private final UBActivity activity;
    private RecentFragment recentFragment;
    private ListView historyLV;
    private View noContentLL;
    private View clearHistoryB;
    private ArrayList<Record> history;

    public FavsAndHistoryView(UBActivity activity, ViewAllClickType type) {
        super(activity);
        this.activity = activity;
        // The fragment container is found by this id, so it is set first. commit runs later, so
        // the view must be in the activity's layout by then.
        setId(R.id.favs_and_history_fl);
        if (type == ViewAllClickType.history) {
            showHistory();
        } else {
            // Only notes keep recentFragment. Favourites get a new FavoritesFragment, so
            // refreshNotes does nothing for them.
            if (type == ViewAllClickType.notes)
                recentFragment = new RecentFragment();
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(getId(), recentFragment != null ? recentFragment : new FavoritesFragment()).commit();
        }
    }

    // lists the notes again (after one was removed)
    public void refreshNotes() {
        if (recentFragment != null)
            recentFragment.initialize(ViewAllClickType.notes, false);
    }

    /**
     * A filter row's pick, handed on by the host activity: picks the same filter in the filter
     * list of the host's favourites (FavoritesFragment), if it shows them.
     */
    public static void handleFilterSelection(UBActivity host, FavoritesFilterRecyclerAdapter.FilterType type, String tag) {
        ListView filterLV = (ListView) host.findViewById(R.id.favs_filter_lv);
        // Returns when the host shows no favourites filter list.
        if (filterLV == null || !(filterLV.getAdapter() instanceof FavoritesFilterListAdapter))
            return;
        int position = ((FavoritesFilterListAdapter) filterLV.getAdapter()).getPosition(type, tag);
        if (position >= 0)
            filterLV.performItemClick(null, position, position);
    }

    // opens a saved record as the favourites list does: in tab mode an exam (type 2) in the exam screen
    public static void openRecord(Activity activity, Record rec) {
        Intent intent = new Intent();
        // Outside tab mode, every type opens in RecordActivity.
        if (UBActivity.getTabMode())
            intent.setClass(activity, rec.getType(activity) == Record.TYPE_EXAM ? ExamActivity.class : IndexAndRecActivity.class);
        else
            intent.setClass(activity, RecordActivity.class);
        intent.putExtra(UBActivity.IntentExtraField.record.name(), rec);
        // Request code 0.
        activity.startActivityForResult(intent, 0);
    }

    private void showHistory() {
        // Inflated with this view as parent for its layout params, then added once by addView.
        View body = activity.getLayoutInflater().inflate(R.layout.favs_history_body_rl, this, false);
        addView(body);
        // History has no filters.
        body.findViewById(R.id.filter_favorites_b).setVisibility(GONE);
        body.findViewById(R.id.filter_notes_b).setVisibility(GONE);
        noContentLL = body.findViewById(R.id.no_content_ll);
        ((TextView) body.findViewById(R.id.no_content_heading_tv)).setText(R.string.no_history_heading);
        ((TextView) body.findViewById(R.id.no_content_body_tv)).setText(R.string.no_history_body);
        clearHistoryB = body.findViewById(R.id.clear_history_b);
        clearHistoryB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoritesDB.getInstance(activity).clearHistory();
                // Reloads so that the list, the empty message and the button show the cleared
                // state.
                refreshHistory();
            }
        });
        historyLV = (ListView) body.findViewById(R.id.records_lv);
        historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes history as the last refreshHistory loaded it, in the same order
                // as the adapter's titles.
                openRecord(activity, history.get(position));
            }
        });
        refreshHistory();
    }

    private void refreshHistory() {
        // Kept in the order getHistory gives.
        history = FavoritesDB.getInstance(activity).getHistory();
        ArrayList<String> titles = new ArrayList<String>();
        for (Record rec : history)
            titles.add(rec.getTitle(activity));
        historyLV.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles));
        // An empty history shows the no-content message and hides the clear button.
        noContentLL.setVisibility(history.isEmpty() ? VISIBLE : GONE);
        clearHistoryB.setVisibility(history.isEmpty() ? GONE : VISIBLE);
    }
}
