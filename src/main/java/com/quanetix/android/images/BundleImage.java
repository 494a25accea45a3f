// SKELETON: compile-only stand-in generated from gaps.md; its owner replaces it with the real class.
package com.quanetix.android.images;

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
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity;

public class BundleImage {
    public static void deleteImagesDir(UBActivity p0) { throw new UnsupportedOperationException("SKELETON"); }
    public static boolean isProperImageUrl(String p0) { throw new UnsupportedOperationException("SKELETON"); }
    public static String[] processImageUrl(String p0) { throw new UnsupportedOperationException("SKELETON"); }
    public static String[] processVideoUrl(String p0) { throw new UnsupportedOperationException("SKELETON"); }
}
