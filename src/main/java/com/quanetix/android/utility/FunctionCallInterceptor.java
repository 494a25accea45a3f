package com.quanetix.android.utility;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The DATAOUT interface a sign-in page's JavaScript calls: form data ready to post comes back as a
 * url (action url plus the form's query) to postDataHandler, and the login reply found in a page
 * goes as JSON to dataReadyHandler with arg1 = handlerFlag.
 */
public class FunctionCallInterceptor {
    private static final String TAG = "ub-fci";

    private Handler dataReadyHandler;
    private int handlerFlag;
    private Handler postDataHandler;
    private String actionUrl = null;
    private String prevUrl = null;
    private boolean ignorePrevUrlCheck = false;

    public FunctionCallInterceptor(Handler dataReadyHandler, int handlerFlag, Handler postDataHandler) {
        this.dataReadyHandler = dataReadyHandler;
        this.handlerFlag = handlerFlag;
        this.postDataHandler = postDataHandler;
    }

    /**
     * The text from the first '{' to the last '}' of s, braces included, or null when it has none.
     */
    public static String extractBracedContent(String s) {
        if (s == null)
            return null;
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        // Also null when the last '}' comes before the first '{', as in "} x {".
        if (start < 0 || end < start)
            return null;
        return s.substring(start, end + 1);
    }

    /**
     * The url a form is posted to; a query on it is dropped, the form data makes the new one.
     */
    public void setActionUrl(String url) {
        int q = url.indexOf('?');
        actionUrl = q >= 0 ? url.substring(0, q) : url;
    }

    public void setIgnorePrevUrlCheck(boolean b) {
        ignorePrevUrlCheck = b;
    }

    /**
     * Gets the page's serialized form; a non-empty one goes back as the url to load, once per url
     * unless the previous url check is ignored.
     */
    @JavascriptInterface
    public void processFormData(String formData) {
        Log.i(TAG, "processFormData: " + formData);
        // Nothing is sent before setActionUrl.
        if (formData == null || formData.length() == 0 || actionUrl == null)
            return;
        String url = actionUrl + "?" + formData;
        // The same url twice in a row is sent once. prevUrl changes only when a url is sent.
        if (!ignorePrevUrlCheck && url.equals(prevUrl))
            return;
        prevUrl = url;
        // No what is set, so the handler knows the message by obj alone.
        Message msg = new Message();
        msg.obj = url;
        postDataHandler.sendMessage(msg);
    }

    /**
     * Gets the page's html; braced content in it is the login reply.
     */
    @JavascriptInterface
    public void processHTML(String html) {
        String json = extractBracedContent(html);
        Log.i(TAG, "processHTML, data: " + json);
        if (json != null) {
            Message msg = new Message();
            msg.obj = json;
            msg.arg1 = handlerFlag;
            dataReadyHandler.sendMessage(msg);
        }
    }
}
