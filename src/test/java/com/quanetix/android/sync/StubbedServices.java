package com.quanetix.android.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.stub.ContentServerStub;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// the stub content server, signed in as KEY-TWO, and the app's services bound as CatsView binds them
public abstract class StubbedServices {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<Message> replies = new ArrayList<Message>();
    protected ContentServerStub stub;
    protected UBActivity activity;
    protected String dataDir;

    /**
     * Replies are collected on the main looper. Message.obtain copies each one, because the looper
     * recycles the original after handleMessage returns.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });

    @Before
    public void startStub() throws Exception {
        // The loaders and databases are singletons. Without a reset here and after the test, a
        // test would see the previous one's base URL, key or data.
        resetInstances();
        stub = new ContentServerStub();
        stub.start();
        PropsLoader pl = PropsLoader.getProperties(app);
        // Saved before the activity is built, so the activity reads the stub's URL and key.
        pl.setBaseUrl(app, stub.getBaseUrl());
        pl.setCustomerKey(app, "KEY-TWO");
        pl.save(app);
        activity = Robolectric.buildActivity(UBActivity.class).create().get();
        dataDir = UBActivity.getDataDir(app);
    }

    @After
    public void stopStub() {
        stub.stop();
        resetInstances();
    }

    private static void resetInstances() {
        PropsLoader.resetInstance();
        BadgePropsLoader.resetInstance();
        CategoriesDB.resetInstance();
        ResourceDB.resetInstance();
    }

    // CatsView.sync: the profile fetched, then SyncService bound; returns its what=2 reply
    protected Message sync(String key) throws InterruptedException {
        String baseUrl = PropsLoader.getProperties(activity).getBaseUrl(activity);
        Profile profile = new Profile(activity, key);
        profile.getProfileDataFromWeb(activity, baseUrl);
        return bindUntilDone(SyncService.class, new SyncServiceConnection(client, profile, dataDir, baseUrl));
    }

    // CatsView.startUpdateService; returns its what=2 reply
    protected Message update() throws InterruptedException {
        PropsLoader pl = PropsLoader.getProperties(activity);
        return bindUntilDone(UpdateService.class, new UpdateServiceConnection(client, pl.getCustomerKey(),
                activity.getString(R.string.creator_id), dataDir, pl.getBaseUrl(activity)));
    }

    private Message bindUntilDone(Class<? extends Service> serviceClass, ServiceConnection connection) throws InterruptedException {
        // Cleared so replies holds only this binding's messages, including any what=3 progress.
        replies.clear();
        Service service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass);
        // Robolectric runs no real services. This maps the component to the binder of the service
        // built here, so bindService hands it to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), service.onBind(intent));
        app.bindService(intent, connection, 0);
        // A 30 s cap. If no what=2 arrives, the last reply is returned anyway, and an empty list
        // throws.
        long end = System.currentTimeMillis() + 30000;
        while ((replies.isEmpty() || replies.get(replies.size() - 1).what != 2) && System.currentTimeMillis() < end) {
            // idle() delivers the messages posted to the main looper. The sleep gives the
            // service's own threads time to move.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        app.unbindService(connection);
        return replies.get(replies.size() - 1);
    }
}
