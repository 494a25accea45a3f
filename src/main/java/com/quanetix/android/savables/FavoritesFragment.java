/*
 * Shows the saved favorites list inside a fragment hosted by a UBActivity, with an empty-state
 * panel, a filter button and a filter list that takes turns with the record list. The view is
 * inflated at once, but the list and filter adapters are built only in initialize, which runs when
 * the favorites sync posts back. The current filter is held in filterType and filterTag, both null
 * when there is no filter. Clicks in the filter list arrive as messages at favoritesFilterHandler,
 * which sets these and queries the model again, while long-press actions query again through
 * updateList. Opening a row starts a record activity or a Medline view, depending on what the
 * favorite holds.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryView;

public class FavoritesFragment extends Fragment {

	private final String TAG = "FavoritesFragment";

	//represents the current filter type on the favorites/history list
	private Button filterFavsB = null;
	private Button filterNotesB = null;
	/**
	 * Current tag filter. When it is non-null, the button text also starts with "#". It is reset
	 * to null together with filterType when a filtered list turns empty.
	 */
	private String filterTag = null;
	/**
	 * Current type filter, null for none. It is sent to the model on every query and set from the
	 * enum ordinal carried in filter messages.
	 */
	private FavoritesFilterRecyclerAdapter.FilterType filterType = null;

    protected RelativeLayout favsRL;
    private RelativeLayout recListWithButtons;
    private RelativeLayout topButtonsRL;
    private FrameLayout favsFilterLVFL;
    private ListView favsLV;
    private ProgressBar favsPB;

    private FavoritesAndMedlineModel favsModel;
    /**
     * Null until initialize runs with favsAndMedlineOnly false. updateList needs it to be set by
     * then.
     */
    private FavoritesFilterListAdapter favsFilterModel;
    /**
     * The host activity, cast once in onCreateView. The rest of the fragment uses it as the
     * context.
     */
    private UBActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.activity = (UBActivity) getActivity();

        // With no parent given, the layout parameters of the layout's root are not applied here.
        favsRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);

        recListWithButtons = favsRL.findViewById(R.id.rec_list_with_button_rl_rl);
        topButtonsRL = favsRL.findViewById(R.id.top_buttons_rl);
        favsFilterLVFL = favsRL.findViewById(R.id.favs_filter_lv_fl);
        favsLV = (ListView) favsRL.findViewById(R.id.records_lv);

        // The list is not set up here. initialize runs only when the sync handler receives a
        // message, so until then the layout has no list adapter. The handler is created on the
        // thread running onCreateView, so the callback runs on that thread's looper.
        SyncFavorites.getSyncFavorites(getContext()).sync(false, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);
                return false;
            }
        }));

        UBAndroid u = (UBAndroid) getActivity().getApplication();
        u.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.favorites_view, null, "displayed", getClass().getSimpleName(), "");
        return favsRL;
    }

    /**
     * Builds the model again from the stored filter and fills the empty-state texts. With
     * favsAndMedlineOnly false it also installs the list and a new filter adapter. With true it
     * only refreshes the tags of the existing filter adapter, and does nothing if there is none
     * yet.
     */
    public void initialize(FavsAndHistoryView.ViewAllClickType viewAllSelection, boolean favsAndMedlineOnly) {
        String heading;
        String body;
        TextView headTV, bodyTV;
        LinearLayout noContentLL;



        String compId = PropsLoader.getCreatorId(activity);
        // The heading variant depends on the creator id read through PropsLoader.
        if (compId.equals("CQfd")) {
            heading = activity.getString(R.string.no_favs_heading_cqfd);
        } else {
            heading = activity.getString(R.string.no_favs_heading_default);
        }
        body = activity.getString(R.string.no_favs_body_nontab);

        noContentLL = (LinearLayout) favsRL.findViewById(R.id.no_content_ll);
        headTV = (TextView) favsRL.findViewById(R.id.no_content_heading_tv);
        bodyTV = (TextView) favsRL.findViewById(R.id.no_content_body_tv);

        // Html.fromHtml parses markup in the string resources, and toString keeps only the plain
        // text, dropping any styling.
        headTV.setText(Html.fromHtml(heading).toString());
        bodyTV.setText(Html.fromHtml(body).toString());

        // The model must exist before setupFilterButton, which reads its count.
        favsModel = new FavoritesAndMedlineModel(activity, filterType, filterTag);

        setupFilterButton();

        int count = favsModel.getCount();
        // The panel is visible only when the model has no entries.
        noContentLL.setVisibility(count > 0 ? View.GONE : View.VISIBLE);

        //update filter list adapter for tags to reflect "new"
        if (favsAndMedlineOnly) {
            if (favsFilterModel != null) {
                favsFilterModel.refresh(activity, favsModel.getAllTags());
            }
        } else {
            setUpListView(activity, favsLV, favsModel);
            favsFilterModel = new FavoritesFilterListAdapter(activity, favsModel.getAllTags());
            ListView filterLV = (ListView) favsFilterLVFL.findViewById(R.id.favs_filter_lv);
            filterLV.setAdapter(favsFilterModel);
            filterLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The filter adapter turns the clicked position into a message for
                    // favoritesFilterHandler.
                    favsFilterModel.sendFilterMessage(favoritesFilterHandler, position);
                }
            });
        }

    }

    /**
     * Both listeners read rows through the adapter passed in, so they follow whatever the model
     * currently holds. isTab is read once here, so these listeners do not see later tab mode
     * changes.
     */
    private void setUpListView(final Activity activity, ListView favsListView, final BaseAdapter adapter) {
        final boolean isTab = UBActivity.getTabMode();
        favsListView.setAdapter(adapter);
        favsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                FavMedRecord fmr = (FavMedRecord) adapter.getItem(position);
                //open either the record or the medline savable
                Record rec = fmr.getRecord();

                // hide the feed badge on the clicked row, if it has one
                TextView badge = (TextView) view.findViewById(R.id.badge_feed);

                if(null != badge) {
                    badge.setVisibility(View.GONE);
                }

                MedlineDBSavable msData = fmr.getMedlineSavable();
                // A record takes precedence over a Medline savable if a favorite holds both. With
                // neither, the click does nothing beyond hiding the badge.
                if (rec != null) {
                    if (isTab) {
                        Intent intent = new Intent();
                        Class<?> recordActivityClass = null;

                        // In tab mode, exams open in ExamActivity and other records in
                        // IndexAndRecActivity; phones always use RecordActivity. The record goes
                        // in the extra named by IntentExtraField.record, with request code 0.
                        if (fmr.getRecord().getType(activity) == Record.TYPE_EXAM) {
                            recordActivityClass = ExamActivity.class;
                        } else {
                            recordActivityClass = IndexAndRecActivity.class;
                        }
                        intent.setClass(activity, recordActivityClass);
                        intent.putExtra(UBActivity.IntentExtraField.record.name(), fmr.getRecord());
                        activity.startActivityForResult(intent, 0);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(activity, RecordActivity.class);
                        intent.putExtra(UBActivity.IntentExtraField.record.name(), fmr.getRecord());
                        activity.startActivityForResult(intent, 0);
                    }
                } else if (msData != null) {
                    boolean handledSavedSearchArticle = false;
                    //In this situation we need to check to see if the user has searched for articles in a feed, and there was a favorited search
                    if (msData instanceof SearchData) {
                        ForuProfile foru = ForuProfile.getInstance(activity);
                        String searchFeedUrl = foru.getSavedSearchFeedUrl(activity, (SearchData) msData);

                        // A saved search with a feed URL opens with that URL. Any other savable,
                        // or a search without one, takes the default open below.
                        if (searchFeedUrl != null) {
                            UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), msData, false, false, null, null, searchFeedUrl);
                            handledSavedSearchArticle = true;
                        }
                    }

                    if (!handledSavedSearchArticle) {
                        UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), msData);
                    }
                }
            }
        });
        favsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
                final FavMedRecord fmr = (FavMedRecord) adapter.getItem(position);
                favoritesLongTouchDialog(fmr);
                // Returning true consumes the long press, so the normal click is not also
                // delivered.
                return true;
            }
        });
    }

    /**
     * Does nothing when the favorite holds neither a record nor a savable. The indexes 0 and 1 in
     * the switch must match the order of the items array.
     */
    private void favoritesLongTouchDialog(final FavMedRecord fmr) {
        Record record = fmr.getRecord();
        MedlineDBSavable ms = fmr.getMedlineSavable();
        if (record == null && ms == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String[] items = {"Tag favorite", "Remove favorite"};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case 0:
                        TagDialogView tagDialog = new TagDialogView(getActivity(),fmr);
                        // The list is refreshed only when the tag dialog posts to this handler.
                        tagDialog.show(activity, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message message) {
                                updateList();
                                return false;
                            }
                        }));

                        break;
                    case 1:
                        // The savable is removed from the favorites and from every tag before
                        // updateList queries again, so the new list and tag list are read after
                        // both removals.
                        FavoritesDB.getInstance(activity).removeSavable(fmr.getSavable());
                        //also need to remove this item from any tags
                        FavoritesDB.getInstance(activity).removeRecFromAllTags(fmr.getSavable());
                        updateList();
                        break;
                }
            }
        });
        builder.create().show();
    }
    //used to refresh the list after a long touch item is chosen to either delete an item or tag an item
    private void updateList() {
        // Queries first with the current filter. If that leaves nothing, both filters are cleared
        // and the unfiltered list is loaded. For example, removing the only favorite tagged
        // "cardio" while that tag is selected falls back to all favorites and resets the button.
        favsModel.refreshFromDB(filterType, filterTag);
        if (favsModel.getCount() == 0) {
            filterType = null;
            filterTag = null;
            favsModel.refreshFromDB(filterType, filterTag);
            updateFilterButton();
        }
        // The empty-state panel follows the list, e.g. once the last favorite is removed.
        favsRL.findViewById(R.id.no_content_ll).setVisibility(favsModel.getCount() > 0 ? View.GONE : View.VISIBLE);
        favsFilterModel.refresh(getActivity(), favsModel.getAllTags());
        // Starts a sync with no callback, so nothing here waits for it.
        SyncFavorites.getSyncFavorites(getContext()).sync(false, null);
    }

    /**
     * Also closes the filter list and shows the records, so this is the step that ends a filter
     * selection.
     */
    private void updateFilterButton() {
        setFilterButtonText();
        favsFilterLVFL.setVisibility(View.GONE);
        recListWithButtons.setVisibility(View.VISIBLE);
    }

    // the button names the current filter, a tag with its "#"
    private void setFilterButtonText() {
        // For example, if getDisplayableName returns "cardio" for a tag, the text becomes
        // "#cardio" followed by two spaces and a down-pointing triangle.
        String addendum = FavoritesFilterListAdapter.getDisplayableName(filterType, filterTag);
        addendum += "  \u25BC";
        String filterTxt = "";
        filterTxt = filterTag != null ? "#" : "";
        filterTxt += addendum;
        filterFavsB.setText(filterTxt);
    }

    private void setupFilterButton() {

        // filterFavsB has to be found before setFilterButtonText, which writes to it. The notes
        // button is always hidden here.
        topButtonsRL = favsRL.findViewById(R.id.top_buttons_rl);

        filterFavsB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);
        filterNotesB = (Button) topButtonsRL.findViewById(R.id.filter_notes_b);
        filterNotesB.setVisibility(View.GONE);
        setFilterButtonText();
        // The filter buttons are hidden when there are no favorites at all, and shown otherwise;
        // with a filter on they stay so the filter can be changed.
        if (favsModel.getCount() <= 0 && filterType == null && filterTag == null) {
            topButtonsRL.setVisibility(View.GONE);
        } else {
            topButtonsRL.setVisibility(View.VISIBLE);
        }
        // Each run of initialize sets a new listener, replacing the previous one.
        filterFavsB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFavoriteFilters(activity);
            }
        });
    }

    /**
     * Swaps the record list for the filter list; updateFilterButton swaps them back.
     */
    public void showFavoriteFilters(Context context) {
        recListWithButtons.setVisibility(View.GONE);
        favsFilterLVFL.setVisibility(View.VISIBLE);
    }

	/**
	 * Receives filter choices from the filter list adapter: obj is the tag string or null, and
	 * arg1 is an enum ordinal or -1 for no type filter.
	 */
	private Handler favoritesFilterHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {

            filterTag = (String)message.obj;
            int pos = message.arg1;
            // Cleared first, so a message with -1 leaves only the tag filter, if there is one.
            filterType = null;
            if (pos != -1) {
                // arg1 is used as an index into FavoritesFilterRecyclerAdapter.FilterType.values(), so
                // it has to be a valid ordinal of that enum, not a list row position; any other
                // value throws.
                filterType = FavoritesFilterRecyclerAdapter.FilterType.values()[pos];
            }
            // Queries the existing model again, then closes the filter list. Returning true marks
            // the message as handled.
            favsModel.refreshFromDB(filterType, filterTag);
			updateFilterButton();
			return true;
		}
	});
}
