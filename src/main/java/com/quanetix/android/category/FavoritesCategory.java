/*
 * Content category for favorites, named from the stored favorites string or, when none is stored,
 * from a string resource picked by the creator id. Its category code keeps the default zero unless
 * a Parcel supplies one.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

public class FavoritesCategory extends ContentCategory {
    public FavoritesCategory(Context context) {
        String favstr = UBActivity.getFavoritesString(context);
        if (favstr == null) {
            String creatorId = PropsLoader.getCreatorId(context);
            // The creator id must equal "CQfd" exactly to pick favorites_cqfd; any other id gets
            // favorites_default.
            setName(context.getString(creatorId.equals("CQfd") ? R.string.favorites_cqfd
                                                               : R.string.favorites_default));
        } else
            setName(favstr);
    }

    public FavoritesCategory(String title) {
        setName(title);
    }

    public FavoritesCategory(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<FavoritesCategory> CREATOR =
                    new Parcelable.Creator<FavoritesCategory>() {
                            // Goes through the parent's Parcel constructor, so parent fields and
                            // catCode are read in write order.
                            public FavoritesCategory createFromParcel(Parcel in) {
                                return new FavoritesCategory(in);
                            }

                            public FavoritesCategory[] newArray(int size) {
                                    return new FavoritesCategory[size];
                            }
                    };
}
