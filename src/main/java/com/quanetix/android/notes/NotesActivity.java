package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.view.FavsAndHistoryView;

import java.util.ArrayList;

/**
 * NotesActivity.java
 *
 * Note activity that either displays a list of notes or a note editor.
 */
public class NotesActivity extends UBActivity {

	/**
	 * Exactly which view is shown depends on which intent extra is present. With neither one, no
	 * content view is set.
	 */
	private boolean notesList = false;
	private boolean notesEdit = false;
    private NotesListView nlv;

    public static final int NOTES_LIST_REQUEST_CODE = 7;

    // refreshes the notes list view when the list is updated
    Handler refreshNotesListView = new Handler (new Handler.Callback() {
                @Override public boolean handleMessage (Message message) {
                    nlv.setColumns();
                    return (true);
                }
            });

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setupActionBar();

		// The orientation is locked to portrait on phones only; tablets may rotate.
		if(!getTabMode()){
            // must be set before setContentView() called
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		// Get intent with the bundles of note data
		Bundle b = this.getIntent().getExtras();
		if(b!=null){
			
			Object nl  = b.get(IntentExtraField.notes_list.name());
			Object ne  = b.get(IntentExtraField.notes_edit.name());
			// Only the presence of the key matters, not its value.
			notesList = (nl!=null);
			notesEdit = (ne!=null);

		}

        // if we are in note list mode, display the notes list
        if (this.notesList) {
            // retrieve the records to display
            int code = Integer.parseInt((String) b.get(IntentExtraField.notes_record.name()));
            NotesDB ndb = new NotesDB(this);
            ArrayList<Note> nl = ndb.getNotesListByCode(this, code);

            // set up notes listview
            NotesListAdapter nlAdapter = new NotesListAdapter(this, nl, refreshNotesListView);
            // The adapter gets refreshNotesListView so list changes can trigger setColumns on this
            // view.
            nlv = new NotesListView (this, this, nlAdapter);
            setContentView (nlv);
		} else if(this.notesEdit){
			// Directed to a editor screen
			NotesView nv = new NotesView(this, new Handler(), new Note());
			setContentView(nv);
		}
		
		

	}


    /**
     * Log the opening of the notes view.
     */
    @Override
    public void onStart () {
        super.onStart();

        // log the opening...
        UBAndroid ubapp = (UBAndroid) this.getApplication ();
        ubapp.logFirebaseAnalyticsEvent (
                UBAndroid.AnalyticsView.notes_view,
                null, "displayed",
                this.getClass ().getSimpleName(), "");
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	  public void finish() {
		// The request code is reused as the result code so the caller can recognise the notes
		// screen returning.
		this.setResult(NotesActivity.NOTES_LIST_REQUEST_CODE);
        InputMethodManager imm = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
        // The keyboard is hidden before finishing so it does not stay on screen after the editor
        // closes.
        imm.hideSoftInputFromWindow (getWindow().getDecorView().getRootView().getWindowToken(), 0);
	    super.finish();
	}

    /**
     * Set up the actionbar.
     */
    private void setupActionBar () {
        getSupportActionBar().setIcon (R.drawable.notes_category_icon);
        getSupportActionBar().setTitle (R.string.notes_category_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled (true);
    }

    /**
     * Handle home button pressed...
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean eventHandled = false;

        int itemId = item.getItemId ();

        if (itemId == android.R.id.home) {
            finish ();
            eventHandled = true;
        } else {
            eventHandled = super.onOptionsItemSelected (item);
        }

        return eventHandled;
    }

    /**
     * Get the message handler that pops up a remove note dialog.
     * @param a
     * @param fahfv
     * @param nv
     * @return
     */
    public static Handler getNotesPopupDialogHandler (final Activity a, final FavsAndHistoryView fahfv, Handler nv) {
        // Expects message.obj to hold a Note; a null obj shows no dialog.
        Handler rh = new Handler (new Handler.Callback() {
            @Override public boolean handleMessage (Message message) {
                final Note note = (Note) message.obj;

                if (note != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(a);
                    builder.setMessage (a.getString(R.string.remove_note_msg_1) +
                            note.getTitle() + a.getString(R.string.remove_note_msg_2_default));
                    builder.setPositiveButton (a.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            if (note != null) {
                                NotesDB ndb = new NotesDB (a);
                                // The note is deleted from the DB before the favourites/history
                                // lists are refreshed, so the refresh reflects the removal.
                                ndb.removeNote (note);

                                // reset top list views...
                                fahfv.refreshNotes();
                            }
                        }
                    });
                    builder.setNegativeButton(a.getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); //Just close the alertdialog
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // Returning false lets the Handler's own handleMessage also run.
                return (false);
            }
        });

        return rh;
    }
}
