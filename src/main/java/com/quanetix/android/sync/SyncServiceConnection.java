package com.quanetix.android.sync;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Binds a client to SyncService: once connected it registers the client's Messenger with the
 * fetched profile and where the sync writes; the service answers that Messenger when done.
 */
public class SyncServiceConnection implements ServiceConnection {
    public static final String TAG = "ub-syncconn";

    public enum BundleValues {
        PROFILE,
        CUSTOMER_KEY,
        DATA_DIR,
        BASE_URL
    }

    private final Messenger client;
    private final Profile profile;
    private final String dataDir;
    private final String baseUrl;

    public SyncServiceConnection(Messenger client, Profile profile, String dataDir, String baseUrl) {
        this.client = client;
        this.profile = profile;
        this.dataDir = dataDir;
        this.baseUrl = baseUrl;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Keys are the enum names; SyncService reads them back by the same names.
        Bundle values = new Bundle();
        values.putString(BundleValues.PROFILE.name(), profile.getProfileString());
        values.putString(BundleValues.CUSTOMER_KEY.name(), profile.getKey());
        values.putString(BundleValues.DATA_DIR.name(), dataDir);
        values.putString(BundleValues.BASE_URL.name(), baseUrl);
        Message msg = Message.obtain(null, SyncService.MSG_REGISTER_CLIENT);
        // The service answers this Messenger when the sync ends.
        msg.replyTo = client;
        msg.setData(values);
        try {
            new Messenger(binder).send(msg);
        } catch (RemoteException e) {
            // When this send fails no sync runs and the client hears nothing back.
            Log.e(TAG, "register: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
