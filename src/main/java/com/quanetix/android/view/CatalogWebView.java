package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.billing.Billing;

/**
 * The catalog of a purchase or catalog in-app action: its page in an InAppWebView. The page's
 * close (browser action, account skipped) goes to backHandler, its buy links, once paid, to
 * postBillingHandler.
 */
public class CatalogWebView {
    private static final String TAG = "ub-catalogwv";
    private InAppWebView iawv;

    /**
     * @param url the action's url (its toString is loaded)
     */
    public CatalogWebView(final SyncActivity activity, Object url, final Handler postBillingHandler, Handler backHandler) {
        Log.i(TAG, "CatalogWebView, url: " + url);
        // A null url throws NullPointerException here.
        iawv = new InAppWebView(activity, url.toString(), backHandler, false, null, false, false, null);
        // it covers the sign-in it is added to, also while its page loads (the web view hidden)
        iawv.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iawv.setLinkHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String link = (String) msg.obj;
                // a buy link goes on to the post-billing step once the store says the product is paid
                if (postBillingHandler != null && Billing.isBuyUrl(link)) {
                    // With no Billing instance, the product counts as not paid and the toast
                    // shows.
                    if (Billing.getInstance() != null && Billing.getInstance().isPaid(Billing.getProductIdFromCatalogButton(link))) {
                        Message m = new Message();
                        m.obj = link;
                        postBillingHandler.sendMessage(m);
                    } else {
                        Toast.makeText(activity, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        }));
    }

    public View getView() {
        return iawv.getView();
    }

    public boolean canGoBack() {
        // True when the web view has an earlier page in its own history.
        return iawv.getWebView().canGoBack();
    }

    public void goBack() {
        iawv.navigateBack();
    }
}
