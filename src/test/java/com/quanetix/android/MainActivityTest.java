package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quanetix.android.alerts.AlertSlideShow;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.model.CatsHorizontalAdapter;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SuperUserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * null until a test starts one
     */
    private AppHost host;

    @After
    public void stop() {
        // a test that threw before its start has no host to stop
        if (host != null)
            host.stop();
    }

    private MainActivity start(String key) throws Exception {
        host = new AppHost(key);
        Activity activity = host.launch().get();
        // without a key the start goes straight to sign-in, with no sync to wait for
        if (key != null)
            host.settle();
        return (MainActivity) activity;
    }

    private static String names(ArrayList<Category> cats) {
        ArrayList<String> names = new ArrayList<String>();
        for (Category cat : cats)
            names.add(cat.getName());
        return names.toString();
    }

    private static ArrayList<Category> rows(CategoryNonTabletMainListModel clm) {
        ArrayList<Category> cats = new ArrayList<Category>();
        // item 0 is the app name header, so categories start at 1
        for (int i = 1; i < clm.getCount(); i++)
            cats.add((Category) clm.getItem(i));
        return cats;
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // the class name relative to the package, as ".X"
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void withoutAKeyTheStartOpensSignIn() throws Exception {
        MainActivity activity = start(null);
        assertEquals(".SyncActivity", started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withAKeyTheSyncedCategoriesAreListedAndOpen() throws Exception {
        MainActivity activity = start("KEY-TWO");
        ListView lv = activity.findViewById(R.id.cats_lv);
        CategoryNonTabletMainListModel clm = (CategoryNonTabletMainListModel) lv.getAdapter();
        // the list's first row is the app name
        assertEquals(activity.getString(R.string.app_name), clm.getItem(0));
        // the comparator puts Favorites and Notes first, History last
        String notes = activity.getString(R.string.notes_category_title);
        assertEquals("[Favorites, " + notes + ", Drugs, Flashcards, Journal citations, Skills, History]", names(rows(clm)));
        // the tablet adapter lists the same categories
        CatsHorizontalAdapter cha = new CatsHorizontalAdapter(activity, null, null);
        // the tablet adapter has no header row, so one item fewer
        assertEquals(clm.getCount() - 1, cha.getItemCount());

        // an SRT resource orders the categories it names
        SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(activity) + "resources.db", null, SQLiteDatabase.OPEN_READWRITE);
        // "^" separates the category names, in the order wanted
        db.execSQL("INSERT INTO resources (id, type, extra) VALUES (?, ?, ?)", new Object[]{1200, "SRT", "Skills^Drugs"});
        db.close();
        clm.refresh();
        assertEquals("[Favorites, " + notes + ", Skills, Drugs, Flashcards, Journal citations, History]", names(rows(clm)));

        // Skills is NEW: a click clears its badge and opens its index
        View row = clm.getView(3, null, lv);
        assertEquals("NEW", ((android.widget.TextView) row.findViewById(R.id.badge)).getText().toString());
        lv.performItemClick(row, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // the badge is kept under the category code as text
        assertNull(BadgePropsLoader.getProperties(activity).getBadgeStatus("1001"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(".IndexAndRecActivity", next.getComponent().getShortClassName());
        assertEquals(1001, ((ContentCategory) next.getParcelableExtra(UBActivity.IntentExtraField.category.name())).getCatCode());
    }

    @Test
    public void theSyncedAlertsShowOverTheListAfterTheBanner() throws Exception {
        ViewGroup alerts = start("KEY-TWO").findViewById(R.id.alerts_slideshow_rl);
        assertEquals(View.VISIBLE, alerts.getVisibility());
        // one switch interval of looper time brings the first alert after the banner
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlertSlideShow.SWITCH_MS));
        assertEquals("New in Drugs", ((android.widget.TextView) ((ViewGroup) alerts.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aOneChannelAccountListsItsIndexNodesAndANodeOpensItsRecords() throws Exception {
        MainActivity activity = start("KEY-ONE");
        // its group has no alerts
        assertEquals(View.GONE, activity.findViewById(R.id.alerts_slideshow_rl).getVisibility());
        ListView lv = activity.findViewById(R.id.cats_lv);
        CategoryNonTabletMainListModel clm = (CategoryNonTabletMainListModel) lv.getAdapter();
        String notes = activity.getString(R.string.notes_category_title);
        // a one-channel account lists its index nodes as the categories
        assertEquals("[Favorites, " + notes + ", Procedures, Quizzes, History]", names(rows(clm)));

        // position 3 is Procedures
        View row = clm.getView(3, null, lv);
        lv.performItemClick(row, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        IndexAndRecActivity index = Robolectric.buildActivity(IndexAndRecActivity.class, next).setup().get();
        ListView records = index.findViewById(R.id.index_lv);
        assertEquals(2, records.getAdapter().getCount());
        // the records open straight, with no section rows between them
        assertEquals("Hand Washing", records.getAdapter().getItem(0));
    }

    @Test
    public void aStartListsTheNotesTheAccountHoldsInTheNotesRow() throws Exception {
        MainActivity activity = start("KEY-ONE");
        ((ListView) activity.findViewById(R.id.cats_lv)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        SavedItemActivity saved = Robolectric.buildActivity(SavedItemActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView notes = saved.findViewById(R.id.records_lv);
        assertEquals(1, notes.getAdapter().getCount());
        assertTrue(notes.getAdapter().getItem(0).toString().contains("Double-glove for sharps"));
        // the filter button names the unfiltered list
        assertEquals(saved.getString(R.string.all_notes), ((android.widget.TextView) saved.findViewById(R.id.filter_notes_b)).getText().toString());
    }

    @Test
    public void aCategoryStillDownloadingShowsProgressAndIsNotClickable() throws Exception {
        host = new AppHost("KEY-TWO");
        // category 1001's download fails, so Skills is not finished
        host.stub.failDownloads(1001);
        MainActivity activity = (MainActivity) host.launch().get();
        host.settle();
        ListView lv = activity.findViewById(R.id.cats_lv);
        CategoryNonTabletMainListModel clm = (CategoryNonTabletMainListModel) lv.getAdapter();
        // the failed download ends at 100%; the list read again finds Skills still downloading
        assertTrue(clm.initCatDownloadStates());
        // position 6 is Skills: header, Favorites, Notes, Drugs, Flashcards, Journal citations,
        // Skills
        assertEquals("Skills", ((Category) clm.getItem(6)).getName());
        View row = clm.getView(6, null, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.pb).getVisibility());
        assertEquals("UPDATING", ((android.widget.TextView) row.findViewById(R.id.badge)).getText().toString());
        lv.performItemClick(row, 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
        // a click on an unfinished category only shows this toast
        assertEquals("Please wait until downloading completes.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchListsMatchesThatOpenTheirRecordAndTheTriggerOpensSuperUser() throws Exception {
        MainActivity activity = start("KEY-TWO");
        activity.search("hands");
        AlertDialog dialog = null;
        // the search runs off the UI thread; up to 500 rounds of 10 ms for its dialog
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        ListView results = (ListView) shadowOf(dialog).getView();
        // two records match "hands"
        assertEquals(2, results.getCount());
        results.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(".RecordActivity", next.getComponent().getShortClassName());
        Record record = next.getParcelableExtra(UBActivity.IntentExtraField.record.name());
        assertEquals(1001, record.getCatCode());
        assertEquals(1, record.getRecordCode());

        // the trigger opens the super user settings, with their base url field, instead of a
        // search
        activity.search(SuperUserSettings.SUPER_USER_TRIGGER);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.base_url_et));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRefusedKeyIsNotKeptAndTheRestartOpensSignIn() throws Exception {
        // the stub refuses this key
        host = new AppHost("KEY-UNKNOWN");
        Activity activity = host.launch().get();
        // each round gives 100 ms of looper time and 20 ms of wall time, up to 500 rounds
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(activity.getString(R.string.key_refused_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(PropsLoader.getProperties(activity).containsCustomerKey());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // the restart has no key, so it opens the sign-in
        assertEquals(".SyncActivity", started(Robolectric.buildActivity(MainActivity.class, restart).setup().get()));
    }

    @Test
    public void aCategoryFinishedWhileTheListWasAwayOpensOnItsReturn() throws Exception {
        host = new AppHost("KEY-TWO");
        ActivityController<Activity> controller = host.launch();
        // four seconds of looper time for the splash
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // away as the downloads start: they finish into loading/ while the list is paused
        for (int i = 0; i < 3000 && !"true".equals(PropsLoader.getProperties(host.app).getProperty(PropsLoader.Property.cats_updating)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // paused while the downloads run, so they end with the list away
        controller.pause();
        host.settle();
        // a category done while paused stays in loading/ until the list returns
        File loading = new File(UBActivity.getLoadingDir(UBActivity.getDataDir(host.app)) + "1001.db");
        assertTrue(loading.exists());
        controller.resume();
        // the return moves it out of loading/
        assertFalse(loading.exists());
        ListView lv = controller.get().findViewById(R.id.cats_lv);
        // position 6 is Skills, shown as new and clickable
        View row = lv.getAdapter().getView(6, null, lv);
        assertEquals("NEW", ((android.widget.TextView) row.findViewById(R.id.badge)).getText().toString());
        lv.performItemClick(row, 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".IndexAndRecActivity", started(controller.get()));
    }

    @Test
    public void comingBackWhileTheSyncRunsLetsTheSyncEnd() throws Exception {
        host = new AppHost("KEY-TWO");
        // the stub holds its resources reply until the latch is counted down
        host.stub.holdResources = new java.util.concurrent.CountDownLatch(1);
        ActivityController<Activity> controller = host.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // waits until the sync has asked for resources, so the return falls while it runs
        for (int i = 0; i < 3000 && !host.stub.getRequests().contains("/syncdb/resources?key=KEY-TWO"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // a return in the middle of the sync
        controller.pause().resume();
        // downloads that a return would start meanwhile end before the sync does
        for (int i = 0; i < 150 && !"false".equals(PropsLoader.getProperties(host.app).getProperty(PropsLoader.Property.cats_updating)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // lets the sync's resources reply go
        host.stub.holdResources.countDown();
        host.settle();
        MainActivity activity = (MainActivity) controller.get();
        // with the sync over the updating overlay is gone
        assertEquals(View.GONE, activity.findViewById(R.id.updating_fl).getVisibility());
        ListView lv = activity.findViewById(R.id.cats_lv);
        String notes = activity.getString(R.string.notes_category_title);
        assertEquals("[Favorites, " + notes + ", Drugs, Flashcards, Journal citations, Skills, History]",
                names(rows((CategoryNonTabletMainListModel) lv.getAdapter())));
    }
}
