package com.quanetix.android.record;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites list of FavoritesFragment: the saved items (FavMedRecord) that the filter type or
 * tag picks, from FavoritesDB, one title a row.
 */
public class FavoritesAndMedlineModel extends BaseAdapter {
    private final UBActivity activity;
    private ArrayList<FavMedRecord> items;

    public FavoritesAndMedlineModel(UBActivity activity, FilterType type, String tag) {
        this.activity = activity;
        // The list is read from favorites.db once here; refreshFromDB replaces it.
        items = FavoritesDB.getInstance(activity).getFavorites(type, tag);
    }

    public void refreshFromDB(FilterType type, String tag) {
        items = FavoritesDB.getInstance(activity).getFavorites(type, tag);
        notifyDataSetChanged();
    }

    public List<String> getAllTags() {
        return FavoritesDB.getInstance(activity).getAllTags();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, since a saved item has no single numeric key (a search's code is
        // its encoded term). Ids change when the list is read again.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows always use the same built-in one-line layout, so only the text needs
        // setting.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(items.get(position).getTitle(activity));
        return convertView;
    }
}
