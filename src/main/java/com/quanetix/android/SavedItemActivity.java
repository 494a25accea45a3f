package com.quanetix.android;

import android.os.Bundle;

import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.view.FavsAndHistoryView;

/**
 * The saved-items screen on phones: the favourites, notes or history, as the view_all_type extra
 * (a FavsAndHistoryView.ViewAllClickType name) says; favourites when it is missing.
 */
public class SavedItemActivity extends UBActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra(IntentExtraField.view_all_type.name());
        // A view_all_type that is not a ViewAllClickType name makes valueOf throw
        // IllegalArgumentException.
        setContentView(new FavsAndHistoryView(this,
                type != null ? FavsAndHistoryView.ViewAllClickType.valueOf(type) : FavsAndHistoryView.ViewAllClickType.favorites));
    }

    public void handleFilterSelection(FavoritesFilterRecyclerAdapter.FilterType type, String tag) {
        FavsAndHistoryView.handleFilterSelection(this, type, tag);
    }
}
