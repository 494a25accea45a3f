package com.quanetix.android.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * In-app actions and purchases. The actions come from the content server
 * (syncdb/inappactions?key=); the store side is a stand-in: it is ready at once and answers
 * every product unpaid, so every purchase action the server offers stays offered and there are
 * no purchases to restore. Only a test's own setPaid call marks a product paid, which drops its
 * purchase action and counts as a purchase to restore.
 */
public class Billing {
    public static final String TAG = "ub-billing";
    public static final String ACTION_LIST = "ACTION_LIST";
    // arg1 of the actions message: 0 actions read, 1 the server offers none
    public static final int ACTIONS_OK = 0;
    public static final int NO_ACTIONS = 1;
    // a link that buys in-app: buy:// then the product id, if any
    public static final String BUY_URL_PREFIX = "buy://";

    private static Billing instance = null;

    // the stand-in store's paid products
    private final Set<String> paidProductIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * A repeated init keeps the existing instance and its paid set. The setup-done message (what
     * 0) is queued at once on every call.
     */
    public static synchronized void init(UBActivity activity, boolean restorePurchases, Handler setupDoneHandler) {
        if (instance == null)
            instance = new Billing();
        if (setupDoneHandler != null)
            setupDoneHandler.sendEmptyMessage(0);
    }

    /**
     * null before init and after resetInstance.
     */
    public static synchronized Billing getInstance() {
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    // the store stand-in: marks a product paid (tests only)
    public void setPaid(String productId) {
        paidProductIds.add(productId);
    }

    // purchases on this device that a sign-in can restore
    public boolean hasPurchases() {
        return !paidProductIds.isEmpty();
    }

    // the store's answer to buying a product: paid only where a test's setPaid made it so
    public boolean isPaid(String productId) {
        return paidProductIds.contains(productId);
    }

    public static boolean isBuyUrl(String url) {
        return url != null && url.startsWith(BUY_URL_PREFIX);
    }

    // the product id of a buy link, "" when it names none
    public static String getProductIdFromCatalogButton(String url) {
        if (!isBuyUrl(url))
            return "";
        String id = url.substring(BUY_URL_PREFIX.length());
        int end = id.indexOf('?');
        return end < 0 ? id : id.substring(0, end);
    }

    /**
     * Reads the account's actions on a worker thread and sends them to the handler: the bundle
     * always holds ACTION_LIST (empty when there are none), arg1 is ACTIONS_OK or NO_ACTIONS.
     */
    public void getInAppActions(UBActivity activity, final Handler handler) {
        PropsLoader pl = PropsLoader.getProperties(activity);
        // before sign-in there is no key: the actions offered to everyone
        final String url = pl.getBaseUrl(activity) + "syncdb/inappactions?key=" + (pl.containsCustomerKey() ? pl.getCustomerKey() : "");
        // The network read runs off the calling thread. The result goes back through the handler's
        // looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<InAppAction> actions = parseActions(PalmHelper.readUrl(null, url));
                Log.i(TAG, "in-app actions: " + actions);
                Message msg = Message.obtain();
                msg.arg1 = actions.isEmpty() ? NO_ACTIONS : ACTIONS_OK;
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(ACTION_LIST, actions);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }

    // "OK" then type|productId|title|displayText|url lines; unpaid purchases and all catalog actions
    private ArrayList<InAppAction> parseActions(String reply) {
        ArrayList<InAppAction> actions = new ArrayList<InAppAction>();
        // A reply that does not start with "OK\n", including null, yields no actions, so arg1
        // becomes NO_ACTIONS.
        if (reply == null || !reply.startsWith("OK\n"))
            return actions;
        // StringTokenizer skips empty lines. The first token is the "OK".
        StringTokenizer lines = new StringTokenizer(reply, "\n");
        lines.nextToken();
        while (lines.hasMoreTokens()) {
            // Limit -1 keeps trailing empty fields, so "purchase|p1|T|D|" still has five fields,
            // with an empty url.
            String[] f = lines.nextToken().split("\\|", -1);
            try {
                // An unknown type name or fewer than five fields drops only that line. Fields
                // after the fifth are ignored.
                InAppAction action = new InAppAction(InAppAction.InAppActionType.valueOf(f[0]), f[1], f[2], f[3], f[4]);
                // Catalog actions are always kept. A purchase is kept only while its product id is
                // not in the paid set, which this worker thread reads while setPaid may add to it.
                if (action.getType() == InAppAction.InAppActionType.catalog || !paidProductIds.contains(action.getProductId()))
                    actions.add(action);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "parseActions: " + e);
            }
        }
        return actions;
    }
}
