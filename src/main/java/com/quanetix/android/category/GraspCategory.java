package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceRec;

/**
 * The flashcards category, from the account's FCD resource: the resource's extra is the
 * category's name, its blob the code of the category database (code.db in the data dir) that
 * holds the decks. Deck.getDB finds that database by the name.
 */
public class GraspCategory extends Category {
    public static final String RESOURCE_TYPE = "FCD";

    /**
     * The resource's id becomes the category id, and its extra the name; version stays 0.
     */
    public GraspCategory(UBActivity activity, ResourceRec resourceRec) {
        super(resourceRec.getExtra(), 0, resourceRec.getId());
    }

    /**
     * Reads only Category's name, version and id, matching Category.writeToParcel, since this
     * class adds no fields.
     */
    public GraspCategory(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GraspCategory> CREATOR = new Parcelable.Creator<GraspCategory>() {
        public GraspCategory createFromParcel(Parcel in) {
            return new GraspCategory(in);
        }

        public GraspCategory[] newArray(int size) {
            return new GraspCategory[size];
        }
    };
}
