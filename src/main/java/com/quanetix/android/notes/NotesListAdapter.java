/*
 * Backs a list view of notes, building a new row for every getView call in one of two layouts. The
 * large layout shows the note text with edit and delete buttons. The small layout shows a category
 * icon, title, excerpt and note text. Tapping a large row's text or its edit button opens a
 * NotesView dialog wired to notesHandler, which writes the dialog's save or delete result to
 * NotesDB and redraws the list. The shared noteItems list is replaced by filterNotes and refresh,
 * and every list passed in or loaded first goes through
 * NotesOnlyAdapter.removeNotesOfAbsentRecords.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.savables.NotesOnlyAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotesListAdapter extends BaseAdapter{
	
	private Activity activity;
	private ArrayList<Note> noteItems;
	private ListType listType;
	private Handler refreshNotesListView;
	
	/**
	 * The caller's list is kept by reference, so removeNote, addNote and sort also change that
	 * list until filterNotes or refresh swap in a new one; rows start in the large layout.
	 */
	public NotesListAdapter(Activity activity, ArrayList<Note> Items, Handler refreshNotesListView) {
		this.activity = activity;
		this.noteItems = Items;
		this.listType = ListType.NOTES_LIST_LARGE;
		this.refreshNotesListView = refreshNotesListView;

		NotesOnlyAdapter.removeNotesOfAbsentRecords(activity,
				noteItems);
	}
	
	@Override
	public int getCount() {
		return noteItems.size();
	}

	@Override
	public Object getItem(int location) {
		return noteItems.get(location);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row index, so a note's id shifts whenever an earlier note is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    
		Log.i("jjjsync", "NotesListAdapter.getView(), position: " + position);
		
		View v = null;
		switch (listType) {
		
		case NOTES_LIST_LARGE:
			v = getViewLarge(activity, position, convertView, parent);
			break;
		case NOTES_LIST_SMALL:
		    v = getViewSmall(position, convertView, parent);
			break;
		default:
			v = getViewLarge(activity, position, convertView, parent);
			break;
		}
		return v;
	}
	
	/**
	 * A fresh row is inflated on every call and convertView is never reused; position is captured
	 * by the click listeners, so each listener acts on whatever note is at that index when it is
	 * clicked.
	 */
	public View getViewLarge(Activity activity, final int position, View convertView, ViewGroup parent) {
		
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
	    View v = inflater.inflate(R.layout.note_item_large_rl, null);   
	    TextView tv = (TextView) v.findViewById(R.id.note_tv);
		final ImageButton editBt=(ImageButton) v.findViewById(R.id.bt_notes_edit);
	    final ImageButton deleteBt=(ImageButton) v.findViewById(R.id.bt_notes_delete);
	    
	    tv.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	            // The dialog reports save or delete back through notesHandler, so the row changes
	            // only after that handler runs.
	            NotesView	notesView = new NotesView(activity,notesHandler, noteItems.get(position));
				notesView.showNotesDialog(notesView);
	        }
	    });
	    
	    editBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Same dialog as a tap on the text; the edit button is only hidden for
				// non-editable notes.
				NotesView	notesView = new NotesView(activity,notesHandler, noteItems.get(position));
				notesView.showNotesDialog(notesView);
				
			}
			
		});
	    
	    
	    
		deleteBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
				// Tapping Yes removes the note from NotesDB and then removes the row by index. The
				// adapter is then redrawn and the optional refresh handler is told. If the list is
				// now empty, the host activity is closed.
				final NotesDB ndb = new NotesDB(activity);
				final Note n=	noteItems.get(position);
						new AlertDialog.Builder(activity) 
						.setMessage(R.string.notes_delete_confirmation) 
						 .setCancelable(false)
						     .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						         public void onClick(DialogInterface dialog, int id) {
									

						        	 ndb.removeNote(n);
										NotesListAdapter.this.removeNote(position);
										NotesListAdapter.this.notifyDataSetChanged();
										NotesListAdapter.this.notifyDataSetInvalidated();
									    
									    if (NotesListAdapter.this.refreshNotesListView != null){
									    	
									    	// The external handler gets an empty message whose
									    	// what is 0; when no handler was given, this step is
									    	// skipped.
									    	NotesListAdapter.this.refreshNotesListView.sendEmptyMessage(0); 
									    	
									    }
									    if(NotesListAdapter.this.getCount()==0 && activity!=null){
					    			    	  
					    			    	activity.finish();
					    			    	  
					    			    }
									    
									    }
						         }) 
						     .setNegativeButton("No", null) 
						     .show();
						
						
					}
				
			});
	    
	    Note n = noteItems.get(position);
	   
	    // Non-editable notes lose their edit and delete buttons, but tapping the text still opens
	    // the dialog, where NotesView hides its editing controls.
	    if (!n.isEditable()){
	    	
	    	deleteBt.setVisibility(View.GONE);
	    	editBt.setVisibility(View.GONE);
	    }
	    tv = (TextView)v.findViewById(R.id.note_tv);

		tv.setBackgroundColor(noteItems.get(position).getColorInfo().getColorInt());
	    tv.setText(noteItems.get(position).getNote());
	        
	   
		return v; 
		
	}
	
	/**
	 * The Medline code gets a new MedlineCategory with the citation icon type. Any other code is
	 * looked up in CategoriesDB. The icon is then loaded into iconIV by CatImageCache.
	 */
	public View getViewSmall(int position, View convertView, ViewGroup parent) {
	    
	    Note note = this.noteItems.get(position);
	    ContentCategory cc = null;
	    if (note.getCatcode() == MedlineCategory.MEDLINE_CAT_CODE) {
	        cc = new MedlineCategory(this.activity);
	        ((MedlineCategory)cc).setIconType(MedlineCategory.IconType.notes_citation);
	    } else {
	        cc = CategoriesDB.getCategoriesDB(this.activity).getCategory(this.activity, note.getCatcode());
	    }
	    
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
	    View v = inflater.inflate(R.layout.note_item_small_fl, null);   
	    
        ImageView iconIV = (ImageView)v.findViewById(R.id.icon_iv);
        iconIV.setVisibility(View.VISIBLE);
        
	    TextView title = (TextView)v.findViewById(R.id.title_tv);
	    title.setText(note.getTitle());
	    
	    TextView contentTV = (TextView)v.findViewById(R.id.content_tv);
	    String preText = note.getStartLocation();
	    // The excerpt is the whole start-location text when the length is 50 or more; otherwise it
	    // is cut to length characters, e.g. length 12 shows the first 12. The text must then hold
	    // at least that many characters, or substring throws.
	    if (note.getLength() >= 50)
	        contentTV.setText(preText);
	    else
	        contentTV.setText(preText.substring(0, note.getLength()));
	    contentTV.setBackgroundColor(note.getColorInfo().getColorInt());
	        
	    TextView noteTV = (TextView)v.findViewById(R.id.note_tv);
	    noteTV.setText(note.getNote());
	    
	    CatImageCache catImageCache = CatImageCache.getCatImageCache();
	    catImageCache.getCatIcon(this.activity, cc, iconIV, false);
	       
		return v; 
	}
	
	/**
	 * Nothing is redrawn here; callers must call notifyDataSetChanged themselves.
	 */
	public void removeNote(int position) {
        
	    this.noteItems.remove(position);
    }
	
	/**
	 * The note is appended without any redraw, so callers must notify the adapter.
	 */
	public void addNote(Note newNote) {
        
	    this.noteItems.add(newNote);
    }
	
	public void setListType(ListType listType) {
	    
	    this.listType = listType;
	}
	
	/**
	 * noteItems becomes a new list from NotesDB, so later changes no longer reach the list given
	 * to the constructor.
	 */
	public void filterNotes(NoteFilter filter){
		
		NotesDB db = NotesDB.getInstance(this.activity);
		ArrayList<Note> notesList=db.getFilteredNotes(this.activity, filter);
		this.noteItems=notesList;
		NotesOnlyAdapter.removeNotesOfAbsentRecords(activity,
				this.noteItems);
		notifyDataSetChanged();
		notifyDataSetInvalidated();
		
	}

	public void refresh(){
		
		NotesDB db = NotesDB.getInstance(this.activity);
 	    ArrayList<Note> notesList = db.getAllNotes(activity, true);
 	    this.noteItems=notesList;
 	    NotesOnlyAdapter.removeNotesOfAbsentRecords(activity,
				this.noteItems);
 	    this.notifyDataSetChanged();
 	    this.notifyDataSetInvalidated();
		
	}
	
	public void sort(){
		
	// Oldest first by getTime: times 5 and 3 compare as 1, so the note with time 3 comes first.
	// Equal times keep their order, and the adapter is not notified.
	Collections.sort(this.noteItems, new Comparator<Note>() {
	    @Override
	    public int compare(final Note object1, final Note object2) {
	    	if (object1.getTime()>object2.getTime()){
	    		return 1;
	    		
	    	}
	    	if (object1.getTime()<object2.getTime()){
	    		return -1;
	    	}
	    	  
	        return 0; 
	    }
	  
	} );
	
	}
	
	public enum ListType {
	    NOTES_LIST_LARGE
	    ,NOTES_LIST_SMALL
	}


	/**
	 * Handles the messages sent by NotesView. Cancel is consumed and does nothing, save recomputes
	 * the note's type and updates it, and delete removes it. Any other what value returns false so
	 * the message is not consumed.
	 */
	private Handler notesHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {

			NotesDB db = NotesDB.getInstance(activity);
			Note n = (Note) message.obj;
			boolean consumed = true;

			switch (message.what) {

			case NotesView.ACTION_CANCEL:
				break;

			//save
			case NotesView.ACTION_SAVE:{
				
				// A blue note is stored with type MBN; every other colour gives FTD.
				if(n.getColorInfo().getColorEnum()==Note.ColorEnum.blue)
					n.setType(Note.Type.MBN);
				else
					n.setType(Note.Type.FTD);   
				
				db.updateNote(n);
				NotesListAdapter.this.notifyDataSetChanged();
			}

			break;
		

			// The note leaves noteItems and the adapter is notified before the database delete, so
			// its row disappears at once.
			case NotesView.ACTION_DELETE:
				
				// remove(Object) drops the first element equal to n, so the row goes even if its
				// index has changed since the dialog opened.
				noteItems.remove(n);
				notifyDataSetChanged();
				notifyDataSetInvalidated();
				db.removeNote(n);
				

				break;

			default:
				consumed = false;
				break;

			}
			return consumed;
		}
	});
	
}
