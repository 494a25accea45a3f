package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Syncs the favourites with the content server (a post to syncdb/favorites with the customer key):
 * sends the favourites not synced yet (all of them when full) and the removed ones, one a line, and
 * takes back the list the server keeps for the key ("OK" and its lines). Without a customer key or
 * an answer the favourites stay as they are. The handler, if any, hears when it is over: what 1
 * after a sync, 0 without one.
 */
public class SyncFavorites {
    private static final String TAG = "ub-syncfavs";
    private static SyncFavorites instance = null;
    private final Context context;

    private SyncFavorites(Context context) {
        // The application context, so the shared instance holds on to no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SyncFavorites getSyncFavorites(Context context) {
        if (instance == null)
            instance = new SyncFavorites(context);
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void sync(final boolean full, final Handler handler) {
        final PropsLoader props = PropsLoader.getProperties(context);
        // Checked on the caller's thread; without a key the handler gets 0 at once.
        if (!props.containsCustomerKey()) {
            if (handler != null)
                handler.sendEmptyMessage(0);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // The message is sent from this worker thread; the Handler delivers it on its own
                // looper.
                boolean synced = syncNow(full, props.getCustomerKey(), props.getBaseUrl(context));
                if (handler != null)
                    handler.sendEmptyMessage(synced ? 1 : 0);
            }
        }).start();
    }

    // one sync at a time
    private synchronized boolean syncNow(boolean full, String customerKey, String baseUrl) {
        FavoritesDB db = FavoritesDB.getInstance(context);
        List<String> removed = db.getRemovedLines();
        List<String> favs = db.getSyncLines(full);
        Map<String, String> args = new HashMap<String, String>();
        args.put("key", customerKey);
        args.put("favs", TextUtils.join("\n", favs));
        args.put("removed", TextUtils.join("\n", removed));
        String reply;
        try {
            reply = HttpConnectivity.httpPost(baseUrl + "syncdb/favorites", args);
        } catch (UnknownHostException e) {
            // An unresolvable host becomes the reply text, so it fails the "OK" test below and is
            // logged.
            reply = e.toString();
        }
        if (!reply.startsWith("OK")) {
            Log.i(TAG, "favorites not synced: " + reply);
            return false;
        }
        List<String> lines = new ArrayList<String>(Arrays.asList(reply.split("\n")));
        // Drops the "OK" status line; a bare "OK" reply leaves an empty list.
        lines.remove(0);
        // Given the same removed and favs lists that were posted.
        db.applySync(lines, removed, favs);
        return true;
    }
}
