package com.quanetix.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.stub.ContentServerStub;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInWebViewTest {
    @Test
    public void formDataFromAFinishedLoginPageIsPostedOnce() {
        UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
        String page = "https://www.example.com/apis/login-api?step=1";
        // The 2 comes back as arg1 of the message the view sends its handler (see the second
        // test).
        SignInWebView siwv = new SignInWebView(a, page, new Handler(), 2, false);
        WebView wv = siwv.getView().findViewById(R.id.wv);
        // The view registers this object as the page's JavaScript interface "DATAOUT"; the test
        // calls it directly, standing in for the page script.
        FunctionCallInterceptor dataout = (FunctionCallInterceptor) shadowOf(wv).getJavascriptInterface("DATAOUT");

        // the page finished and its script handed over its form
        shadowOf(wv).getWebViewClient().onPageFinished(wv, page);
        dataout.processFormData("email=a%40b.example&pw=x");
        // The post is queued on the main looper, so the looper is run before the loaded URL is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The form replaces the page's query: "?step=1" becomes "?email=a%40b.example&pw=x".
        String posted = "https://www.example.com/apis/login-api?email=a%40b.example&pw=x";
        assertEquals(posted, shadowOf(wv).getLastLoadedUrl());

        // the reply page holding the same form does not post it again; an empty form never is
        shadowOf(wv).getWebViewClient().onPageFinished(wv, posted);
        dataout.processFormData("email=a%40b.example&pw=x");
        dataout.processFormData("");
        shadowOf(Looper.getMainLooper()).idle();
        // The last load is still the script that onPageFinished sent to fetch the page's HTML, so
        // neither form was posted.
        assertEquals("javascript:window.DATAOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);",
                shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void theStubsSignInApiRefusalGoesToTheDataHandler() throws Exception {
        UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
        ContentServerStub stub = new ContentServerStub();
        stub.start();
        final Message[] reply = new Message[1];
        try {
            // The stub's sign-in API refuses every sign-in, and its JSON reply must reach the
            // handler.
            new SignInWebView(a, stub.getBaseUrl() + "apis/account-signin-api?email=a%40b.example&password=x",
                    new Handler(new Handler.Callback() {
                        public boolean handleMessage(Message msg) {
                            // A copy is kept because Android recycles a message once it has been
                            // handled.
                            reply[0] = Message.obtain(msg);
                            return false;
                        }
                    }), 2, false);
            // The request crosses a real socket, so the main looper is run repeatedly: at most 100
            // × 50 ms = 5 s before the reply is read.
            for (int i = 0; i < 100 && reply[0] == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stopped in finally so a failed wait still shuts the server down.
            stub.stop();
        }
        JSONObject json = new JSONObject((String) reply[0].obj);
        assertEquals(0, json.getInt("status"));
        assertFalse(json.getString("message").isEmpty());
        assertEquals(2, reply[0].arg1);
    }
}
