package com.quanetix.android.search;

/**
 * One full-text search hit: the record (category and docid), its title and snippet for the result
 * list, and the FTS matchinfo and word count that BMSearchRanker turns into its score.
 * Sorts higher scores first.
 */
public class SearchResult implements Comparable<SearchResult> {
    private final int catCode;
    private final int docid;
    private final String snippet;
    private final String title;
    // read and set by BMSearchRanker
    final int[] matchinfo;
    final int wordCount;
    /**
     * Stays 0 until rankList runs.
     */
    double score = 0.0;

    public SearchResult(int catCode, int docid, int[] matchinfo, String snippet, String title, int wordCount) {
        this.catCode = catCode;
        this.docid = docid;
        this.matchinfo = matchinfo;
        this.snippet = snippet;
        this.title = title;
        this.wordCount = wordCount;
    }

    public int getCatCode() {
        return catCode;
    }

    public int getDocid() {
        return docid;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int compareTo(SearchResult other) {
        // The arguments are swapped, so sorting puts higher scores first. Equal scores compare 0
        // and keep their order in a stable sort.
        return Double.compare(other.score, score);
    }
}
