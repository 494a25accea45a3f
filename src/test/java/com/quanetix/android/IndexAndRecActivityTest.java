package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.itemizedcontent.CardBox;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.itemizedcontent.GraspSampleData;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListView;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.PageLinks;
import com.quanetix.android.record.Record;
import com.quanetix.android.stub.ContentServerStub;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.GraspDeckInfoView;
import com.quanetix.android.view.InAppWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndexAndRecActivityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // the sample stays installed across tests unless it is reset here
        SampleCategories.reset();
    }

    /**
     * the adapter's items in order, as one string to compare
     */
    private static String rows(ListView lv) {
        ArrayList<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            rows.add(lv.getAdapter().getItem(i));
        return rows.toString();
    }

    private static String page(WebView wv) {
        // records are loaded as data with a base url, not by url, so the data is what is checked
        return shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    // a link in the page, handed to the screen's client as the WebView would
    private static void tap(IndexAndRecActivity a, String url) {
        // true means the screen took the link; false would leave the WebView to load it itself
        assertTrue(a.recordViewClient.shouldOverrideUrlLoading((WebView) a.findViewById(R.id.record_wv), PageLinks.tap(url)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the next activity started from a, once background work has started one
    private static Intent started(UBActivity a) throws InterruptedException {
        // polls up to ten seconds of wall time, in 20 ms steps, for background work to start an
        // activity; null if none did
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent in = shadowOf(a).getNextStartedActivity();
            if (in != null)
                return in;
        }
        return null;
    }

    /**
     * each record as category:record, in list order, space separated
     */
    private static String codes(List<? extends Record> recs) {
        StringBuilder sb = new StringBuilder();
        for (Record r : recs)
            sb.append(r.getCatCode()).append(':').append(r.getRecordCode()).append(' ');
        return sb.toString().trim();
    }

    private IndexAndRecActivity open(String url) {
        // a record from its "category:record" code, opened straight on its page
        Intent in = new Intent(app, IndexAndRecActivity.class).putExtra(IntentExtraField.record.name(), Record.createRecord(app, url, null, null));
        return Robolectric.buildActivity(IndexAndRecActivity.class, in).setup().get();
    }

    @Test
    public void aCategorysIndexOpensItsRecordsAndTheirLinks() throws Exception {
        SampleCategories.install(app);
        Intent in = new Intent(app, IndexAndRecActivity.class)
                .putExtra(IntentExtraField.category.name(), CategoriesDB.getCategoriesDB(app).getCategory(app, 1001));
        IndexAndRecActivity a = Robolectric.buildActivity(IndexAndRecActivity.class, in).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.index_lv);
        WebView wv = (WebView) a.findViewById(R.id.record_wv);
        // section titles are rows of their own, so position 1 is the first record and 4 the quiz
        assertEquals("[PROCEDURES, Hand Washing, Gloving, QUIZZES, Skills Quiz]", rows(lv));

        lv.performItemClick(null, 1, 0);
        assertTrue(page(wv).contains("<h2>Hand Washing</h2><br/><p>Wash hands before and after every patient contact."));
        assertEquals("file://" + UBActivity.getDataDir(app), shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(View.GONE, lv.getVisibility());
        // the shadow WebView loads nothing, so the page's finish is signalled by hand before the
        // progress is checked
        a.recordViewClient.onPageFinished(wv, "file:///");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.record_progress_rl).getVisibility());

        // the page's links through the screen's client: a section of the record, another record (opened
        // records go first in the history), a record the category does not have, which changes nothing
        tap(a, "ap:#steps");
        // the hash is cleared before it is set, so a link to the section already shown still
        // changes it and scrolls again
        assertEquals("javascript:location.hash='';location.hash='steps';", shadowOf(wv).getLastLoadedUrl());
        tap(a, "ap:1001:2");
        assertTrue(page(wv).contains("Put on gloves after"));
        // the newest record comes first in the history
        assertEquals("1001:2 1001:1", codes(FavoritesDB.getInstance(app).getHistory()));
        tap(a, "ap:1001:99");
        assertTrue(page(wv).contains("Put on gloves after"));

        // the favourite action, shown with a record, saves it
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        // item 0 is the favourite action; it is shown only while a record is open
        assertTrue(menu.getItem(0).isVisible());
        a.onOptionsItemSelected(menu.getItem(0));
        // the record shown, 1001:2, is the favourite saved
        assertEquals(2, FavoritesDB.getInstance(app).getFavorites(null, null).get(0).getRecord().getRecordCode());

        // an image link opens the image, written out from the category
        tap(a, "img:1001:hands.png");
        // the image is written out off the UI thread before its screen starts, so the start is
        // polled for
        Intent image = started(a);
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        ImageActivity ia = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        assertNotNull(((ImageView) ia.findViewById(R.id.image_iv)).getDrawable());
        // the file is named by category and image name, in the temp dir's images/
        assertTrue(new File(UBActivity.getDataTempDir(app) + "images/1001-hands.png").length() > 0);

        // mailto: the system's mail intent
        tap(a, "mailto:skills@example.com");
        Intent mail = started(a);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:skills@example.com", mail.getDataString());

        // an app link goes through the client to the record screen; a plain web link is not one
        tap(a, "ubapp://record?id=1001:1#steps");
        Intent appLink = started(a);
        assertEquals(RecordActivity.class.getName(), appLink.getComponent().getClassName());
        Record linked = appLink.getParcelableExtra(IntentExtraField.record.name());
        assertEquals("Hand Washing/steps", linked.getTitle(app) + "/" + linked.section);
        // a plain web url gives no intent
        assertNull(NotifActivity.handleCustomUri("https://www.example.com/", app, null, -1));
        // the app's links are for its own screens: no other app can open one
        assertNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("ubapp://record?id=1001:1")), 0));

        // back: the previous record, then the index
        a.onBackPressed();
        assertTrue(page(wv).contains("Wash hands before"));
        a.onBackPressed();
        assertEquals(View.VISIBLE, lv.getVisibility());
        a.onPrepareOptionsMenu(menu);
        // with the index shown the favourite action is hidden again
        assertFalse(menu.getItem(0).isVisible());

        // the exam record opens the exam screen
        lv.performItemClick(null, 4, 0);
        Intent exam = started(a);
        assertEquals(ExamActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(3, ((Record) exam.getParcelableExtra(IntentExtraField.record.name())).getRecordCode());
    }

    @Test
    public void aGraspCategoryListsItsDecksAndADeckOpensItsInfo() throws Exception {
        // the deck data is installed through an activity
        GraspCategory cat = GraspSampleData.install(Robolectric.buildActivity(UBActivity.class).setup().get());
        Intent in = new Intent(app, IndexAndRecActivity.class).putExtra(IntentExtraField.category.name(), cat);
        IndexAndRecActivity a = Robolectric.buildActivity(IndexAndRecActivity.class, in).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.index_lv);
        assertEquals(2, lv.getAdapter().getCount());
        // a card answered after the list was read: the deck screen shows the progress now
        Deck deck = (Deck) lv.getAdapter().getItem(1);
        CardBox cb = new CardBox(a, cat);
        cb.presentCard(deck, cb.presentCard(deck, 0, false).getId(), true);

        lv.performItemClick(null, 1, 0);
        // the deck's info view is the only child of its frame
        GraspDeckInfoView info = (GraspDeckInfoView) ((android.view.ViewGroup) a.findViewById(R.id.deck_info_fl)).getChildAt(0);
        assertEquals("Vital signs", ((TextView) info.findViewById(R.id.deck_title_tv)).getText().toString());
        assertEquals("5.6% complete", ((TextView) info.findViewById(R.id.deck_progress_tv)).getText().toString());
        a.onBackPressed();
        assertEquals(View.VISIBLE, lv.getVisibility());
    }

    @Test
    public void linksLeavingARecordOpenTheWebViewPdfCitationAndPurchase() throws Exception {
        SampleCategories.install(app);
        // a stub for this test alone, without an AppHost, so it is stopped in the finally
        ContentServerStub stub = new ContentServerStub();
        stub.start();
        try {
            PropsLoader pl = PropsLoader.getProperties(app);
            pl.setBaseUrl(app, stub.getBaseUrl());
            // a key is saved so the sign-out has one to remove and the buy link has an account
            pl.setCustomerKey(app, "KEY-TWO");
            pl.save(app);
            IndexAndRecActivity a = open("1001:2");

            tap(a, "https://www.example.com/gloving");
            WebActivity w = Robolectric.buildActivity(WebActivity.class, started(a)).setup().get();
            assertEquals("https://www.example.com/gloving", shadowOf((WebView) w.findViewById(R.id.wv)).getLastLoadedUrl());
            assertEquals(View.VISIBLE, w.findViewById(R.id.done_b).getVisibility());
            // its script: an outside page can't sign out; the title and back it asks for go on the UI thread
            final WebView wwv = (WebView) w.findViewById(R.id.wv);
            final InAppWebView page = (InAppWebView) shadowOf(wwv).getJavascriptInterface("appInterface");
            // the page started on an outside url, so its sign-out is refused and the key stays
            shadowOf(wwv).getWebViewClient().onPageStarted(wwv, "https://www.example.com/gloving", null);
            page.signOut();
            assertTrue(pl.containsCustomerKey());
            Toolbar bar = (Toolbar) w.findViewById(R.id.toolbar);
            CharSequence title = bar.getTitle();
            shadowOf(wwv).setCanGoBack(true);
            // the script's calls come off the UI thread; they post their work, so nothing changes
            // until the looper runs
            Thread script = new Thread(() -> { page.getDocumentTitle("Gloving"); page.browserAction("back"); });
            script.start();
            script.join();
            assertEquals(title, bar.getTitle());
            assertEquals(0, shadowOf(wwv).getGoBackInvocations());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Gloving", bar.getTitle());
            assertEquals(1, shadowOf(wwv).getGoBackInvocations());

            // a media command's page is read off the UI thread, then its clip plays
            HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            media.createContext("/", ex -> {
                byte[] b = "<a href=\"http://127.0.0.1/clip.mp3\">Clip</a>".getBytes();
                try { Thread.sleep(4000); } catch (InterruptedException e) { }
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            media.start();
            long t = System.currentTimeMillis();
            tap(a, "http://127.0.0.1:" + media.getAddress().getPort() + "/play?cmd=audio");
            // the tap returns well within the server's four second wait, so the page is not read
            // on the UI thread
            assertTrue(System.currentTimeMillis() - t < 3000);
            Intent clip = started(a);
            // stop(0) closes at once, with no grace period
            media.stop(0);
            assertEquals("audio/*", clip.getType());
            assertEquals("http://127.0.0.1/clip.mp3", clip.getDataString());

            tap(a, "viewdb://docs/gloving.pdf");
            // a pdf link opens with the pdf type
            assertEquals("application/pdf", started(a).getType());

            tap(a, "viewdb://medline?id=90000002");
            Intent medl = started(a);
            assertEquals(MedlineTabActivity.class.getName(), medl.getComponent().getClassName());
            // the citation's pmid is the link's id
            assertEquals("90000002", ((Citation) medl.getSerializableExtra(MedlineTabActivity.EXTRA_SAVABLE)).getPmid());

            // a buy link: the account's purchase action, in the catalog
            tap(a, "buy://drugs.full");
            Intent buy = started(a);
            assertEquals(SyncActivity.class.getName(), buy.getComponent().getClassName());
            // a buy link from a record goes to the sync screen with the product as its in-app
            // action
            assertEquals("drugs.full", ((InAppAction) buy.getParcelableExtra(IntentExtraField.in_app_action.name())).getProductId());

            // the app's own page (the server's) signs out: the key goes and the app starts again
            shadowOf(wwv).getWebViewClient().onPageStarted(wwv, stub.getBaseUrl() + "apis/mobile", null);
            page.signOut();
            assertFalse(pl.containsCustomerKey());
            assertTrue(w.isFinishing());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void aSavedNoteShowsOnItsRecordsPageAndItsLinkOpensTheEditor() throws Exception {
        SampleCategories.install(app);
        NotesDB ndb = new NotesDB(app);
        int id = ndb.addNote(new Note(Note.Type.FTD, 1001, 1, 10, "Wash hands", "pink", 0, "Use <soap>", "", ""));
        IndexAndRecActivity a = open("1001:1");
        WebView wv = (WebView) a.findViewById(R.id.record_wv);
        String link = "note://edit?noteid=" + id;
        // the note's text is html-escaped in the page, and its anchor is named after the note's id
        assertTrue(page(wv).contains("<a name=\"note-" + id + "\" href=\"" + link + "\" style=\"background:#fe8dff\">Use &lt;soap&gt;</a>"));

        tap(a, link);
        Dialog editor = ShadowDialog.getLatestDialog();
        EditText text = (EditText) editor.findViewById(R.id.et_notes);
        // the editor shows the text unescaped
        assertEquals("Use <soap>", text.getText().toString());
        text.setText("Use soap and water");
        editor.findViewById(R.id.bt_notes_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Use soap and water", ndb.getNoteById(app, id).getNote());
        // the save also redraws the record's page
        assertTrue(page(wv).contains(">Use soap and water</a>"));

        // the menu's Add a Note writes a new note on the record shown
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(a.onOptionsItemSelected(menu.findMenuItem(a.getString(R.string.add_note))));
        editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.et_notes)).setText("Dry well");
        // the colour is chosen before the save
        editor.findViewById(R.id.bt_notes_green).performClick();
        editor.findViewById(R.id.bt_notes_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the notes of record 1, the added one last
        ArrayList<Note> notes = ndb.getNotesListByCode(app, 1);
        assertEquals(2, notes.size());
        assertEquals(Note.ColorEnum.green, notes.get(1).getColorInfo().getColorEnum());
        assertTrue(page(wv).contains(">Dry well</a>"));

        // Notes on This Record lists them in the notes screen
        a.onOptionsItemSelected(menu.findMenuItem(a.getString(R.string.record_notes)));
        Intent list = shadowOf(a).getNextStartedActivity();
        NotesActivity na = Robolectric.buildActivity(NotesActivity.class, list).setup().get();
        // the notes list is the content view's first child
        NotesListView nlv = (NotesListView) ((ViewGroup) na.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, nlv.getAdapter().getCount());
    }
}
