/*
 * Shows a web page inside the app: it inflates a layout holding an optional toolbar, a progress
 * spinner and a WebView, loads the given url, and lets page scripts call back into the app through
 * this object under the name "appInterface". Each link passes through a chain of checks in the
 * inner WebViewClient, and any check can consume it. A link no check takes is reported to the
 * optional link handler and then loads normally. Closing is signalled by an empty message to the
 * handler given at construction, and the owner must place getView() in its own layout. The ownPage
 * flag, reset as each page starts loading, gates the sign-out calls that scripts make.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;

import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Script-callable methods are those marked with the bridge annotation; they run off the UI thread,
 * so any that touch views post their work back through runOnUiThread.
 */
public class InAppWebView implements JavascriptInterface
{
    public static final String TAG = "ub_inappwebview";
    private Activity activity;
    private RelativeLayout rl;
    private WebView wv;
    /**
     * Stays null until setLinkHandler is called; it receives both urls and header strings as
     * m.obj, with m.what left at 0 in both cases, so a receiver can tell them apart only by the
     * string itself.
     */
    private Handler linkHandler = null;
    /**
     * May be null, in which case callDismiss sends nothing and returns false.
     */
    private Handler dismissHandler;
    /**
     * Kept so that getDocumentTitle writes a page title only when the toolbar is shown.
     */
    private boolean useAppBar = false;
    // whether the page shown (as its load started) is one of the app's own: only those may sign out
    private volatile boolean ownPage = false;

    /**
     * The close and done buttons are set up only when showAppBar is true; a null title keeps the
     * layout's title, and a null or empty doneButtonText keeps the layout's button text.
     */
    public InAppWebView(Activity a, String url, Handler dh, boolean showAppBar, String title, boolean addCloseButton, boolean addDoneButton, String doneButtonText) {
        activity = a;
        rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);
        dismissHandler = dh;
        useAppBar = showAppBar;
        RelativeLayout tb = (RelativeLayout)rl.findViewById(R.id.toolbar_rl);
        if(showAppBar){
            tb.setVisibility(View.VISIBLE);
            Toolbar toolbar = (Toolbar)rl.findViewById(R.id.toolbar);
            if(title != null){
                toolbar.setTitle(title);
            }
            //back button
            FrameLayout back = (FrameLayout)rl.findViewById(R.id.back_fl);
            if(addCloseButton){
                back.setVisibility(View.VISIBLE);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close button first steps back one page in the history and dismisses
                        // only when there is no page to go back to.
                        if(!navigateBack())
                            callDismiss();
                    }
                });
            }else{
                back.setVisibility(View.GONE);
            }
            Button done = (Button)rl.findViewById(R.id.done_b);
            if(addDoneButton){
                done.setVisibility(View.VISIBLE);
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callDismiss();
                    }
                });
                if(doneButtonText != null && !doneButtonText.isEmpty()){
                    done.setText(doneButtonText);
                }
            }else{
                done.setVisibility(View.GONE);
            }
        }else{
            tb.setVisibility(View.GONE);
        }

        // The spinner is shown from the start and hidden in onPageFinished.
        RelativeLayout pbrl = (RelativeLayout)rl.findViewById(R.id.progress_wheel_rl);
        pbrl.setVisibility(View.VISIBLE);

        wv = (WebView)rl.findViewById(R.id.wv);
        // Clearing the cache here and using LOAD_NO_CACHE below make every load go to the network.
        wv.clearCache(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        wv.getSettings().setTextZoom(100);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        HttpConn.loadUrlWithHeaders(wv.getContext(), wv, url);
        // onPageFinished relies on this name to call getDocumentTitle from the page.
        wv.addJavascriptInterface(this, "appInterface");
        // Hidden until onPageFinished shows it, so during the first load only the spinner is
        // visible.
        wv.setVisibility(View.GONE);
        class InAppWVC extends WebViewClient
        {
            @Override
            // This method acts as a "web content filter", where all URLs that are about to be loaded
            // pass through.  Normally, when a link is encountered, an implicit Intent will be fired.
            // By overriding this method and returning true, we can prevent the implicit Intent from
            // even occurring.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // With no activity, returning true cancels every navigation.
                if(activity == null){
                    return true;
                }
                String url = request.getUrl().toString();
                Log.i(TAG, "in app webview shouldOverrideUrlLoading: " + url);

                // The checks run in order, and the first one that claims the url returns true, so
                // later checks never see it.
                if(RecordViewClient.checkIntentUrl(view, url)){
                    return true;
                }
                Bundle b = new Bundle();
                // The mail and phone keys that hitTest put in b are read only when it returns 1;
                // either one opens the matching app and cancels the load.
                if(RecordViewClient.hitTest(activity, view, url, b, false, false) == 1) {
                    final String mailto = b.getString(RecordView.BundleKey.MAILTO.name());
                    if (mailto != null) {
                        UBActivity.emailLaunch(mailto, activity);
                        return true;
                    }
                    final String phone = b.getString(RecordView.BundleKey.PHONE.name());
                    if (phone != null) {
                        UBActivity.phoneLaunch(phone, activity);
                        return true;
                    }
                }
                MedlineCategory mc = new MedlineCategory(activity);
                // Medline links are handled only when the category is enabled; the callback reads
                // MEDLINE_LINK from the same bundle b, so the id has to be in b by the time the
                // message arrives.
                if(mc.getMedlineEnabled() && url.startsWith("viewdb://medline")){
                    MedlCitationFrag.handleViewdbMedlineLink(activity, url, mc, b, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            String pmid = b.getString(RecordView.BundleKey.MEDLINE_LINK.name());
                            if(pmid != null){
                                try {
                                    // An id that Citation cannot parse is only printed, and
                                    // nothing opens.
                                    Citation c = new Citation(pmid);
                                    UBActivity.openMedlineActivity(activity, mc, c);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            return false;
                        }
                    }));
                    return true;
                }
                Intent intent = NotifActivity.handleCustomUri(url, activity.getApplicationContext(), null, -1);
                if(intent != null){
                    activity.startActivityForResult(intent, 0);
                    // For example, a custom uri ending in "?exitwebview=true" starts its activity
                    // and also finishes the host activity.
                    if(url.contains("exitwebview=true")){
                        activity.finish();
                    }
                    return true;
                }
                if(UBUrl.launchIfPDF(activity, url, false))
                {
                    return true;
                }
                // The link handler is only told about the url; since super returns false here, the
                // WebView still loads it.
                if(linkHandler != null){
                    Message m = new Message();
                    m.obj = url;
                    linkHandler.sendMessage(m);
                }
                return super.shouldOverrideUrlLoading(view, request);

            }

            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {
                String headers = getRequestHeaders(request);
                Log.i(TAG, "in app webview shouldInterceptRequest: " + headers);
                // Only requests that carry an X-Requested-With header are reported; returning
                // super means no request is ever replaced.
                if(linkHandler != null && headers.contains("X-Requested-With"))
                {
                    Message m = new Message();
                    m.obj = headers;
                    linkHandler.sendMessage(m);
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon){
                Log.i(TAG, "in app webview onPageStarted: " + url);
                pbrl.setVisibility(View.VISIBLE);
                // This is recomputed at every page start, including back navigation, so it always
                // describes the latest load; it is volatile because bridge methods read it on
                // another thread.
                ownPage = isOwnPage(url);
            }

            @Override
            // This method is called after loading each URL.  This is a good place to stop any
            // animations / progress indicators (if there are any) that were started in
            // onPageStarted(...).
            public void onPageFinished(WebView webView, String url)
            {
                Log.i(TAG, "in app webview onPageFinished: " + url);
                pbrl.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // Runs after every load, passing document.title to getDocumentTitle through the
                // bridge name registered above.
                webView.loadUrl("javascript:appInterface.getDocumentTitle(document.title);");
            }
        }
        wv.setWebViewClient(new InAppWVC());

        // Shows page content in full screen over the whole window, saving the window's system UI
        // flags and orientation so that hiding can restore them.
        class InAppWebChromeClient extends WebChromeClient {

            private View customView;
            private int originalSystemUiVisibility;
            private int originalOrientation;
            private CustomViewCallback customViewCallback;

            public Bitmap getDefaultVideoPoster() {
                // A poster bitmap is returned only while a full-screen view is up; otherwise the
                // result is null.
                if (customView == null) {
                    return null;
                }
                return BitmapFactory.decodeResource(activity.getResources(), 2130837573);
            }

            public void onHideCustomView() {
                ((FrameLayout) activity.getWindow().getDecorView()).removeView(this.customView);
                this.customView = null;
                activity.getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
                activity.setRequestedOrientation(this.originalOrientation);
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
            }

            public void onShowCustomView(View view, final CustomViewCallback callback) {
                // A second show request while one view is up closes the current view instead of
                // stacking another on top.
                if (this.customView != null) {
                    onHideCustomView();
                    return;
                }
                this.customView = view;
                // The state is saved before anything changes, so onHideCustomView can put it back.
                this.originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                this.originalOrientation = activity.getRequestedOrientation();
                this.customViewCallback = callback;
                ((FrameLayout) activity.getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Immersive full screen hides both the status bar and the navigation bar.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }
        wv.setWebChromeClient(new InAppWebChromeClient());
        wv.requestFocus(View.FOCUS_DOWN);

        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Taking focus on down and up lets page inputs receive the keyboard;
                        // returning false leaves the touch to the WebView's own handling.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void accountSetupSkipped(){
        Log.i(TAG, "accountSetupSkipped");
        // Called by a page script; the owner decides how to close the view.
        callDismiss();
    }

    @android.webkit.JavascriptInterface
    public void accountUpdateSkipped(){
        Log.i(TAG, "accountUpdateSkipped");
        callDismiss();
    }

    @android.webkit.JavascriptInterface
    public void signOut(){
        Log.i(TAG, "signOut");
        // Ignored unless the page that last started loading is on the app's own host.
        if(ownPage)
            signOutAndRestart();
    }
    @android.webkit.JavascriptInterface
    public void signOut(String j){
        // The json argument is only logged and does not change what happens.
        Log.i(TAG, "signOut, json: " + j);
        if(ownPage)
            signOutAndRestart();
    }

    @android.webkit.JavascriptInterface
    public void browserAction(String j){
        Log.i(TAG, "browserAction, command: " + j);
        // Only "back" moves back in history; any other command, including null, dismisses the
        // view.
        if(j != null && j.equals("back")) {
            // script calls come on the bridge's thread; the web view is the UI thread's
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    goBack();
                }
            });
        }else{
            callDismiss();
        }
    }

    @android.webkit.JavascriptInterface
    public void browserAction(){
        Log.i(TAG, "browserAction");
        // The no-argument form always dismisses.
        callDismiss();
    }

    @JavascriptInterface
    public void logStatsEvent(String j) {
        Log.i(TAG, "logStatsEvent: " + j);
        if(activity != null) {
            // The event is tagged with the in_app_webview view type and the host activity's simple
            // class name.
            logStatsFBEvent(activity, UBAndroid.AnalyticsView.in_app_webview, activity.getClass().getSimpleName(), j);
        }
    }

    @JavascriptInterface
    public void getDocumentTitle(final String title) {
        Log.i(TAG, "getDocumentTitle: " + title);
        // Titles are ignored when no app bar is shown.
        if(useAppBar) {
            final Toolbar toolbar = (Toolbar) rl.findViewById(R.id.toolbar);
            if (title != null) {
                // set on the UI thread, as for browserAction's back
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.setTitle(title);
                    }
                });
            }
        }
    }

    // Logs a custom event from the json "name" and "params"; falls back to logging the raw json.
    public static void logStatsFBEvent(Activity activity, UBAndroid.AnalyticsView method, String view, String json){
        UBAndroid ubapp = (UBAndroid)activity.getApplication();
        boolean invalidEventParams = false;
        try {
            JSONObject jobj = new JSONObject(json);
            // For example, {"name":"tap","params":{"x":1}} logs custom event tap with params
            // {"x":1}; {"name":"tap"} has no params object, and text that is not JSON throws, so
            // both fall back to logging the whole raw string.
            String eventName = jobj.optString("name");
            JSONObject params = jobj.optJSONObject("params");

            if(eventName != null && params != null){
                ubapp.logFirebaseAnalyticsCustomEvent(method.name(), eventName, params.toString(),
                        view, "");
            } else {
                invalidEventParams = true;
            }

        } catch (JSONException je) {
            Log.e(TAG, "OnBoardingWebView.logStatsEvent, e: " + je.toString());
            invalidEventParams = true;
        }
        if(invalidEventParams){
            ubapp.logFirebaseAnalyticsEvent(method, "json", json, view, "");
        }
    }

    // a page of the app's server (the base url's host)
    private boolean isOwnPage(String url){
        // Hosts compare without regard to case; a url with no host, such as about:blank, gives
        // null and so returns false.
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(PropsLoader.getProperties(activity).getBaseUrl(activity)).getHost());
    }

    private void signOutAndRestart(){
        UBActivity.deleteContentAndRestart(null, activity, false, true);
    }

    private boolean callDismiss(){
        // Sends what 0 with no payload; the return value tells whether any handler received it.
        if(dismissHandler != null) {
            dismissHandler.sendEmptyMessage(0);
            return true;
        }
        return false;
    }

    public RelativeLayout getView(){
        return rl;
    }

    public WebView getWebView(){
        // Looks the view up again in rl, which returns the same WebView that wv holds.
        return (WebView)rl.findViewById(R.id.wv);
    }

    public void setLinkHandler(Handler h){
        linkHandler = h;
    }

    /**
     * For example, headers Accept=text/html and X-Requested-With=app give
     * "[Accept=text/html][X-Requested-With=app]", in the map's key order; an empty map gives "".
     */
    public static String getRequestHeaders(WebResourceRequest wr){
        Map<String, String> ml = wr.getRequestHeaders();
        Set<String> k = ml.keySet();
        String headers = "";
        for(String s : k){
            headers += "[" + s + "=" + ml.get(s) + "]";
        }
        return headers;
    }

    /**
     * Returns false when there is no page to go back to, so the close button dismisses instead.
     */
    public boolean navigateBack(){
        if(canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    private boolean canGoBack(){
        // Also false before the WebView exists.
        return wv != null && wv.canGoBack();
    }

    private void goBack(){
        wv.goBack();
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return null;
    }
}
