package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.itemizedcontent.GraspSampleData;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.PageLinks;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.record.RecordViewClient.CallbackType;
import com.quanetix.android.view.GraspDeckInfoView;
import com.quanetix.android.view.RecordView.BundleKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class IndexAndRecActivityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SampleCategories.reset();
    }

    private static String rows(ListView lv) {
        ArrayList<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            rows.add(lv.getAdapter().getItem(i));
        return rows.toString();
    }

    private static String page(WebView wv) {
        return shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    // what RecordViewClient sends its handlers for a link
    private static void send(IndexAndRecActivity a, CallbackType type, Object obj, Bundle data) {
        Message msg = Message.obtain(a.handlers.get(type), 0, obj);
        if (data != null)
            msg.setData(data);
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(UBActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aCategorysIndexOpensItsRecordsAndTheirLinks() throws Exception {
        SampleCategories.install(app);
        Intent in = new Intent(app, IndexAndRecActivity.class)
                .putExtra(IntentExtraField.category.name(), CategoriesDB.getCategoriesDB(app).getCategory(app, 1001));
        IndexAndRecActivity a = Robolectric.buildActivity(IndexAndRecActivity.class, in).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.index_lv);
        WebView wv = (WebView) a.findViewById(R.id.record_wv);
        assertEquals("[PROCEDURES, Hand Washing, Gloving, QUIZZES, Skills Quiz]", rows(lv));

        lv.performItemClick(null, 1, 0);
        assertTrue(page(wv).contains("<h2>Hand Washing</h2><br/><p>Wash hands before and after every patient contact."));
        assertEquals("file://" + UBActivity.getDataDir(app), shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(View.GONE, lv.getVisibility());
        a.recordViewClient.onPageFinished(wv, "file:///");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.record_progress_rl).getVisibility());

        // a link to another record, then to a section of it
        send(a, CallbackType.new_rec, Record.createRecord(app, "ap:1001:2", null, null), null);
        assertTrue(page(wv).contains("Put on gloves after"));
        send(a, CallbackType.new_section, "#steps", null);
        assertEquals("javascript:location.hash='';location.hash='steps';", shadowOf(wv).getLastLoadedUrl());
        // a link to a record the category does not have changes nothing
        send(a, CallbackType.new_rec, new IndexRecord(new RecordUrl("1001:99"), null), null);
        assertTrue(page(wv).contains("Put on gloves after"));

        // an image link opens the image, written out from the category
        Bundle b = new Bundle();
        b.putStringArray(BundleKey.IMAGE_LINK_INFO.name(), BundleImage.processImageUrl("img:1001:hands.png"));
        send(a, CallbackType.navigation, null, b);
        Intent image = started(a);
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        ImageActivity ia = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        assertNotNull(((ImageView) ia.findViewById(R.id.image_iv)).getDrawable());
        assertTrue(new File(UBActivity.getDataTempDir(app) + "images/1001-hands.png").length() > 0);

        // mailto, as the client's hit test puts it: the system's mail intent
        b = new Bundle();
        assertEquals(1, RecordViewClient.hitTest(a, wv, "mailto:skills@example.com", b, true, true));
        send(a, CallbackType.navigation, null, b);
        Intent mail = started(a);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:skills@example.com", mail.getDataString());

        // an app link goes through the client to the record screen; a plain web link is not one
        assertTrue(a.recordViewClient.shouldOverrideUrlLoading(wv, PageLinks.tap("ubapp://record?id=1001:1#steps")));
        Intent app1 = started(a);
        assertEquals(RecordActivity.class.getName(), app1.getComponent().getClassName());
        Record linked = app1.getParcelableExtra(IntentExtraField.record.name());
        assertEquals("Hand Washing/steps", linked.getTitle(app) + "/" + linked.section);
        assertNull(NotifActivity.handleCustomUri("https://www.example.com/", app, null, -1));

        // back: the previous record, then the index
        a.onBackPressed();
        assertTrue(page(wv).contains("Wash hands before"));
        a.onBackPressed();
        assertEquals(View.VISIBLE, lv.getVisibility());

        // the exam record opens the exam screen
        lv.performItemClick(null, 4, 0);
        Intent exam = started(a);
        assertEquals(ExamActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(3, ((Record) exam.getParcelableExtra(IntentExtraField.record.name())).getRecordCode());
    }

    @Test
    public void aGraspCategoryListsItsDecksAndADeckOpensItsInfo() throws Exception {
        GraspCategory cat = GraspSampleData.install(Robolectric.buildActivity(UBActivity.class).setup().get());
        Intent in = new Intent(app, IndexAndRecActivity.class).putExtra(IntentExtraField.category.name(), cat);
        IndexAndRecActivity a = Robolectric.buildActivity(IndexAndRecActivity.class, in).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.index_lv);
        assertEquals(2, lv.getAdapter().getCount());

        lv.performItemClick(null, 1, 0);
        GraspDeckInfoView info = (GraspDeckInfoView) ((android.view.ViewGroup) a.findViewById(R.id.deck_info_fl)).getChildAt(0);
        assertEquals("Vital signs", ((TextView) info.findViewById(R.id.deck_title_tv)).getText().toString());
        a.onBackPressed();
        assertEquals(View.VISIBLE, lv.getVisibility());
    }
}
