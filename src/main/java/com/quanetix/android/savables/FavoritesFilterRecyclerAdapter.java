/*
 * Supplies the rows of a favorites filter list for a RecyclerView: a bold section header, the
 * filter choices allowed for the host activity's application type, and, when the favorites
 * database holds any tags, a second header followed by one row per tag. All three row kinds share
 * one interface, so binding asks each item for its own view type, text and styling, and the same
 * view-type numbers drive the click switch. The adapter keeps the current filter and tag as state.
 * A row click passes the choice to the host activity's handleFilterSelection and then stores it,
 * so the check mark follows it when rows are bound again.
 */
package com.quanetix.android.savables;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.SavedItemTabletActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesDB;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FavoritesFilterRecyclerAdapter extends RecyclerView.Adapter<FavoritesFilterRecyclerAdapter.FavoritesFilterViewHolder> {

    public static final String PIN_TAG_STRING = "pin";

    private UBActivity uba;
    private List<IFavoritesFilterItemType> filterTypes = null;
    private String activeTag;
    private FilterType activeFilter;

    /**
     * Common contract for every row. The view-type number lets RecyclerView keep a separate holder
     * pool per kind and lets the click handler tell filter rows from tag rows.
     */
    interface IFavoritesFilterItemType {
        public void updateTextView(TextView tv);
        public String getFilterItemTypeString();
        public int getItemViewType();
    }

    /**
     * List order follows declaration order, because the constructor collects these in an EnumSet
     * whatever order they are added in. TAGS has an empty label and is never added as a row; it
     * only marks a tag selection as the active filter.
     */
    public enum FilterType implements IFavoritesFilterItemType {
        ALL_DATE("All Favorites by Date"),
        ALL_GROUP("All Favorites by Group"),
        ALL_NAME("All Favorites by Name"),
        PINS("Only Pins"),
        SEARCHES("Only Searches"),
        CITATIONS("Only Articles"),
        RECORDS("Only Records"),
        TAGS("");

        /**
         * Every constant shares view type 1; headers use 0 and tags use 2.
         */
        public static final int ITEM_VIEW_TYPE = 1;
        private final String filterTypeString;

        FilterType(String filterType) {
            this.filterTypeString = filterType;
        }

        public String getFilterTypeString() {
            return this.filterTypeString;
        }

        @Override
        public void updateTextView(TextView tv) {
            tv.setText(getFilterItemTypeString());
            tv.setTypeface(tv.getTypeface(), Typeface.NORMAL);
            tv.setTextSize(14);
        }
        @Override
        public String getFilterItemTypeString() {
            return filterTypeString;
        }

        @Override
        public int getItemViewType() {
            return ITEM_VIEW_TYPE;
        }
    }

    /**
     * Header row, view type 0: bold 24sp text with its side padding removed. It has no click case
     * and never gets a check mark or a divider tag.
     */
    public class FilterHeader implements IFavoritesFilterItemType {
        public static final int ITEM_VIEW_TYPE = 0;
        private final String filterHeaderString;
        public FilterHeader(String headerStr) {
            this.filterHeaderString = headerStr;
        }
        @Override
        public void updateTextView(TextView tv) {
            tv.setText(getFilterItemTypeString());
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setTextSize(24);
            // Top and bottom padding are kept and left and right are zeroed. Headers have their
            // own view type, so RecyclerView reuses these holders only for headers, and this
            // padding change does not carry over to filter or tag rows.
            tv.setPadding(0, tv.getPaddingTop(), 0, tv.getPaddingBottom());
        }
        @Override
        public String getFilterItemTypeString() {
            return filterHeaderString;
        }

        @Override
        public int getItemViewType() {
            return ITEM_VIEW_TYPE;
        }
    }

    /**
     * One row per tag string from the favorites database, view type 2. Its text is the tag itself,
     * and that text is what a click passes on as the tag.
     */
    public class FilterTag implements IFavoritesFilterItemType {
        public static final int ITEM_VIEW_TYPE = 2;
        private final String filterTagString;
        public FilterTag(String tagString) {
            this.filterTagString = tagString;
        }
        @Override
        public void updateTextView(TextView tv) {
            tv.setText(getFilterItemTypeString());
            tv.setTypeface(tv.getTypeface(), Typeface.NORMAL);
            tv.setTextSize(14);
        }
        @Override
        public String getFilterItemTypeString() {
            return filterTagString;
        }
        @Override
        public int getItemViewType() {
            return ITEM_VIEW_TYPE;
        }
    }

    /**
     * Holds the single title TextView of the shared row layout, which all three row kinds inflate.
     */
    public class FavoritesFilterViewHolder extends RecyclerView.ViewHolder {
        private TextView filterTypeTextView;

        public FavoritesFilterViewHolder(@NonNull View itemView) {
            super(itemView);
            filterTypeTextView = itemView.findViewById(R.id.filter_title_tv);
        }

        /**
         * Holders are reused, so the divider tag, background resource and right-hand check mark
         * are reset or set on every bind instead of being left over from an earlier row.
         */
        public void updateUI(IFavoritesFilterItemType item, int position) {
            itemView.setTag(R.id.line_item_divider, null);
            filterTypeTextView.setBackgroundResource(0);
            if (!(item instanceof FilterHeader)) {
                itemView.setTag(R.id.line_item_divider, null);
                // The divider tag is set only when a next row exists and is not a header, so the
                // last row of each section has none. For example, with a tag header at index 7 the
                // row at 6 gets no divider, and the final row of the list has no next row at all.
                int nextIndex = position+1;
                if (nextIndex < getItemCount()) {
                    IFavoritesFilterItemType nextRow = FavoritesFilterRecyclerAdapter.this.getItem(nextIndex);
                    if (nextRow != null && !(nextRow instanceof FilterHeader)) {
                        itemView.setTag(R.id.line_item_divider, true);
                    }
                }
                // Filter rows are matched by identity with activeFilter, tag rows by string
                // equality with activeTag.
                if ((item.getItemViewType() == FilterType.ITEM_VIEW_TYPE && item == activeFilter) || (item.getItemViewType() == FilterTag.ITEM_VIEW_TYPE && item.getFilterItemTypeString().equals(activeTag))) {
                    // The check mark is drawn in a fixed 60 by 60 pixel box on the right side,
                    // because setCompoundDrawables uses the bounds exactly as given.
                    Drawable checkMark = itemView.getContext().getResources().getDrawable(
                            R.drawable.fav_filter_check);
                    int dim = 60;
                    checkMark.setBounds(0,0,dim,dim);
                    filterTypeTextView.setCompoundDrawables(null, null, checkMark, null);
                } else {
                    // Clears any check mark left from the row this holder showed before.
                    filterTypeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            } else {
                itemView.setBackground(null);
            }
            // Styling is applied last, so each item kind sets its own text, typeface and size over
            // the shared layout.
            item.updateTextView(filterTypeTextView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemViewType();
    }

    private IFavoritesFilterItemType getItem(int position) {
        return this.filterTypes.get(position);
    }

    /**
     * Builds the whole row list once, so later tag changes are not seen by this adapter instance.
     * activeFilter and activeTag only set the starting check marks.
     */
    public FavoritesFilterRecyclerAdapter(UBActivity uba, FilterType activeFilter, String activeTag) {
        this.uba = uba;
        filterTypes = new ArrayList<>();
        filterTypes.add(new FilterHeader(uba.getString(R.string.filter_by_type)));
        // This local EnumSet shadows the field, so from here on plain filterTypes is the set and
        // this.filterTypes is the row list. The set gives its members in declaration order; for
        // example MULTI_CHANNEL_PRIME lists date, group, pins, searches, articles and records in
        // that order.
        EnumSet<FilterType> filterTypes = EnumSet.noneOf(FilterType.class);
        UBActivity.ApplicationType appType = uba.getApplicationType();
        // PINS is offered for every application type, and a type matched by no case below gets
        // only this row.
        filterTypes.add(FilterType.PINS);
        switch (appType) {
            case MULTI_CHANNEL_NO_PRIME:
                filterTypes.add(FilterType.ALL_GROUP);
                filterTypes.add(FilterType.ALL_DATE);
                break;
            case MULTI_CHANNEL_PRIME:
                filterTypes.add(FilterType.ALL_GROUP);
                filterTypes.add(FilterType.ALL_DATE);
                filterTypes.add(FilterType.RECORDS);
                filterTypes.add(FilterType.CITATIONS);
                filterTypes.add(FilterType.SEARCHES);
                break;
            case PRIME_STANDALONE:
                filterTypes.add(FilterType.ALL_GROUP);
                filterTypes.add(FilterType.ALL_DATE);
                filterTypes.add(FilterType.CITATIONS);
                filterTypes.add(FilterType.SEARCHES);
                break;
        }
        this.filterTypes.addAll(filterTypes);
        this.activeTag = activeTag;
        this.activeFilter = activeFilter;
        List<String> tags = FavoritesDB.getInstance(uba).getAllTags();
        // The tag section appears only when at least one tag exists. With a null or empty list,
        // the rows end after the filter choices.
        if (tags != null && tags.size() > 0) {
            this.filterTypes.add(new FilterHeader(uba.getString(R.string.filter_by_tag)));
            for (String tag : FavoritesDB.getInstance(uba).getAllTags()) {
                this.filterTypes.add(new FilterTag(tag));
            }
        }
    }

    @NonNull
    @Override
    public FavoritesFilterRecyclerAdapter.FavoritesFilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_filter_list_item_rl, parent, false);
        return new FavoritesFilterViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoritesFilterRecyclerAdapter.FavoritesFilterViewHolder holder, int position) {
        // The item is captured at bind time, so the click acts on that item.
        IFavoritesFilterItemType filterType = getItem(position);
        holder.updateUI(filterType, position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Headers match neither case, so clicking them does nothing.
                switch (filterType.getItemViewType()) {
                    // Filter rows pass an empty tag. If the host is none of the listed activities,
                    // nothing is passed on, but the active filter still changes.
                    case FilterType.ITEM_VIEW_TYPE:
                        //use case / condition to determine which activity it is
                        if (uba instanceof SavedItemActivity) {
                            ((SavedItemActivity)uba).handleFilterSelection((FilterType)filterType, "");
                        } else if (uba instanceof SavedItemTabletActivity) {
                            ((SavedItemTabletActivity)uba).handleFilterSelection((FilterType)filterType, "");
                        } else if (uba instanceof MedlineTabActivity) {
                            ((MedlineTabActivity)uba).handleFilterSelection((FilterType)filterType, "");
                        } else if (uba instanceof MainActivity) {
                            ((MainActivity)uba).handleFilterSelection((FilterType)filterType, "");
                        }
                        // Only the stored state changes here. Rows already on screen show the new
                        // check mark once they are bound again.
                        setActiveFilter((FilterType)filterType);
                        break;
                    // Tag rows always report FilterType.TAGS together with the tag text.
                    case FilterTag.ITEM_VIEW_TYPE:
                        //use case / condition to determine which activity it is
                        if (uba instanceof SavedItemActivity) {
                            ((SavedItemActivity) uba).handleFilterSelection(FilterType.TAGS, filterType.getFilterItemTypeString());
                        } else if (uba instanceof SavedItemTabletActivity) {
                            ((SavedItemTabletActivity) uba).handleFilterSelection(FilterType.TAGS, filterType.getFilterItemTypeString());
                        } else if (uba instanceof MedlineTabActivity) {
                            ((MedlineTabActivity) uba).handleFilterSelection(FilterType.TAGS, filterType.getFilterItemTypeString());
                        } else if (uba instanceof MainActivity) {
                            ((MainActivity) uba).handleFilterSelection(FilterType.TAGS, filterType.getFilterItemTypeString());
                        }
                        setActiveTag(filterType.getFilterItemTypeString());
                        break;
                }
            }
        });
    }

    /**
     * Any filter other than TAGS clears the active tag, so a filter row and a tag row are never
     * both matched for a check mark. With TAGS the tag is kept, and since no TAGS row exists, no
     * filter row matches.
     */
    private void setActiveFilter(FilterType filter) {
        activeFilter = filter;
        if (filter != FilterType.TAGS) {
            activeTag = "";
        }
    }

    /**
     * For example, clicking the tag row for "cardio" leaves activeFilter as TAGS and activeTag as
     * "cardio".
     */
    private void setActiveTag(String tag) {
        setActiveFilter(FilterType.TAGS);
        activeTag = tag;
    }

    @Override
    public int getItemCount() {
        return filterTypes.size();
    }
}
