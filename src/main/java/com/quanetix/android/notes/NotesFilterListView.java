package com.quanetix.android.notes;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The list of note filters (NotesDB.getAllFilters: all, the colours in use, My Blue Notes and
 * the screen names). A tap sends the chosen NoteFilter to the handler in msg.obj. The filters are
 * read again each time the list is shown.
 */
public class NotesFilterListView extends ListView {
    private final Activity activity;
    private final Handler handler;

    public NotesFilterListView(Activity activity, Handler handler) {
        super(activity);
        this.activity = activity;
        this.handler = handler;
        // The view starts out visible, so setVisibility would not load the filters here.
        loadFilters();
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // sendToTarget queues the message, so the handler runs after this click returns,
                // on the handler's own thread.
                NotesFilterListView.this.handler.obtainMessage(0, parent.getItemAtPosition(position)).sendToTarget();
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a change from hidden or gone to visible reloads, so repeated VISIBLE calls do not
        // query the notes database again.
        if (visibility == VISIBLE && getVisibility() != VISIBLE)
            loadFilters();
        super.setVisibility(visibility);
    }

    private void loadFilters() {
        // A new adapter is built each time, so colours and screen names added since the last load
        // show up.
        setAdapter(new NotesFilterListAdapter(activity, new NotesDB(activity).getAllFilters(activity), handler));
    }
}
