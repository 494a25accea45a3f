/*
 * Shows the inherited cats list as rows built from the cat_list_item layout, each holding the
 * category's name and an icon that the shared CatImageCache loads into the row's image view. Rows
 * are enabled only for Category items whose getIsClickable returns true.
 */
package com.quanetix.android.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;

public class CategoryNonTabletListModel extends CategoryListModel {

	public CategoryNonTabletListModel(UBActivity activity) {
		super(activity);
		// Runs right after super(activity), so cats is filled before any list calls getCount or
		// getItem on this model.
		initCats();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position instead of treating every
		// row as clickable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Object o = getItem(position);
		// Any item that isn't a Category, or is one marked not clickable, is drawn as a disabled
		// row.
		return o instanceof Category && ((Category)o).getIsClickable();
	}

	@Override
	public int getCount() {
		return cats.size();
	}

	@Override
	public Object getItem(int position) {
		return cats.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getLinearLayout is given convertView, so a recycled row can be reused instead of
		// inflating a new one.
		LinearLayout linearLayout = getLinearLayout(activity, convertView, R.layout.cat_list_item);
		ImageView img = (ImageView) linearLayout.findViewById(R.id.list_item_image);
		TextView text = (TextView) linearLayout.findViewById(R.id.list_item_text);

		// Cast without a check, so every item shown by getView must be a Category.
		Category cat = (Category)getItem(position);
		CatImageCache.getCatImageCache().getCatIcon(activity, cat, img, false);
		text.setText(cat.getName());
		return linearLayout;
	}
}
