package com.quanetix.android.category;

import com.quanetix.android.UBActivity;

/**
 * The PubMed "For You" rows of the category list: the feed (FRU resource) or the journals (JNL
 * resource); the resource's extra is the row's name. Their badges come from ForuProfile.
 */
public class ForuCategory extends Category {
    public enum ForuCatType {
        foru_feed,
        foru_journals
    }

    private final ForuCatType foruType;

    /**
     * Version and id are always 0 here; foruType tells the feed row from the journals row.
     */
    public ForuCategory(UBActivity activity, String name, ForuCatType foruType) {
        super(name, 0, 0);
        this.foruType = foruType;
    }

    public ForuCatType getForuType() {
        return foruType;
    }
}
