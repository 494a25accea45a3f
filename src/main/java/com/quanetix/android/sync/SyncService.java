package com.quanetix.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.quanetix.android.BuildConfig;
import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Syncs the account for the client that registers: sends the stored keep records, writes the
 * profile's categories into the categories database (CatsSyncDB), downloads the account's
 * resource database and the group settings (with the group's alerts), then sends the client
 * what=2 with a SyncResult ordinal in arg1 and what it found of the alerts in arg2 (ALERTS_*
 * bits). The categories it marks as downloading are then UpdateService's to download.
 */
public class SyncService extends Service {
    public static final String TAG = "ub-syncservice";

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int ALERTS_CHANGED = 1, ALERTS_FAILED = 2;

    public enum SyncResult {
        success,
        profile_failure,
        load_failure,
        resources_failure
    }

    /**
     * Set on the main thread and cleared on the sync thread, hence volatile.
     */
    private volatile boolean syncing = false;
    private int alerts;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // one sync at a time; a client that registers during it gets no second run
                    if (!syncing) {
                        syncing = true;
                        startSync(msg.replyTo, msg.getData());
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UpdateService.startForegroundIfAsked(this);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void startSync(final Messenger client, final Bundle values) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncResult result = sync(
                        values.getString(SyncServiceConnection.BundleValues.PROFILE.name()),
                        values.getString(SyncServiceConnection.BundleValues.CUSTOMER_KEY.name()),
                        values.getString(SyncServiceConnection.BundleValues.DATA_DIR.name()),
                        values.getString(SyncServiceConnection.BundleValues.BASE_URL.name()));
                Log.i(TAG, "sync done: " + result);
                try {
                    // arg1 is the SyncResult ordinal, so the enum's order must stay as clients
                    // read it; arg2 the ALERTS_* bits.
                    client.send(Message.obtain(null, MSG_UNREGISTER_CLIENT, result.ordinal(), alerts));
                } catch (RemoteException e) {
                    Log.e(TAG, "unregister: " + e);
                }
                // Cleared only after the client is answered; a client that registers before this
                // gets no reply.
                syncing = false;
                stopSelf();
            }
        }).start();
    }

    private SyncResult sync(String profileString, String key, String dataDir, String baseUrl) {
        // Stays ALERTS_FAILED on every early return and when the group settings don't download.
        alerts = ALERTS_FAILED;
        // Sent before the profile check, so the keep records go even when the sync fails.
        new KeepDB().send(this, baseUrl, UBActivity.getDeviceID(this), key);

        if (!Profile.isOK(profileString))
            return SyncResult.profile_failure;

        CatsSyncDB catsSyncDB = new CatsSyncDB(this, dataDir, PropsLoader.getCreatorId(this), getPackageName());
        if (!catsSyncDB.getIsOK())
            return SyncResult.load_failure;
        Profile.addCategories(profileString, catsSyncDB);
        catsSyncDB.updateCheck();
        SyncStatus status = new SyncStatus();
        if (!catsSyncDB.load(status, BuildConfig.VERSION_NAME, key))
            return SyncResult.load_failure;
        Log.i(TAG, "categories to download: " + status.getUpdatedCats());
        // the account's notes: the full notes sync, off this thread
        new NotesDB(this).syncOrCreateAndSync(this, null);

        // Read before the download for a byte-for-byte comparison; with no earlier file this is
        // null, which no download equals, so a first download reports ALERTS_CHANGED.
        byte[] before = read(dataDir + UBGroupSettingsDB.DB_NAME);
        if (download(baseUrl + "syncdb/groupsettings?key=" + key, dataDir, UBGroupSettingsDB.DB_NAME))
            alerts = Arrays.equals(before, read(dataDir + UBGroupSettingsDB.DB_NAME)) ? 0 : ALERTS_CHANGED;
        // A failed resources download fails the sync even though categories and group settings
        // were already taken in.
        return download(baseUrl + "syncdb/resources?key=" + key, dataDir, ResourceDB.DB_NAME)
                ? SyncResult.success : SyncResult.resources_failure;
    }

    // the file's bytes; none without the file
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    // into the loading dir first, so a failed download leaves the database in place as it was
    private boolean download(String url, String dataDir, String name) {
        File loading = new File(UBActivity.getLoadingDir(dataDir) + name);
        // The loading dir may not exist yet.
        loading.getParentFile().mkdirs();
        boolean good = false;
        try (FileOutputStream fos = new FileOutputStream(loading)) {
            good = PalmHelper.readBinaryUrlToFile(fos, url, null, 0, false);
        } catch (IOException e) {
            Log.e(TAG, "download " + name + ": " + e);
        }
        if (good) {
            File dest = new File(dataDir + name);
            // The old file is deleted first because renameTo need not replace an existing file.
            dest.delete();
            good = loading.renameTo(dest);
        }
        if (!good)
            loading.delete();
        return good;
    }
}
