package com.quanetix.android.notes;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * NotesFilterListAdapter.java
 *
 * ListAdapter class that is used to display the filter items
 */
public class NotesFilterListAdapter extends BaseAdapter {
	
	private Activity activity;
	private ArrayList<NoteFilter> noteFilterItems;

	/**
	 * Constructor with the activity that the list is used in (may not be necessary)
	 * @param a
	 * @param notefilters
	 * @param rh
	 */
	public NotesFilterListAdapter(Activity a, ArrayList<NoteFilter> notefilters, Handler rh) {
		activity  = a;
		noteFilterItems = notefilters;
	}

	/**
	 * Returns the count of the filter list
	 */
	@Override
	public int getCount() {
		return noteFilterItems.size();
	}

	/**
	 * Returns the filter
	 */
	@Override
	public Object getItem(int position) {
		return noteFilterItems.get(position);
	}

	/**
	 * Returns the filter position
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the view of the list item, colored by the filter.
	 */
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		NoteFilter noteFilter = noteFilterItems.get(position);

		// Inflate a view of a filter item
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; convertView is not reused.
		View listView = vi.inflate(android.R.layout.simple_list_item_1, null);

        TextView text = (TextView)listView.findViewById(android.R.id.text1);
        text.setTextColor (activity.getResources().getColor (android.R.color.black));
        text.setText (noteFilter.getTitle());
        // COLOR filters are tinted by value. Screen-name and My Blue Notes filters are tinted
        // individual blue. All others keep the default background.
        if(noteFilter.getType() == NoteFilter.Type.COLOR)
        	text.setBackgroundColor(getColor(activity, noteFilter.getValue()));
        else if(noteFilter.getType() == NoteFilter.Type.SCREENNAME || noteFilter.getValue().equalsIgnoreCase(NoteFilter.MY_BLUE_VALUE)){
        	text.setBackgroundColor(Note.NOTES_COLOR_IND_BLUE);
        }

        return listView;
	}
	
	/**
	 * Gets a color from a string type.
	 * @param c
	 * @param type
	 * @return
	 */
	public static int getColor(Context c, String type){
        // A null context yields 0, which is a fully transparent color.
        if (c == null) return 0;

        // Any type string not listed below, including "individual_blue", stays yellow. A null type
        // throws in the switch.
        int color = Note.NOTES_COLOR_YELLOW;

        // set color based upon color type...
        switch (type) {
            case "yellow":          color = Note.NOTES_COLOR_YELLOW; 	    break;
            case "pink":    		color = Note.NOTES_COLOR_PINK; 			break;
            case "green":    		color = Note.NOTES_COLOR_GREEN; 		break;
            case "blue":       	    color = Note.NOTES_COLOR_BLUE; 		    break;
        }


		return color;
	}


}
