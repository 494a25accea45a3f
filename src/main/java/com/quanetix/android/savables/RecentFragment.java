/*
 * Shows the user's saved notes as a list with a notes filter. onCreateView inflates the layout,
 * adds a hidden NotesFilterListView and calls initialize, which reads a NotesDB, toggles the
 * no-content panel and the top buttons, and either builds a new NotesListAdapter or invalidates
 * the existing one. Tapping a note opens its Medline citation or its record. A long press asks to
 * delete the note. Choosing a filter posts a NoteFilter to notesFilterHandler, which filters the
 * adapter and brings the list back. onCreateView has to run before initialize, since initialize
 * reads views from notesRL.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListView;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.FavsAndHistoryView;

public class RecentFragment extends Fragment implements Savable {
	/**
	 * Argument key whose value is read as a MedlineCategory parcelable. A non-null value sets
	 * isMedl.
	 */
	public static final String ARG_PARAM1 = "isMedl";
	private RelativeLayout notesRL;
	private NotesFilterListView notesFilterLV;
	private NotesDB notesDB;
	private ListView notesLV;
	private NotesListAdapter notesDBLM = null;
	private RelativeLayout topButtonsRL;
	private Button filterNotesB = null;
	private Button filterFavoritesB = null;
	/**
	 * Set when the fragment becomes visible before it is attached. initialize then logs the
	 * deferred event and clears the flag.
	 */
	private boolean sendGoogleAnalytics = false;
	private boolean isMedl = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			MedlineCategory topLevelMCat = (MedlineCategory) args.getParcelable(ARG_PARAM1);
			if (topLevelMCat != null) {
				Log.i("TTT", "mCat code: " + topLevelMCat.getCatCode());
				isMedl = true;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		notesRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
		topButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
		// The filter list posts its choice to notesFilterHandler. It stays GONE until
		// showNoteFilters.
		notesFilterLV  = new NotesFilterListView(getActivity(), notesFilterHandler);
		notesRL .addView(notesFilterLV );
		notesFilterLV .setVisibility(View.GONE);
		// stay is false on first creation, so initialize builds the adapter and wires the list
		// view.
		initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);
		return notesRL;
	}

	@Override
	public void initialize(FavsAndHistoryView.ViewAllClickType openNotes, boolean stay) {
		Activity activity = getActivity();
		String noNotesTitle;
		String noNotesText;
		LinearLayout noContentLL;
		TextView noContentHeadingTV;
		TextView noContentTextTV;

		if (sendGoogleAnalytics) {
			((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.recents_view, "", getClass().getSimpleName(), "");
			sendGoogleAnalytics = false;
		}
		noNotesTitle = activity.getString(R.string.no_notes_heading);
		noNotesText = activity.getString(R.string.no_notes_body);
		noContentLL = (LinearLayout) notesRL.findViewById(R.id.no_content_ll);
		noContentHeadingTV = (TextView) notesRL.findViewById(R.id.no_content_heading_tv);
		noContentTextTV = (TextView) notesRL.findViewById(R.id.no_content_body_tv);
		// A fresh NotesDB is opened on every call, so the note count behind the no-content panel
		// and the top buttons is current.
		notesDB = new NotesDB(activity);
		noContentLL.setVisibility(notesDB.size() > 0 ? View.GONE : View.VISIBLE);

		// Must come after notesDB is assigned, because setupNotesButton reads its size.
		setupNotesButton();

		noContentHeadingTV.setText(Html.fromHtml(noNotesTitle).toString());
		noContentTextTV.setText(Html.fromHtml(noNotesText).toString());

		// stay=true only invalidates the current adapter, so it needs an earlier call with
		// stay=false that created notesDBLM.
		if (stay) {
			notesDBLM.notifyDataSetInvalidated();
		}else {
			notesLV = (ListView) notesRL.findViewById(R.id.records_lv);
			notesDBLM = new NotesListAdapter(activity, this.notesDB.getAllNotes(activity, true), null);
			notesDBLM.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);

			this.setUpListView(activity, this.notesLV, this.notesDBLM);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// getActivity is null before attach, so the analytics event is deferred to initialize
		// through sendGoogleAnalytics.
		if (isVisibleToUser) {
			if (getActivity() != null) {
				((UBAndroid)getActivity().getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.recents_view, "", getClass().getSimpleName(), "");
			} else {
				sendGoogleAnalytics = true;
			}
		}
	}

	@Override
	public void save() {

	}

	private void setUpListView(final Activity activity, ListView lv, final NotesListAdapter listAdapter) {
		// Tablet mode is read once here, and later taps use that captured value.
		final boolean isTab = UBActivity.getTabMode();
		lv.setAdapter(listAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Note note = (Note)listAdapter.getItem(position);
				FavMedRecord fm = note.toFavMedRec(activity);
				// The anchor is "note-" plus the database id, for example id 42 gives "note-42".
				fm.setAnchor("note-"+note.getDBID());
				// A Medline citation takes precedence over a record when a note has both.
				if (fm.getMedlineSavable() != null) {
					MedlineCategory cat = new MedlineCategory(getContext());
					UBActivity.openMedlineActivity(getActivity(), cat, fm.getMedlineSavable(), false, false, null, MedlCitationFrag.UIMode.citation_view, null);
				}else if (fm.getRecord() != null) {
					// In tablet mode the activity depends on the record type. Otherwise every
					// record goes to RecordActivity.
					if (isTab) {
						final Intent i = new Intent();

						// record type 2 opens in the exam screen
						i.setClass(activity, (fm.getRecord().getType(activity) == Record.TYPE_EXAM ? ExamActivity.class : IndexAndRecActivity.class));
						i.putExtra(UBActivity.IntentExtraField.record.name(), fm.getRecord());
						activity.startActivityForResult(i, 0);
					}else {
						final Intent i = new Intent();
						i.setClass(activity, RecordActivity.class);
						i.putExtra(UBActivity.IntentExtraField.record.name(), fm.getRecord());

						activity.startActivityForResult(i, 0);
					}
				}
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Note note = (Note)((NotesListAdapter)parent.getAdapter()).getItem(position);
				notesDeleteDialog(note);
				// Returning true consumes the long press, so the item click listener doesn't also
				// fire.
				return true;
			}
		});
	}

	private void notesDeleteDialog(final Note note) {
		if (note != null) {
			final Activity activity = getActivity();
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

			// The prompt is two string resources with the note title placed between them.
			dialog.setMessage(activity.getString(R.string.remove_note_msg_1) + note.getTitle() + activity.getString(R.string.remove_note_msg_2_default));
			dialog.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (note != null) {
						final NotesDB notDB = new NotesDB(getActivity());

						// Steps in order: remove the note, refresh the adapter, then call
						// initialize with stay=true to re-check the empty panel and the buttons
						// against the smaller database.
						notDB.removeNote(note);
						notesDBLM.refresh();
						initialize(FavsAndHistoryView.ViewAllClickType.notes, true);
					}
				}
			});
			dialog.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	        });

			AlertDialog alert = dialog.create();
			alert.show();
		}
	}

	/**
	 * The message's obj must be a NoteFilter sent by the filter list. Handling it undoes
	 * showNoteFilters.
	 */
	private Handler notesFilterHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			NoteFilter nf = (NoteFilter)msg.obj;
			notesDBLM.filterNotes(nf);
			updateFilterButton(nf);
			return true;
		}
	});

	private void updateFilterButton(NoteFilter nf) {
		// Strips every " - " separator, for example "Work - Projects" becomes "WorkProjects". A
		// downward triangle is then appended after two spaces.
		String noteGroupTitle = nf.getTitle().replaceAll(" - ", "");

		filterNotesB.setText(noteGroupTitle + "  \u25BC");
		filterNotesB.setBackgroundColor(NoteFilter.getFilterButtonColor(nf, getActivity()));
		notesFilterLV.setVisibility(View.GONE);
		// Shows the top buttons again without checking the note count.
		topButtonsRL.setVisibility(View.VISIBLE);
		notesLV.setVisibility(View.VISIBLE);
	}

	private void setupNotesButton() {
		// Looked up again on each initialize call, because the field can be used before
		// onCreateView's lookup.
		topButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
		filterNotesB = (Button)topButtonsRL.findViewById(R.id.filter_notes_b);

		filterFavoritesB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);
		// With the favorites button hidden, center gravity leaves the notes filter button alone in
		// the middle.
		filterFavoritesB.setVisibility(View.GONE);
		topButtonsRL.setGravity(Gravity.CENTER_HORIZONTAL);
		// The top buttons are hidden while there are no notes and shown again once notes exist.
		if (notesDB.size() <= 0) {
			topButtonsRL.setVisibility(View.GONE);
		} else {
			topButtonsRL.setVisibility(View.VISIBLE);
		}
		filterNotesB.setOnClickListener(
			new Button.OnClickListener() {
				public void onClick(View v) {
					showNoteFilters(getActivity());
				}
			}
		);
	}


	public void showNoteFilters(Context context) {
		// The list and the buttons are hidden so the filter list takes their place until a filter
		// is chosen.
		notesLV.setVisibility(View.GONE);
		topButtonsRL.setVisibility(View.GONE);
		notesFilterLV.setVisibility(View.VISIBLE);
	}
}
