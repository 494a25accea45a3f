package com.quanetix.android.savables;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;
import com.quanetix.android.view.FavsAndHistoryView;

import java.util.ArrayList;

/**
 * The saved items for a FavoritesOnlyRecyclerView, as the filter type or tag picks them; a row
 * opens its record or PubMed item. getUnfilteredItemCount counts every saved item.
 */
public class FavoritesOnlyAdapter extends RecyclerView.Adapter<FavoritesOnlyAdapter.ViewHolder> {
    private final UBActivity activity;
    private ArrayList<FavMedRecord> items;
    private int unfilteredCount;

    public FavoritesOnlyAdapter(UBActivity activity, FilterType type, String tag) {
        this.activity = activity;
        load(type, tag);
    }

    private void load(FilterType type, String tag) {
        items = FavoritesDB.getInstance(activity).getFavorites(type, tag);
        // The count for the empty-list check comes from a second, unfiltered read, so each load
        // queries the database twice.
        unfilteredCount = FavoritesDB.getInstance(activity).getFavorites(null, null).size();
    }

    public void refreshFromDB(FilterType type, String tag) {
        load(type, tag);
        // The whole list is redrawn, since no per-row changes are known.
        notifyDataSetChanged();
    }

    public int getUnfilteredItemCount() {
        return unfilteredCount;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Declared final for the click listener. The listener is set again on every bind because
        // rows are recycled.
        final FavMedRecord fmr = items.get(position);
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(fmr.getTitle(activity));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A favourite without a record is a saved PubMed item, so it opens in the Medline
                // activity instead.
                if (fmr.getRecord() == null)
                    UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), fmr.getMedlineSavable());
                else
                    FavsAndHistoryView.openRecord(activity, fmr.getRecord());
            }
        });
    }
}
