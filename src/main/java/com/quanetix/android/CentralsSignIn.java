/*
 * Hosts the in-app sign-in flow as a layout that swaps web views in and out: the constructor shows
 * either an OnBoardingWebView or, when given an InAppAction, a CatalogWebView. The onboarding view
 * reports back through two Handlers. overrideUrlHandler receives the server's JSON in msg.obj, a
 * handler flag in arg1 and a SignInFlag ordinal in arg2; depending on these it stores the customer
 * key, saves properties, and then opens the sync activity, opens the catalog, or reloads
 * onboarding on another page. restoreHandler is also wired to the restore dialog in openCatalog.
 * The fields awv, cwv and cwvViewIndex track which web views are showing, and goBack unwinds them.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.AuthWebView;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.CatalogWebView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CentralsSignIn extends RelativeLayout
{
    private static final String TAG = "Ub_CentralsSignIn";
    /**
     * Stays null when the Context-only constructor is used; of the code here, only restoreHandler
     * checks it before use.
     */
    private SyncActivity activity = null;

    private int numButtons = 0;

    /**
     * These values travel in msg.arg1. Only HANDLER_FLAG_CREATE_ACCT changes behaviour, by
     * choosing the account-creation failure text.
     */
    public static final int HANDLER_FLAG_USE_JSON_MESSAGE = 0;
    public static final int HANDLER_FLAG_CREATE_ACCT = 1;
    public static final int HANDLER_FLAG_SIGN_IN = 2;

    /**
     * Set by addOnboardingWebView and nulled by dismissAuthWebView. The open_catalog and
     * load_play_store_with_key paths read it, so it must still be set when those messages arrive.
     */
    private AuthWebView awv = null;
    private CatalogWebView cwv = null;
    /**
     * Child index the catalog view was added at, or -1 before any catalog opens. goBack treats 0
     * as "catalog is the only view" and finishes the activity.
     */
    private int cwvViewIndex = -1;
    private String baseUrl;
    private String bundle_id;
    private boolean hasPurchases = false;

    private Handler postBillingHandler;

    /**
     * Handle signIn button "clicked" message handler, including JSON message from OnBoardingWebView.
     */
    private Handler overrideUrlHandler = new Handler(
        new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // Unpacks the message: the JSON body from the server, which caller asked (arg1),
                // and the sign-in flag decoded from its ordinal (arg2).
                String json = (String)msg.obj;
                int handlerFlag = msg.arg1;
                OnBoardingWebView.SignInFlag signInFlag = getSignInFlagFromOrdinal(msg.arg2);

                Logr.i("ub-bil", "CentralsSignIn overrideUrlHandler, sif: " +
                        signInFlag.toString() + ", json: " +
                        ((json != null && json.length() > 0) ? json : "empty or null json"));

                // Medl apps short-circuit. A JSON body with a non-empty customer_key stores the
                // key and finishes the activity with result 1 and a go_home extra, so none of the
                // flag handling below runs. Bad or empty JSON only shows a toast and falls
                // through.
                if (UBActivity.isMedlApp(activity))
                {
                    if (json != null && json.length() > 0)
                    {
                        try
                        {
                            JSONObject jObj = new JSONObject(json);
                            String key = jObj.optString("customer_key");
                            if (key != null && !key.isEmpty())
                            {
                                SyncActivity.loadCustomerKeyIfNeeded(activity, key);
                                Intent intent = new Intent();
                                intent.putExtra(UBActivity.IntentExtraField.go_home.name(),
                                        UBActivity.IntentExtraField.go_home.name());
                                activity.setResult(1, intent);
                                activity.finish();
                                return false;
                            }
                        } catch (JSONException e)
                        {
                            Toast.makeText(activity, "Data from server is not proper json.",
                                    Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    } else
                    {
                        Toast.makeText(activity, "No data from server.",
                                Toast.LENGTH_LONG).show();
                    }
                }

                // complete passes a null key, so it relies on a key that was already stored.
                if (signInFlag == OnBoardingWebView.SignInFlag.complete)
                {
                    SyncActivity.loadCustomerKeyIfNeeded(activity, null);
                    activity.dismissInitialDialogIfShowing();
                    dismissAuthWebView();
                    UBActivity.openSyncActivity(activity);
                }
                else if (signInFlag == OnBoardingWebView.SignInFlag.open_catalog)
                {
                    openCatalog(awv.getInAppActionsResultCode(), awv.getInAppActions());
                }
                else if (json != null && json.length() > 0) {
                    try {
                        JSONObject jObj = new JSONObject(json);
                        int status = jObj.optInt("status");
                        // optInt returns 0 when "status" is missing, so a reply without a status
                        // is treated as a failure.
                        if (status != 1) {
                            if (handlerFlag == HANDLER_FLAG_CREATE_ACCT)
                            {
                                UBActivity.showMessageDialog(activity, activity.getString(
                                    R.string.medl_create_acct_failure_message), null, null);
                            }
                            else
                            {
                                // For sign-in failures, the server's own message is preferred, and
                                // the generic text is used only when it is absent or empty.
                                String message = jObj.optString("message");
                                if (message != null && message.length() > 0)
                                {
                                    UBActivity.showMessageDialog(activity, message, null, null);
                                }
                                else
                                {
                                    UBActivity.showMessageDialog(activity, activity.getString(
                                        R.string.medl_sign_in_failure_message), null, null);
                                }
                            }
                        }
                        else
                        {
                            // Success
                            String key = jObj.optString("customer_key");
                            if (key == null || key.length() == 0)
                            {
                                // Status reports success but no customer key was sent
                                UBActivity.showMessageDialog(activity, activity.getString(
                                    R.string.medl_invalid_key_message), null, null);
                            }
                            else
                            {
                                SyncActivity.loadCustomerKeyIfNeeded(activity, key);
                                PropsLoader pl = PropsLoader.getProperties(activity);
                                // The flag is stored as its ordinal string;
                                // getSignInFlagFromOrdinal turns it back into a SignInFlag.
                                pl.setProperty(PropsLoader.Property.sign_in_flag, "" + signInFlag.ordinal());
                                pl.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
                                pl.save(activity);

                                if (signInFlag == OnBoardingWebView.SignInFlag.load_play_store_with_key)
                                {
                                    // Result code and actions are read before dismissAuthWebView
                                    // nulls awv; swapping these steps would throw a
                                    // NullPointerException.
                                    int resultCode = awv.getInAppActionsResultCode();
                                    ArrayList<InAppAction> iaas = awv.getInAppActions();
                                    dismissAuthWebView();
                                    openCatalog(resultCode, iaas);
                                }
                                else
                                {
                                    dismissAuthWebView();
                                    // A non-empty destination reloads onboarding on that page. For
                                    // example, "plans" produces the params "&page=plans" appended
                                    // to the onboard URL.
                                    String destination = jObj.optString("destination", "");
                                    if (destination != null && destination.length() > 0)
                                    {
                                        String params = "&page=" + destination;
                                        addOnboardingWebView(params);
                                    }
                                    else
                                    {
                                        activity.dismissInitialDialogIfShowing();
                                        UBActivity.openSyncActivity(activity);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // the medl app's check above has shown this already
                        if (!UBActivity.isMedlApp(activity))
                            Toast.makeText(activity, "Data from server is not proper json.",
                                    Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
                return false;
            }
        }
    );

    private Handler restoreHandler = new Handler(
        new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Runs when the restore option is chosen. It opens sync only when purchases exist
                // and a stored customer key is found; otherwise it toasts why not.
                if (activity != null) {
                    Logr.i("ub-bil", "CentralsSignIn restore handler");
                    String ck = SyncActivity.loadCustomerKeyIfNeeded(activity, null);
                    if (hasPurchases) {
                        if (ck != null && !ck.isEmpty()) {
                            Logr.i("ub-bil", " starting sync");
                            activity.dismissInitialDialogIfShowing();
                            UBActivity.openSyncActivity(activity);

                        }
                        else {
                            Logr.i("ub-bil", " no ck found");
                            Toast.makeText(activity, "No customer key found", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Logr.i("ub-bil", " no purchases found");
                        Toast.makeText(activity, "No purchases found", Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        }
    );

    public CentralsSignIn(Context context)
    {
        super(context);
    }

    /**
     * Show onboard screen or catalog depending on whether iaa is null.
     * @param activity SyncActivity
     * @param hasPurchases User has previous purchases on this device (can be restored).
     * @param iaa indicating catalog, otherwise onboard screen
     */
    public CentralsSignIn(SyncActivity activity, boolean hasPurchases, InAppAction iaa, Handler postBillingHandler)
    {
        // Properties are read once here. The base URL and package name built here are reused by
        // every later addOnboardingWebView call.
        super(activity);
        this.activity = activity;
        this.postBillingHandler = postBillingHandler;

        PropsLoader pl = PropsLoader.getProperties(activity);
        this.baseUrl = pl.getBaseUrl(activity);
        bundle_id = activity.getApplicationContext().getPackageName();

        this.hasPurchases = hasPurchases;

        if (iaa != null)
        {
            // A single action is wrapped in a list with result code 0, so openCatalog goes
            // straight to showing it. With no children yet, cwvViewIndex becomes 0.
            ArrayList<InAppAction> iaas = new ArrayList<InAppAction>();
            iaas.add(iaa);
            openCatalog(0, iaas);
        }
        else
        {
            addOnboardingWebView("");
        }
    }

    /**
     * Replaces all child views with an OnBoardingWebView, appending params to its URL.
     */
    private void addOnboardingWebView(String params)
    {
        // Clears every child, so onboarding replaces whatever was shown, including a catalog view.
        removeAllViews();
        // Builds <baseUrl><servlet>/apponboard?bid=<package>&pid=<partner>&dk=46 followed by
        // params, which is either empty or starts with "&".
        String urlStr = baseUrl + UBActivity.getMainServletName() + "/apponboard?bid=" + bundle_id + "&pid="
                + UBActivity.getPartnerId(activity) + "&dk=46" + params;
        Logr.i("ub-bil", "CentralsSignIn addOnboardingWebView, webview url: " + urlStr);
        awv = new OnBoardingWebView(
                activity,
                urlStr,
                hasPurchases,
                overrideUrlHandler,
                restoreHandler,
                HANDLER_FLAG_USE_JSON_MESSAGE
        );
        View view = awv.getView();
        addView(view);
    }

    /**
     * Removes the topmost child view and forgets the AuthWebView.
     */
    private void dismissAuthWebView()
    {
        try
        {
            // Assumes the onboarding view is the topmost child.
            removeViewAt(getChildCount() - 1);
        }
        catch (NullPointerException npe)
        {
        }
        awv = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Navigates back in the catalog or onboarding web view, or removes the top child view.
     */
    public boolean goBack() {
        // Returns true if the back navigation was handled here
        if (cwv != null) {
            if (cwv.canGoBack()) {
                cwv.goBack();
                return true;
            }
            else {
                // An index above 0 means the catalog sits on another view, which becomes visible
                // again. An index of 0 means nothing lies underneath, so the activity is closed
                // instead.
                if (cwvViewIndex > 0) {
                    removeViewAt(cwvViewIndex);
                    cwv = null;
                }
                else {
                    activity.finish();
                }
                return true;
            }
        }
        if (awv != null && awv.goBackInWebView() == true) {
            return true;
        }

        // With exactly two children, the upper one is removed; with one or none, nothing here
        // handles back.
        if (getChildCount() == 2)
        {
            try
            {
                removeViewAt(1);
            }
            catch (NullPointerException npe) {}
            return true;
        }
        else
        {
            return false;
        }
    }

    public static OnBoardingWebView.SignInFlag getSignInFlagFromOrdinal(int ordinal) {
        OnBoardingWebView.SignInFlag sif = OnBoardingWebView.SignInFlag.none;
        // Out-of-range ordinals fall back to none; for example, -1 or values().length both yield
        // SignInFlag.none.
        if (ordinal >= 0 && ordinal < OnBoardingWebView.SignInFlag.values().length)
        {
            sif = OnBoardingWebView.SignInFlag.values()[ordinal];
        }
        return sif;
    }

    /**
     * Add child CatalogWebView to this view.
     * @param resultCode code indicating what to show, or that an error occurred.
     * @param inAppActions actions whose first purchase or catalog entry is shown, or null
     */
    private void openCatalog(int resultCode, ArrayList<InAppAction> inAppActions) {
        // With a nonzero code and existing purchases, the user is offered a restore dialog whose
        // option posts to restoreHandler. The code-specific messages for 1 and 2 appear only when
        // there are no purchases.
        if (resultCode != 0 && hasPurchases) {
            if (activity != null)
            {
                UBActivity.showMessageDialogCancelAndOption(activity,
                        activity.getString(R.string.buy_but_purchased_option),
                        activity.getString(R.string.restore), null, restoreHandler, null);
            }
        }
        else if (resultCode == 1) {
            UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_unbound),
                    null, null);
        }
        else if (resultCode == 2) {
            UBActivity.showMessageDialog(activity, activity.getString(R.string.no_actions_message_google),
                    null, null);
        }
        else {
            // Only the first purchase or catalog action is shown, because of the break. If no
            // action has either type, nothing is added and no toast appears.
            if (inAppActions != null && inAppActions.size() > 0)
            {
                for (InAppAction iaa : inAppActions)
                {
                    Log.i("Ub_SignInWV", " OnBoardingWebView client iaa: " + iaa.toString());
                    if (iaa.getType() == InAppAction.InAppActionType.purchase ||
                            iaa.getType() == InAppAction.InAppActionType.catalog )
                    {
                        // The callback passed to CatalogWebView runs goBack when the catalog
                        // signals it is done, which pops catalog history or the catalog itself.
                        cwv = new CatalogWebView(activity, iaa.getUrl(), postBillingHandler,
                            new Handler(
                                new Handler.Callback()
                                {
                                    @Override
                                    public boolean handleMessage(Message msg)
                                    {
                                        goBack();
                                        return false;
                                    }
                                }
                            )
                        );
                        // Recorded before addView, so it equals the new view's position; for
                        // example, over a single onboarding view it becomes 1.
                        cwvViewIndex = getChildCount();
                        addView(cwv.getView());
                        break;
                    }
                }
            }
            else {
                Toast.makeText(activity,
                        "There's nothing for you to purchase or subscribe to.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
