package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.SampleCategories;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SampleCategories.reset();
    }

    /**
     * Category code, record code and toc joined with '/', so one assert checks all three.
     */
    private static String parts(RecordUrl url) {
        return url.getCatCode() + "/" + url.getRecordCode() + "/" + url.getToc();
    }

    @Test
    public void linkUrlsParse() {
        assertEquals("1001/2/0", parts(new RecordUrl("ap:1001:2")));
        assertEquals("1002/5/7", parts(new RecordUrl("l:1002:5:7")));
        // Anything after '&' is not part of the codes.
        assertEquals("1002/1/0", parts(new RecordUrl("app:1002:1&fromcrosslinks=t")));
        // A bare number is a record code, with category 0.
        assertEquals("0/4/0", parts(new RecordUrl("4")));
        // An empty or non-numeric record code parses to -1.
        assertEquals("0/-1/0", parts(new RecordUrl("ap:")));
        assertEquals(-1, new RecordUrl("ap:1001:x").getRecordCode());

        assertEquals("steps", RecordUrl.getAnchorFromURL("ap:1001:1#steps"));
        assertEquals("", RecordUrl.getAnchorFromURL("ap:1001:1"));
        // The scheme and the anchor are stripped, and a url with no scheme comes back as it is.
        assertEquals("1001:1", RecordUrl.getRecordCodeFromURL("ap:1001:1#steps"));
        assertEquals("1001:1", RecordUrl.getRecordCodeFromURL("1001:1"));
        // a link to a section of the same record
        assertEquals("", RecordUrl.getRecordCodeFromURL("ap:#steps"));
    }

    @Test
    public void recordsAreCreatedTypedAndParcelled() throws Exception {
        SampleCategories.install(context);
        Record rec = Record.createRecord(context, "ap:1001:1#steps", null, null);
        assertTrue(rec instanceof IndexRecord);
        assertEquals("steps", rec.section);
        assertEquals("Hand Washing", rec.getTitle(context));
        assertEquals(Record.TYPE_PAGE, rec.getType(context));
        assertEquals(Record.TYPE_EXAM, Record.createRecord(context, "ap:1001:3", null, null).getType(context));
        // An unknown record in a known category and an unknown category both give null, not a
        // record.
        assertNull(Record.createRecord(context, "ap:1001:99", null, null));
        assertNull(Record.createRecord(context, "ap:4242:1", null, null));
        // the about screen's acknowledgements link and a note's record
        assertEquals("Acknowledgements", Record.createRecord(context, "l:1002:5", null, null, 7L).getTitle(context));
        ContentCategory drugs = CategoriesDB.getCategoriesDB(context).getCategory(context, 1002);
        Record noteRec = Record.createRecord(Record.getRecordType(context, 2, 0), new RecordUrl(2, 0), drugs, null, 0);
        assertEquals("Epinephrine", noteRec.getTitle(context));
        // Without a category no record is made and null comes back.
        assertNull(Record.createRecord(Record.getRecordType(context, 2, 0), new RecordUrl(2, 0), null, null, 0));

        // Round trip through a Parcel: write, rewind to 0, then read with the class's own loader;
        // the section and the category must survive.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(rec, 0);
        parcel.setDataPosition(0);
        IndexRecord back = parcel.readParcelable(IndexRecord.class.getClassLoader());
        parcel.recycle();
        assertTrue(back.isSameAs((IndexRecord) rec));
        assertFalse(back.isSameAs(new IndexRecord(new RecordUrl("1001:2"), null)));
        assertEquals("steps", back.section);
        assertEquals("Skills", back.getCategory(context).getName());
        assertTrue(new String(back.getData(context), "US-ASCII").length() > 0);

        // a journal's toc link opens the article of that code
        Journal journal = (Journal) Record.createRecord(Record.RecordType.journal, new RecordUrl(1, 0), drugs, null, 0);
        assertEquals("Epinephrine", journal.getArticle(2).getTitle(context));
        // Code 0 has no article in the journal's toc, so null comes back.
        assertNull(journal.getArticle(0));
    }
}
