package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.medline.MedlineDBSavable;

/**
 * One row of the saved-items lists: a saved record, or a PubMed item (a citation or search).
 */
public class FavMedRecord {
    private Record record;
    private MedlineDBSavable medlineSavable;

    public FavMedRecord(Context context, MedlineDBSavable medlineSavable) {
        this.medlineSavable = medlineSavable;
    }

    // rec is null when the record's category is not installed
    public FavMedRecord(Context context, Record rec) {
        this.record = rec;
    }

    public Record getRecord() {
        return record;
    }

    public MedlineDBSavable getMedlineSavable() {
        return medlineSavable;
    }

    // what FavoritesDB keeps: the record or the PubMed item
    public Object getSavable() {
        // Each constructor sets only one of the two fields, so this returns whichever was given.
        return record != null ? record : medlineSavable;
    }

    // the anchor the record opens at
    public void setAnchor(String anchor) {
        // A PubMed item has no anchor, so for it this does nothing.
        if (record != null)
            record.setAnchor(anchor);
    }

    public String getTitle(Context context) {
        return record != null ? record.getTitle(context) : medlineSavable.getTitle();
    }
}
