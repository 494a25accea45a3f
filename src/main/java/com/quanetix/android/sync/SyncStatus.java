package com.quanetix.android.sync;

import java.util.ArrayList;

/**
 * What one sync did: the names of the categories it updated, in order.
 */
public class SyncStatus {
    private final ArrayList<String> updatedCats = new ArrayList<String>();

    public synchronized void addUpdatedCat(String name) {
        updatedCats.add(name);
    }

    public synchronized ArrayList<String> getUpdatedCats() {
        // A copy, so callers can go through it while a sync keeps adding.
        return new ArrayList<String>(updatedCats);
    }
}
