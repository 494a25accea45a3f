package com.quanetix.android.search;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

public class BMSearchRankerTest {

    // matchinfo 'pcx' of one phrase over the columns title and body
    private static int[] pcx(int titleHits, int bodyHits, int bodyRows) {
        // Order: phrase count 1 and column count 2, then for each column the hits in this row,
        // hits in all rows and rows with a hit; the title's last two are fixed at 1.
        return new int[] {1, 2, titleHits, 1, 1, bodyHits, 40, bodyRows};
    }

    @Test
    public void frequentTermInShortDocumentRanksFirst() {
        ArrayList<SearchResult> results = new ArrayList<SearchResult>();
        results.add(new SearchResult(7, 1, pcx(0, 1, 3), "rare", "long", 500));
        results.add(new SearchResult(7, 2, pcx(0, 6, 3), "frequent", "short", 50));
        results.add(new SearchResult(8, 3, pcx(1, 1, 3), "in title too", "long", 500));

        new BMSearchRanker(55.0, 10).rankList(results);
        // The ranking only scores, and the sort afterwards puts the best first.
        Collections.sort(results);

        assertEquals(2, results.get(0).getDocid());
        assertEquals(3, results.get(1).getDocid());
        assertEquals(1, results.get(2).getDocid());
    }
}
