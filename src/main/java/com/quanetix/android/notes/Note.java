package com.quanetix.android.notes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.savables.SavedItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note.java
 *
 * Storage class for saving notes created or received.
 */
public class Note extends SavedItem implements Parcelable {

    /**
     * Log tag shared by every Note log line, including those from ColorInfo.
     */
    public static final String TAG = "NOTES";

    private int id = -1;
    private Type type = Type.FTD;
    private int catcode, code, length;
    private String startLocation;
    private ColorInfo colorInfo = new ColorInfo();
    private long time;          // Stored as long
    private String note = "", title = "", screenName = "";

    public static final String URL_PREFIX = "note://";
    public static final String JQUERY_JS_SRC = "jquery-3.4.1.min.js";
    public static final String JQUERY_INCLUDE = "<script src='file:///android_asset/" + JQUERY_JS_SRC + "' type='text/javascript'></script>";
    public static final String NOTES_JS_SRC = "notes.js";
    public static final String NOTES_AN_JS_SRC = "notes_an.js";
    public static final String NOTES_JS_INCLUDES =
            "<script src='file:///android_asset/" + NOTES_JS_SRC + "' type='text/javascript'></script>" +
            "<script src='file:///android_asset/" + NOTES_AN_JS_SRC + "' type='text/javascript'></script>";

    /**
     * Highlight colors are ARGB ints with a full alpha byte (0xff). The exact values are matched
     * in getColorEnumFromInt, so a change here must keep that switch in step.
     */
    public static final int NOTES_COLOR_PINK = 0xfffe8dff;
    public static final int NOTES_COLOR_BLUE = 0xff62ebff;
    public static final int NOTES_COLOR_IND_BLUE = 0xffb4dcfe;
    public static final int NOTES_COLOR_GREEN = 0xff72fe72;
    public static final int NOTES_COLOR_YELLOW = 0xfff2f201;

    /**
     * Holds one highlight color in three forms (enum, RGB string, int) and keeps them set
     * together.
     */
    public static class ColorInfo {
        private ColorEnum colorEnum;
        private String    colorRGB;
        private int       colorInt;

        /**
         * Constructor, initialize as the default color.
         */
        public ColorInfo () {
            initAsDefaultColor ();
        }

        /**
         * Constructor, set as appropriate color given the value.
         * @param colorValue - may be RGB color in hex preceded
         *  by '#', for example "#f2f201", or may be enum name,
         *  for example yellow.
         */
        public ColorInfo (String colorValue) {
            // Set once either branch below recognises the value, so only unrecognised input
            // reaches the default.
            boolean validColor = false;

            // A null value skips both branches and falls through to the yellow default.
            if (colorValue != null && !validColor) {
                // passed value is valid
                // save the enum color name and RGB equivalent
                if (isColorEnum (colorValue)) {
                    // it is a enum color name
                    this.colorEnum  = getColorEnumFromNameString(colorValue);
                    // Enum-name path. For example "yellow" gives RGB "#f2f201" and int 0xfff2f201.
                    this.colorRGB   = Note.getColorRGBFromEnum(this.colorEnum);
                    this.colorInt   = Note.getColorIntFromRGB(this.colorRGB);
                    validColor = true;
                } else if (colorValue.startsWith("#")) {
                    // it is an RGB color representation
                    this.colorRGB   = colorValue;
                    // Hex path. For example "#62ebff" is parsed as "ff62ebff", giving 0xff62ebff,
                    // which maps to blue. A hex value outside the palette keeps its RGB and int
                    // but gets the enum unspecified.
                    this.colorInt   = Note.getColorIntFromRGB(this.colorRGB);
                    this.colorEnum  = Note.getColorEnumFromInt(this.colorInt);
                    validColor = true;
                }
            }

            // Reached for null, for a name matching no ColorEnum constant, and for any string not
            // starting with "#".
            if (!validColor) {
                // did not receive valid color value
                Log.w(TAG, "setNoteColorVars(), " +
                        "color values not set, colorString: [" + colorValue + "]");
                initAsDefaultColor();
            }
        }

        private void initAsDefaultColor() {
            this.colorEnum  = ColorEnum.yellow;
            // This RGB string keeps the alpha byte and has no leading "#" ("fff2f201"), unlike the
            // "#xxxxxx" form built by getColorRGBFromEnum.
            this.colorRGB   = "" + Integer.toHexString(NOTES_COLOR_YELLOW);
            this.colorInt   = NOTES_COLOR_YELLOW;
        }

        /**
         * Sets all three fields from the enum so they stay consistent.
         */
        public void setColorEnum (ColorEnum colorEnum) {
            this.colorEnum  = colorEnum;
            this.colorRGB   = Note.getColorRGBFromEnum (colorEnum);
            this.colorInt   = Note.getColorIntFromEnum (colorEnum);
        }

        public ColorEnum getColorEnum () {
            return this.colorEnum;
        }

        public String getColorRGB () {
            return this.colorRGB;
        }

        public int getColorInt () {
            return this.colorInt;
        }
    }

    /**
     * Get the highlight color int from the passed
     * color enum.
     * @param colorEnum - enum color value:
     *        pink, blue, green, yellow, individual_blue
     * @return integer representing color.
     */
    private static int getColorIntFromEnum (ColorEnum colorEnum) {
        int returnValue = 0;

        // The default case falls into yellow, so unspecified maps to the yellow color.
        switch (colorEnum) {
            case pink:              returnValue = NOTES_COLOR_PINK;     	break;
            case blue:              returnValue = NOTES_COLOR_BLUE;     	break;
            case green:             returnValue = NOTES_COLOR_GREEN;  		break;
            case individual_blue:   returnValue = NOTES_COLOR_IND_BLUE;		break;
            default:
            case yellow:            returnValue = NOTES_COLOR_YELLOW;  	break;
        }

        return returnValue;
    }

    /**
     * Get the string representing the highlight color
     * from the passed color enum.
     * @param colorEnum - enum color value:
     *        pink, blue, green, yellow, individual_blue
     * @return string representing color as "#xxxxxx".
     */
    private static String getColorRGBFromEnum (ColorEnum colorEnum) {
        int returnValue = 0;

        // Same enum-to-color table as getColorIntFromEnum; the two must stay in step.
        switch (colorEnum) {
            case pink:              returnValue = NOTES_COLOR_PINK;     	break;
            case blue:              returnValue = NOTES_COLOR_BLUE;     	break;
            case green:             returnValue = NOTES_COLOR_GREEN;  		break;
            case individual_blue:   returnValue = NOTES_COLOR_IND_BLUE;		break;
            default:
            case yellow:            returnValue = NOTES_COLOR_YELLOW;  	break;
        }

        // drop the alpha byte
        returnValue &= 0xffffff;

        // Example: 0xff62ebff masked to 0x62ebff gives "#62ebff".
        return "#" + Integer.toHexString (returnValue);
    }

    /**
     * Get the integer representing highlight color from
     * the string as returned by getColorRGBFromEnum.
     * @param colorRGB - "#xxxxxx" string, a full alpha byte is added.
     * @return integer representing color.
     */
    private static int getColorIntFromRGB (String colorRGB) {
        int colorInt    = NOTES_COLOR_YELLOW;

        try {
            // Parsed as a long because "ff"-prefixed values exceed Integer.MAX_VALUE. The cast
            // keeps the low 32 bits, so "#f2f201" becomes "fff2f201", which becomes 0xfff2f201. On
            // a NumberFormatException the result stays yellow.
            colorInt = (int) Long.parseLong("ff" + colorRGB.substring(1), 16);
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "getColorIntFromRGB(), could not decode colorRGB: [" + colorRGB + "], nfe: " + nfe);
        }

        return (colorInt);
    }

    /**
     * Get the highlight color enum from the integer representing the color.
     * @param colorInt - integer representation (from Note.getColorIntFromEnum ().)
     * @return enum representing color.
     */
    private static ColorEnum getColorEnumFromInt (int colorInt) {
        ColorEnum colorEnum = ColorEnum.unspecified;

        // Only an exact ARGB match with alpha 0xff selects a color; any other value stays
        // unspecified.
        switch (colorInt) {
            case Note.NOTES_COLOR_PINK:         colorEnum = ColorEnum.pink;             break;
            case Note.NOTES_COLOR_BLUE:         colorEnum = ColorEnum.blue;             break;
            case Note.NOTES_COLOR_GREEN:        colorEnum = ColorEnum.green;            break;
            case Note.NOTES_COLOR_YELLOW:       colorEnum = ColorEnum.yellow;           break;
            case Note.NOTES_COLOR_IND_BLUE:     colorEnum = ColorEnum.individual_blue;  break;
        }

        return colorEnum;
    }

    /**
     * Verify that the passed string corresponds to a Note.ColorEnum
     * name value.
     * @param enumNameString
     * @return true if valid ColorEnum, false if not.
     */
    private static boolean isColorEnum (String enumNameString) {
        boolean isColorEnum = false;

        ColorEnum[] colorEnums = Note.ColorEnum.values();

        // The name match is case-sensitive, so "Yellow" is not accepted.
        for (ColorEnum colorEnum : colorEnums) {
            if (colorEnum.name().equals (enumNameString)) {
                isColorEnum = true;
                break;
            }
        }

        return isColorEnum;
    }

    /**
     * Get the enum value from the string name value.
     * @param enumNameString
     * @return
     */
    private static ColorEnum getColorEnumFromNameString (String enumNameString) {
        ColorEnum colorEnum = Note.ColorEnum.valueOf (enumNameString);

        if (colorEnum == null) {
            colorEnum = Note.ColorEnum.unspecified;
        }

        return colorEnum;
    }

    /**
     * These constant names are written into note IDs and read back by toNote through valueOf, so
     * renaming one breaks existing stored data.
     */
    public enum Type {
        FTD(	// Freetext doc
        ),
        MLC(	// Medline citation
        ),
        MLS(	// Med Line Structured Doc
        ),
        MLU(	// Med Line Unstructured Doc
        ),
        PBN(	// Power note
        ),
        MBN(	// My blue notes
        );
    }

    public enum ColorEnum {
        pink,
        green,
        yellow,
        blue,
        individual_blue,
        unspecified
    }

    /**
     * Default Constructor
     */
    public Note() {
    }

    /**
     * Constructor with some info
     * @param type
     * @param catcode
     * @param code
     * @param length
     * @param startLocation
     * @param color
     * @param time
     * @param note
     * @param title
     * @param screenName
     */
    public Note(Type type, int catcode, int code, int length, String startLocation, String color, long time, String note, String title, String screenName) {
        this.type = type;
        this.catcode = catcode;
        this.code = code;
        this.length = length;
        this.startLocation = startLocation;
        this.colorInfo = new ColorInfo(color);
        this.time = time;
        this.note = note;
        this.title = title;
        this.screenName = screenName;
    }

    /**
     * Constructor with some info
     * @param id
     * @param type
     * @param catcode
     * @param code
     * @param length
     * @param startLocation
     * @param colorRGB
     * @param time
     * @param note
     * @param title
     * @param screenName
     */
    public Note (int id, Type type, int catcode, int code, int length, String startLocation, String colorRGB, long time, String note, String title, String screenName){
        this.id = id;
        this.type = type;
        this.catcode = catcode;
        this.code = code;
        this.length = length;
        this.startLocation = startLocation;
        this.colorInfo = new ColorInfo(colorRGB);
        this.time = time;
        this.note = note;
        this.title = title;
        this.screenName = screenName;
    }

    public Note(Parcel in){
        id = in.readInt();
        catcode = in.readInt();
        code = in.readInt();
        length = in.readInt();
        startLocation = in.readString();
        note = in.readString();
        title = in.readString();
        screenName = in.readString();
        type = Type.valueOf(in.readString());
        colorInfo = new ColorInfo(in.readString());
        time = in.readLong();
    }

    /**
     * Return a unique Id for the note, with ^ in the note text replaced by space.
     * @param forUrl - use the current date instead of the note's date
     * @return
     */
    public String getID(boolean forUrl){
        String date = (forUrl)? getCurrentDate() : getDate();
    	// Fields are joined with "^" and the date follows "|". Any "^" in the note text is turned
    	// into a space so the separators stay unambiguous. Example: FTD^12^34^loc^5^pink^my
    	// note|2020-01-01 00:00:00.
    	return type+"^"+catcode+"^"+code+"^"+startLocation+"^"+length+"^"+colorInfo.getColorEnum().name()+"^"+escapeSpecialChars(note)+"|"+date;
    }

    private String escapeSpecialChars (String unescapedString) {
        String markerString = unescapedString;
        // replaceAll takes a regex, so the caret must be escaped.
        markerString = markerString.replaceAll ("\\^", " ");
        return markerString;
    }

    /**
     * Return the unique Id using the note's own date.
     * @return
     */
    public String getID () {
        return (getID(false));
    }

    /**
     * Return the note's DBID
     * @return
     */
    public int getDBID(){
    	return id;
    }

    public int getLength(){
    	return length;
    }

    public String getStartLocation(){
    	return startLocation;
    }

    public int getCatcode(){
    	return catcode;
    }
    
    public int getCode(){
    	return code;
    }

    public Type getType(){
    	return type;
    }
    
    public long getTime(){
    	return time;
    }

    public void setTitle (String title) {
        this.title = title;
    }

    public String getTitle(){
    	return title;
    }

    /**
     * Set and retrieve the screen name
     * ...used for Power notes.
     * @param screenName
     */
    public void setScreenName (String screenName) {
        this.screenName = screenName;
    }

    /**
     * Retrieve the screen name of a Power note.
     * @return
     */
    public String getScreenName () {
        return screenName;
    }

    /**
     * Returns the note's date as a UTC string yyyy-MM-dd HH:mm:ss
     */
    public String getDate(){
        Date d = new Date(time);
        // UTC formatting gives the same string for the same instant whatever the device time zone
        // is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(d);
    }
    
    /**
     * Returns the current time.
     * @return
     */
    public String getCurrentDate(){
    	Date d = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(d);
    }


    public String getNote(){
    	return note;
    }
    
    public void setNote(String n){
    	note = n;
    }
    
    public void setType(Type t){
    	type = t;
    }
    
    public void setCatcode(int cc){
    	catcode = cc;
    }
    
    public void setCode(int c){
    	code = c;
    }
    public void setLength(int l){
    	length = l;
    }
    public void setStartLocation(String s){
    	startLocation = s;
    }

    /**
     * Set the note's DB id.
     * @param id
     */
    public void setDBId (int id) {
        this.id = id;
    }

    /**
     * Get the editable flag - if PBN return false, if not
     * return true.
     * @return
     */
    public boolean isEditable () {
        // Only power notes (PBN) are read-only.
        return this.type != Type.PBN;
    }

    /**
     * Returns a json object of the note.
     * @return
     */
    public JSONObject toJSON(){
    	JSONObject jsonNote= new JSONObject();
    	try {
    		jsonNote.put("id", id);
			jsonNote.put("startLocation", startLocation);
			jsonNote.put("length", length);
			jsonNote.put("note", note);
			// The color is written as its enum name, a form ColorInfo(String) accepts when read
			// back.
			jsonNote.put("color", colorInfo.getColorEnum().name());

		} catch (JSONException e) {
            Log.e (TAG, e.getMessage());
			e.printStackTrace();
		}
    	return jsonNote;
    }

    /**
     * Returns true if the url is a note url.
     * @param url
     * @return
     */
    public static boolean isNoteUrl(String url){
    	// A null url throws a NullPointerException.
    	return url.startsWith(URL_PREFIX);
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(catcode);
		dest.writeInt(code);
		dest.writeInt(length);
		dest.writeString(startLocation);
		dest.writeString(note);
		dest.writeString(title);
		dest.writeString(screenName);
		dest.writeString(type.name());
		dest.writeString(colorInfo.getColorRGB());
		dest.writeLong(time);
	}
	
	public static final Parcelable.Creator<Note> CREATOR
    = new Parcelable.Creator<Note>(){
		@Override
		public Note createFromParcel(Parcel source) {
			return (new Note(source));
		}
		@Override
		public Note[] newArray(int size) {
			return (new Note[size]);
		}
};
	
	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * Converts the note into a FavMedRecord.
     * @return
     */
    public FavMedRecord toFavMedRec(Context c){
        FavMedRecord favMedNote = null;

        // catcode 364 is a Medline citation
        if (catcode  == MedlineCategory.MEDLINE_CAT_CODE) {
            Citation cit = new Citation(code, title);
            favMedNote = new FavMedRecord(c, cit);
        } else {
            CategoriesDB catDB = CategoriesDB.getCategoriesDB(c);
            RecordUrl recUrl = new RecordUrl(code, 0);
            // The record type and URL are both built with 0 as the second argument.
            favMedNote = new FavMedRecord(c, Record.createRecord(Record.getRecordType(c, code, 0), recUrl, catDB.getCategory(c, catcode), null, 0));
        }


        return favMedNote;
    }

    /**
     * Return the highlight color info.
     * @return
     */
    public ColorInfo getColorInfo () {
        return (this.colorInfo);
    }

    /**
     * Returns a string representing the note.
     */
    @Override
    public String toString(){
        return getID();
    }

    /**
     * Parses a note from JSON into a note class.
     * @param noteJson
     * @return new note, or null if the type is unknown
     */
    public static Note toNote(JSONObject noteJson) throws JSONException, ParseException {
        // The type name, resolved further down.
        String typeName = noteJson.getString("type");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Note.Type type = null;
        int code=noteJson.getInt("code"), catcode=noteJson.getInt("catcode"), length=noteJson.getInt("length");
        String startLocation=noteJson.getString("startLocation"), color=noteJson.getString("highlightColor"), note = noteJson.getString("note");
        long time = 0;
        String screenName;

        String date= noteJson.getString("date");
        try{
        	// An unparseable date is only printed, which leaves time at 0 (the epoch).
        	time = sdf.parse(date).getTime();
        }catch (ParseException e){
        	e.printStackTrace();
        }

        try {
            // A missing screenName is tolerated and becomes an empty string.
            screenName = noteJson.getString("screenName");
        } catch (JSONException jsone) {
            Log.e (TAG, jsone.getMessage());
            screenName = "";
        }

        // the title is not part of the JSON
        String title = "";

        try {
            // An unknown or missing type name leaves type null, so the method returns null instead
            // of throwing.
            type = Note.Type.valueOf(typeName);
        } catch (Exception e) {}

        // save it as a note...
        return (type != null) ?
                new Note (type, catcode, code, length, startLocation, color, time, note, title, screenName) : null;
    }

    private static long dateToTime (String dateString) throws ParseException {
        // Unlike getDate, this format expects milliseconds and uses the default time zone, not
        // UTC.
        DateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        return dateFormat.parse(dateString).getTime();
    }

    /**
     * Compare this note with the passed note based upon the
     * times.  Use this to sort in order of date/time, most
     * recent to oldest.
     * @param compNote
     * @return
     */
    public int compareDateTo (Note compNote) {
        java.sql.Date thisDate = new java.sql.Date (this.getTime());
        java.sql.Date compDate = new java.sql.Date (compNote.getTime());

        // The arguments are reversed on purpose, so the result is negative when this note is
        // newer. That sorts newest first.
        return compDate.compareTo (thisDate);
    }
}
