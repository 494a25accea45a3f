package com.quanetix.android.record;

/**
 * The address of a record: category code, record code and, for a journal, the article (toc).
 * A link's text form is "[scheme:]catCode:recordCode[:toc][&params][#anchor]", e.g. "ap:1001:2#steps"
 * (RecordPage.depalmify turns a page's <a l="1001:2#steps"> into that) or "l:1001:9" from the
 * about screen. Parts that do not parse stay 0 (category, toc) or -1 (record).
 */
public class RecordUrl {
    private int catCode = 0;
    private int recordCode = -1;
    private int toc = 0;

    public RecordUrl(String url) {
        // The scheme and anchor are stripped first, so "ap:1001:2#steps" splits into ["1001",
        // "2"]. An empty url gives [""], which fails to parse and leaves the record at -1.
        String[] parts = getRecordCodeFromURL(url).split(":");
        // Only the last part can carry params, so "1001:2:5&x=1" still gives toc 5.
        int amp = parts[parts.length - 1].indexOf('&');
        if (amp != -1)
            parts[parts.length - 1] = parts[parts.length - 1].substring(0, amp);
        try {
            if (parts.length == 1) {
                recordCode = Integer.parseInt(parts[0]);
            } else {
                catCode = Integer.parseInt(parts[0]);
                recordCode = Integer.parseInt(parts[1]);
                if (parts.length > 2)
                    toc = Integer.parseInt(parts[2]);
            }
        } catch (NumberFormatException e) {
            // A catCode parsed before the failure is kept; only the record falls back to -1.
            recordCode = -1;
        }
    }

    // a record of a category that is given apart from the url
    public RecordUrl(int recordCode, int toc) {
        this.recordCode = recordCode;
        this.toc = toc;
    }

    public int getCatCode()    { return catCode; }
    public int getRecordCode() { return recordCode; }
    public int getToc()        { return toc; }

    // the text after the first '#', or "" without one
    public static String getAnchorFromURL(String url) {
        int hash = url.indexOf('#');
        return hash == -1 ? "" : url.substring(hash + 1);
    }

    // the url without its scheme and anchor: "ap:1001:2#steps" gives "1001:2", "ap:#steps" gives ""
    public static String getRecordCodeFromURL(String url) {
        int hash = url.indexOf('#');
        if (hash != -1)
            url = url.substring(0, hash);
        int colon = url.indexOf(':');
        // A purely numeric first part is a catCode, not a scheme, so "1001:2" is kept whole.
        if (colon != -1 && !url.substring(0, colon).matches("[0-9]*"))
            url = url.substring(colon + 1);
        return url;
    }
}
