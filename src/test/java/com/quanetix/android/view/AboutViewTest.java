package com.quanetix.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AboutViewTest {
    @After
    public void tearDown() {
        // Both singletons are dropped so the database and the properties of one test do not reach
        // the next.
        ResourceDB.resetInstance();
        PropsLoader.resetInstance();
    }

    // SyncActivity shows the about view without acknowledgements; it is built, not started
    private static SyncActivity syncActivity() {
        return Robolectric.buildActivity(SyncActivity.class).get();
    }

    /**
     * Writes the resources table into ResourceDB's file, with each row stored as an ABT resource.
     * It must run before the view is built, because the view reads the rows. With no rows the
     * table is empty.
     */
    private static void writeResources(UBActivity a, String... rows) {
        File dir = new File(UBActivity.getDataDir(a));
        // SQLite cannot create the file unless its directory exists.
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, ResourceDB.DB_NAME), null);
        db.execSQL("CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT, extra TEXT, blob BLOB)");
        for (String row : rows)
            db.execSQL("INSERT INTO resources (type, extra) VALUES ('ABT', ?)", new Object[]{row});
        db.close();
    }

    @Test
    public void fifthLogoTapOpensTheSuperUserPanel() {
        SyncActivity a = syncActivity();
        writeResources(a, "<a l=\"1\">One</a>", "<a l=\"2\">Two</a>");
        PropsLoader.getProperties(a).setCustomerKey(a, "K-1");
        AboutView v = new AboutView(a, null);
        // On SyncActivity the acknowledgements stay hidden even though ABT rows exist.
        assertEquals(View.GONE, v.findViewById(R.id.about_text_abt_resource).getVisibility());

        View logo = v.findViewById(R.id.about_top_logo);
        View panel = v.findViewById(R.id.easter_egg_rl);
        // Four taps open nothing and leave super_user unset.
        for (int i = 0; i < 4; i++)
            logo.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(PropsLoader.getProperties(a).getProperty(PropsLoader.Property.super_user));

        // The fifth tap shows the panel and records super_user as "true" in the properties.
        logo.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("true", PropsLoader.getProperties(a).getProperty(PropsLoader.Property.super_user));
        // The panel labels the customer key with "key: ".
        assertEquals("key: K-1", ((TextView) v.findViewById(R.id.customer_key_tv)).getText().toString());
        assertEquals(2, ((ListView) v.findViewById(R.id.easter_egg_info_lv)).getAdapter().getCount());
        v.findViewById(R.id.easter_egg_close_b).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void clearDataDeletesBothDirsOnceConfirmed() throws Exception {
        SyncActivity a = syncActivity();
        // the restart opens the launcher, MainActivity
        ComponentName main = new ComponentName(a, MainActivity.class);
        writeResources(a);
        // Creates the database and the saved properties, so there is data for the clear to delete.
        PropsLoader.getProperties(a).save(a);
        File dataDir = new File(UBActivity.getDataDir(a));
        File appDir = new File(UBActivity.getAppDir(a));
        AboutView v = new AboutView(a, null);

        v.findViewById(R.id.clear_data_b).performClick();
        // The negative button cancels: the database remains and the activity keeps running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(dataDir, ResourceDB.DB_NAME).exists());
        assertFalse(a.isFinishing());

        v.findViewById(R.id.clear_data_b).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dataDir.exists());
        assertFalse(appDir.exists());
        ShadowActivity sa = Shadows.shadowOf(a);
        assertTrue(a.isFinishing());
        // 1 is Activity.RESULT_FIRST_USER, the same result the super user save gives.
        assertEquals(1, sa.getResultCode());
        assertTrue(sa.getResultIntent().hasExtra(UBActivity.IntentExtraField.reset_app.name()));
        assertEquals(main, sa.getNextStartedActivity().getComponent());
    }

    @Test
    public void listsAcknowledgementsSortedByTextAndOpensTheirRecords() throws Exception {
        UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
        // the sample categories' acknowledgements (Clinical Skills, Drug Guide) and two ABT resources
        SampleCategories.install(a);
        // SampleCategories.install has already created the resources database, so it is opened
        // here, not created.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(a) + ResourceDB.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        for (String row : new String[]{"<a l=\"1001:2\">Gloves</a>", "<a l=\"1002:1\">alpha</a>"})
            db.execSQL("INSERT INTO resources (type, extra) VALUES ('ABT', ?)", new Object[]{row});
        db.close();
        WebView wv = AboutDialog.show(a).findViewById(R.id.about_text_abt_resource);
        assertEquals(View.VISIBLE, wv.getVisibility());
        String html = Shadows.shadowOf(wv).getLastLoadData().data;
        // Sorting ignores case: "alpha" comes before "Clinical Skills", although 'a' sorts after
        // 'C' by character code.
        assertTrue(html.indexOf("alpha") < html.indexOf("Clinical Skills") && html.indexOf("Clinical Skills") < html.indexOf("Drug Guide")
                && html.indexOf("Drug Guide") < html.indexOf("Gloves"));
        // The l attribute becomes the link target with an "l:" prefix.
        assertTrue(html.contains("<a href=\"l:1001:2\">Gloves"));

        // Tapping the link opens the record it names in IndexAndRecActivity.
        Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "l:1001:2");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent started = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(IndexAndRecActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getParcelableExtra(UBActivity.IntentExtraField.record.name()) instanceof Record);
    }
}
