package com.quanetix.android.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Syncs the user's notes with the content server (syncdb/notes?key=): posts the notes new or
 * changed since the last sync (all of them on a full sync) and the ids of the deleted ones, then
 * merges the notes the server holds for the key back into NotesDB. Syncs run one at a time, in
 * order, off the main thread; without a customer key there is nothing to sync.
 */
public class SyncNotes {
    private static final String TAG = "SyncNotes";
    private static SyncNotes instance = null;

    private final Context context;
    /**
     * One thread: syncs run in the order sync is called, never two at once, which lastSyncTime
     * relies on.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Start of the last sync whose reply was merged, less a second; 0 makes the first sync send
     * every note.
     */
    private long lastSyncTime = 0;

    private SyncNotes(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SyncNotes getSyncNotes(Context context) {
        if (instance == null)
            instance = new SyncNotes(context);
        return instance;
    }

    // a new account starts afresh: its first sync sends all notes
    public static synchronized void resetInstance() {
        if (instance != null)
            instance.executor.shutdown();
        instance = null;
    }

    /**
     * Syncs, then sends an empty message to the handler (when given), whether or not the sync
     * could reach the server.
     */
    public void sync(final boolean full, final Handler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PropsLoader props = PropsLoader.getProperties(context);
                // Read when the task runs, so a key set or cleared after queuing counts.
                if (props.containsCustomerKey())
                    syncNow(full, props.getCustomerKey(), props.getBaseUrl(context));
                if (handler != null)
                    handler.sendEmptyMessage(0);
            }
        });
    }

    private void syncNow(boolean full, String key, String baseUrl) {
        // NotesDB stamps a note before it writes it: one stamped just before this sync began may be
        // written after the sync read the notes, so this and the next sync look back a second further
        long syncTime = System.currentTimeMillis() - 1000;
        NotesDB notesDB = new NotesDB(context);
        NotesDeletedDB deletedDB = NotesDeletedDB.getNotesDeletedDB(context);

        JSONArray notes = new JSONArray();
        // A full sync reads from time 0, so every note; otherwise only those dated since the last
        // merged sync.
        Vector<Note> changed = notesDB.getNotesByDate(context, full ? 0 : lastSyncTime);
        for (Note note : changed)
            notes.put(toServerJSON(note));
        // This list is kept so only the ids sent are removed after an OK; ids deleted during the
        // post stay for the next sync.
        ArrayList<String> deletedIds = deletedDB.getDeletedIds();

        Map<String, String> args = new HashMap<String, String>();
        args.put("notes", notes.toString());
        args.put("deleted", new JSONArray(deletedIds).toString());
        String reply;
        try {
            reply = HttpConnectivity.httpPost(baseUrl + "syncdb/notes?key=" + Uri.encode(key), args);
        } catch (Exception e) {
            Log.e(TAG, "sync: " + e);
            return;
        }
        if (reply == null || !reply.startsWith("OK")) {
            Log.e(TAG, "sync refused: " + reply);
            return;
        }
        deletedDB.removeDeletedIds(deletedIds);

        // the server's notes for the key: new ones are added, known ones take the server's text and
        // colour; a note changed or deleted here while the sync ran keeps that change for the next sync
        try {
            HashSet<String> changedHere = new HashSet<String>();
            for (Note note : notesDB.getNotesByDate(context, syncTime))
                changedHere.add(keyOf(note.getID()));
            for (String id : deletedDB.getDeletedIds())
                changedHere.add(keyOf(id));
            // The JSON array follows the first line; a reply without a newline is parsed whole,
            // fails and is logged.
            JSONArray serverNotes = new JSONArray(reply.substring(reply.indexOf('\n') + 1));
            for (int i = 0; i < serverNotes.length(); i++) {
                Note note = Note.toNote(serverNotes.getJSONObject(i));
                if (note == null || changedHere.contains(keyOf(note.getID())))
                    continue;
                if (notesDB.containsNote(note))
                    notesDB.updateServerNote(note);
                else
                    notesDB.addNote(note, true);
            }
            // Moved on only after the whole reply is merged; a failed parse leaves it, so the next
            // sync resends those notes.
            lastSyncTime = syncTime;
        } catch (Exception e) {
            Log.e(TAG, "sync reply: " + e);
        }
    }

    // the part of a note's id that names the note: type^catcode^code^startLocation^length
    private static String keyOf(String id) {
        // An id needs at least five fields, or this throws. Limit 6 keeps any later '^' in the
        // unread sixth part: "H^12^3^40^7^x" gives "H^12^3^40^7".
        String[] f = id.split("\\^", 6);
        return f[0] + "^" + f[1] + "^" + f[2] + "^" + f[3] + "^" + f[4];
    }

    // a note as the server keeps it, the form Note.toNote reads
    private static JSONObject toServerJSON(Note note) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", note.getType().name());
            json.put("catcode", note.getCatcode());
            json.put("code", note.getCode());
            json.put("startLocation", note.getStartLocation());
            json.put("length", note.getLength());
            json.put("highlightColor", note.getColorInfo().getColorRGB());
            json.put("note", note.getNote());
            json.put("date", note.getDate());
            json.put("screenName", note.getScreenName());
        } catch (JSONException e) {
            // A failed put leaves the fields put so far; the note is still sent.
            Log.e(TAG, "toServerJSON: " + e);
        }
        return json;
    }
}
