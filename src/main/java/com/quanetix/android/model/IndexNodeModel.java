package com.quanetix.android.model;

import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.IndexManager;

/**
 * The rows of a single channel's index nodes: each node shows its channel's icon.
 */
public class IndexNodeModel {
    public static void setNodeListImage(UBActivity activity, ImageView iv, IndexManager.IndexNode node,
                                        int position, IndexManager im) {
        // With no index manager, or a manager without a category, the row shows the generic
        // content icon.
        ContentCategory channel = im == null ? null : im.getCategory();
        if (channel != null)
            CatImageCache.getCatImageCache().getCatIcon(activity, channel, iv, false);
        else
            iv.setImageResource(R.drawable.cat_content);
    }
}
