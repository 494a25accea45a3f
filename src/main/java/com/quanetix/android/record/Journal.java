package com.quanetix.android.record;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.category.ContentCategory;

/**
 * A record of a journals category: the record is a table of contents whose links name its
 * articles by toc, the code of the article's own row in the same category. A journal record with
 * a toc shows that article.
 */
public class Journal extends Record {

    public Journal(RecordUrl url, ContentCategory cat) {
        super(url, cat);
    }

    public Journal(Parcel in) {
        super(in);
    }

    // the article a toc link names, null for a link without one
    public Record getArticle(int toc) {
        // A toc of 0 or below names no article.
        if (toc <= 0)
            return null;
        // The article keeps the journal's recordCode and category; its toc picks the ct row.
        Journal article = new Journal(new RecordUrl(recordCode, toc), category);
        // catCode is copied so the article carries the journal's code even when category is null.
        article.catCode = catCode;
        return article;
    }

    @Override
    protected int getRowCode() {
        // For example, journal 100 with toc 2031 reads ct row 2031; with toc 0 it reads row 100.
        return toc != 0 ? toc : recordCode;
    }

    public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {
        public Journal createFromParcel(Parcel in) {
            return new Journal(in);
        }

        public Journal[] newArray(int size) {
            return new Journal[size];
        }
    };
}
