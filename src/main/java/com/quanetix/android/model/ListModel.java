package com.quanetix.android.model;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quanetix.android.UBActivity;

/**
 * Base of the app's list adapters: a row reuses the recycled view when it is of the row's kind,
 * else it is inflated from the row's layout.
 */
public abstract class ListModel extends BaseAdapter {

    public LinearLayout getLinearLayout(UBActivity activity, View convertView, int layoutId) {
        // A recycled view of another layout class is not reused; a fresh row is inflated, so a row
        // never gets another kind's layout.
        if (convertView instanceof LinearLayout)
            return (LinearLayout) convertView;
        return (LinearLayout) activity.getLayoutInflater().inflate(layoutId, null);
    }

    public RelativeLayout getRelativeLayout(UBActivity activity, View convertView, int layoutId) {
        // The same rule applies here, for RelativeLayout rows.
        if (convertView instanceof RelativeLayout)
            return (RelativeLayout) convertView;
        return (RelativeLayout) activity.getLayoutInflater().inflate(layoutId, null);
    }
}
