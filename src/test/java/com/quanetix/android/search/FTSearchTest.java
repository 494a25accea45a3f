package com.quanetix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.sync.StubbedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FTSearchTest extends StubbedServices {

    // catCode:docid of each result, best first
    private String search(String query) throws Exception {
        // The first search in a test syncs with the second sample key and updates; later searches
        // find category 1001 and skip this.
        if (CategoriesDB.getCategoriesDB(app).getCategory(app, 1001) == null) {
            sync("KEY-TWO");
            update();
        }
        ArrayList<ContentCategory> cats = new ArrayList<ContentCategory>();
        for (int catCode : new int[]{1001, 1002})
            cats.add(CategoriesDB.getCategoriesDB(app).getCategory(app, catCode));
        ArrayList<SearchResult> results = new FTSearch().multiSearch(app, cats, query);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            if (i > 0)
                assertTrue(results.get(i - 1).score >= results.get(i).score);
            sb.append(sb.length() > 0 ? " " : "").append(results.get(i).getCatCode()).append(':').append(results.get(i).getDocid());
        }
        return sb.toString();
    }

    @Test
    public void queriesMatchBothCategoriesRankedAndCleanedUp() throws Exception {
        // the limitedfts category (1002) matches titles only: its Epinephrine record names Lidocaine in the body
        assertEquals("1001:2 1002:1", search("Lidocaine"));
        // frequent in a document ranks it above one where the word is rare
        assertEquals("1001:1 1001:2", search("hands"));
        // an odd number of quotes is dropped, special characters are stripped
        assertEquals("1001:1", search("\"hand washing"));
        assertEquals("1001:1", search("hand-washing!"));
        // A word that is in no record gives an empty string.
        assertEquals("", search("zebra"));
    }

    @Test
    public void limitedftsInCapitalsAlsoMatchesTitlesOnly() throws Exception {
        assertEquals("1001:2 1002:1", search("Lidocaine"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                CategoriesDB.getCategoriesDB(app).getCategory(app, 1002).getSQLStyleDBPath(app), null, 0);
        // The flag is rewritten in capitals in the category's own database, and the title-only
        // match must still hold.
        db.execSQL("UPDATE pt SET value = 'TRUE' WHERE name = 'limitedfts'");
        db.close();
        assertEquals("1001:2 1002:1", search("Lidocaine"));
    }
}
