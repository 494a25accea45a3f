package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.PageLinks;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.InAppWebView;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class CentralsSignInTest {
    /**
     * set by every test through start(..), and stopped after each test
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * runs only what is queued now; the looper clock does not move
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the sign-in without a key, once its page is loaded (after the in-app actions came)
    private SyncActivity start() throws Exception {
        return start(new AppHost(null));
    }

    /**
     * the host is kept before launch so the stop after the test reaches its stub even if the
     * launch throws
     */
    private SyncActivity start(AppHost appHost) throws Exception {
        host = appHost;
        // without a key the main activity starts the sign-in; its intent is what gets built here
        Activity main = host.launch().get();
        SyncActivity a = Robolectric.buildActivity(SyncActivity.class, next(main)).setup().get();
        // at most 200 rounds of 20 ms, about four seconds of wall time; a page not loaded by then
        // is left to the test's asserts
        for (int i = 0; i < 200 && shadowOf(webView(a, 0)).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return a;
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * the sign-in's container: child 0 is the onboarding page, a catalog opened from it is added
     * as child 1
     */
    private static ViewGroup signIn(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(Activity a, int child) {
        return signIn(a).getChildAt(child).findViewById(R.id.wv);
    }

    // the onboarding page's JS interface
    private static OnBoardingWebView page(SyncActivity a) {
        // the name the page's script reaches the app under
        return (OnBoardingWebView) shadowOf(webView(a, 0)).getJavascriptInterface("appInterface");
    }

    /**
     * the latest alert's text; it throws if no alert was shown
     */
    private static String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * the sync is opened bare, with no extras, and the sign-in finishes behind it
     */
    private static Intent assertOpensSync(SyncActivity a) {
        Intent next = next(a);
        assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getExtras());
        assertTrue(a.isFinishing());
        return next;
    }

    /**
     * the client is called as the WebView would call it on a tap, then what it posted runs
     */
    private static void click(WebView wv, final String url) {
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, PageLinks.tap(url));
        idle();
    }

    @Test
    public void aSignInReplyWithAKeySavesItAndTheSyncReturnsToTheList() throws Exception {
        SyncActivity a = start();
        // the first page is the onboarding page on the stub, with the app id and partner id
        assertEquals(host.stub.getBaseUrl() + "ubapp/apponboard?bid=com.quanetix.android&pid="
                + UBActivity.getPartnerId(a) + "&dk=46", shadowOf(webView(a, 0)).getLastLoadedUrl());
        page(a).accountSignin("{\"status\":1,\"customer_key\":\"KEY-TWO\"}");
        idle();
        // the settings are read again from storage, so the checks see what was saved and not a
        // cached instance
        PropsLoader.resetInstance();
        PropsLoader pl = PropsLoader.getProperties(a);
        // the flag is stored as its ordinal, in text
        assertEquals("" + OnBoardingWebView.SignInFlag.sign_in.ordinal(), pl.getProperty(PropsLoader.Property.sign_in_flag));
        assertEquals("KEY-TWO", pl.getCustomerKey());
        Intent sync = assertOpensSync(a);

        // the sync of the stored key, then back to the list
        SyncActivity s = Robolectric.buildActivity(SyncActivity.class, sync).setup().get();
        Intent main = null;
        // at most 500 rounds of 20 ms, ten seconds of wall time, for the sync to hand back to the
        // list
        for (int i = 0; i < 500 && main == null; i++) {
            Thread.sleep(20);
            idle();
            main = next(s);
        }
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(s.isFinishing());
        // the stub's account for this key holds three categories
        assertEquals(3, CategoriesDB.getCategoriesDB(s).getNumCats());
    }

    @Test
    public void refusedOrKeylessRepliesShowTheirMessages() throws Exception {
        SyncActivity a = start();
        // the stub's refusal, as its page hands it on
        String refusal = PalmHelper.readUrl(null, host.stub.getBaseUrl() + "apis/account-signin-api");
        page(a).accountSignin(refusal);
        idle();
        assertEquals(new JSONObject(refusal).getString("message"), lastDialogMessage());
        // a failed account creation shows the generic sign-in failure
        page(a).accountCreated("{\"status\":0}");
        idle();
        assertEquals(a.getString(R.string.medl_sign_in_failure_message), lastDialogMessage());
        // a success with no customer_key is refused: nothing is stored and nothing is started
        page(a).accountSignin("{\"status\":1}");
        idle();
        assertEquals(a.getString(R.string.medl_invalid_key_message), lastDialogMessage());
        assertNull(PropsLoader.getProperties(a).getCustomerKey());
        assertNull(next(a));
    }

    @Test
    public void accountPrevOffersRestoreWithPurchasesAndPreviewsWithout() throws Exception {
        AppHost paid = new AppHost(null);
        // the purchase is made before the start, so the sign-in finds it when the previous account
        // is offered
        Billing.init(null, false, null);
        Billing.getInstance().setPaid("drugs.full");
        SyncActivity a = start(paid);
        page(a).accountPrev("{\"status\":1,\"customer_key\":\"TEST-KEY-2\"}");
        idle();
        assertEquals(a.getString(R.string.preview_but_purchased_option), lastDialogMessage());
        // the positive button chooses the restore
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // the restore finds no key on this device
        assertEquals("No customer key found", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
        // the second start replaces the host, and the stop after the test reaches only the last
        // one
        host.stop();

        // with no billing instance there is no purchase, so the same reply previews
        Billing.resetInstance();
        a = start();
        page(a).accountPrev("{\"status\":1,\"customer_key\":\"TEST-KEY-2\"}");
        idle();
        // read again from storage, as above
        PropsLoader.resetInstance();
        assertEquals(OnBoardingWebView.SignInFlag.previewing, PropsLoader.getProperties(a).getSignInFlag());
        assertEquals("TEST-KEY-2", PropsLoader.getProperties(a).getCustomerKey());
        assertOpensSync(a);
    }

    @Test
    public void accountCompleteOpensTheSync() throws Exception {
        SyncActivity a = start();
        // the reply's content is not needed for the sync to open
        page(a).accountComplete("");
        idle();
        assertOpensSync(a);
    }

    @Test
    public void theMenusAboutOpensTheAboutView() throws Exception {
        SyncActivity a = start();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // the item is found by its shown title
        assertTrue(a.onOptionsItemSelected(menu.findMenuItem(a.getString(R.string.nav_about))));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.about_top_logo));
    }

    @Test
    public void theOnboardingsCatalogLinkAddsTheCatalogAndBackRemovesIt() throws Exception {
        SyncActivity a = start();
        click(webView(a, 0), host.stub.getBaseUrl() + "ubapp/inappcatalog");
        // the catalog is added over the onboarding page, not in its place
        assertEquals(2, signIn(a).getChildCount());
        // the catalog offered before sign-in
        assertEquals(host.stub.getBaseUrl() + "ubapp/inappcatalog?key=&product=all", shadowOf(webView(a, 1)).getLastLoadedUrl());
        // a page opened in the catalog: back returns to the catalog's first page, the next back removes it
        shadowOf(webView(a, 1)).pushEntryToHistory("catalog");
        shadowOf(webView(a, 1)).pushEntryToHistory("product");
        a.onBackPressed();
        assertEquals(2, signIn(a).getChildCount());
        a.onBackPressed();
        assertEquals(1, signIn(a).getChildCount());
        // only the added catalog goes; the sign-in stays open
        assertFalse(a.isFinishing());
    }

    @Test
    public void aPurchaseSlotOpensItsCatalogAndThePagesCloseFinishes() throws Exception {
        host = new AppHost("KEY-TWO");
        MainActivity main = (MainActivity) host.launch().get();
        // the list must be synced before its purchase slot exists
        host.settle();
        main.findViewById(R.id.purchase_rl).performClick();
        idle();
        Intent intent = next(main);
        SyncActivity a = Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
        // a catalog opened by its slot stands alone, with no onboarding page under it
        assertEquals(1, signIn(a).getChildCount());
        assertEquals(host.stub.getBaseUrl() + "ubapp/inappcatalog?key=KEY-TWO&product=drugs.full",
                shadowOf(webView(a, 0)).getLastLoadedUrl());
        // a buy link: the store stand-in answers unpaid, so nothing syncs; once the test marks it paid, the sync opens
        WebView wv = webView(a, 0);
        click(wv, "buy://drugs.full");
        idle();
        // an unpaid answer leaves a toast and starts nothing
        assertEquals(a.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        Billing.getInstance().setPaid("drugs.full");
        click(wv, "buy://drugs.full");
        idle();
        assertEquals(SyncActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ((InAppWebView) shadowOf(webView(a, 0)).getJavascriptInterface("appInterface")).browserAction();
        idle();
        assertTrue(a.isFinishing());
    }
}
