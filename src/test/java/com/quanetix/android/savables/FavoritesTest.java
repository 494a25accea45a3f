package com.quanetix.android.savables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;
import com.quanetix.android.view.FavsAndHistoryView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    // the saved-items screen with the application type main's UBActivity.getApplicationType will give
    public static class Host extends SavedItemActivity {
        /**
         * Static, so the value carries over between tests; each test sets it before it matters.
         */
        static ApplicationType appType = ApplicationType.MULTI_CHANNEL_PRIME;

        @Override
        public ApplicationType getApplicationType() {
            return appType;
        }
    }

    @After
    public void tearDown() {
        SampleCategories.reset();
    }

    /**
     * Runs the main looper's queued tasks, so posted list updates land before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // saves records 1001:<code> as favourites, the last one newest
    private static void save(Context a, int... codes) throws Exception {
        for (int code : codes) {
            FavoritesDB.getInstance(a).addFavorite(Record.createRecord(a, "1001:" + code, null, null));
            // The pause keeps the saved times apart, so the last code saved is reliably the
            // newest.
            Thread.sleep(5);
        }
    }

    private static String codes(ListView lv) {
        List<Integer> codes = new ArrayList<Integer>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            codes.add(((FavMedRecord) lv.getAdapter().getItem(i)).getRecord().getRecordCode());
        return codes.toString();
    }

    // the texts of the picker's rows
    private static String rows(FavoritesFilterRecyclerAdapter picker, UBActivity a) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < picker.getItemCount(); i++)
            rows.add(((TextView) bind(picker, a, i).findViewById(R.id.filter_title_tv)).getText().toString());
        return rows.toString();
    }

    private static View bind(FavoritesFilterRecyclerAdapter picker, UBActivity a, int position) {
        // Creates and binds a holder for one position by hand, as the RecyclerView would, with no
        // layout pass.
        FavoritesFilterRecyclerAdapter.FavoritesFilterViewHolder h = picker.onCreateViewHolder(new FrameLayout(a), picker.getItemViewType(position));
        picker.onBindViewHolder(h, position);
        return h.itemView;
    }

    @Test
    public void aSavedFavouriteIsListedTaggedFilteredAndOpensItsRecord() throws Exception {
        Host.appType = UBActivity.ApplicationType.MULTI_CHANNEL_PRIME;
        SampleCategories.install(RuntimeEnvironment.getApplication());
        save(RuntimeEnvironment.getApplication(), 1, 2);
        // no customer key: the sync reports back at once and the list is built
        Host a = Robolectric.buildActivity(Host.class, new Intent().putExtra(UBActivity.IntentExtraField.view_all_type.name(),
                FavsAndHistoryView.ViewAllClickType.favorites.name())).setup().get();
        idle();
        ListView lv = (ListView) a.findViewById(R.id.records_lv);
        // Newest first: 2 was saved after 1.
        assertEquals("[2, 1]", codes(lv));

        // long press on Hand Washing: "Tag favorite", then the tag dialog
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog tagDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(tagDialog).getView()).setText("ward 4");
        tagDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[ward 4]", FavoritesDB.getInstance(a).getAllTags().toString());

        // the host's filter picker: its tag row goes through the host to the favourites list
        FavoritesFilterRecyclerAdapter picker = new FavoritesFilterRecyclerAdapter(a, null, null);
        // The picker's last row is the only tag, ward 4.
        bind(picker, a, picker.getItemCount() - 1).performClick();
        idle();
        assertEquals("[1]", codes(lv));
        Button filterB = (Button) a.findViewById(R.id.filter_favorites_b);
        // The button shows the tag with '#', then two spaces and a down triangle.
        assertEquals("#ward 4  \u25BC", filterB.getText().toString());

        // the list's own filter picker, by type: only pins, then by name
        filterB.performClick();
        ListView filterLV = (ListView) a.findViewById(R.id.favs_filter_lv);
        assertEquals(View.VISIBLE, a.findViewById(R.id.favs_filter_lv_fl).getVisibility());
        FavoritesFilterListAdapter filters = (FavoritesFilterListAdapter) filterLV.getAdapter();
        // No favourite here is pinned, so the pins filter leaves the list empty.
        filterLV.performItemClick(null, filters.getPosition(FilterType.PINS, null), 0);
        idle();
        assertEquals("[]", codes(lv));
        filterLV.performItemClick(null, filters.getPosition(FilterType.ALL_GROUP, null), 0);
        idle();
        assertEquals("[2, 1]", codes(lv));
        assertEquals("All Favorites by Group  \u25BC", filterB.getText().toString());
        // Picking a filter hides the picker again.
        assertEquals(View.GONE, a.findViewById(R.id.favs_filter_lv_fl).getVisibility());

        // a row opens its record on the phone's record screen
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), started.getComponent().getClassName());
        Record rec = started.getParcelableExtra(UBActivity.IntentExtraField.record.name());
        assertEquals(1001, rec.getCatCode());
        assertEquals(1, rec.getRecordCode());
    }

    @Test
    public void theFilterPickersListTheTypesTheAppTypeAllowsAndTheTags() throws Exception {
        Host a = Robolectric.buildActivity(Host.class).setup().get();
        SampleCategories.install(a);
        // Set after the activity is built; the pickers made below list the types this value
        // allows.
        Host.appType = UBActivity.ApplicationType.MULTI_CHANNEL_NO_PRIME;
        // With no tags saved yet, the no-prime type gets only the type header and three filters.
        assertEquals("[Filter by type, All Favorites by Date, All Favorites by Group, Only Pins]",
                rows(new FavoritesFilterRecyclerAdapter(a, null, null), a));
        // with no tags the active filter still gets its check mark
        FavoritesFilterRecyclerAdapter pins = new FavoritesFilterRecyclerAdapter(a, FilterType.PINS, null);
        // Row 3 is Only Pins, and index 2 is the right-hand drawable, the check mark.
        assertNotNull(((TextView) bind(pins, a, 3).findViewById(R.id.filter_title_tv)).getCompoundDrawables()[2]);

        save(a, 1, 2);
        Record washing = Record.createRecord(a, "1001:1", null, null);
        // Both tags are on record 1, and both are listed under Filter by tag.
        FavoritesDB.getInstance(a).addTag(washing, "pin");
        FavoritesDB.getInstance(a).addTag(washing, "ward 4");
        Host.appType = UBActivity.ApplicationType.MULTI_CHANNEL_PRIME;
        String prime = "[Filter by type, All Favorites by Date, All Favorites by Group, Only Pins, Only Searches, Only Articles,"
                + " Only Records, Filter by tag, pin, ward 4]";
        assertEquals(prime, rows(new FavoritesFilterRecyclerAdapter(a, null, null), a));
        // the list version: the same types and tags, without headers
        FavoritesFilterListAdapter list = new FavoritesFilterListAdapter(a, FavoritesDB.getInstance(a).getAllTags());
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(((TextView) list.getView(i, null, new FrameLayout(a)).findViewById(R.id.filter_title_tv)).getText().toString());
        // The same rows without the two headers, each tag prefixed with '#'.
        assertEquals(prime.replace("Filter by type, ", "").replace("Filter by tag, pin, ward 4", "#pin, #ward 4"), rows.toString());
        Host.appType = UBActivity.ApplicationType.PRIME_STANDALONE;
        // Prime standalone with no tags gives five rows.
        assertEquals(5, new FavoritesFilterListAdapter(a, new ArrayList<String>()).getCount());
    }

    @Test
    public void theRecyclerViewShowsNothingSavedApartFromFilteredOut() throws Exception {
        UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
        SampleCategories.install(a);
        FavoritesOnlyRecyclerView rv = new FavoritesOnlyRecyclerView(a);
        View scroll = new View(a), empty = new View(a), filterEmpty = new View(a);
        FavoritesOnlyAdapter adapter = new FavoritesOnlyAdapter(a, null, null);
        rv.setAdapter(adapter);
        rv.setEmptyView(scroll, empty, filterEmpty);
        // Visibilities in order scroll, empty, filter-empty, list, where 0 is VISIBLE and 8 is
        // GONE.
        assertEquals("nothing saved", "0 0 8 8", visibilities(scroll, empty, filterEmpty, rv));

        save(a, 2);
        adapter.refreshFromDB(null, null);
        assertEquals("listed", "8 8 8 0", visibilities(scroll, empty, filterEmpty, rv));
        // No favourite has the tag ward 4, so the filter-empty view shows instead of the plain
        // empty one.
        adapter.refreshFromDB(FilterType.TAGS, "ward 4");
        assertEquals("filtered out", "0 8 0 8", visibilities(scroll, empty, filterEmpty, rv));
    }

    private static String visibilities(View... views) {
        StringBuilder sb = new StringBuilder();
        for (View v : views)
            sb.append(sb.length() > 0 ? " " : "").append(v.getVisibility());
        return sb.toString();
    }
}
