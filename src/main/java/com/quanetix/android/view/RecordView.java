package com.quanetix.android.view;

/**
 * Holds the keys under which a page's link handling hands on what a link asks for.
 */
public class RecordView {
    /**
     * one key for each kind of request a page's link can hand on
     */
    public enum BundleKey {
        MAILTO,
        PHONE,
        NOTE_ID,
        IMAGE_LINK_INFO,
        VIDEO_MEDIA_URL,
        AUDIO_MEDIA_URL,
        INTERNAL_WEB_LINK,
        WEB_LINK,
        BUY_ACTION,
        MEDLINE_LINK
    }
}
