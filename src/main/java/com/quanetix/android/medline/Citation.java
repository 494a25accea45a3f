package com.quanetix.android.medline;

import com.quanetix.android.category.MedlineCategory;

import java.text.ParseException;

/**
 * A PubMed citation: its PMID and, when known, its title.
 */
public class Citation implements MedlineDBSavable {
    private String pmid;
    private String title;

    public Citation(String pmid, String title) {
        this.pmid = pmid;
        this.title = title;
    }

    /**
     * The int is stored as its decimal string, for example 123 becomes "123".
     */
    public Citation(int pmid, String title) {
        this("" + pmid, title);
    }

    // a PMID as a link gives it, digits only; the title is not known yet
    public Citation(String pmid) throws ParseException {
        // Surrounding blanks are allowed and trimmed: " 123 " is stored as "123". "12a" and "" are
        // refused. The title stays null.
        if (pmid == null || !pmid.trim().matches("\\d+"))
            throw new ParseException("not a pmid: " + pmid, 0);
        this.pmid = pmid.trim();
    }

    public String getPmid() {
        return pmid;
    }

    public String getTitle() {
        return title;
    }

    // the server's citation page
    public String getPageUrl(MedlineCategory mc, String ck) {
        // For example the result is base + "ecittext?ck=K&pmid=123&mode=html". Neither ck nor pmid
        // is encoded.
        return mc.getBaseUrl() + "ecittext?ck=" + ck + "&pmid=" + pmid + "&mode=html";
    }
}
