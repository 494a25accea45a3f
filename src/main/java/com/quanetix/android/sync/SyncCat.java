// SKELETON: compile-only stand-in generated from gaps.md; its owner replaces it with the real class.
package com.quanetix.android.sync;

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


public class SyncCat {
    public SyncCat(String p0, String p1, String p2, String p3) { throw new UnsupportedOperationException("SKELETON"); }
    public SyncCat(String p0, int p1, int p2, int p3, String p4, String p5, String p6) { throw new UnsupportedOperationException("SKELETON"); }
    public void addJournal(JournalDB p0) { throw new UnsupportedOperationException("SKELETON"); }
    public boolean databaseFileIsOK() { throw new UnsupportedOperationException("SKELETON"); }
    public static void deleteDBFile(String p0, String p1, String p2) { throw new UnsupportedOperationException("SKELETON"); }
    public int getCatCode() { throw new UnsupportedOperationException("SKELETON"); }
    public String getIdentifier() { throw new UnsupportedOperationException("SKELETON"); }
    public int getMetaID() { throw new UnsupportedOperationException("SKELETON"); }
    public String getName() { throw new UnsupportedOperationException("SKELETON"); }
    public int getVersion() { throw new UnsupportedOperationException("SKELETON"); }
    public void removeAll() { throw new UnsupportedOperationException("SKELETON"); }
    public boolean update(String p0, SyncStatus p1, String p2, String p3) { throw new UnsupportedOperationException("SKELETON"); }
    public boolean updateCheck(int p0) { throw new UnsupportedOperationException("SKELETON"); }
}
