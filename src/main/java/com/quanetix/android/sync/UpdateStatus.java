package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Shared by the download threads of one update: limits how many run at once, counts those left
 * to complete and sends each category's progress to the bound client.
 */
public class UpdateStatus {
    public static final String TAG = "ub-updatestatus";
    public static final int MAX_THREADS = 2;

    private final Messenger client;
    private int threadsRunning = 0;
    private int threadsLeftToComplete = 0;
    /**
     * volatile because download threads read it without the lock.
     */
    private volatile boolean activityIsActive = true;

    public UpdateStatus(Messenger client) {
        this.client = client;
    }

    // false while MAX_THREADS downloads are running
    public synchronized boolean registerThread() {
        if (threadsRunning >= MAX_THREADS)
            return false;
        threadsRunning++;
        return true;
    }

    /**
     * Called once by each registered thread when it ends. It frees a slot, counts one more
     * download done and wakes waitForThreadsToComplete.
     */
    public synchronized void unregisterThread() {
        threadsRunning--;
        threadsLeftToComplete--;
        notifyAll();
    }

    /**
     * Set before the downloads start. For example, 5 categories set 5, and the waiter returns
     * after the fifth unregisterThread.
     */
    public synchronized void setThreadsLeftToComplete(int threadsLeftToComplete) {
        this.threadsLeftToComplete = threadsLeftToComplete;
    }

    /**
     * Rechecks the count after each wakeup, since any notifyAll ends the wait. Returns at once
     * when the count is 0 or below.
     */
    public synchronized void waitForThreadsToComplete() throws InterruptedException {
        while (threadsLeftToComplete > 0)
            wait();
    }

    public boolean getActivityIsActive() {
        return activityIsActive;
    }

    public void setActivityIsActive(boolean activityIsActive) {
        this.activityIsActive = activityIsActive;
    }

    // what=3, arg1 = percent, the category's code under CAT_CODE_BACK
    public void setProg(int catCode, int percent) {
        // With no bound client, progress is dropped.
        if (client == null)
            return;
        Message msg = Message.obtain(null, UpdateService.MSG_PROGRESS, percent, 0);
        Bundle bundle = new Bundle();
        bundle.putInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name(), catCode);
        msg.setData(bundle);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "setProg: " + e);
        }
    }
}
