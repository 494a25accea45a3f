package com.quanetix.android.notes;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

import java.io.Serializable;

/**
 * NoteFilter.java
 *
 * Notes popup filter that contains a filter name and
 * via a particular type:
 * 		ALL 		(All)
 * 		COLOR 		(All Green, All Pink, etc), Value is COLOR
 * 		SCREENNAME	(Individual Screenname), Value is the SCREENNAME
 *
 */
public class NoteFilter implements Parcelable, Serializable {

    public static final String TAG = "NOTE_FILTER";
			
	public enum Type {
		ALL,
		COLOR,
		SCREENNAME
	}

	/**
	 * Prefix placed before individual screen names in the filter list.
	 */
	public static final String INDIVIDUAL_BLUE_PREFIX = " - ";

	/**
	 * Filters carrying this value are drawn in individual blue whatever their type.
	 */
	public final static String MY_BLUE_VALUE = "My Blue Notes";
	private String title = "";
	private Type type = Type.COLOR;
	private String value = "";
	
	/**
	 * Constructor
	 *
	 */
	public NoteFilter(Parcel in){
		title = in.readString();
		value = in.readString();
		type = Type.valueOf(in.readString());
	}
	
	/**
	 * Constructor with type and title and value
	 * @param type
	 * @param title
	 * @param value
	 */
	public NoteFilter(Type type, String title, String value){
		// The type set here is used by getFilterButtonColor and the list adapter to choose a
		// color.
		this.type = type;
		this.title = title;
		this.value = value;
	}

	/**
	 * Constructor with just an "all".
	 * @param allLabel
	 */
	public NoteFilter(String allLabel){
		this.type = Type.ALL;
		this.title = allLabel;
		// An ALL filter always carries the value "all".
		this.value = "all";
	}
	
	/**
	 * Get NoteFilter title.
	 * @return title.
	 *
	 */
	public String getTitle(){
		return title;		
	}
	
	/**
	 * Set NoteFilter title.
	 *
	 */
	public void setTitle(String title){
		this.title = title;	
	}
	
	/**
	 * Get NoteFilter type.
	 * @return NoteFilter type.
	 *
	 */
	public Type getType(){
		return type;
	}
	
	/**
	 * Set NoteFilter type.
	 *
	 */
	public void setType(Type type){
		this.type = type;
	}
	
	/**
	 * Get NoteFilter value.
	 * @return value - String
	 *
	 */
	public String getValue(){
		return value;
	}
	
	/**
	 * Set NoteFilter value.
	 *
	 */
	public void setValue(String value){
		this.value  = value;	
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(value);
		dest.writeString(type.name());
	}
	
	public static final Parcelable.Creator<NoteFilter> CREATOR
    = new Parcelable.Creator<NoteFilter>(){
		@Override
		public NoteFilter createFromParcel(Parcel source) {
			return (new NoteFilter(source));
		}
		@Override
		public NoteFilter[] newArray(int size) {
			return (new NoteFilter[size]);
		}
};

    /**
     * Get the button color for the passed noteFilterItem.
     * @param nfi
     * @param activity
     * @return
     */
    public static int getFilterButtonColor (NoteFilter nfi, Activity activity) {
        int buttonColor;
        String type = nfi.getType().name();
        String value = nfi.getValue();

        // For COLOR filters, the value must be a lowercase color name. Any other value falls to
        // the default.
        if (type.equalsIgnoreCase (Type.COLOR.name())) {
            switch (value) {
                case "pink":
                    buttonColor = Note.NOTES_COLOR_PINK;
                    break;

                case "green":
                    buttonColor = Note.NOTES_COLOR_GREEN;
                    break;

                case "blue":
                    buttonColor = Note.NOTES_COLOR_BLUE;
                    break;

                case "yellow":
                    buttonColor = Note.NOTES_COLOR_YELLOW;
                    break;

                default:
                    buttonColor = 0xffffffff;
                    break;
            }
        } else if (type.equalsIgnoreCase (Type.SCREENNAME.name())
                || value.equalsIgnoreCase(MY_BLUE_VALUE)){
            buttonColor = Note.NOTES_COLOR_IND_BLUE;
        } else {
            // Only filters that are neither color, screen name nor My Blue Notes use the resource
            // white.
            buttonColor = activity.getResources().getColor (R.color.notes_white);
        }
        return buttonColor;
    }
}
