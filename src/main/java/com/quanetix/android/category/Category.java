package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the category list: a name, the creator's version and an id. Subclasses add what they
 * show and open; content categories add their database.
 */
public abstract class Category implements Parcelable {
    // the cattype column of the cats table, by ordinal
    public enum CatType {
        /**
         * The cattype column stores the ordinal, so new types go at the end; reordering these
         * constants would misread stored rows.
         */
        index,
        journals
    }

    public enum LoadResult {
        not_loaded,
        load_success,
        load_failure
    }

    protected String name = null;
    protected int version = 0;
    protected int id = 0;
    protected LoadResult loadResult = LoadResult.not_loaded;

    protected Category() {
    }

    protected Category(String name, int version, int id) {
        this.name = name;
        this.version = version;
        this.id = id;
    }

    // name, version and id, in the order writeToParcel writes them
    protected Category(Parcel in) {
        name = in.readString();
        version = in.readInt();
        id = in.readInt();
    }

    public String getName()            { return name; }
    public void setName(String name)   { this.name = name; }
    public int getVersion()            { return version; }

    /**
     * Every row is clickable unless a subclass overrides this.
     */
    public boolean getIsClickable() {
        return true;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses write their own fields after these three and read them back in the same order
     * after super(in).
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(version);
        out.writeInt(id);
    }

    public String toString() {
        return name;
    }
}
