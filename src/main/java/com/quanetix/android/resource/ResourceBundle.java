// SKELETON: compile-only stand-in generated from gaps.md; its owner replaces it with the real class.
package com.quanetix.android.resource;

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
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.videos.ContentVideo;

public class ResourceBundle {
    public static void clearImageCache() { throw new UnsupportedOperationException("SKELETON"); }
    public ContentImage createImage(Context p0, String p1, String p2, String p3, StringBuilder p4) { throw new UnsupportedOperationException("SKELETON"); }
    public ContentVideo createVideo(Context p0, String p1, String p2, String p3, StringBuilder p4) { throw new UnsupportedOperationException("SKELETON"); }
    public static String getImageErrorMessage(String[] p0, StringBuilder p1) { throw new UnsupportedOperationException("SKELETON"); }
    public static ResourceBundle getResourceBundle(Context p0, int p1) { throw new UnsupportedOperationException("SKELETON"); }
}
