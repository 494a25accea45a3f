package com.quanetix.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.WebActivity;
import com.quanetix.android.stub.ContentServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UBUrlTest {

    @Test
    public void webLinksOpenInTheDeviceBrowserOrTheWebView() {
        UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
        // The "web:" prefix sends the link, without the prefix, to the device browser.
        UBUrl.webLaunch("web:https://www.example.com/a", a, null);
        Intent device = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, device.getAction());
        assertEquals("https://www.example.com/a", device.getDataString());

        // The customer key replaces %id% in the next link: "ck=%id%" becomes "ck=KEY-TWO".
        PropsLoader.getProperties(a).setCustomerKey(a, "KEY-TWO");
        // A link without "web:" opens in WebActivity with the app bar titled "Skills", a back
        // arrow, and a done button showing the given text.
        UBUrl.webLaunch("https://www.example.com/b?ck=%id%", a, "Close");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.com/b?ck=KEY-TWO", web.getStringExtra(IntentExtraField.url.name()));
        assertEquals("Skills", web.getStringExtra(IntentExtraField.app_bar_title.name()));
        assertEquals("Close", web.getStringExtra(IntentExtraField.done_button_text.name()));
        assertTrue(web.getBooleanExtra(IntentExtraField.use_app_bar.name(), false)
                && web.getBooleanExtra(IntentExtraField.use_back_arrow.name(), false)
                && web.getBooleanExtra(IntentExtraField.use_done_button.name(), false));
    }

    @Test
    public void urlParamsAreReadAndALinkWithoutAQueryHasNone() {
        // Only name=value pairs are read, so the bare "x" is dropped, leaving {id=123}.
        assertEquals("{id=123}", UBUrl.getUrlParams("pmid://citation?id=123&x").toString());
        // A link without a query gives an empty map, not null.
        assertTrue(UBUrl.getUrlParams("pmid://citation").isEmpty());
    }

    @Test
    public void aPdfLinkIsDownloadedAndOpenedInTheViewer() throws Exception {
        UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
        ContentServerStub stub = new ContentServerStub();
        stub.start();
        try {
            // A path not ending in .pdf returns false and starts nothing. A .pdf path returns true
            // at once, and the download runs off the main thread.
            assertFalse(UBUrl.launchIfPDF(a, stub.getBaseUrl() + "viewdb/docs/page.html", false));
            assertTrue(UBUrl.launchIfPDF(a, stub.getBaseUrl() + "viewdb/docs/gloving.pdf", false));
            Intent viewer = null;
            // Polls for up to 10 s, running the main looper, until the viewer is started after the
            // download.
            for (long end = System.currentTimeMillis() + 10000; viewer == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                viewer = shadowOf(a).getNextStartedActivity();
            }
            assertNotNull(viewer);
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals("application/pdf", viewer.getType());
            // The file is shared through the app's content provider under images/, and the viewer
            // is granted read access.
            assertEquals("content://com.quanetix.android.provider/data/images/gloving.pdf", viewer.getDataString());
            assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // getDataDir's path ends with a separator, because it is joined here by plain
            // concatenation.
            File pdf = new File(UBActivity.getDataDir(a) + "images/gloving.pdf");
            assertTrue(new String(Files.readAllBytes(pdf.toPath()), "US-ASCII").startsWith("%PDF-1.4"));
        } finally {
            stub.stop();
        }
    }
}
