package com.quanetix.android.medline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of SocialFormatListView: each format's display name.
 */
public class MedlineFormatAdapter extends BaseAdapter {
    private Activity activity;
    private SocialFormatListView listView;
    private ArrayList<MedlineFormat> formats;

    public MedlineFormatAdapter(Activity activity, SocialFormatListView listView, ArrayList<MedlineFormat> formats) {
        this.activity = activity;
        this.listView = listView;
        // The list is kept by reference. Changing it afterwards needs notifyDataSetChanged.
        this.formats = formats;
    }

    public int getCount() {
        return formats.size();
    }

    public Object getItem(int position) {
        return formats.get(position);
    }

    public long getItemId(int position) {
        // The position is the id, so ids do not follow a format when the list is reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView as a TextView holds because every row is simple_list_item_1, whose
        // root is a TextView.
        TextView tv = (TextView) convertView;
        if (tv == null)
            tv = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, listView, false);
        tv.setText(formats.get(position).getDisplayName());
        return tv;
    }
}
