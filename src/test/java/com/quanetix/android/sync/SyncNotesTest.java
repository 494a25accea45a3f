package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.stub.ContentServerStub;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SyncNotesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServerStub stub;
    private boolean synced;
    /**
     * Any message at all counts as the sync having finished; what is not checked.
     */
    private final Handler done = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            synced = true;
            return true;
        }
    });

    @Before
    public void startStub() throws Exception {
        stub = new ContentServerStub();
        stub.start();
        PropsLoader.getProperties(app).setBaseUrl(app, stub.getBaseUrl());
        // the stub already holds a note of KEY-TWO from another device
        held("Gloves", 2, "Latex-free");
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    // a note the stub holds for KEY-TWO, as Note.toNote reads it
    private void held(String start, int code, String text) throws Exception {
        // Holds the fields Note.toNote reads. The map key is type^catcode^code^start^length, e.g.
        // held("Gloves", 2, ...) gives FTD^1001^2^Gloves^6.
        JSONObject n = new JSONObject().put("type", "FTD").put("catcode", 1001).put("code", code)
                .put("startLocation", start).put("length", start.length()).put("highlightColor", "#72fe72")
                .put("note", text).put("date", "2025-06-01 10:00:00").put("screenName", "");
        stub.getNotes("KEY-TWO").put("FTD^1001^" + code + "^" + start + "^" + start.length(), n);
    }

    private void signInAndWait(String key, Runnable sync) throws InterruptedException {
        PropsLoader.getProperties(app).setCustomerKey(app, key);
        synced = false;
        sync.run();
        // A 20 s cap; assertTrue fails if no message came in time.
        long end = System.currentTimeMillis() + 20000;
        while (!synced && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(synced);
    }

    private void syncNotes(String key) throws InterruptedException {
        signInAndWait(key, new Runnable() {
            public void run() {
                SyncNotes.getSyncNotes(app).sync(false, done);
            }
        });
    }

    @Test
    public void syncSendsNewAndDeletedNotesAndBringsBackTheKeysNotes() throws Exception {
        // Rinse is on the stub and then deleted locally, so an accepted sync must remove it from
        // the stub.
        held("Rinse", 1, "old");
        NotesDB ndb = new NotesDB(app);
        ndb.addNote(new Note(Note.Type.FTD, 1001, 1, 4, "Wash", "pink", 0, "Use soap", "", ""));
        int rinse = ndb.addNote(new Note(Note.Type.FTD, 1001, 1, 5, "Rinse", "pink", 0, "old", "", ""));
        // Removing the note records its id as deleted; the refused sync below leaves that one
        // entry.
        ndb.removeNote(ndb.getNoteById(app, rinse));
        Map<String, JSONObject> held = stub.getNotes("KEY-TWO");

        // a refused sync changes nothing and keeps the deletion for the next one
        syncNotes("KEY-UNKNOWN");
        // Still Gloves and Rinse, since nothing was posted or removed.
        assertEquals(2, held.size());
        assertEquals(1, NotesDeletedDB.getNotesDeletedDB(app).getDeletedIds().size());

        syncNotes("KEY-TWO");
        // Rinse is gone, the local-only Wash is added, and Gloves is kept.
        assertEquals(new HashSet<String>(Arrays.asList("FTD^1001^1^Wash^4", "FTD^1001^2^Gloves^6")), held.keySet());
        assertEquals("Use soap", held.get("FTD^1001^1^Wash^4").getString("note"));
        // The note created as "pink" is held as #fe8dff. The stub's #72fe72 on Gloves is read back
        // as green.
        assertEquals("#fe8dff", held.get("FTD^1001^1^Wash^4").getString("highlightColor"));
        assertTrue(NotesDeletedDB.getNotesDeletedDB(app).getDeletedIds().isEmpty());
        Vector<Note> local = ndb.getNotesByDate(app, 0);
        assertEquals(2, local.size());
        // Index 1 follows getNotesByDate(app, 0)'s order, in which Gloves comes second.
        Note gloves = local.get(1);
        assertEquals("Latex-free", gloves.getNote());
        assertEquals(Note.ColorEnum.green, gloves.getColorInfo().getColorEnum());
        assertEquals("2025-06-01 10:00:00", gloves.getDate());
    }

    @Test
    public void aNoteDeletedWhileASyncRunsIsNotBroughtBackByItsReply() throws Exception {
        final NotesDB ndb = new NotesDB(app);
        syncNotes("KEY-TWO");
        assertEquals(1, ndb.getNotesByDate(app, 0).size());
        // Runs while the stub handles the notes post, so the deletion lands between the request
        // and its reply.
        stub.duringNotesPost = new Runnable() {
            public void run() {
                ndb.removeNote(ndb.getNotesByDate(app, 0).get(0));
            }
        };
        // This sync's reply still lists the note. It must not bring the deleted one back.
        syncNotes("KEY-TWO");
        // the deletion's own sync, queued behind this one, has run too
        syncNotes("KEY-TWO");
        assertTrue(stub.getNotes("KEY-TWO").isEmpty());
        assertEquals(0, ndb.getNotesByDate(app, 0).size());
    }

    @Test
    public void twoNotesAddedOnOneRecordBothSurviveASync() throws Exception {
        SampleCategories.install(app);
        IndexAndRecActivity a = Robolectric.buildActivity(IndexAndRecActivity.class, new Intent(app, IndexAndRecActivity.class)
                .putExtra(UBActivity.IntentExtraField.record.name(), Record.createRecord(app, "1001:1", null, null))).setup().get();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // Different colours let the two notes be told apart after the sync.
        int[] colours = {R.id.bt_notes_pink, R.id.bt_notes_blue};
        for (int i = 0; i < 2; i++) {
            a.onOptionsItemSelected(menu.findMenuItem(a.getString(R.string.add_note)));
            // Each pass opens a new editor, and the latest dialog is the one just opened.
            Dialog editor = ShadowDialog.getLatestDialog();
            ((EditText) editor.findViewById(R.id.et_notes)).setText("note " + i);
            editor.findViewById(colours[i]).performClick();
            editor.findViewById(R.id.bt_notes_save).performClick();
        }
        syncNotes("KEY-TWO");
        // A second round must neither merge nor duplicate the two notes on record 1. The stub then
        // holds them plus Gloves, three in all.
        syncNotes("KEY-TWO");
        assertEquals(3, stub.getNotes("KEY-TWO").size());
        StringBuilder notes = new StringBuilder();
        for (Note n : new NotesDB(app).getNotesListByCode(app, 1))
            notes.append(n.getNote()).append('/').append(n.getColorInfo().getColorEnum()).append(' ');
        assertEquals("note 0/pink note 1/blue ", notes.toString());
    }

    @Test
    public void anOldSchemaNotesDatabaseIsRebuiltAndSynced() throws Exception {
        // Writes a notes.db with this table layout before NotesDB opens it, so NotesDB reports it
        // out of date.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(UBActivity.getAppPrivateDataDir(app) + "notes.db", null);
        old.execSQL("CREATE TABLE NOTES_TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, catcode INTEGER, code INTEGER,"
                + " startLocation TEXT, length INTEGER, note TEXT NOT NULL, color TEXT NOT NULL, time LONG, title TEXT NOT NULL)");
        old.execSQL("INSERT INTO NOTES_TABLE (type, catcode, code, startLocation, length, note, color, time, title)"
                + " VALUES ('FTD', 1001, 1, 'Wash', 4, 'before', '#fe8dff', 1, '')");
        old.close();
        final NotesDB ndb = new NotesDB(app);
        assertFalse(ndb.isNotesDBUpToDate());

        signInAndWait("KEY-TWO", new Runnable() {
            public void run() {
                // After rebuilding and syncing, only the stub's Latex-free note is left locally;
                // the old table's "before" note does not survive.
                ndb.syncOrCreateAndSync(app, done);
            }
        });
        assertTrue(ndb.isNotesDBUpToDate());
        Vector<Note> notes = ndb.getNotesByDate(app, 0);
        assertEquals(1, notes.size());
        assertEquals("Latex-free", notes.get(0).getNote());
    }
}
