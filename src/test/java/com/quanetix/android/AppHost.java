package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quanetix.android.stub.ContentServerStub;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UpdateService;
import com.quanetix.android.utility.PropsLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

// the host's part of a start: the stub content server as base url, the app's services bound as
// the system would, MainActivity launched from the manifest's launcher intent, its looper run
public class AppHost {
    /**
     * the one application all of this host's settings, binds and launches go through
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final ContentServerStub stub = new ContentServerStub();

    /**
     * the stub runs before its base url is read, and the url and key are saved before any service
     * or activity reads them; a null key sets none
     */
    public AppHost(String key) throws Exception {
        stub.start();
        PropsLoader pl = PropsLoader.getProperties(app);
        pl.setBaseUrl(app, stub.getBaseUrl());
        if (key != null)
            pl.setCustomerKey(app, key);
        pl.save(app);
        // each service is bound here before launch, so the app's binds find it from the first
        // start
        bind(SyncService.class);
        bind(UpdateService.class);
    }

    /**
     * creates the service and registers its binder for intents naming it, so the app's bindService
     * is answered as the system would
     */
    private void bind(Class<? extends Service> serviceClass) {
        Service service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public ActivityController<Activity> launch() throws Exception {
        // the launcher activity named in the manifest; with none the intent is null and the next
        // line throws
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(cls, launcher).setup();
    }

    // runs the main looper until the splash is over, the sync and the downloads are done
    public void settle() throws InterruptedException {
        // four seconds of looper time for the splash before the polling starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // at most a minute of wall time; on timeout it returns quietly and the caller's asserts
        // report what is missing
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            PropsLoader pl = PropsLoader.getProperties(app);
            // a cats_updating that is not yet set counts as still updating, so a start that has
            // not begun its downloads keeps waiting
            if ("false".equals(pl.getProperty(PropsLoader.Property.cats_updating)) && pl.getProperty(PropsLoader.Property.syncing) == null) {
                // background threads may post their last results just as the flags change, so they
                // get a moment and one more idle
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
    }

    public void stop() {
        stub.stop();
    }
}
