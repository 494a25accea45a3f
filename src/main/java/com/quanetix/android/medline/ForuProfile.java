package com.quanetix.android.medline;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's PubMed "For You" state: whether the feed's timeline has news and how many followed
 * saved searches and journals have new articles.
 * The category list listens for changes to redraw its badges. One instance is shared; a sync
 * drops it (resetInstance).
 */
public class ForuProfile {
    public interface ForuProfileChangedListener {
        void onForuProfileChanged(int changeType, int changeCount);
    }

    public static final int CHANGE_TIMELINE = 0;

    private static ForuProfile instance = null;

    private boolean timelineUpdated = false;
    private int totalUpdatedForFavorites = 0;
    private int totalUpdatedForU = 0;
    /**
     * Listeners are called in the order their keys were first added; replacing a key keeps its
     * place.
     */
    private final Map<String, ForuProfileChangedListener> listeners = new LinkedHashMap<String, ForuProfileChangedListener>();

    /**
     * After resetInstance the next call makes a fresh profile with no listeners, no timeline news
     * and zero counts.
     */
    public static synchronized ForuProfile getInstance(Activity activity) {
        if (instance == null)
            instance = new ForuProfile();
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    // one listener per key: a list model that is built again replaces its old listener
    public void addListener(String key, ForuProfileChangedListener listener) {
        listeners.put(key, listener);
    }

    public boolean getTimelineUpdated() {
        return timelineUpdated;
    }

    public void setTimelineUpdated(boolean timelineUpdated) {
        // Listeners hear only real changes, never a repeat of the current value.
        if (this.timelineUpdated == timelineUpdated)
            return;
        this.timelineUpdated = timelineUpdated;
        // Listeners run on the thread that calls the setter. changeCount is 1 when news appears
        // and 0 when it is cleared.
        for (ForuProfileChangedListener listener : listeners.values())
            listener.onForuProfileChanged(CHANGE_TIMELINE, timelineUpdated ? 1 : 0);
    }

    public int getTotalUpdatedForFavorites() {
        return totalUpdatedForFavorites;
    }

    public int getTotalUpdatedForU() {
        return totalUpdatedForU;
    }

    // the feed url the profile follows for that saved search: none, as this build has no For You data
    public String getSavedSearchFeedUrl(Activity activity, SearchData searchData) {
        return null;
    }
}
