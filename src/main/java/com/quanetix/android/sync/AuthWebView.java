package com.quanetix.android.sync;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;

import java.util.ArrayList;

/**
 * Base of the sign-in web views: the web view layout (web_with_nav_rl) with its back button and
 * progress wheel, and the in-app actions a subclass fetches for its page.
 */
public class AuthWebView {
    protected View rl;
    protected WebView wv;
    protected View pbrl;

    /**
     * Until a subclass fetches its actions these stay false, empty and 0.
     */
    protected boolean gotInAppActions = false;
    protected ArrayList<InAppAction> inAppActions = new ArrayList<InAppAction>();
    protected int inAppActionsResultCode = 0;

    public AuthWebView(UBActivity activity, String webUrl) {
        Log.i("Ub_SignInWV", "AuthWebView, url: " + webUrl);
        // Inflated without a parent; whoever calls getView adds it to a layout.
        rl = activity.getLayoutInflater().inflate(R.layout.web_with_nav_rl, null);
        pbrl = rl.findViewById(R.id.progress_wheel_rl);
        wv = (WebView) rl.findViewById(R.id.wv);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);

        rl.findViewById(R.id.back_button_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackInWebView();
                // The back button hides once there is nothing left to go back to; this class never
                // shows it again.
                if (!wv.canGoBack())
                    v.setVisibility(View.GONE);
            }
        });
    }

    public View getView() {
        return rl;
    }

    public ArrayList<InAppAction> getInAppActions() {
        return inAppActions;
    }

    public int getInAppActionsResultCode() {
        return inAppActionsResultCode;
    }

    /**
     * Goes back one page in the web view; false when it can go back no further.
     */
    public boolean goBackInWebView() {
        // Also callable from outside, e.g. for a hardware back key; false lets the caller handle
        // back itself.
        if (wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return false;
    }
}
