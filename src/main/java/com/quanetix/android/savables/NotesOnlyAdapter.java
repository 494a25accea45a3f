package com.quanetix.android.savables;

import android.app.Activity;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.Note;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helpers for the lists that show notes only.
 */
public class NotesOnlyAdapter {

    /**
     * Drops from the list the notes whose record is not in a downloaded category any more.
     * Citation notes (catcode 364) have no record in a category and all stay.
     */
    public static void removeNotesOfAbsentRecords(Activity activity, ArrayList<Note> notes) {
        CategoriesDB catDB = CategoriesDB.getCategoriesDB(activity);
        Iterator<Note> it = notes.iterator();
        // Removing through the iterator keeps the loop valid while the list shrinks.
        while (it.hasNext()) {
            Note note = it.next();
            // A null title means the category is gone or no longer has the record. This costs one
            // lookup per note.
            if (note.getCatcode() != MedlineCategory.MEDLINE_CAT_CODE && catDB.getTitleByRecordCode(activity, note.getCatcode(), note.getCode()) == null)
                it.remove();
        }
    }
}
