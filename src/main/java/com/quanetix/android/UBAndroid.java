package com.quanetix.android;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;

/**
 * The application. The logFirebase* calls stand in for the analytics service, which is not part
 * of this build: each one only writes the event to the log.
 */
public class UBAndroid extends Application {
    public static final String TAG = "ub-analytics";

    /**
     * The constant names are the text that is logged, so renaming one changes the logged event.
     */
    public enum AnalyticsView {
        alertcenter_view,
        onboarding,
        notes_view,
        medline_share,
        crosslink_click,
        search_prime_pubmed,
        category_view,
        in_app_webview,
        recents_view,
        favorites_view
    }

    /**
     * The five-argument form with no detail, so the log line ends in "null".
     */
    public void logFirebaseAnalyticsEvent(AnalyticsView view, String item, String action, String label) {
        logFirebaseAnalyticsEvent(view, item, action, label, null);
    }

    public void logFirebaseAnalyticsEvent(AnalyticsView view, String item, String action, String label, String detail) {
        Log.i(TAG, view.name() + " " + item + " " + action + " " + label + " " + detail);
    }

    /**
     * The names and the values are printed as two separate lists, not as pairs. A null array
     * prints as "null".
     */
    public void logFirebaseAnalyticsEventMultiParam(AnalyticsView view, String[] names, String[] values, String action, String label) {
        Log.i(TAG, view.name() + " " + Arrays.toString(names) + "=" + Arrays.toString(values) + " " + action + " " + label);
    }

    public void logFirebaseAnalyticsCustomEvent(String event, String name1, String value1, String name2, String value2) {
        Log.i(TAG, event + " " + name1 + "=" + value1 + " " + name2 + "=" + value2);
    }
}
