package com.quanetix.android.medline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MedlSignInTest {
    // SyncActivity in the PubMed app, where isMedlApp holds
    public static class MedlAppSyncActivity extends SyncActivity {
        @Override
        public UBActivity.ApplicationType getApplicationType() {
            return UBActivity.ApplicationType.PRIME_STANDALONE;
        }
    }

    private static void idle() {
        // Runs work posted to the main thread, so page changes and dialogs have taken effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsFourPagesAndGetStartedShowsTheSignInPage() {
        SyncActivity a = Robolectric.buildActivity(MedlAppSyncActivity.class).setup().get();
        ViewPager vp = a.findViewById(R.id.vp);
        assertEquals(4, vp.getAdapter().getCount());
        HashSet<String> titles = new HashSet<String>();
        for (int i = 0; i < 4; i++) {
            // No smooth scroll, so the page is set at once. The pager only has children for pages
            // it has created, which is why every position is visited.
            vp.setCurrentItem(i, false);
            idle();
            for (int k = 0; k < vp.getChildCount(); k++)
                titles.add(((TextView) vp.getChildAt(k).findViewById(R.id.tv1)).getText().toString());
        }
        // A set, so four entries means four distinct titles, even though neighbouring pages are
        // seen more than once.
        assertEquals(4, titles.size());

        ViewFlipper vf = a.findViewById(R.id.vf);
        WebView wv = a.findViewById(R.id.wv);
        a.findViewById(R.id.get_started_tv).performClick();
        // Child 1 of the flipper is the sign-in page.
        assertEquals(1, vf.getDisplayedChild());
        assertEquals(View.VISIBLE, wv.getVisibility());
        // The sign-in page is the configured base URL plus "apis/medlsignin".
        assertEquals(PropsLoader.getProperties(a).getBaseUrl(a) + "apis/medlsignin", shadowOf(wv).getLastLoadedUrl());

        // the action bar's back arrow goes back to the slideshow
        a.getSupportActionBar().getCustomView().findViewById(R.id.back_button_iv).performClick();
        assertEquals(0, vf.getDisplayedChild());

        // offline: the no-connection message instead of the page
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.get_started_tv).performClick();
        assertEquals(a.getString(R.string.no_connection_prime_msg), lastDialogMessage());
        assertEquals(View.GONE, wv.getVisibility());
    }

    @Test
    public void signInRepliesShowRefusalsAndAKeyGoesHome() {
        SyncActivity a = Robolectric.buildActivity(MedlAppSyncActivity.class).setup().get();
        a.findViewById(R.id.get_started_tv).performClick();
        ViewFlipper vf = a.findViewById(R.id.vf);
        // the reply pages' part: their html handed to the DATAOUT interface
        FunctionCallInterceptor dataout = (FunctionCallInterceptor)
                shadowOf((WebView) a.findViewById(R.id.wv)).getJavascriptInterface("DATAOUT");

        // Status 0 with a message shows that message and stays on the slideshow. The JSON is still
        // found when it is wrapped in a pre element.
        dataout.processHTML("<head></head><body><pre>{\"status\":0,\"message\":\"Unknown email or password.\"}</pre></body>");
        idle();
        assertEquals("Unknown email or password.", lastDialogMessage());
        assertEquals(0, vf.getDisplayedChild());

        // no message: the fixed account-creation failure
        dataout.processHTML("<body>{\"status\":0}</body>");
        idle();
        assertEquals(a.getString(R.string.medl_create_acct_failure_message), lastDialogMessage());

        // Status 1 without a customer_key is refused, and no key is stored.
        dataout.processHTML("<body>{\"status\":1}</body>");
        idle();
        assertEquals(a.getString(R.string.medl_invalid_key_message), lastDialogMessage());
        assertNull(PropsLoader.getProperties(a).getCustomerKey());

        // the reply a real server sends on success; the key is the test's own
        dataout.processHTML("<body>{\"status\":1,\"customer_key\":\"TEST-KEY-7\"}</body>");
        idle();
        // The accepted reply finishes the screen with result code 1 and the go_home extra.
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().hasExtra(UBActivity.IntentExtraField.go_home.name()));
        // Reset so the key is read again instead of taken from the cached instance.
        PropsLoader.resetInstance();
        assertEquals("TEST-KEY-7", PropsLoader.getProperties(a).getCustomerKey());
    }
}
