package com.quanetix.android.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavsAndHistoryViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Removes the sample categories installed by the test.
        SampleCategories.reset();
    }

    private void open(String url) throws Exception {
        FavoritesDB.getInstance(context).addToHistory(Record.createRecord(context, url, null, null));
        // The pause gives each entry a later time than the one before, and the newest-first order
        // expected below depends on that.
        Thread.sleep(5);
    }

    @Test
    public void theHistoryListsOpenedRecordsNewestFirstAndClears() throws Exception {
        SampleCategories.install(context);
        open("1001:1");
        open("1001:2");
        open("1002:1");
        // opened again, so newest
        open("1001:1");
        SavedItemActivity a = Robolectric.buildActivity(SavedItemActivity.class, new Intent().putExtra(
                UBActivity.IntentExtraField.view_all_type.name(), FavsAndHistoryView.ViewAllClickType.history.name())).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.records_lv);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            titles.append(lv.getAdapter().getItem(i)).append(';');
        // Newest first: 1001:1, then 1002:1, then 1001:2.
        assertEquals("Hand Washing;" + Record.createRecord(context, "1002:1", null, null).getTitle(context) + ";Gloving;", titles.toString());

        // Position 2 is Gloving, record 1001:2, so the record code is 2.
        lv.performItemClick(null, 2, 2);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, ((Record) started.getParcelableExtra(UBActivity.IntentExtraField.record.name())).getRecordCode());

        a.findViewById(R.id.clear_history_b).performClick();
        // Clearing empties both the list and the stored history, and shows the no-content view.
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_content_ll).getVisibility());
        assertEquals(0, FavoritesDB.getInstance(context).getHistory().size());
    }
}
