package com.quanetix.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.record.Record;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter;
import com.quanetix.android.search.FTSearch;
import com.quanetix.android.search.SearchResult;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SplashScreen;
import com.quanetix.android.utility.SuperUserSettings;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Without a customer key it sends the user to sign-in (SyncActivity). With one it
 * shows the splash, then the category list (CatsView) with the nav drawer and the purchase slot,
 * and syncs the account; a clicked row opens what it is. Once content is there the action bar
 * has a search over the downloaded categories' text.
 */
public class MainActivity extends UBActivity {
    // true while the activity is resumed
    public static boolean activityIsActive = false;
    private static final int SEARCH_ITEM_ID = 1;

    private CatsView catsView = null;
    private NavDrawer navDrawer = null;
    private boolean showSearch = false;

    private final Handler catClickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            openItem(msg.obj);
            return false;
        }
    });

    private final Handler catDoneDownloadingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (catsView != null)
                catsView.notifyCatsModelDataChanged();
            return false;
        }
    });

    // a sync or an update is done; arg1 is what a sync found of the alerts (SyncService.ALERTS_*),
    // -1 after an update
    private final Handler updateDoneHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (catsView != null) {
                // the first sync brings the first categories: the list is set up now
                if (!catsView.getHasContent())
                    catsView.init(MainActivity.this);
                if (msg.arg1 >= 0)
                    catsView.updateAlertsIfTheyExist(MainActivity.this, (msg.arg1 & SyncService.ALERTS_CHANGED) != 0,
                            (msg.arg1 & SyncService.ALERTS_FAILED) != 0);
                catsView.notifyCatsModelDataChanged();
            }
            return false;
        }
    });

    // the alerts slideshow: the app's logo on its banner slide, none on an alert
    private final Handler changeActionbarLogoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (getSupportActionBar() != null) {
                boolean appLogo = msg.what == CatsView.HandlerMessage.change_logo_to_app.ordinal();
                getSupportActionBar().setLogo(R.mipmap.ic_launcher);
                getSupportActionBar().setDisplayUseLogoEnabled(appLogo);
                getSupportActionBar().setDisplayShowHomeEnabled(appLogo);
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PropsLoader.getProperties(this).containsCustomerKey()) {
            startActivity(new Intent(this, SyncActivity.class));
            finish();
            return;
        }

        final boolean freshStart = savedInstanceState == null;
        final SplashScreen splash = new SplashScreen(this);
        if (freshStart && splash.getWhen() == SplashScreen.When.LN) {
            // the splash in place of the screen, then the screen
            splash.setContent();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCategories(true);
                }
            }, splash.getDuration());
        } else {
            showCategories(freshStart);
            if (freshStart)
                splash.addContent();
        }
    }

    private void showCategories(boolean sync) {
        if (isFinishing())
            return;
        setContentView(R.layout.main_rl);
        findViewById(R.id.cats_lv).setVisibility(getTabMode() ? View.GONE : View.VISIBLE);
        findViewById(R.id.main_rv).setVisibility(getTabMode() ? View.VISIBLE : View.GONE);

        navDrawer = new NavDrawer();
        navDrawer.init(this, (DrawerLayout) findViewById(R.id.drawer_layout), (ListView) findViewById(R.id.left_drawer));

        catsView = new CatsView(this, catClickHandler, catDoneDownloadingHandler, updateDoneHandler, changeActionbarLogoHandler);
        catsView.setNavDrawer(navDrawer);
        catsView.init(this);
        catsView.setActivityIsActive(activityIsActive);
        if (catsView.getHasContent())
            showSearchIcon(this);
        if (sync)
            catsView.sync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityIsActive = true;
        if (catsView != null) {
            catsView.setActivityIsActive(true);
            // downloads that finished while the list was away are put in place (status 1) and their rows redrawn;
            // during the account sync that is left to the sync's end
            if (PropsLoader.getProperties(this).getProperty(PropsLoader.Property.syncing) == null)
                catsView.initCatDownloadStates(this, true);
        }
    }

    @Override
    protected void onPause() {
        activityIsActive = false;
        if (catsView != null)
            catsView.setActivityIsActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (catsView != null)
            catsView.unbind(this);
        super.onDestroy();
    }

    // a row of the category list or the purchase slot
    private void openItem(Object item) {
        if (item instanceof InAppAction) {
            processInAppAction((InAppAction) item);
        } else if (item instanceof FavoritesCategory) {
            openSavedItems(FavsAndHistoryView.ViewAllClickType.favorites);
        } else if (item instanceof HistoryCategory) {
            openSavedItems(FavsAndHistoryView.ViewAllClickType.history);
        } else if (item instanceof NotesCategory) {
            openSavedItems(FavsAndHistoryView.ViewAllClickType.notes);
        } else if (item instanceof MedlineCategory) {
            openMedlineActivity(this, (MedlineCategory) item, null);
        } else if (item instanceof ForuCategory) {
            openMedlineActivity(this, new MedlineCategory(this), null);
        } else if (item instanceof WebCategory) {
            UBUrl.webLaunch(((WebCategory) item).getUrl(), this, null);
        } else if (item instanceof ContentCategory || item instanceof IndexNodeCategory || item instanceof GraspCategory) {
            Intent intent = new Intent(this, IndexAndRecActivity.class);
            intent.putExtra(IntentExtraField.category.name(), (Category) item);
            startActivity(intent);
        }
    }

    private void openSavedItems(FavsAndHistoryView.ViewAllClickType type) {
        Intent intent = new Intent(this, getTabMode() ? SavedItemTabletActivity.class : SavedItemActivity.class);
        intent.putExtra(IntentExtraField.view_all_type.name(), type.name());
        startActivity(intent);
    }

    // a purchase or the catalog opens in SyncActivity's catalog
    public void processInAppAction(InAppAction action) {
        Intent intent = new Intent(this, SyncActivity.class);
        intent.putExtra(IntentExtraField.in_app_action.name(), action);
        startActivity(intent);
    }

    public void handleFilterSelection(FavoritesFilterRecyclerAdapter.FilterType type, String tag) {
        FavsAndHistoryView.handleFilterSelection(this, type, tag);
    }

    // the search action, once there is content to search
    public static void showSearchIcon(UBActivity activity) {
        if (activity instanceof MainActivity && !((MainActivity) activity).showSearch) {
            ((MainActivity) activity).showSearch = true;
            activity.invalidateOptionsMenu();
        }
    }

    // in tab mode the alert area shows only while there are alerts
    public static void refreshTabletMessagesView(UBActivity activity) {
        RelativeLayout alertAreaRL = activity.findViewById(R.id.alerts_slideshow_rl);
        if (alertAreaRL == null)
            return;
        UBAlertsDB alertsDB = UBAlertsDB.getInstance(activity);
        boolean hasAlerts = !alertsDB.getAlertsOfTypeAndName(-1, -1).isEmpty() || !alertsDB.getErrorMessageAlert().isEmpty();
        alertAreaRL.setVisibility(hasAlerts ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showSearch) {
            MenuItem item = menu.add(Menu.NONE, SEARCH_ITEM_ID, Menu.NONE, R.string.search);
            item.setIcon(R.drawable.ic_search);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            final SearchView searchView = new SearchView(this);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchView.clearFocus();
                    search(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            item.setActionView(searchView);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The super-user trigger opens the super-user settings; any other query is searched in the
     * downloaded categories whose fts property is true, on a worker thread, and the results are
     * listed best first.
     */
    public void search(final String query) {
        if (SuperUserSettings.SUPER_USER_TRIGGER.equals(query.trim())) {
            SuperUserSettings.showSuperuserOptionsDialog(this, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (catsView != null)
                        catsView.unbind(MainActivity.this);
                    return false;
                }
            }));
            return;
        }
        final Handler resultsHandler = new Handler(new Handler.Callback() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean handleMessage(Message msg) {
                if (!isFinishing())
                    showSearchResults(query, (ArrayList<SearchResult>) msg.obj);
                return false;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.obj = new FTSearch().multiSearch(MainActivity.this, getSearchCategories(), query);
                resultsHandler.sendMessage(msg);
            }
        }).start();
    }

    // the content categories in place whose fts property is true
    private ArrayList<ContentCategory> getSearchCategories() {
        CategoriesDB catDB = CategoriesDB.getCategoriesDB(this);
        ArrayList<Category> cats = new ArrayList<Category>();
        catDB.collectListModelItems(this, cats, false);
        ArrayList<ContentCategory> searchCats = new ArrayList<ContentCategory>();
        for (Category cat : cats) {
            ContentCategory inPlace = catDB.getCategory(this, ((ContentCategory) cat).getCatCode());
            if (inPlace != null && inPlace.getIsFTSCategory(this))
                searchCats.add(inPlace);
        }
        return searchCats;
    }

    private void showSearchResults(String query, final List<SearchResult> results) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (results.isEmpty()) {
            builder.setMessage(getString(R.string.search_no_results, query));
        } else {
            builder.setTitle(getString(R.string.search_results, query));
            ListView list = new ListView(this);
            list.setAdapter(new ArrayAdapter<SearchResult>(this, android.R.layout.simple_list_item_2, android.R.id.text1, results) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    ((TextView) row.findViewById(android.R.id.text1)).setText(results.get(position).getTitle());
                    ((TextView) row.findViewById(android.R.id.text2)).setText(results.get(position).getSnippet());
                    return row;
                }
            });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openSearchResult(results.get(position));
                }
            });
            builder.setView(list);
        }
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    // the result's record (docid is its record code) on the record screen
    private void openSearchResult(SearchResult result) {
        ContentCategory cat = CategoriesDB.getCategoriesDB(this).getCategory(this, result.getCatCode());
        Record record = Record.createRecord(this, result.getCatCode() + ":" + result.getDocid(), cat, result.getTitle());
        if (record == null)
            return;
        Intent intent = new Intent(this, getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
        intent.putExtra(IntentExtraField.record.name(), record);
        startActivity(intent);
    }
}
