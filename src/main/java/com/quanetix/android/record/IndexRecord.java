package com.quanetix.android.record;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.category.ContentCategory;

/**
 * A record of an index category, as its index lists it and links name it.
 */
public class IndexRecord extends Record {
    // opened from the app info (transmissions) page
    private boolean isTransmissionsRec = false;

    public IndexRecord(RecordUrl url, ContentCategory cat) {
        super(url, cat);
    }

    public IndexRecord(Parcel in) {
        super(in);
        // This is read after the Record fields, in the order writeToParcel writes them.
        isTransmissionsRec = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // It has to stay after the super fields to match the Parcel constructor.
        out.writeInt(isTransmissionsRec ? 1 : 0);
    }

    // the same record of the same category, whatever the anchor
    public boolean isSameAs(IndexRecord rec) {
        // toc, section and title are not compared, so links to different anchors of one record
        // count as the same record.
        return rec != null && rec.catCode == catCode && rec.recordCode == recordCode;
    }

    public void setIsTransmissionsRec(boolean isTransmissionsRec) {
        this.isTransmissionsRec = isTransmissionsRec;
    }

    public static final Parcelable.Creator<IndexRecord> CREATOR = new Parcelable.Creator<IndexRecord>() {
        public IndexRecord createFromParcel(Parcel in) {
            return new IndexRecord(in);
        }

        public IndexRecord[] newArray(int size) {
            return new IndexRecord[size];
        }
    };
}
