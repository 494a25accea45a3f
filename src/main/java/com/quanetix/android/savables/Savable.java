package com.quanetix.android.savables;

import com.quanetix.android.view.FavsAndHistoryView;

/**
 * A list of saved items on the saved-items screen: initialize builds (or, with stay, refreshes)
 * it for the given view; save keeps whatever it holds unsaved.
 */
public interface Savable {
    /**
     * Implementations get stay true to refresh the list rather than rebuild it.
     */
    void initialize(FavsAndHistoryView.ViewAllClickType viewAllType, boolean stay);

    void save();
}
