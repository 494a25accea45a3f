package com.quanetix.android.search;

import java.util.ArrayList;

/**
 * Okapi BM25 scores for the hits of one category, from SQLite FTS4 matchinfo 'pcx': the phrase
 * count p, the column count c, then for each phrase and column three ints: hits in this row, hits
 * in all rows, rows with at least one hit. Each phrase and column adds its term weight.
 */
public class BMSearchRanker {
    private static final double K1 = 1.2;
    private static final double B = 0.75;

    private final double avgDocLength;
    private final int numDocs;

    public BMSearchRanker(double avgDocLength, int numDocs) {
        this.avgDocLength = avgDocLength;
        this.numDocs = numDocs;
    }

    public void rankList(ArrayList<SearchResult> results) {
        for (SearchResult result : results) {
            result.score = score(result.matchinfo, result.wordCount);
        }
    }

    private double score(int[] matchinfo, int docLength) {
        int phrases = matchinfo[0];
        int columns = matchinfo[1];
        // With no average length the ratio is 1, so there is no division by zero and no length
        // penalty.
        double lengthRatio = avgDocLength > 0 ? docLength / avgDocLength : 1.0;
        double score = 0.0;
        for (int p = 0; p < phrases; p++) {
            for (int c = 0; c < columns; c++) {
                // Each phrase/column cell is three ints after p and c. With 2 columns, phrase 1
                // column 0 starts at 2+3*2 = 8.
                int i = 2 + 3 * (p * columns + c);
                int hitsInRow = matchinfo[i];
                int rowsWithHit = matchinfo[i + 2];
                // The hits-in-all-rows value at i+1 is not used.
                if (hitsInRow == 0)
                    continue;
                // the +1 keeps the weight positive for a term found in most documents
                double idf = Math.log(1.0 + (numDocs - rowsWithHit + 0.5) / (rowsWithHit + 0.5));
                // With lengthRatio 1 and one hit, the factor is 1*2.2/(1+1.2) = 1, so the term
                // adds just its idf.
                score += idf * hitsInRow * (K1 + 1) / (hitsInRow + K1 * (1 - B + B * lengthRatio));
            }
        }
        return score;
    }
}
