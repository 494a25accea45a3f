package com.quanetix.android.savables;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The favourites filter picker of FavoritesFragment's list view: the filter types the application
 * type offers (as FavoritesFilterRecyclerAdapter offers them), then the tags. A picked row goes to
 * the fragment's handler with obj = the tag or null and arg1 = the FilterType's ordinal.
 */
public class FavoritesFilterListAdapter extends BaseAdapter {
    private final UBActivity uba;
    private final List<FilterType> types;
    private List<String> tags;

    public FavoritesFilterListAdapter(UBActivity uba, List<String> tags) {
        this.uba = uba;
        // Copied from the EnumSet, so types come in enum order and fill positions 0 to
        // types.size()-1. Tags follow them.
        this.types = new ArrayList<FilterType>(getFilterTypes(uba.getApplicationType()));
        this.tags = tags;
    }

    // PINS and the types the application type allows, in enum order
    static EnumSet<FilterType> getFilterTypes(UBActivity.ApplicationType appType) {
        EnumSet<FilterType> types = EnumSet.of(FilterType.PINS);
        // The cases fall through on purpose. MULTI_CHANNEL_PRIME gets all six types,
        // PRIME_STANDALONE every type but RECORDS, and MULTI_CHANNEL_NO_PRIME gets PINS, ALL_GROUP
        // and ALL_DATE. Any other type gets PINS only.
        switch (appType) {
            case MULTI_CHANNEL_PRIME:
                types.add(FilterType.RECORDS);
                // and what the standalone app has
            case PRIME_STANDALONE:
                types.add(FilterType.CITATIONS);
                types.add(FilterType.SEARCHES);
                // and what every app type has
            case MULTI_CHANNEL_NO_PRIME:
                types.add(FilterType.ALL_GROUP);
                types.add(FilterType.ALL_DATE);
        }
        return types;
    }

    /**
     * The types are fixed when the adapter is made; only the tags change here.
     */
    public void refresh(FragmentActivity activity, List<String> tags) {
        this.tags = tags;
        notifyDataSetChanged();
    }

    // what the filter button shows: the tag, else the type's name; no filter lists by date
    public static String getDisplayableName(FilterType type, String tag) {
        if (tag != null)
            return tag;
        // With neither a type nor a tag, the button shows the ALL_DATE name.
        return (type != null ? type : FilterType.ALL_DATE).getFilterTypeString();
    }

    // the row of the type, or of the tag for TAGS; -1 when the list has none
    public int getPosition(FilterType type, String tag) {
        if (type != FilterType.TAGS)
            return types.indexOf(type);
        // A tag that appears twice maps to its first row.
        return tags.contains(tag) ? types.size() + tags.indexOf(tag) : -1;
    }

    public void sendFilterMessage(Handler handler, int position) {
        Message msg = handler.obtainMessage();
        // position must be below getCount, or tags.get throws. A type row leaves obj null.
        if (position < types.size()) {
            msg.arg1 = types.get(position).ordinal();
        } else {
            msg.obj = tags.get(position - types.size());
            msg.arg1 = FilterType.TAGS.ordinal();
        }
        handler.sendMessage(msg);
    }

    @Override
    public int getCount() {
        return types.size() + tags.size();
    }

    @Override
    public Object getItem(int position) {
        return position < types.size() ? types.get(position) : tags.get(position - types.size());
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the tags change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = uba.getLayoutInflater().inflate(R.layout.favorite_filter_list_item_rl, parent, false);
        Object item = getItem(position);
        ((TextView) convertView.findViewById(R.id.filter_title_tv)).setText(
                item instanceof FilterType ? ((FilterType) item).getFilterTypeString() : "#" + item);
        return convertView;
    }
}
