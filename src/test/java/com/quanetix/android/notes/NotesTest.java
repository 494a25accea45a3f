package com.quanetix.android.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.resource.ResourceDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The notes below refer to sample categories 1001 and 1002.
        SampleCategories.install(app);
    }

    @After
    public void tearDown() {
        SampleCategories.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotesActivity notesOfRecord(String code) {
        // notes_list together with notes_record opens the list of that record's notes only.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class)
                .putExtra(UBActivity.IntentExtraField.notes_list.name(), true)
                .putExtra(UBActivity.IntentExtraField.notes_record.name(), code);
        return Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
    }

    @Test
    public void aRecordsNoteIsListedEditedAndDeleted() {
        NotesDB ndb = new NotesDB(app);
        int id = ndb.addNote(new Note(Note.Type.FTD, 1001, 1, 10, "Wash hands", "pink", 0, "Use soap", "", ""));
        ndb.addNote(new Note(Note.Type.FTD, 1001, 2, 6, "Gloves", "green", 0, "Latex-free", "", ""));

        NotesActivity activity = notesOfRecord("1");
        NotesListView list = (NotesListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Only the note on code 1 is listed; the note on code 2 is not.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        TextView tv = row.findViewById(R.id.note_tv);
        assertEquals("Use soap", tv.getText().toString());
        assertEquals(Note.NOTES_COLOR_PINK, ((ColorDrawable) tv.getBackground()).getColor());
        // a note saved without a title takes its record's
        for (Note n : ndb.getAllNotes(app, true))
            assertEquals(n.getCode() == 1 ? "Hand Washing" : "Gloving", n.getTitle());

        // the editor: no blue without the blue-notes resource; green, new text, save
        tv.performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, editor.findViewById(R.id.bt_notes_blue).getVisibility());
        editor.findViewById(R.id.bt_notes_green).performClick();
        ((EditText) editor.findViewById(R.id.et_notes)).setText("Use soap and water");
        editor.findViewById(R.id.bt_notes_save).performClick();
        // Lets the save posted to the main thread reach the database.
        idle();
        Note edited = ndb.getNoteById(app, id);
        assertEquals("Use soap and water", edited.getNote());
        assertEquals(Note.ColorEnum.green, edited.getColorInfo().getColorEnum());
        // cancel takes back a colour picked since
        tv.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_notes_pink).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_notes_cancel).performClick();
        assertEquals(Note.ColorEnum.green, ((Note) list.getAdapter().getItem(0)).getColorInfo().getColorEnum());

        // delete, confirmed: gone from the record's list, its id kept for the sync; the empty list closes
        row.findViewById(R.id.bt_notes_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ndb.getNotesListByCode(app, 1).isEmpty());
        ArrayList<String> deleted = NotesDeletedDB.getNotesDeletedDB(app).getDeletedIds();
        assertEquals(1, deleted.size());
        // The id joins the note's fields with "^", using the colour and text as edited. What
        // follows the "|" is not checked.
        assertTrue(deleted.get(0), deleted.get(0).startsWith("FTD^1001^1^Wash hands^10^green^Use soap and water|"));
        assertTrue(activity.isFinishing());

        // with the account's MBN resource the editor offers blue
        SQLiteDatabase res = SQLiteDatabase.openDatabase(UBActivity.getDataDir(app) + ResourceDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        // Added straight to the table. The NotesView built below reads the resources when it is
        // created.
        res.execSQL("INSERT INTO resources VALUES (1105, 'MBN', '', NULL)");
        res.close();
        NotesView blue = new NotesView(notesOfRecord("2"), new Handler(), edited);
        assertEquals(View.VISIBLE, blue.findViewById(R.id.bt_notes_blue).getVisibility());
    }

    @Test
    public void aNoteDeletedFromItsEditorLeavesTheList() {
        new NotesDB(app).addNote(new Note(Note.Type.FTD, 1001, 1, 10, "Wash hands", "pink", 0, "Use soap", "", ""));
        NotesListView list = (NotesListView) ((ViewGroup) notesOfRecord("1").findViewById(android.R.id.content)).getChildAt(0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.note_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_notes_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The list's own adapter drops the note, not just the database.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aNoteAndItsFiltersComeBackWholeFromAParcel() {
        Note note = new Note(5, Note.Type.PBN, 1001, 2, 6, "Gloves", "#72fe72", 86400000L, "Latex-free", "Gloving", "Dr Lee");
        Parcel p = Parcel.obtain();
        note.writeToParcel(p, 0);
        // Rewinds the parcel, so the read starts where the write began.
        p.setDataPosition(0);
        Note back = Note.CREATOR.createFromParcel(p);
        // One string comparison covers the id, the DB id, the title and the screen name.
        assertEquals(note.getID() + note.getDBID() + note.getTitle() + note.getScreenName(),
                back.getID() + back.getDBID() + back.getTitle() + back.getScreenName());
        // Both a plain filter and a screen-name filter must come back whole.
        for (NoteFilter f : new NoteFilter[] {new NoteFilter("All Notes"), new NoteFilter(NoteFilter.Type.SCREENNAME, " - Dr Lee", "Dr Lee")}) {
            p = Parcel.obtain();
            f.writeToParcel(p, 0);
            p.setDataPosition(0);
            NoteFilter g = NoteFilter.CREATOR.createFromParcel(p);
            assertEquals(f.getType() + f.getTitle() + f.getValue(), g.getType() + g.getTitle() + g.getValue());
        }
    }

    @Test
    public void colourBlueAndScreenNameFiltersListTheirNotes() {
        NotesDB ndb = new NotesDB(app);
        ndb.addNote(new Note(Note.Type.FTD, 1001, 1, 4, "Wash", "pink", 0, "pink one", "", ""));
        ndb.addNote(new Note(Note.Type.FTD, 1001, 2, 6, "Gloves", "green", 0, "green one", "", ""));
        ndb.addNote(new Note(Note.Type.FTD, 1002, 1, 4, "Dose", "pink", 0, "pink two", "", ""));
        ndb.addNote(new Note(Note.Type.MBN, 1002, 1, 3, "Max", "blue", 0, "my blue", "", ""));
        ndb.addNote(new Note(Note.Type.PBN, 1001, 2, 3, "Put", "individual_blue", 0, "from Lee", "", "Dr Lee"));
        // a note on a category that is gone is neither listed nor counted in the filters
        ndb.addNote(new Note(Note.Type.FTD, 1009, 1, 4, "Gone", "yellow", 0, "gone", "", ""));

        // the notes_edit extra opens the editor
        NotesActivity activity = Robolectric.buildActivity(NotesActivity.class, new Intent(app, NotesActivity.class)
                .putExtra(UBActivity.IntentExtraField.notes_edit.name(), true)).setup().get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof NotesView);
        final List<NoteFilter> picked = new ArrayList<NoteFilter>();
        // Collects each filter that a click posts.
        NotesFilterListView filters = new NotesFilterListView(activity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                picked.add((NoteFilter) msg.obj);
                return true;
            }
        }));
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < filters.getAdapter().getCount(); i++)
            titles.add(((NoteFilter) filters.getAdapter().getItem(i)).getTitle());
        // There is no Yellow, because its only note is on the category that is gone.
        assertEquals(Arrays.asList("All Notes", "Pink", "Green", "Blue", "Individual_blue", " - My Blue Notes", " - Dr Lee"), titles);

        // Starts empty; filterNotes fills it with the notes that match the filter.
        NotesListAdapter notes = new NotesListAdapter(activity, new ArrayList<Note>(), null);
        String[][] expected = {{"Pink", "pink one", "pink two"}, {"Green", "green one"},
                {" - My Blue Notes", "my blue"}, {" - Dr Lee", "from Lee"}};
        for (String[] filter : expected) {
            int position = titles.indexOf(filter[0]);
            filters.performItemClick(null, position, position);
            // Delivers the posted message to the handler.
            idle();
            notes.filterNotes(picked.get(picked.size() - 1));
            List<String> texts = new ArrayList<String>();
            for (int i = 0; i < notes.getCount(); i++)
                texts.add(((Note) notes.getItem(i)).getNote());
            // Sorted, because only the set of notes is checked, not their order.
            Collections.sort(texts);
            assertEquals(filter[0], Arrays.asList(filter).subList(1, filter.length), texts);
        }
    }
}
