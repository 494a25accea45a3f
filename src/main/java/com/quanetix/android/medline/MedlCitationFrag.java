// SKELETON: compile-only stand-in generated from gaps.md; its owner replaces it with the real class.
package com.quanetix.android.medline;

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
import com.quanetix.android.category.MedlineCategory;

public class MedlCitationFrag {
    public static void getCitationTitleFromJSONGivenPMID(Activity p0, MedlineCategory p1, String p2, Handler p3) { throw new UnsupportedOperationException("SKELETON"); }
    public static void handleViewdbMedlineLink(Activity p0, String p1, MedlineCategory p2, Bundle p3, Handler p4) { throw new UnsupportedOperationException("SKELETON"); }
    public static enum UIMode {
        citation_view;
    }
}
