package com.quanetix.android.medline;

import android.net.Uri;

import com.quanetix.android.category.MedlineCategory;

import java.text.ParseException;

/**
 * A PubMed search, from a query string such as a searchdb link's ("term=asthma"); other
 * parameters are ignored and a query without a term is refused.
 */
public class SearchData implements MedlineDBSavable {
    private String term;

    public SearchData(String query) throws ParseException {
        if (query != null) {
            for (String pair : query.split("&")) {
                // The last term wins. Its value is trimmed but not URL-decoded: "term=a%20b" keeps
                // "a%20b".
                if (pair.startsWith("term="))
                    term = pair.substring(5).trim();
            }
        }
        // A null query, "term=" and "term=   " are all refused.
        if (term == null || term.isEmpty())
            throw new ParseException("no search term in: " + query, 0);
    }

    public String getTitle() {
        return term;
    }

    // the server's results for the term
    public String getPageUrl(MedlineCategory mc, String ck) {
        // Uri.encode escapes the term, for example "asthma copd" becomes "asthma%20copd".
        return mc.getBaseUrl() + "esearch?ck=" + ck + "&term=" + Uri.encode(term);
    }
}
