package com.quanetix.android.notes;

import android.app.Activity;
import android.content.Context;
import android.widget.GridView;

/**
 * The notes of one record as cards (NotesListAdapter) in as many columns as there are notes,
 * up to as many as the screen's width holds.
 */
public class NotesListView extends GridView {
    private static final int COLUMN_MIN_WIDTH_DP = 300;

    private final Activity activity;
    private final NotesListAdapter adapter;

    public NotesListView(Context context, Activity activity, NotesListAdapter adapter) {
        super(context);
        this.activity = activity;
        this.adapter = adapter;
        setAdapter(adapter);
        setColumns();
    }

    // called again once the list has changed
    public void setColumns() {
        int widthDp = activity.getResources().getConfiguration().screenWidthDp;
        // For example, a 720dp screen fits 2 columns: 1 note gives 1 column, 5 notes give 2. Under
        // 300dp, or with no notes, there is still 1 column.
        int fit = Math.max(1, widthDp / COLUMN_MIN_WIDTH_DP);
        setNumColumns(Math.max(1, Math.min(adapter.getCount(), fit)));
    }
}
