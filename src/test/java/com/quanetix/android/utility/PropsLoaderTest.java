package com.quanetix.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the application context and the emulated main looper that these tests use.
 */
@RunWith(RobolectricTestRunner.class)
public class PropsLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Drops the cached instance so one test's settings cannot reach the next.
        PropsLoader.resetInstance();
    }

    @Test
    public void savedPropertiesAreReadBackAfterReset() {
        PropsLoader pl = PropsLoader.getProperties(context);
        assertFalse(pl.containsCustomerKey());
        assertEquals(PropsLoader.getDefaultBaseUrl(), pl.getBaseUrl(context));

        pl.setCustomerKey(context, "KEY-1");
        pl.setBaseUrl(context, "http://127.0.0.1:9/");
        pl.setProperty(PropsLoader.Property.lastsync, "42");
        pl.save(context);
        // Drops the cached instance so the next getProperties reads from storage, proving the
        // values were saved and not just cached.
        PropsLoader.resetInstance();

        pl = PropsLoader.getProperties(context);
        assertTrue(pl.containsCustomerKey());
        assertEquals("KEY-1", pl.getCustomerKey());
        assertEquals("http://127.0.0.1:9/", pl.getBaseUrl(context));
        assertEquals("42", pl.getProperty(PropsLoader.Property.lastsync));

        // Saving after a remove must leave the property absent (null), not empty.
        pl.remove(PropsLoader.Property.lastsync);
        pl.save(context);
        PropsLoader.resetInstance();
        assertNull(PropsLoader.getProperties(context).getProperty(PropsLoader.Property.lastsync));
    }

    @Test
    public void unsavedChangesAreLostOnReset() {
        // Without save this change is held only in the dropped instance, so it does not persist.
        PropsLoader.getProperties(context).setCustomerKey(context, "KEY-2");
        PropsLoader.resetInstance();
        assertFalse(PropsLoader.getProperties(context).containsCustomerKey());
    }
}
