// SKELETON: compile-only stand-in generated from gaps.md; its owner replaces it with the real class.
package com.quanetix.android.itemizedcontent;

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
import com.quanetix.android.category.GraspCategory;

public class Deck {
    public static HashMap<Integer,Integer> getAllDeckIDsFromDB(SQLiteDatabase p0) { throw new UnsupportedOperationException("SKELETON"); }
    public CharSequence getCreator() { throw new UnsupportedOperationException("SKELETON"); }
    public static SQLiteDatabase getDB(Activity p0, Object p1) { throw new UnsupportedOperationException("SKELETON"); }
    public static Deck getDeckFromDB(Activity p0, GraspCategory p1, Integer p2) { throw new UnsupportedOperationException("SKELETON"); }
    public CharSequence getDescription() { throw new UnsupportedOperationException("SKELETON"); }
    public int getID() { throw new UnsupportedOperationException("SKELETON"); }
    public CharSequence getName() { throw new UnsupportedOperationException("SKELETON"); }
    public int getNumCompartments() { throw new UnsupportedOperationException("SKELETON"); }
    public int getNumFlashCards() { throw new UnsupportedOperationException("SKELETON"); }
    public float getProgress() { throw new UnsupportedOperationException("SKELETON"); }
}
