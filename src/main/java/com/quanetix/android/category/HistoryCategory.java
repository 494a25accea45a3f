package com.quanetix.android.category;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

/**
 * The History row of the category list: opens the records read, newest first, on the saved-items
 * screen.
 */
public class HistoryCategory extends Category {
    /**
     * The title comes from string resources, so it follows the locale; version and id are 0.
     */
    public HistoryCategory(UBActivity activity) {
        super(activity.getString(R.string.history_category_title), 0, 0);
    }
}
