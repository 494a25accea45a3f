package com.quanetix.android.savables;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.SavedItemTabletActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// the saved-items screen in tab mode with saved notes and favourites
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class RecentFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SampleCategories.reset();
    }

    private ListView savedItems(ViewAllClickType type) {
        // Builds the tablet saved-items screen for one type and runs the looper, so the list is
        // filled before it is returned.
        SavedItemTabletActivity a = Robolectric.buildActivity(SavedItemTabletActivity.class,
                new Intent().putExtra(UBActivity.IntentExtraField.view_all_type.name(), type.name())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) a.findViewById(R.id.records_lv);
    }

    private static Intent clicked(ListView lv, int position) {
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        // The next activity the list's own activity started, or null if it started none.
        return shadowOf((UBActivity) lv.getContext()).getNextStartedActivity();
    }

    @Test
    public void theNotesFilterButtonShowsOnceANoteIsAdded() throws Exception {
        SampleCategories.install(app);
        UBActivity a = (UBActivity) savedItems(ViewAllClickType.notes).getContext();
        // With no notes the top buttons row is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.top_buttons_rl).getVisibility());
        new NotesDB(app).addNote(new Note(Note.Type.FTD, 1001, 2, 6, "gloves", "green", 0, "Latex-free", "", ""));
        ((FavsAndHistoryView) a.findViewById(R.id.favs_and_history_fl)).refreshNotes();
        assertEquals(View.VISIBLE, a.findViewById(R.id.top_buttons_rl).getVisibility());
    }

    @Test
    public void theNotesAndFavouritesOpenTheirRecordsAndCitations() throws Exception {
        SampleCategories.install(app);
        NotesDB ndb = new NotesDB(app);
        // a note saved here is stamped now: the record's note is the newest
        ndb.addNote(new Note(Note.Type.MLC, 364, 90000001, 0, "", "yellow", 0, "Read it", "Inhaled corticosteroids", ""));
        // The pause keeps the stamps apart, so the FTD note sorts first as the newest.
        Thread.sleep(5);
        int id = ndb.addNote(new Note(Note.Type.FTD, 1001, 2, 6, "gloves", "green", 0, "Latex-free", "", ""));
        ListView notes = savedItems(ViewAllClickType.notes);
        // Position 0 is the record's note and 1 is the PubMed note.
        assertEquals(2, notes.getAdapter().getCount());

        // a record's note: the record in the tab-mode record screen, opened at the note
        Intent rec = clicked(notes, 0);
        assertEquals(IndexAndRecActivity.class.getName(), rec.getComponent().getClassName());
        IndexAndRecActivity r = Robolectric.buildActivity(IndexAndRecActivity.class, rec).setup().get();
        WebView wv = (WebView) r.findViewById(R.id.record_wv);
        // The shadow WebView never finishes a page by itself, so the client is told directly; the
        // jump to the note follows on the main looper.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "file:///");
        shadowOf(Looper.getMainLooper()).idle();
        // The hash is cleared first, so setting it to the same anchor again still scrolls to it.
        assertEquals("javascript:location.hash='';location.hash='note-" + id + "';", shadowOf(wv).getLastLoadedUrl());

        // a PubMed note: its citation
        Intent cit = clicked(notes, 1);
        assertEquals(MedlineTabActivity.class.getName(), cit.getComponent().getClassName());
        // The note's record code, 90000001, is carried as the citation's PMID.
        assertEquals("90000001", ((Citation) cit.getSerializableExtra(MedlineTabActivity.EXTRA_SAVABLE)).getPmid());

        FavoritesDB.getInstance(app).addFavorite(Record.createRecord(app, "1001:1", null, null));
        // With one favourite saved, position 0 is record 1.
        Intent fav = clicked(savedItems(ViewAllClickType.favorites), 0);
        assertEquals(IndexAndRecActivity.class.getName(), fav.getComponent().getClassName());
        assertEquals(1, ((Record) fav.getParcelableExtra(UBActivity.IntentExtraField.record.name())).getRecordCode());
    }
}
