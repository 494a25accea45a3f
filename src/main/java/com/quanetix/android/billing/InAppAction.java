package com.quanetix.android.billing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An in-app action the content server offers the account: buy a product (purchase) or open the
 * catalog (catalog), with the product's id and title, the text of its row or banner and the
 * catalog page's url.
 */
public class InAppAction implements Parcelable {
    public enum InAppActionType {
        purchase,
        catalog
    }

    private final InAppActionType type;
    private String productId;
    private final String title;
    private final String displayText;
    private final String url;

    public InAppAction(InAppActionType type, String productId, String title, String displayText, String url) {
        this.type = type;
        this.productId = productId;
        this.title = title;
        this.displayText = displayText;
        this.url = url;
    }

    public InAppAction(Parcel in) {
        // The read order must match writeToParcel. The type travels as its ordinal, so reordering
        // or inserting InAppActionType constants changes which type a parcelled number means.
        type = InAppActionType.values()[in.readInt()];
        productId = in.readString();
        title = in.readString();
        displayText = in.readString();
        url = in.readString();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type.ordinal());
        out.writeString(productId);
        out.writeString(title);
        out.writeString(displayText);
        out.writeString(url);
    }

    /**
     * No file descriptors are inside, so 0.
     */
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<InAppAction> CREATOR = new Parcelable.Creator<InAppAction>() {
        public InAppAction createFromParcel(Parcel in) {
            return new InAppAction(in);
        }

        public InAppAction[] newArray(int size) {
            return new InAppAction[size];
        }
    };

    public InAppActionType getType()  { return type; }
    public String getProductId()      { return productId; }
    public String getTitle()          { return title; }
    public String getDisplayText()    { return displayText; }
    public String getUrl()            { return url; }

    /**
     * productId is the only field that can change after construction.
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * For example "purchase:p1", as seen in the getInAppActions log line.
     */
    public String toString() {
        return type + ":" + productId;
    }
}
