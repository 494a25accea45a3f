package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.index.IndexManager;

/**
 * One node of a single channel's index, shown as its own row when the account has only that
 * channel. It travels in an Intent as the channel and the node's position and name; the node
 * itself (getIndexNode) is there only on the list's side: the opened screen reads the channel's
 * index again (IndexManager) and takes the node at getIndexNodePosition().
 */
public class IndexNodeCategory extends Category {
    private final ContentCategory channel;
    private final int position;
    private IndexManager.IndexNode indexNode = null;

    public IndexNodeCategory(ContentCategory channel, IndexManager.IndexNode indexNode, int position) {
        // The name and id are the node's, but the version is the channel's.
        super(indexNode.getName(), channel.getVersion(), indexNode.getId());
        this.channel = channel;
        this.indexNode = indexNode;
        this.position = position;
    }

    public IndexNodeCategory(Parcel in) {
        super(in);
        // Read in the order writeToParcel writes them: Category's fields, then the channel, then
        // the position. indexNode is never written, so it stays null here.
        channel = in.readParcelable(ContentCategory.class.getClassLoader());
        position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The node itself is not written; the receiving side takes it from the channel's index at
        // position.
        out.writeParcelable(channel, flags);
        out.writeInt(position);
    }

    public static final Parcelable.Creator<IndexNodeCategory> CREATOR = new Parcelable.Creator<IndexNodeCategory>() {
        public IndexNodeCategory createFromParcel(Parcel in) {
            return new IndexNodeCategory(in);
        }

        public IndexNodeCategory[] newArray(int size) {
            return new IndexNodeCategory[size];
        }
    };

    public ContentCategory getChannel() {
        return channel;
    }

    // null once the category came out of a Parcel
    public IndexManager.IndexNode getIndexNode() {
        return indexNode;
    }

    /**
     * The node's name was set as the category name, so this still works after a Parcel, unlike
     * getIndexNode.
     */
    public CharSequence getIndexNodeName() {
        return name;
    }

    public int getIndexNodePosition() {
        return position;
    }
}
