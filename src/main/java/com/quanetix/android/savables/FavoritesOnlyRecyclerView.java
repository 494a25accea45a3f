/*
 * Extends RecyclerView so that it swaps itself for placeholder views when there is nothing to
 * show. setAdapter moves a single observer from the old adapter to the new one. Each full change,
 * insert or remove then re-runs initEmptyView, which reads the total and the filtered counts from
 * a FavoritesOnlyAdapter. setEmptyView must supply the placeholders before any switching happens.
 */
package com.quanetix.android.savables;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class FavoritesOnlyRecyclerView extends RecyclerView {
	private View emptyScrollView;
	private View emptyView;
	private View emptyFilterView;

	public FavoritesOnlyRecyclerView(Context context) {
		super(context);
	}

	public FavoritesOnlyRecyclerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public FavoritesOnlyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * One shared observer, so setAdapter can unregister the same instance it registered earlier.
	 */
	final AdapterDataObserver observer = new AdapterDataObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			initEmptyView();
		}
		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			super.onItemRangeInserted(positionStart, itemCount);
			initEmptyView();
		}
		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			super.onItemRangeRemoved(positionStart, itemCount);
			initEmptyView();
		}
	};

	private void initEmptyView()
	{
		Adapter adapter = getAdapter();
		// The cast assumes any adapter set here is a FavoritesOnlyAdapter.
		FavoritesOnlyAdapter favoritesOnlyAdapter = (FavoritesOnlyAdapter)adapter;
		// Does nothing until setEmptyView has supplied the scroll view and the empty view.
		if(emptyScrollView != null && emptyView != null) {
			int savedItemCount = favoritesOnlyAdapter == null ? 0 : favoritesOnlyAdapter.getUnfilteredItemCount();
			int filteredItemCount = favoritesOnlyAdapter == null ? 0 : favoritesOnlyAdapter.getItemCount();
			boolean showEmpty = adapter == null || savedItemCount == 0;
			// Example: 5 saved items and 0 left after filtering gives showEmpty false and
			// showFilterEmpty true. The filter-empty view and the scroll view become VISIBLE,
			// while the list and the plain empty view become GONE.
			boolean showFilterEmpty = savedItemCount != 0 && filteredItemCount == 0;
			emptyView.setVisibility(showEmpty ? VISIBLE : GONE);
			emptyFilterView.setVisibility(showFilterEmpty ? VISIBLE : GONE);
			emptyScrollView.setVisibility( !showEmpty && !showFilterEmpty ? GONE : VISIBLE);
			this.setVisibility(showEmpty || showFilterEmpty ? GONE : VISIBLE);
		}
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// The old adapter is read before super.setAdapter replaces it, so its observer can still
		// be removed and it stops driving this view.
		final Adapter oldAdapter = getAdapter();
		super.setAdapter(adapter);
		if(oldAdapter != null){
			oldAdapter.unregisterAdapterDataObserver(observer);
		}
		// setAdapter doesn't refresh the placeholders itself. They update on the adapter's next
		// notification or on setEmptyView.
		if(adapter != null){
			adapter.registerAdapterDataObserver(observer);
		}
	}

	public void setEmptyView(View emptyScrollView, View emptyView, View filteredEmptyView) {
		this.emptyScrollView = emptyScrollView;
		this.emptyView = emptyView;
		this.emptyFilterView = filteredEmptyView;
		initEmptyView();
	}
}
