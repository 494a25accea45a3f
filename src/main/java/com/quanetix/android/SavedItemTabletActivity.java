package com.quanetix.android;

/**
 * The saved-items screen in tab mode: the same screen as SavedItemActivity; records picked in it
 * open in the tab-mode screens (the lists check UBActivity.getTabMode()).
 */
public class SavedItemTabletActivity extends SavedItemActivity {
}
