package com.quanetix.android;

import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSettingsDB;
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
        Billing.resetInstance();
        CatImageCache.getCatImageCache().clear();
        ForuProfile.resetInstance();
        UBAlertsDB.resetInstance();
        UBGroupSettingsDB.resetInstance();
        UBUserSettingsDB.resetInstance();
        MainActivity.activityIsActive = false;
    }
}
