package com.quanetix.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.PageLinks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppInfoViewTest {

    @Test
    public void showsThePageItsLinksAndTheNoDataTextOnALoadError() {
        UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
        WebView wv = new WebView(a);
        TextView noData = new TextView(a);
        RelativeLayout progress = new RelativeLayout(a);
        // Nothing is served at this address; the test drives the page by calling the client's
        // callbacks itself.
        String url = "http://127.0.0.1:1/appinfo?ck=KEY-TWO&ln=en";
        new AppInfoView(a, wv, noData, progress, url);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        assertEquals(View.GONE, noData.getVisibility());
        WebViewClient client = shadowOf(wv).getWebViewClient();

        // an app link to a category that is not installed: a toast, nothing opened
        assertTrue(client.shouldOverrideUrlLoading(wv, PageLinks.tap("app:4242:1")));
        assertEquals("The content channel for this topic could not be found.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Only after the page finishes, and the queued work has run, is the progress view hidden.
        client.onPageFinished(wv, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        // A load error swaps the web view for the no-data text.
        client.onReceivedError(wv, WebViewClient.ERROR_CONNECT, "connection refused", url);
        assertEquals(View.GONE, wv.getVisibility());
        assertEquals(View.VISIBLE, noData.getVisibility());
    }
}
