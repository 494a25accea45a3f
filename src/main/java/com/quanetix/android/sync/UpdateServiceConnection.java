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
 * Binds a client to UpdateService: once connected it registers the client's Messenger with what
 * the update needs, and afterwards passes on whether the client's activity is active.
 */
public class UpdateServiceConnection implements ServiceConnection {
    public static final String TAG = "ub-updateconn";

    public enum BundleValues {
        CUSTOMER_KEY,
        CREATOR_ID,
        DATA_DIR,
        BASE_URL,
        CAT_CODE_BACK
    }

    private final Messenger client;
    /**
     * Filled once; every register, including after a reconnect, sends the same values.
     */
    private final Bundle values = new Bundle();
    private Messenger service = null;
    /**
     * True until told otherwise; it goes with the register message as arg1.
     */
    private boolean activityIsActive = true;

    public UpdateServiceConnection(Messenger client, String customerKey, String creatorId, String dataDir, String baseUrl) {
        this.client = client;
        values.putString(BundleValues.CUSTOMER_KEY.name(), customerKey);
        values.putString(BundleValues.CREATOR_ID.name(), creatorId);
        values.putString(BundleValues.DATA_DIR.name(), dataDir);
        values.putString(BundleValues.BASE_URL.name(), baseUrl);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        // The current flag, so a change made before the connection is not lost.
        Message msg = Message.obtain(null, UpdateService.MSG_REGISTER_CLIENT, activityIsActive ? 1 : 0, 0);
        msg.replyTo = client;
        msg.setData(values);
        send(msg);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Null stops setActivityIsActive sending to a gone service; the flag is still kept for the
        // next connect.
        service = null;
    }

    public void setActivityIsActive(boolean activityIsActive) {
        this.activityIsActive = activityIsActive;
        // Before the service connects, only the field changes.
        if (service != null)
            send(Message.obtain(null, UpdateService.MSG_SET_ACTIVITY_IS_ACTIVE, activityIsActive ? 1 : 0, 0));
    }

    private void send(Message msg) {
        try {
            service.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "send: " + e);
        }
    }
}
