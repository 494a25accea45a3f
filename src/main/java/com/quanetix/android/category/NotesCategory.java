package com.quanetix.android.category;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

/**
 * The Notes row of the category list: opens the notes list on the saved-items screen.
 */
public class NotesCategory extends Category {
    /**
     * The title comes from string resources; version and id are 0, as for History.
     */
    public NotesCategory(UBActivity activity) {
        super(activity.getString(R.string.notes_category_title), 0, 0);
    }
}
