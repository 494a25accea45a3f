package com.quanetix.android.record;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

// Test helper: a link tapped in a page, as the WebView hands it to its client
public class PageLinks {
    /**
     * Builds a main-frame GET with a user gesture and no redirect; getUrl parses the url afresh on
     * each call, and the headers are empty.
     */
    public static WebResourceRequest tap(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }
}
