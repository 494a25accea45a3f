package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.quanetix.android.SyncActivity;
import com.quanetix.android.billing.Billing;

/**
 * The catalog of a purchase or catalog in-app action: its page in an InAppWebView. The page's
 * close (browser action, account skipped) goes to backHandler, its buy links to postBillingHandler.
 */
public class CatalogWebView {
    private static final String TAG = "ub-catalogwv";
    private InAppWebView iawv;

    /**
     * @param url the action's url (its toString is loaded)
     */
    public CatalogWebView(SyncActivity activity, Object url, final Handler postBillingHandler, Handler backHandler) {
        Log.i(TAG, "CatalogWebView, url: " + url);
        iawv = new InAppWebView(activity, url.toString(), backHandler, false, null, false, false, null);
        // it covers the sign-in it is added to, also while its page loads (the web view hidden)
        iawv.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iawv.setLinkHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String link = (String) msg.obj;
                if (postBillingHandler != null && Billing.isBuyUrl(link)) {
                    Message m = new Message();
                    m.obj = link;
                    postBillingHandler.sendMessage(m);
                }
                return false;
            }
        }));
    }

    public View getView() {
        return iawv.getView();
    }

    public boolean canGoBack() {
        return iawv.getWebView().canGoBack();
    }

    public void goBack() {
        iawv.navigateBack();
    }
}
