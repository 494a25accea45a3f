package com.quanetix.android.savables;

/**
 * Base of what a user saves from the content and gets back in the saved-items lists (a Note).
 */
public abstract class SavedItem {
}
