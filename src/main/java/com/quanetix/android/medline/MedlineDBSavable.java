package com.quanetix.android.medline;

import com.quanetix.android.category.MedlineCategory;

import java.io.Serializable;

/**
 * What the PubMed screen can save and open again: a citation or a search. Each knows the server
 * page that shows it.
 */
public interface MedlineDBSavable extends Serializable {
    /**
     * May be null: a Citation built from a PMID alone has no title.
     */
    String getTitle();

    String getPageUrl(MedlineCategory mc, String ck);
}
