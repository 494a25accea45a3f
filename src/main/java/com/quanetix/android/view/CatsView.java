/*
 * Shows the app's category list and runs the background update and sync services that fill it. On
 * a tablet (tab mode) it uses a horizontal RecyclerView adapter; on a phone it uses a ListView
 * model. The constructor picks one of them, and init must then attach it to views the activity has
 * already inflated. When categories still need downloading, startUpdateService binds UpdateService
 * and passes its progress to the model. sync fetches the profile on a worker thread, then binds
 * SyncService; when it finishes, every cache and database singleton is reset and the download
 * states are rebuilt. Both service flows share isSyncing and end in callPostServiceHandler, which
 * records sync properties and notifies updateDoneHandler.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.CategoryNonTabletMainListModel;
import com.quanetix.android.model.CatsHorizontalAdapter;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.SyncServiceConnection;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.sync.UpdateServiceConnection;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.js.SQLStyleJS;

import java.util.ArrayList;

/**
 * The class extends SwipeRefreshLayout, but canChildScrollUp always returns true, so the
 * pull-to-refresh gesture is never started by this view.
 */
public class CatsView extends SwipeRefreshLayout {

    public enum HandlerMessage {
        change_logo_to_unbound,
        change_logo_to_app
    }

    private boolean hasContent = true;

    /**
     * Phone list model, created only when tab mode is off; it stays null on tablets, so every use
     * of it checks for null first.
     */
    private CategoryNonTabletMainListModel clm = null;

    /**
     * Tablet adapter, created only in tab mode; at most one of clm and cha is non-null.
     */
    private CatsHorizontalAdapter cha = null;

    private Handler catDoneDownloadingHandler = null;

    /**
     * Connection for the current UpdateService binding, replaced each time startUpdateService
     * binds; unbind and setActivityIsActive do nothing while it is null.
     */
    private UpdateServiceConnection usc = null;

    private SyncServiceConnection ssc = null;
    /**
     * Set true when either service is started and cleared when its MSG_UNREGISTER_CLIENT arrives,
     * so a repeated unregister message does no cleanup twice.
     */
    private boolean isSyncing = false;

    /**
     * A no-argument Handler binds to the looper of the thread that builds this view, so posted
     * progress updates run on that thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * True when the last initCatDownloadStates call found categories still downloading and started
     * the update service.
     */
    private boolean catsStillUpdating = false;

    public static final String TAG = "UB_CatsView";

    // nav drawer
    private NavDrawer navDrawer;

    private boolean listTopBannerVisible = true;

    private Handler catClickHandler;
    private Handler updateDoneHandler;
    private Handler changeActionbarLogoHandler;

    /**
     * Starts true, so the first alert fetch that succeeds is treated as a change and the alerts UI
     * is always built once.
     */
    private boolean alertsErrorOccurredBefore = true;

    /**
     * The handlers are kept for later use. catClickHandler receives a clicked Category or
     * InAppAction in msg.obj. updateDoneHandler receives the alerts result in arg1.
     * changeActionbarLogoHandler is passed to the phone model's alert display.
     */
    public CatsView(
        UBActivity activity,
        Handler catClickHandler,
        Handler catDoneDownloadingHandler,
        Handler updateDoneHandler,
        Handler changeActionbarLogoHandler) {

        super(activity);

        if (UBActivity.getTabMode()) {
            cha = new CatsHorizontalAdapter(activity, catClickHandler, catDoneDownloadingHandler);
        }
        else {
            clm = new CategoryNonTabletMainListModel(activity);
        }
        this.catClickHandler = catClickHandler;
        this.catDoneDownloadingHandler = catDoneDownloadingHandler;
        this.updateDoneHandler = updateDoneHandler;
        this.changeActionbarLogoHandler = changeActionbarLogoHandler;

        // Runs without a model refresh, but it can already start and bind the update service if
        // any category is not yet downloaded.
        initCatDownloadStates(activity, false);
    }

    /**
     * Must be called after the activity layout is set, because both branches look up views with
     * activity.findViewById.
     */
    public void init(UBActivity activity) {
        if (UBActivity.getTabMode()) {
            initTablet(activity);
        }
        else {
            initPhone(activity);
        }
    }

    private void initPhone(UBActivity activity) {
        ListView list = (ListView)activity.findViewById(R.id.cats_lv);
        // With no categories, or no customer key stored, the list is hidden and hasContent is
        // false, so callers can show something else instead.
        if (clm.getNumCats() == 0 || !PropsLoader.getProperties(activity).containsCustomerKey()) {
            Log.i("ub", "clm num cats: " + clm.getNumCats());
            Log.i("ub", "PropsLoader.getProperties(activity).containsKey(PropsLoader.CUSTOMER_KEY): " + PropsLoader.getProperties(activity).containsCustomerKey());
            list.setVisibility(View.GONE);
            hasContent = false;
        }
        else {
            hasContent = true;
            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.category_view,
                    null, "displayed",
                    getClass().getSimpleName(), "cats view initializing on phone");
            final CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(activity);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(clm);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    if (catClickHandler != null) {
                        Object item = clm.getItem(position);
                        // In-app purchase rows are passed on as they are; they are not Category
                        // objects, so they must return before the cast below.
                        if (item instanceof InAppAction) {
                            final Message msg = new Message();
                            msg.obj = item;
                            catClickHandler.sendMessage(msg);
                            return;
                        }
                        Category cat = (Category) item;
                        // Opening the feed-type category clears the profile's timeline-updated
                        // flag.
                        if (cat instanceof ForuCategory && ((ForuCategory) cat).getForuType() == ForuCategory.ForuCatType.foru_feed)
                            ForuProfile.getInstance(activity).setTimelineUpdated(false);

                        boolean catIsClickable;
                        if (cat instanceof ContentCategory) {
                            ContentCategory contentCategory = (ContentCategory) cat;
                            // A content category that is still downloading is not clickable; every
                            // other category type always opens.
                            catIsClickable = clm.getCatIsClickable(contentCategory.getCatCode());
                        } else {
                            catIsClickable = true;
                        }
                        if (catIsClickable) {
                            BadgePropsLoader bpl = BadgePropsLoader.getProperties(activity);
                            // The badge key is the category code as a string; for example, code 12
                            // gives "12".
                            String catCodeString = "" + categoriesDB.getCatCode(cat.getName());
                            BadgePropsLoader.Status status = bpl.getBadgeStatus(catCodeString);
                            // A NEW or UPDATED badge is cleared when the category is first opened:
                            // the property is removed from storage and the row's badge is hidden
                            // at once, without waiting for a list refresh.
                            if (status == BadgePropsLoader.Status.NEW || status == BadgePropsLoader.Status.UPDATED) {
                                bpl.removeProperty(catCodeString, activity);
                                TextView tv = itemView.findViewById(R.id.badge);
                                if (tv != null) {
                                    tv.setVisibility(View.GONE);
                                }
                            }
                            final Message msg = new Message();
                            msg.obj = cat;
                            catClickHandler.sendMessage(msg);
                        } else {
                            // Shown instead of opening a category whose content is not yet usable.
                            Toast.makeText(activity, "Please wait until downloading completes.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Loads the billing actions so the nav drawer and purchase slot match the current
            // purchase offers.
            if (activity != null)
                showInAppActions(activity);
        }
    }

    private void initTablet(UBActivity activity) {
        // hasContent is worked out before the RecyclerView lookup, so it is set even when the
        // layout has no main_rv.
        hasContent = cha.getItemCount() > 0 && PropsLoader.getProperties(activity).containsCustomerKey();
        final RecyclerView recyclerView = (RecyclerView)activity.findViewById(R.id.main_rv);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            // don't animate item changes
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            final LinearLayoutManager manager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);

            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(cha);

            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.category_view,
                    null, "displayed",
                    getClass().getSimpleName(), "cats view initializing on tablet");
        }
        if (activity != null)
            showInAppActions(activity);
    }

    public void setNavDrawer(NavDrawer navDrawer) {
        this.navDrawer = navDrawer;
    }

    private void startUpdateService(final UBActivity activity) {
        Log.i("jjj", "startUpdateService()");

        // The update service is started only from an active MainActivity; otherwise the call does
        // nothing, and usc and isSyncing stay as they were.
        if (activity instanceof MainActivity && MainActivity.activityIsActive) {
            final PropsLoader propsLoader = PropsLoader.getProperties(activity);
            try {
                // On Android O and later, startService throws IllegalStateException while the app
                // is in the background. In that case the service is started as a foreground
                // service and start_update_in_foreground is stored. Before O the exception is
                // swallowed and binding still goes ahead.
                activity.startService(new Intent(activity, UpdateService.class));
            }
            catch (IllegalStateException e) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.i("jjjsync", "SDK is O or later, calling startForegroundService");
                    ContextCompat.startForegroundService(activity, new Intent(activity, UpdateService.class));
                    propsLoader.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
                    propsLoader.save(activity);
                }
            }

            isSyncing = true;

            // create message handler
            Messenger cMsgr = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what){
                        // Sent when the update ends. Only the first one while isSyncing is true
                        // unbinds, reports -1 as the alerts value, resets cats_updating and checks
                        // whether any categories survived.
                        case UpdateService.MSG_UNREGISTER_CLIENT: // unregister client
                            Log.i("jjj", "CatsView MSG_UNREGISTER_CLIENT");
                            if (isSyncing) {
                                unbind(activity);
                                callPostServiceHandler(activity, -1);

                                // Update cats_updating flag.
                                PropsLoader propsLoader = PropsLoader.getProperties(activity);
                                propsLoader.setProperty(PropsLoader.Property.cats_updating, "false");
                                // May delete all content and restart when the update left zero
                                // categories.
                                postServiceRefresh(activity);
                                propsLoader.save(activity);
                            }
                            isSyncing = false;
                            break;
                        case UpdateService.MSG_PROGRESS: // update progress
                            Bundle bundle = msg.getData();
                            if (bundle != null) {
                                // The category code comes from the bundle and the percentage from
                                // arg1; for example, arg1 = 40 with code 7 shows 40% on category
                                // 7's row.
                                final int catCodeBack = bundle.getInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name());
                                final int percentDone = msg.arg1;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Goes to whichever model exists for the current mode; the
                                        // null checks cover the other mode's model.
                                        if (UBActivity.getTabMode() && cha != null)
                                            cha.setUpdateProgress(catCodeBack, percentDone);
                                        else if (clm != null)
                                            clm.setUpdateProgress(catCodeBack, percentDone);
                                    }
                                });
                            }
                            break;
                        default:
                            super.handleMessage(msg);
                    }
                }
            });

            String customerKey = propsLoader.getCustomerKey();
            String creatorID = activity.getString(R.string.creator_id);
            String dataDirName = UBActivity.getDataDir(activity);
            String baseUrl = propsLoader.getBaseUrl(activity);

            // cats_updating is stored as true before binding and goes back to false on
            // MSG_UNREGISTER_CLIENT.
            propsLoader.setProperty(PropsLoader.Property.cats_updating, "true");
            propsLoader.save(activity);
            // The connection carries the reply messenger plus the customer key, creator id, data
            // directory and base URL that the service needs.
            usc = new UpdateServiceConnection(cMsgr, customerKey, creatorID, dataDirName, baseUrl);

            // Flag 0 leaves out BIND_AUTO_CREATE, so the bind only attaches to the service started
            // just above.
            activity.bindService(new Intent(activity, UpdateService.class), usc, 0);
        }
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound, for example
     * on a second call. That is only logged, and usc is kept.
     */
    public void unbind(Context context) {
        if (usc != null) {
            try {
                context.unbindService(usc);
            } catch (IllegalArgumentException iae) {
                Log.i("ub", "CatsView.unbind(): " + iae);
            }
        }
    }

    /**
     * Runs in three steps. The updating overlay is shown here, the profile is downloaded on a
     * worker thread, and then postThreadHandler starts and binds SyncService on the calling
     * thread. The messenger below handles the end of the sync.
     */
    public void sync(final UBActivity activity) {
        // create a thread to go get profile data from the web

        final PropsLoader pl = PropsLoader.getProperties(activity);
        final String baseUrl = pl.getBaseUrl(activity);
        final String key = pl.getCustomerKey();

        final Profile profile = new Profile(activity, key);

        // The overlay is optional in the layout; every use of it checks for null.
        final FrameLayout updatingFL = (FrameLayout) activity.findViewById(R.id.updating_fl);
        if (updatingFL != null)
            updatingFL.setVisibility(View.VISIBLE);

        // create message handler
        final Messenger syncViewMsgr = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case SyncService.MSG_UNREGISTER_CLIENT: // unregister client
                        // isSyncing is cleared first, so a second unregister message skips the
                        // whole teardown.
                        if (isSyncing) {
                            isSyncing = false;
                            if (ssc != null) {
                                try {
                                    activity.unbindService(ssc);
                                } catch (IllegalArgumentException iae) {
                                    Log.i("jjj", "CatsView.unbind(): " + iae);
                                }
                            }
                            // The profile is saved before the caches are dropped, so the reloaded
                            // singletons read the newly synced profile.
                            profile.saveProfileString(activity);
                            // Delete all data
                            ResourceDB.resetInstance();
                            CategoriesDB.resetInstance();
                            BundleImage.deleteImagesDir(activity);
                            SQLStyleJS.deleteJSDir(activity);
                            ResourceBundle.clearImageCache();
                            CatImageCache.getCatImageCache().clear();
                            SyncNotes.resetInstance();
                            ForuProfile.resetInstance();
                            BadgePropsLoader badgePropsLoader = BadgePropsLoader.getProperties(activity);
                            BadgePropsLoader.resetInstance();
                            PropsLoader.resetInstance();
                            UBUserSettingsDB.resetInstance();
                            UBGroupSettingsDB.resetInstance();
                            UBAlertsDB.resetInstance();
                            UBActivity.updateAccountInfo(activity, null);
                            SyncService.SyncResult result = SyncService.SyncResult.values()[msg.arg1];
                            // arg2 carries the alerts result of the sync, which is forwarded to
                            // updateDoneHandler.
                            callPostServiceHandler(activity, msg.arg2);
                            if (updatingFL != null) {
                                updatingFL.setVisibility(View.GONE);
                            }
                            // Refreshes the model from the new data and, if categories need
                            // downloading, starts the update service.
                            initCatDownloadStates(activity, true);
                            // when the "catsStillUpdating" is returned as true, it will start the
                            // updating service, and at that point it will call postServiceRefresh
                            if (!catsStillUpdating)
                                postServiceRefresh(activity);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        });

        // Created on the calling thread, so its callback runs there even though the worker thread
        // sends the message.
        final Handler postThreadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                final PropsLoader propsLoader = PropsLoader.getProperties(activity);

                // start the sync service
                try {
                    activity.startService(new Intent(activity, SyncService.class));
                }
                catch (IllegalStateException e) {
                    // Same background-start fallback as in startUpdateService.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.i("jjjsync", "SyncActivity.startSync(), SDK is Oreo or later, calling startForegroundService");
                        ContextCompat.startForegroundService(activity, new Intent(activity, SyncService.class));
                        propsLoader.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
                        propsLoader.save(activity);
                    }
                }
                // syncing is stored as true here and removed again in callPostServiceHandler.
                propsLoader.setProperty(PropsLoader.Property.syncing, "true");
                propsLoader.save(activity);
                isSyncing = true;

                ssc = new SyncServiceConnection(syncViewMsgr, profile, UBActivity.getDataDir(activity), baseUrl);

                // As with the update service, flag 0 binds only to the already started service.
                activity.bindService(new Intent(activity, SyncService.class), ssc, 0);

                return false;
            }
        });

        // The profile download is network work, so it runs off the calling thread; the empty
        // message hands control back once it is done.
        Thread syncInitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                profile.getProfileDataFromWeb(activity, baseUrl);
                postThreadHandler.sendEmptyMessage(0);
            }
        });
        syncInitThread.start();
    }

    // alerts: what a sync found of the alerts (SyncService.ALERTS_*), -1 after an update
    private void callPostServiceHandler(final UBActivity activity, final int alerts) {
        UBActivity.getSyncKeySum(activity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Log.i(TAG, "callPostServiceHandler()");
                PropsLoader propsLoader = PropsLoader.getProperties(activity);
                // Moves the state from syncing to donesyncing and stamps lastsync with the current
                // time in milliseconds and lastsyncbuild with the build string.
                propsLoader.remove(PropsLoader.Property.syncing);
                propsLoader.setProperty(PropsLoader.Property.donesyncing, "true");
                propsLoader.setProperty(PropsLoader.Property.lastsync, "" + System.currentTimeMillis());
                propsLoader.setProperty(PropsLoader.Property.lastsyncbuild, UBActivity.getBuildString(activity));
                propsLoader.save(activity);
                String keySum = (String) msg.obj;
                // A null key sum leaves the stored one unchanged.
                if (keySum != null) {
                    propsLoader.setSyncKeysum(keySum, activity);
                }
                if (MainActivity.activityIsActive)
                    MainActivity.showSearchIcon(activity);
                showInAppActions(activity);
                // Message what is 0, arg1 is the alerts value: SyncService's result after a sync,
                // or -1 after an update.
                updateDoneHandler.sendMessage(Message.obtain(null, 0, alerts, 0));
                return false;
            }
        }));
    }

    public boolean getHasContent() {
        return hasContent;
    }

    /**
     * Copies the alerts from group settings into the alerts store, then hands them to whichever
     * model exists. The tablet branch also refreshes the messages view.
     */
    public void updateAlertsIfTheyExist(
            UBActivity activity,
            boolean alertsChanged,
            boolean alertsError) {
        if (activity != null) {
            /**
             * The alerts are treated as changed if they have changed, or if the last fetch
             * failed and this one succeeded, since we can't tell whether they changed in between.
             */
            if (alertsError) {
                // we got an error fetching alerts
                alertsErrorOccurredBefore = true;
            }
            else if (alertsErrorOccurredBefore) {
                // last time we got an error trying to fetch alerts, so now we need to update alerts
                // since there may have been a change
                alertsErrorOccurredBefore = false;
                // Example: fetch 1 fails (error flag set), fetch 2 succeeds with alertsChanged
                // false, and the alerts are still rebuilt because alertsChanged becomes true here.
                alertsChanged = true;
            }

            UBAlertsDB.copyAlertsFromGroupSettings(activity);

            if (clm != null) {
                // getSingleCatCode returns -1 when there is no single category; any other code
                // marks a single-category app for the alert display.
                boolean hasSingleCat = CategoryListModel.getSingleCatCode(activity, null) != -1;

                clm.updateAlerts(activity,
                        (RelativeLayout) activity.findViewById(R.id.alerts_slideshow_rl),
                        activity.getSupportFragmentManager(),
                        changeActionbarLogoHandler,
                        alertsChanged,
                        hasSingleCat,
                        alertsError);
            } else if (cha != null) {
                cha.updateAlerts(activity, activity.getSupportFragmentManager(), alertsChanged, alertsError);
                MainActivity.refreshTabletMessagesView(activity);
            }
        }
    }

    /**
     * Each model's initCatDownloadStates returns true when a category still needs downloading;
     * that starts the update service and sets catsStillUpdating.
     */
    public void initCatDownloadStates(UBActivity activity, boolean callNotify) {
        Log.i("jjjsync", "CatsView.initCatDownloadStates()");
        // Reset first, so a missing model or a fully downloaded set leaves the flag false.
        catsStillUpdating = false;
        if (UBActivity.getTabMode()) {
            if (cha == null)
                return;
            // callNotify refreshes the model from its data source before the states are checked;
            // sync passes true after resetting the databases.
            if (callNotify)
                cha.refresh();
            if (cha.initCatDownloadStates(activity)) {
                startUpdateService(activity);
                catsStillUpdating = true;
            }
        }
        else {
            if (clm == null)
                return;
            if (callNotify)
                clm.refresh();
            if (clm.initCatDownloadStates()) {
                startUpdateService(activity);
                catsStillUpdating = true;
            }
        }
    }

    /**
     * Zero categories after a service finishes means there is nothing to show, so all content is
     * deleted and the app restarts.
     */
    private void postServiceRefresh(Activity activity) {
        CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(activity);
        int numCats = categoriesDB.getNumCats();
        Log.i("UB_CatsView", "postServiceRefresh, numCats: " + numCats);
        if (numCats == 0)
            UBActivity.deleteContentAndRestart(null, activity, false, false);
    }

    /**
     * Notifies only the model for the current mode.
     */
    public void notifyCatsModelDataChanged() {
        if (UBActivity.getTabMode() && cha != null)
            cha.notifyDataSetChanged();
        else if (clm != null)
            clm.notifyDataSetChanged();
    }

    /**
     * Tells the running update connection whether the activity is in the foreground; it does
     * nothing before the first update service start.
     */
    public void setActivityIsActive(boolean activityIsActive) {
        if (usc != null)
            usc.setActivityIsActive(activityIsActive);
    }

    public boolean getCatsStillUpdating() {
        return catsStillUpdating;
    }

    /**
     * Two async steps: Billing.init calls back once it is ready, then getInAppActions calls back
     * with the action list. Only the first action is shown, in the nav drawer and in the purchase
     * slot.
     */
    private void showInAppActions(final UBActivity activity) {

        Billing.init(activity, false,
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Billing billing = Billing.getInstance();
                if (billing != null) {
                    billing.getInAppActions(activity, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message actionMessage) {

                            // rebuild nav drawer if the purchase action changed
                            boolean rebuildNavDrawer = false;

                            InAppAction inAppAction;
                            Bundle bundle = actionMessage.getData();
                            ArrayList<InAppAction> actions;
                            if (bundle != null) {
                                // The action list travels in the reply bundle under ACTION_LIST;
                                // with no bundle the list is treated as empty.
                                actions = bundle.getParcelableArrayList("ACTION_LIST");
                            }
                            else
                                actions = new ArrayList<>();
                            // Without a nav drawer nothing is updated, the purchase slot included.
                            if (activity != null && navDrawer != null) {

                                // update nav drawer and purchase banner slot

                                if (actions.size() >= 1) {
                                    // set action in nav drawer
                                    inAppAction = actions.get(0);
                                    // With several actions, only index 0 is used.
                                    navDrawer.setInAppAction(inAppAction);
                                    rebuildNavDrawer = true;
                                }
                                else {
                                    // clear a previously set action from the nav drawer
                                    inAppAction = navDrawer.getInAppAction();
                                    // With no actions, the drawer is rebuilt only if it still held
                                    // an action, and inAppAction then keeps that old action for
                                    // the purchase slot below.
                                    if (inAppAction != null) {
                                        navDrawer.setInAppAction(null);
                                        rebuildNavDrawer = true;
                                    }
                                }

                                // The drawer is built again from the layout so the changed action
                                // item appears or disappears.
                                if (rebuildNavDrawer) {
                                    DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
                                    ListView drawerList = activity.findViewById(R.id.left_drawer);
                                    navDrawer.init(activity, drawerLayout, drawerList);
                                }

                                // Update Purchase slot
                                final LinearLayout purchaseLL = activity.findViewById(R.id.purchase_ll);
                                RelativeLayout purchaseRL = activity.findViewById(R.id.purchase_rl);

                                if (purchaseLL != null) {
                                    // With no action, the purchase slot is hidden.
                                    if (inAppAction == null) {
                                        purchaseLL.setVisibility(View.GONE);
                                    }
                                    else {
                                        purchaseLL.setVisibility(View.VISIBLE);
                                        final InAppAction finalIAA = inAppAction;
                                        purchaseRL.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Sends the same message as tapping an in-app row in
                                                // the list.
                                                if (catClickHandler != null && finalIAA != null) {
                                                    final Message msg = new Message();
                                                    msg.obj = finalIAA;
                                                    catClickHandler.sendMessage(msg);
                                                }
                                            }
                                        });

                                        boolean isPreviewing = false;
                                        // In preview sign-in mode, the preview notice replaces the
                                        // buy button and the custom text is left unchanged.
                                        if (PropsLoader.getProperties(activity).getSignInFlag() == OnBoardingWebView.SignInFlag.previewing) {
                                            isPreviewing = true;
                                        }

                                        LinearLayout purchaseButton = purchaseRL.findViewById(R.id.buy_ll);
                                        LinearLayout previewVersion = purchaseRL.findViewById(R.id.preview_version_ll);
                                        if (isPreviewing) {
                                            purchaseButton.setVisibility(View.GONE);
                                            previewVersion.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            purchaseButton.setVisibility(View.VISIBLE);
                                            previewVersion.setVisibility(View.GONE);

                                            TextView customText = purchaseRL.findViewById(R.id.custom_tv);
                                            // The custom text is set only on the buy path, from
                                            // the action's display text.
                                            customText.setText(inAppAction.getDisplayText());
                                        }
                                    }
                                }
                            }
                            return false;
                        }
                    }));
                }
                return false;
            }
        }));
    }

    @Override
    public boolean canChildScrollUp() {
        // SwipeRefreshLayout starts a refresh only when its child cannot scroll up, so returning
        // true turns the gesture off.
        return true;
    }
}
