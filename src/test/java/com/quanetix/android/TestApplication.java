package com.quanetix.android;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

// Robolectric makes a new application for every test: the app's shared instances start afresh with it
public class TestApplication extends UBAndroid {
    @Override
    public void onCreate() {
        super.onCreate();
        PropsLoader.resetInstance();
        BadgePropsLoader.resetInstance();
        CategoriesDB.resetInstance();
        ResourceDB.resetInstance();
        FavoritesDB.resetInstance();
        SyncFavorites.resetInstance();
    }
}
