// SKELETON: compile-only stand-in generated from gaps.md; its owner replaces it with the real class.
package com.quanetix.android.savables;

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


public class FavoritesOnlyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public int getUnfilteredItemCount() { throw new UnsupportedOperationException("SKELETON"); }
    public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup g, int t) { throw new UnsupportedOperationException("SKELETON"); }
    public void onBindViewHolder(RecyclerView.ViewHolder h, int p) { throw new UnsupportedOperationException("SKELETON"); }
    public int getItemCount() { throw new UnsupportedOperationException("SKELETON"); }
}
