package com.quanetix.android.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;

import java.util.HashMap;

/**
 * The category list's icons, kept by category name: a content category's own icon from its
 * database (the pt property "icon", a dt image), a web link's from its ICL resource, else the
 * app's icon for that kind of row. clear() drops them, so new downloads show their icons.
 */
public class CatImageCache {
    /**
     * One shared cache, made on first use; getCatCatCache and every instance method lock on it.
     */
    private static CatImageCache catImageCache = null;

    private final HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

    public static synchronized CatImageCache getCatImageCache() {
        if (catImageCache == null)
            catImageCache = new CatImageCache();
        return catImageCache;
    }

    public synchronized void clear() {
        icons.clear();
    }

    // reload reads the icon again even when it is cached
    public synchronized void getCatIcon(Activity activity, Category cat, ImageView iv, boolean reload) {
        // The class name is in the key so that two categories of different kinds with the same
        // name keep separate icons.
        String key = cat.getClass().getSimpleName() + ":" + cat.getName();
        // With reload a failed read leaves the old cached bitmap in the map; only this call falls
        // back to the default icon.
        Bitmap icon = reload ? null : icons.get(key);
        if (icon == null) {
            byte[] bytes = null;
            // Favorites and Medline rows never read an icon property, so they always get their
            // default drawable.
            if (cat instanceof WebCategory)
                bytes = ((WebCategory) cat).getIcon();
            else if (cat instanceof ContentCategory && !(cat instanceof FavoritesCategory) && !(cat instanceof MedlineCategory))
                bytes = ((ContentCategory) cat).getPropertyBytes(activity, "icon");
            if (bytes != null)
                icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (icon != null)
                icons.put(key, icon);
        }
        if (icon != null)
            iv.setImageBitmap(icon);
        else
            iv.setImageResource(getDefaultIcon(cat));
    }

    /**
     * The first matching instanceof wins, so a subclass must be tested before any of its parent
     * classes.
     */
    private static int getDefaultIcon(Category cat) {
        if (cat instanceof FavoritesCategory)
            return R.drawable.cat_favorites;
        if (cat instanceof NotesCategory)
            return R.drawable.notes_category_icon;
        if (cat instanceof HistoryCategory)
            return R.drawable.cat_history;
        if (cat instanceof GraspCategory)
            return R.drawable.cat_flashcards;
        if (cat instanceof MedlineCategory || cat instanceof ForuCategory)
            return R.drawable.cat_pubmed;
        if (cat instanceof WebCategory)
            return R.drawable.cat_web;
        return R.drawable.cat_content;
    }
}
