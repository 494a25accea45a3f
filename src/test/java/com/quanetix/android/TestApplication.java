package com.quanetix.android;

import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

// Robolectric makes a new application for every test: the app's shared instances start afresh with it
public class TestApplication extends UBAndroid {
    /**
     * Every reset runs after super.onCreate, so an instance made during it is dropped as well.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PropsLoader.resetInstance();
        BadgePropsLoader.resetInstance();
        CategoriesDB.resetInstance();
        ResourceDB.resetInstance();
        FavoritesDB.resetInstance();
        SyncFavorites.resetInstance();
        SyncNotes.resetInstance();
        // NotesDB and NotesDeletedDB keep the context of their first caller and have no resetInstance
        forget(NotesDB.class, "instance");
        forget(NotesDeletedDB.class, "instance");
        // FileProvider keeps the roots of the first test's files dir
        forget(androidx.core.content.FileProvider.class, "sCache");
        Billing.resetInstance();
        CatImageCache.getCatImageCache().clear();
        ForuProfile.resetInstance();
        UBAlertsDB.resetInstance();
        UBGroupSettingsDB.resetInstance();
        UBUserSettingsDB.resetInstance();
        // A static flag, which would otherwise keep the last test's value.
        MainActivity.activityIsActive = false;
    }

    /**
     * A Map field is emptied in place rather than replaced; any other field is set to null. A
     * missing field fails the test, so stale state cannot pass unnoticed.
     */
    private static void forget(Class<?> singleton, String field) {
        try {
            java.lang.reflect.Field instance = singleton.getDeclaredField(field);
            instance.setAccessible(true);
            // get(null) reads a static field; a non-static field would throw NullPointerException
            // here.
            if (instance.get(null) instanceof java.util.Map)
                ((java.util.Map<?, ?>) instance.get(null)).clear();
            else
                instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
