// SKELETON: compile-only stand-in generated from gaps.md; its owner replaces it with the real class.
package com.quanetix.android.record;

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

public class Record implements android.os.Parcelable {
    public static Record createRecord(UBActivity p0, String p1, Object p2, Object p3) { throw new UnsupportedOperationException("SKELETON"); }
    public static Record createRecord(UBActivity p0, Object p1, Object p2, Object p3, long p4) { throw new UnsupportedOperationException("SKELETON"); }
    public static UBActivity getRecordType(Context p0, int p1, int p2) { throw new UnsupportedOperationException("SKELETON"); }
    public int getType(Activity p0) { throw new UnsupportedOperationException("SKELETON"); }
    public int describeContents() { throw new UnsupportedOperationException("SKELETON"); }
    public void writeToParcel(android.os.Parcel p, int f) { throw new UnsupportedOperationException("SKELETON"); }
}
