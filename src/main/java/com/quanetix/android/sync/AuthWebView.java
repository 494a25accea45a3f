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
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.UBActivity;

public class AuthWebView {
    public AuthWebView(UBActivity p0, String p1) { throw new UnsupportedOperationException("SKELETON"); }
    public boolean gotInAppActions;
    public List<InAppAction> inAppActions;
    public int inAppActionsResultCode;
    public View pbrl;
    public View rl;
    public WebView wv;
    public ArrayList<InAppAction> getInAppActions() { throw new UnsupportedOperationException("SKELETON"); }
    public int getInAppActionsResultCode() { throw new UnsupportedOperationException("SKELETON"); }
    public View getView() { throw new UnsupportedOperationException("SKELETON"); }
    public boolean goBackInWebView() { throw new UnsupportedOperationException("SKELETON"); }
}
