package com.quanetix.android.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.utility.PropsLoader;

/**
 * Downloads the category databases that are new or changed (SQLiteDB.syncSQLiteDBs) for the
 * client that registers, sending it each category's progress (what=3) and, at the end, what=2.
 */
public class UpdateService extends Service {
    public static final String TAG = "ub-updateservice";

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_PROGRESS = 3;
    public static final int MSG_SET_ACTIVITY_IS_ACTIVE = 4;

    static final String CHANNEL_ID = "ub_sync";
    static final int NOTIFICATION_ID = 1;

    /**
     * Non-null while an update runs; set on the main thread and cleared on the update thread,
     * hence volatile.
     */
    private volatile UpdateStatus updateStatus = null;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // one update at a time; a client that registers during it gets no second run
                    if (updateStatus == null) {
                        updateStatus = new UpdateStatus(msg.replyTo);
                        // arg1 1 means the client's activity is active; any other value means it
                        // is not.
                        updateStatus.setActivityIsActive(msg.arg1 == 1);
                        startUpdate(msg.replyTo, msg.getData());
                    }
                    break;
                case MSG_SET_ACTIVITY_IS_ACTIVE:
                    // Ignored when no update runs; the connection sends its current flag with the
                    // next register.
                    if (updateStatus != null)
                        updateStatus.setActivityIsActive(msg.arg1 == 1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundIfAsked(this);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void startUpdate(final Messenger client, final Bundle values) {
        // Kept in a local because the field is cleared at the end of run.
        final UpdateStatus status = updateStatus;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDB sqLiteDB = new SQLiteDB(
                        values.getString(UpdateServiceConnection.BundleValues.BASE_URL.name()),
                        values.getString(UpdateServiceConnection.BundleValues.DATA_DIR.name()),
                        values.getString(UpdateServiceConnection.BundleValues.CUSTOMER_KEY.name()),
                        values.getString(UpdateServiceConnection.BundleValues.CREATOR_ID.name()),
                        getApplicationContext(), status);
                sqLiteDB.syncSQLiteDBs();
                try {
                    // The client is told of the end only after the status's threads finish or the
                    // wait is interrupted.
                    status.waitForThreadsToComplete();
                } catch (InterruptedException e) {
                    Log.e(TAG, "update interrupted: " + e);
                }
                try {
                    client.send(Message.obtain(null, MSG_UNREGISTER_CLIENT));
                } catch (RemoteException e) {
                    Log.e(TAG, "unregister: " + e);
                }
                // Cleared after the client is answered; only from then is a new register taken.
                updateStatus = null;
                stopSelf();
            }
        }).start();
    }

    /**
     * A service started with startForegroundService must call startForeground soon after; the
     * starter says so through the start_update_in_foreground property.
     */
    static void startForegroundIfAsked(Service service) {
        PropsLoader pl = PropsLoader.getProperties(service);
        // Channels and this Notification.Builder need API 26; the property is a string and only
        // "true" counts.
        if (Build.VERSION.SDK_INT >= 26 && "true".equals(pl.getProperty(PropsLoader.Property.start_update_in_foreground))) {
            NotificationManager nm = service.getSystemService(NotificationManager.class);
            // Creating an existing channel again does not change its importance.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(service, CHANNEL_ID)
                    .setContentTitle(service.getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            service.startForeground(NOTIFICATION_ID, notification);
            // Removed and saved so the request is taken once: SyncService calls this too, and
            // whichever service starts first consumes it.
            pl.remove(PropsLoader.Property.start_update_in_foreground);
            pl.save(service);
        }
    }
}
