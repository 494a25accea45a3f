package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quanetix.android.view.InAppWebView;

/**
 * A web page in an InAppWebView: the `url` extra, with the app bar, title, back arrow and done
 * button that the extras ask for (UBUrl.launchInInternalBrowser sets them). Done and the page's
 * dismiss finish it.
 */
public class WebActivity extends UBActivity {
    private InAppWebView inAppWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        // Any message sent to this handler finishes the activity, whatever its what. The handler
        // is built in onCreate, so it runs on the main looper. Missing boolean extras count as
        // false and missing strings as null.
        inAppWebView = new InAppWebView(this, in.getStringExtra(IntentExtraField.url.name()),
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        finish();
                        return true;
                    }
                }),
                in.getBooleanExtra(IntentExtraField.use_app_bar.name(), false),
                in.getStringExtra(IntentExtraField.app_bar_title.name()),
                in.getBooleanExtra(IntentExtraField.use_back_arrow.name(), false),
                in.getBooleanExtra(IntentExtraField.use_done_button.name(), false),
                in.getStringExtra(IntentExtraField.done_button_text.name()));
        // the web view has its own app bar when one is asked for
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // The view exists only after InAppWebView is constructed, so this has to come after it.
        setContentView(inAppWebView.getView());
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first. The activity closes only when navigateBack
        // returns false.
        if (!inAppWebView.navigateBack())
            super.onBackPressed();
    }
}
