package com.quanetix.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlCitationFrag.UIMode;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.SocialFormatListView;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.RecordView.BundleKey;

import java.text.ParseException;

/**
 * The PubMed screen (opened by UBActivity.openMedlineActivity): a search field over the server's
 * results, or a citation's page from the server, which the share action sends in a format picked
 * in SocialFormatListView; either can be added to the favourites. A medline link in a page opens
 * its citation on a screen of its own.
 */
public class MedlineTabActivity extends UBActivity {
    public static final String TAG = "ub-medline";
    public static final String
        EXTRA_SAVABLE = "medline_savable",
        EXTRA_UI_MODE = "medline_ui_mode",
        EXTRA_FEED_URL = "medline_feed_url",
        EXTRA_FROM_SEARCH = "medline_from_search";
    private static final int MENU_SHARE = Menu.FIRST, MENU_FAVORITE = Menu.FIRST + 1;

    private MedlineCategory mc;
    private EditText searchET;
    private WebView wv;
    // the citation shown, null on the search screen
    private Citation citation = null;
    // the search shown, null on a citation or before a search
    private SearchData search = null;
    // whether the citation was opened from search results
    private boolean fromSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medline_tab_ll);
        Intent in = getIntent();
        // The category comes from the intent when the caller passed one; otherwise a fresh
        // MedlineCategory is built for this screen.
        mc = in.getParcelableExtra(IntentExtraField.category.name());
        if (mc == null)
            mc = new MedlineCategory(this);
        fromSearch = in.getBooleanExtra(EXTRA_FROM_SEARCH, false);

        searchET = (EditText) findViewById(R.id.medl_search_et);
        findViewById(R.id.medl_search_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The field's text goes after "term=". A ParseException from SearchData is
                    // only logged, and the screen keeps what it showed.
                    showSearch(new SearchData("term=" + searchET.getText().toString()));
                } catch (ParseException pe) {
                    Log.i(TAG, "no search: " + pe.getMessage());
                }
            }
        });

        wv = (WebView) findViewById(R.id.medl_wv);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning false lets the web view load any non-medline link itself.
                if (!MedlineCategory.isMedlineUrl(url))
                    return false;
                // handleViewdbMedlineLink fills b before it messages the handler, which reads the
                // link from it. Both must get this same bundle.
                final Bundle b = new Bundle();
                MedlCitationFrag.handleViewdbMedlineLink(MedlineTabActivity.this, url, mc, b, new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            Citation c = new Citation(b.getString(BundleKey.MEDLINE_LINK.name()));
                            Bundle extras = new Bundle();
                            // A link followed on the search screen (no citation yet) opens a
                            // citation marked as coming from search.
                            extras.putBoolean(EXTRA_FROM_SEARCH, citation == null);
                            openMedlineActivity(MedlineTabActivity.this, mc, c, false, false, extras, UIMode.citation_view, null);
                        } catch (ParseException pe) {
                            Log.e(TAG, pe.getMessage());
                        }
                        return false;
                    }
                }));
                // Returning true keeps the medline URL out of this web view, since the citation
                // opens on a screen of its own.
                return true;
            }
        });

        MedlineDBSavable savable = (MedlineDBSavable) in.getSerializableExtra(EXTRA_SAVABLE);
        UIMode mode = (UIMode) in.getSerializableExtra(EXTRA_UI_MODE);
        // With no mode given, a Citation savable opens the citation view. Anything else, null
        // included, opens the search screen.
        if (mode == null)
            mode = savable instanceof Citation ? UIMode.citation_view : UIMode.search_view;
        String feedUrl = in.getStringExtra(EXTRA_FEED_URL);

        if (mode == UIMode.citation_view) {
            // citation_view mode expects the savable to be a Citation.
            showCitation((Citation) savable);
        } else if (feedUrl != null) {
            // a saved search's feed in place of its results
            HttpConn.loadUrlWithHeaders(this, wv, feedUrl);
        } else {
            // With a null savable, showSearch does nothing and the empty search screen stays.
            showSearch((SearchData) savable);
        }
    }

    private void show(MedlineDBSavable savable) {
        if (savable.getTitle() != null)
            setTitle(savable.getTitle());
        // The page URL is built with the stored customer key.
        HttpConn.loadUrlWithHeaders(this, wv, savable.getPageUrl(mc, PropsLoader.getProperties(this).getCustomerKey()));
    }

    private void showCitation(Citation c) {
        citation = c;
        findViewById(R.id.medl_search_ll).setVisibility(View.GONE);
        show(c);
        // The server is asked for a title only when the citation has none.
        if (c.getTitle() == null) {
            // a citation from a link or a search result: its title from the server
            MedlCitationFrag.getCitationTitleFromJSONGivenPMID(this, mc, c.getPmid(), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // An empty title from the server leaves the screen's title as it is;
                    // citationTitle then falls back to the PMID.
                    if (!((String) msg.obj).isEmpty()) {
                        // The citation is replaced by a new one with the same PMID and the fetched
                        // title.
                        citation = new Citation(citation.getPmid(), (String) msg.obj);
                        setTitle(citation.getTitle());
                    }
                    return false;
                }
            }));
        }
    }

    // the search screen; with a search, its results
    private void showSearch(SearchData sd) {
        if (sd != null) {
            search = sd;
            searchET.setText(sd.getTitle());
            show(sd);
            // Add to Favorites shows from now on
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is only added on the citation screen, where citation is already set by onCreate
        // when the menu is built. The search screen never gets it.
        if (citation != null)
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.medl_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_FAVORITE, Menu.NONE, R.string.add_favorite);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Add to Favorites stays hidden until there is a citation or a search to save.
        menu.findItem(MENU_FAVORITE).setVisible(citation != null || search != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE && citation != null) {
            showShareFormats();
            return true;
        }
        if (item.getItemId() == MENU_FAVORITE && (citation != null || search != null)) {
            // The favourite always gets a title, the PMID one while the real title is unknown.
            FavoritesDB.getInstance(this).addFavorite(citation != null ? new Citation(citation.getPmid(), citationTitle()) : search);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // the citation's title, its PMID while none is known
    private String citationTitle() {
        // For example, PMID 12345 with no title gives "PMID 12345".
        return citation.getTitle() != null ? citation.getTitle() : "PMID " + citation.getPmid();
    }

    // the formats to share the citation in; a picked one goes out by email or any app taking a file
    private void showShareFormats() {
        String subject = citationTitle();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The read grant lets the receiving app open a file URI the picked format attaches.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.medl_share);
        // fromSearch is passed on to the format list.
        SocialFormatListView lv = new SocialFormatListView(this, citation.getPmid(), false, null, fromSearch, true, share, mc);
        lv.setDialog(dialog);
        dialog.setContentView(lv);
        dialog.show();
    }

    public void handleFilterSelection(FavoritesFilterRecyclerAdapter.FilterType type, String tag) {
        FavsAndHistoryView.handleFilterSelection(this, type, tag);
    }
}
