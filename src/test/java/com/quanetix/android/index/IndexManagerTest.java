package com.quanetix.android.index;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Cleared so the next test installs its categories afresh.
        SampleCategories.reset();
    }

    @Test
    public void readsACategorysNodesAndTheirRecords() throws Exception {
        SampleCategories.install(context);
        IndexManager im = new IndexManager();
        im.read(context, "Skills", true, "QSKL");
        assertEquals(2, im.getNumberOfTabs());
        assertEquals("Procedures", im.getIndexNode(0).getName());
        StringBuilder titles = new StringBuilder();
        for (IndexRecord rec : im.getIndexNode(0).getRecords())
            titles.append(rec.getTitle(context)).append(';');
        assertEquals("Hand Washing;Gloving;", titles.toString());
        // The second tab's first record reads as an exam.
        assertEquals(Record.TYPE_EXAM, im.getIndexNode(1).getRecords().get(0).getType(context));

        // The same manager is reused, and each read replaces the tabs loaded by the one before.
        im.read(context, "Drugs", false, "QSKL");
        assertEquals("Drugs A-Z", im.getIndexNode(0).getName());
        assertEquals(0, im.getIndexNode(0).getRecords().size());
        im.read(context, "Labs", true, "QSKL");
        // Labs yields no tabs at all.
        assertEquals(0, im.getNumberOfTabs());
    }
}
