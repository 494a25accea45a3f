// SKELETON: compile-only stand-in generated from gaps.md; its owner replaces it with the real class.
package com.quanetix.android.view;

import android.app.*;
import android.content.*;
import android.database.*;
import android.database.sqlite.*;
import android.net.*;
import android.os.*;
import android.util.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.io.*;
import java.util.*;


public class FavsAndHistoryView {
    public static void handleFilterSelection(com.quanetix.android.UBActivity p0, com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType p1, String p2) { throw new UnsupportedOperationException("SKELETON"); }
    public void refreshNotes() { throw new UnsupportedOperationException("SKELETON"); }
    public static enum ViewAllClickType {
        favorites, history, notes;
    }
}
