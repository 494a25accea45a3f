package com.quanetix.android.medline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.savables.FavoritesFilterListAdapter;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;
import com.quanetix.android.stub.ContentServerStub;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.RecordView.BundleKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

// PubMed links, citations, searches and sharing, against the stub server with the MLC resource present
@RunWith(RobolectricTestRunner.class)
public class MedlineTest {
    static final String TITLE = "Inhaled corticosteroids and asthma control in adults";
    ContentServerStub stub;
    UBActivity a;
    MedlineCategory mc;
    String base;

    @Before
    public void setUp() throws Exception {
        stub = new ContentServerStub();
        // Stopped in tearDown, so each test gets its own server.
        stub.start();
        base = stub.getBaseUrl();
        a = Robolectric.buildActivity(UBActivity.class).setup().get();
        PropsLoader pl = PropsLoader.getProperties(a);
        // Points the app at the stub. The key shows up as ck=KEY-ONE in every expected URL.
        pl.setBaseUrl(a, base);
        pl.setCustomerKey(a, "KEY-ONE");
        // Saved, so code that reads the stored properties sees the stub and the key.
        pl.save(a);
        // openOrCreateDatabase needs the directory to exist.
        new File(UBActivity.getDataDir(a)).mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(UBActivity.getDataDir(a), ResourceDB.DB_NAME), null);
        // Statements are split on ";" followed by a line break, and blank pieces are skipped.
        for (String sql : new String(Files.readAllBytes(new File("stubs/data/resources.sql").toPath()), StandardCharsets.UTF_8).split(";\n"))
            if (!sql.trim().isEmpty())
                db.execSQL(sql);
        db.close();
        // Built after resources.db is written; getMedlineEnabled is checked in the first test.
        mc = new MedlineCategory(a);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    // the next activity started from a, once background work has started one
    private static Intent started(UBActivity a) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, then null. Callers then fail on the
        // null intent.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent in = shadowOf(a).getNextStartedActivity();
            if (in != null)
                return in;
            Thread.sleep(50);
        }
        return null;
    }

    // runs the main looper until done (background work reporting back)
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Same bound as started. If the condition never holds, this returns quietly and the next
        // assertion reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static MedlineTabActivity open(Intent in) {
        assertEquals(MedlineTabActivity.class.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(MedlineTabActivity.class, in).setup().get();
    }

    private static String page(MedlineTabActivity m) {
        return shadowOf((WebView) m.findViewById(R.id.medl_wv)).getLastLoadedUrl();
    }

    private static String names(ListAdapter ad) {
        ArrayList<String> res = new ArrayList<String>();
        for (int i = 0; i < ad.getCount(); i++)
            res.add(((TextView) ad.getView(i, null, null)).getText().toString());
        return res.toString();
    }

    // picks Add to Favorites in the screen's options menu, as the screen has prepared it
    private static void addToFavorites(MedlineTabActivity m) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(m).getOptionsMenu();
        // The item must be visible as the screen prepared it, not merely present in the menu.
        assertTrue(menu.findItem(Menu.FIRST + 1).isVisible());
        assertTrue(menu.performIdentifierAction(Menu.FIRST + 1, 0));
    }

    @Test
    public void viewdbLinkOpensTheCitationWhichSharesItsFormats() throws Exception {
        String url = "viewdb://medline?id=90000002";
        assertTrue(mc.getMedlineEnabled() && MedlineCategory.isMedlineUrl(url));
        final Bundle b = new Bundle();
        // as the record screens' handlers do (InAppWebView's): the link's pmid opens its citation
        MedlCitationFrag.handleViewdbMedlineLink(a, url, mc, b, new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    UBActivity.openMedlineActivity(a, mc, new Citation(msg.getData().getString(BundleKey.MEDLINE_LINK.name())));
                } catch (java.text.ParseException e) {
                    // A link that does not parse fails the test instead of being ignored.
                    throw new AssertionError(e);
                }
                return false;
            }
        }));
        MedlineTabActivity m = open(started(a));
        assertEquals(base + "ecittext?ck=KEY-ONE&pmid=90000002&mode=html", page(m));

        // Menu.FIRST opens the dialog whose content is the list of formats.
        m.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        Dialog d = ShadowDialog.getLatestDialog();
        SocialFormatListView lv = (SocialFormatListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        // No Fulltext (PDF) and no HTML for this citation.
        assertEquals("[ASN.1, ABSTRACT (text), XML, Prime PubMed (for EndNote, etc)]", names(lv.getAdapter()));
    }

    @Test
    public void pmidLinkFetchesTheTitleAndOpensTheCitation() throws Exception {
        // The title comes from the server before the screen opens.
        UBUrl.pmidLaunch("pmid:?id=90000001", a, mc);
        MedlineTabActivity m = open(started(a));
        assertEquals(TITLE, m.getTitle().toString());
        assertEquals(base + "ecittext?ck=KEY-ONE&pmid=90000001&mode=html", page(m));
    }

    @Test
    public void searchdbLinkOpensTheSearchUnlessItsQueryIsBad() throws Exception {
        RecordViewClient.handleSearchDBClick("searchdb:?term=asthma&fromcrosslinks=t", a);
        MedlineTabActivity m = open(started(a));
        assertEquals(base + "esearch?ck=KEY-ONE&term=asthma", page(m));

        // A link without a term, and one with an empty term, both start nothing.
        RecordViewClient.handleSearchDBClick("searchdb:?db=pubmed", a);
        assertFalse(UBUrl.searchDBLaunch("searchdb:?term=", a, mc, null));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void formatsListAndAChosenFormatIsSharedAsAFile() throws Exception {
        // The boolean after the PMID puts Fulltext (PDF) first; the one after the null string adds
        // HTML after XML.
        assertEquals("[Fulltext (PDF), ASN.1, ABSTRACT (text), XML, Prime PubMed (for EndNote, etc)]",
                names(new SocialFormatListView(a, "90000001", true, null, false, false, new Intent(), mc).getAdapter()));
        assertEquals("[ASN.1, ABSTRACT (text), XML, HTML, Prime PubMed (for EndNote, etc)]",
                names(new SocialFormatListView(a, "90000001", false, null, true, false, new Intent(), mc).getAdapter()));

        Intent share = new Intent(Intent.ACTION_SEND);
        SocialFormatListView lv = new SocialFormatListView(a, "90000001", false, "mail", false, true, share, mc);
        // Position 1 writes a .txt file into tmp under the data dir and starts the send intent.
        lv.performItemClick(null, 1, 0);
        Intent sent = started(a);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        File f = new File(UBActivity.getDataDir(a) + "/tmp/", "Prime PubMed PMID 90000001.txt");
        // The file is shared as a content URI from the app's FileProvider authority.
        assertEquals(FileProvider.getUriForFile(a, "com.quanetix.android.provider", f), (Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // The text is passed as the message, so a failure shows what was written.
        assertTrue(text, text.startsWith(TITLE + "\n") && text.contains("PMID: 90000001"));
        assertTrue(sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(TITLE));
    }

    @Test
    public void aCitationAndASearchAreAddedToFavouritesListedByKindAndReopened() throws Exception {
        // a citation from a record's link gets its title from the server (tapi/)
        UBActivity.openMedlineActivity(a, mc, new Citation("90000001"));
        final MedlineTabActivity cit = open(started(a));
        // The title is fetched in the background. Waiting means the favourite is saved under the
        // title and not the PMID.
        until(() -> TITLE.equals(cit.getTitle().toString()));
        addToFavorites(cit);
        // one the server has no title for is saved under its PMID
        UBActivity.openMedlineActivity(a, mc, new Citation("90000099"));
        addToFavorites(open(started(a)));
        // No citation opens the search screen.
        UBActivity.openMedlineActivity(a, mc, null);
        MedlineTabActivity search = open(started(a));
        ((EditText) search.findViewById(R.id.medl_search_et)).setText("asthma");
        search.findViewById(R.id.medl_search_b).performClick();
        addToFavorites(search);

        SavedItemActivity s = Robolectric.buildActivity(SavedItemActivity.class, new Intent().putExtra(
                UBActivity.IntentExtraField.view_all_type.name(), FavsAndHistoryView.ViewAllClickType.favorites.name())).setup().get();
        final ListView lv = (ListView) s.findViewById(R.id.records_lv);
        // The adapter is set only once the favourites have loaded in the background.
        until(() -> lv.getAdapter() != null);
        // The stub holds all three favourites under the account's key.
        assertEquals("[364|90000001|0, 364|90000099|0, 364|asthma|1]", stub.getFavorites("KEY-ONE").keySet().toString());
        ListView filters = (ListView) s.findViewById(R.id.favs_filter_lv);
        // Each row gives a filter type, the names it lists and the URL its first item reopens.
        String[][] kinds = {{"CITATIONS", "PMID 90000099, " + TITLE, "ecittext?ck=KEY-ONE&pmid=90000099&mode=html"}, {"SEARCHES", "asthma", "esearch?ck=KEY-ONE&term=asthma"}};
        for (String[] k : kinds) {
            // The position comes from the adapter, so the test does not depend on the order of the
            // filters.
            filters.performItemClick(null, ((FavoritesFilterListAdapter) filters.getAdapter()).getPosition(FilterType.valueOf(k[0]), null), 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[" + k[1] + "]", names(lv.getAdapter()));
            // Clicking a row starts the screen at once, so the next started activity is read
            // without waiting.
            lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
            assertEquals(base + k[2], page(open(shadowOf(s).getNextStartedActivity())));
        }
    }
}
