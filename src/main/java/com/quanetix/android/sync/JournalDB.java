package com.quanetix.android.sync;

/**
 * A journal of the account's profile, listed under the journals category it belongs to;
 * CatsSyncDB merges the journals of one category into a single SyncCat.
 */
public class JournalDB {
    private final String category;

    public JournalDB(String category) {
        // Kept as given; journals whose category text is equal end up in one SyncCat.
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
