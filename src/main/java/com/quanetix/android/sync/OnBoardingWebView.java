/*
 * Hosts the onboarding web page inside the inherited AuthWebView and bridges it to the app. Page
 * script calls methods on the object registered as appInterface. Most of them forward the braced
 * payload of their argument to overrideUrlHandler as a Message whose arg1 is handlerFlag and whose
 * arg2 is a SignInFlag ordinal; restore requests go to restoreHandler instead. init makes the page
 * load wait for billing, and a custom WebViewClient activates the first in-app action's button and
 * intercepts mail, phone, intent and catalog links.
 */
package com.quanetix.android.sync;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.RecordView;

import org.json.JSONObject;

import java.lang.annotation.Annotation;
import java.util.ArrayList;

public class OnBoardingWebView extends AuthWebView implements JavascriptInterface {
	/**
	 * Receivers decode Message.arg2 by ordinal, so the order of these constants is part of the
	 * message format. Reordering the constants or inserting a new one changes what existing
	 * messages mean.
	 */
	public enum SignInFlag {none, previewing, sign_in, google_purchased, load_play_store_with_key, open_catalog, complete};
	private boolean hasPurchases;
	private UBActivity activity;
	private Handler overrideUrlHandler;
	private Handler restoreHandler;
    /**
     * Echoed back in arg1 of every message this view sends to overrideUrlHandler.
     */
    private int handlerFlag;

    public OnBoardingWebView(final UBActivity activity, String webUrl, boolean hasPurchases, Handler overrideUrlHandler, Handler restoreHandler, int handlerFlag) {
		super(activity, webUrl);
		
		this.activity = activity;
		this.hasPurchases = hasPurchases;
		this.overrideUrlHandler = overrideUrlHandler;
		this.restoreHandler = restoreHandler;
        this.handlerFlag = handlerFlag;

		// Registered before init loads any page, because an added interface is only visible to
		// pages loaded afterwards.
		wv.addJavascriptInterface(this, "appInterface");
		
		Log.i("Ub_SignInWV", "OnBoardingWebView calling init, url: " + webUrl);
		init(activity, webUrl);
	}
	
	/**
	 * Page script calls this on a WebView background thread, not the UI thread. Account creation,
	 * sign-in and sign-in-and-go all report the same sign_in flag.
	 */
	@JavascriptInterface
	public void accountCreated(String jsonStr) {
		Logr.i("ub-bil", "JS interface callback accountCreate, message: " + jsonStr);
		callOverrideHandler(jsonStr, SignInFlag.sign_in);
	}

	@JavascriptInterface
	public void accountSignin(String jsonStr) {
		Logr.i("ub-bil", "JS interface callback accountSignin, message: " + jsonStr);
		callOverrideHandler(jsonStr, SignInFlag.sign_in);
	}

	@JavascriptInterface
	public void accountSigninAndGo(String jsonStr) {
		Logr.i("ub-bil", "JS interface callback accountSigninAndGo, message: " + jsonStr);
		callOverrideHandler(jsonStr, SignInFlag.sign_in);
	}

	@JavascriptInterface
	public void accountPrev(String jsonStr) {
		Logr.i("ub-bil", "JS interface callback accountPrev, message: " + jsonStr);
		// When the user already has purchases, a preview request is replaced by a dialog whose
		// option is wired to restoreHandler. Otherwise the request is forwarded with the
		// previewing flag.
		if (hasPurchases) {
			if (activity != null) {
				UBActivity.showMessageDialogCancelAndOption(activity, activity.getString(R.string.preview_but_purchased_option), activity.getString(R.string.restore), null, restoreHandler, null);
			}
		} else {
			callOverrideHandler(jsonStr, SignInFlag.previewing);
		}
	}

	@JavascriptInterface
	public void accountRestore() {
		Logr.i("ub-bil", "JS interface callback accountRestore");
		if (restoreHandler != null) {
			restoreHandler.sendEmptyMessage(0);
		}
	}

	@JavascriptInterface
	public void accountComplete(String jsonStr) {
		Logr.i("ub-bil", "JS interface callback accountComplete");
		if (overrideUrlHandler != null) {
			Message msg = new Message();
			// jsonStr is ignored here. The message carries an empty string and the complete flag,
			// and it skips the braced-content check that callOverrideHandler applies.
			msg.obj = "";
			msg.arg1 = handlerFlag;
            msg.arg2 = SignInFlag.complete.ordinal();
			overrideUrlHandler.sendMessage(msg);
		}
	}

	@JavascriptInterface
	public void loadInAppStoreWithKey(String jsonStr) {
		Logr.i("ub-bil", "JS interface callback loadInAppStoreWithKey, json: " + jsonStr);
		callOverrideHandler(jsonStr, SignInFlag.load_play_store_with_key);
	}


    @Override
    public Class<? extends Annotation> annotationType() {
        return null;
    }

    @JavascriptInterface
    public void logStatsEvent(String idsString) {
        Logr.i("ub-bil", "JS interface callback " + "logStatsEvent" + ", eventJSONStr: " + idsString);

        if (activity != null) {
            InAppWebView.logStatsFBEvent(activity, UBAndroid.AnalyticsView.onboarding, "OnBoardingWebView", idsString);
        }
    }

	/**
	 * Nothing is sent when no handler was given or when extractBracedContent finds no braced
	 * content in jsonStr. Sending a Message moves the payload to the handler's thread, away from
	 * the WebView bridge thread.
	 */
	private void callOverrideHandler(String jsonStr, SignInFlag signInFlag) {
		if (overrideUrlHandler != null) {
			String dataStr = FunctionCallInterceptor.extractBracedContent(jsonStr);
			if (dataStr != null) {
				Message msg = new Message();
				msg.obj = dataStr;
				msg.arg1 = handlerFlag;
                msg.arg2 = signInFlag.ordinal();
				overrideUrlHandler.sendMessage(msg);
			}
		}
	}

	private void init(final UBActivity activity, final String webUrl) {
		// Runs when Billing.init reports back: it shows the progress overlay and asks for in-app
		// actions. The page is loaded only inside the inner callback, so when
		// Billing.getInstance() is null this path never loads webUrl.
		final Handler onboardingHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				final Billing billing = Billing.getInstance();
				if (billing != null) {
					pbrl.setVisibility(View.VISIBLE);
					billing.getInAppActions(activity, new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							pbrl.setVisibility(View.GONE);
							int code = msg.arg1;
							Bundle bundle = msg.getData();
							gotInAppActions = true;
							inAppActionsResultCode = code;
							ArrayList actions = bundle.getParcelableArrayList("ACTION_LIST");
							// A null action list leaves whatever inAppActions already held
							// unchanged.
							if (actions != null) inAppActions = actions;

							Logr.i("ub-bil", "OnBoardingWebView init got in app actions");
							// The page is loaded only after the actions are stored, so
							// onPageFinished can see them when the page completes.
							HttpConn.loadUrlWithHeaders(wv.getContext(), wv, webUrl);
							wv.requestFocus(View.FOCUS_DOWN);
							return false;
						}
					}));
				}
				return false;
			}
		});

		Billing.init(activity, false, onboardingHandler);

		class InAppWVC extends WebViewClient {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i("Ub_SignInWV", "InAppWVC onPageStarted");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("Ub_SignInWV", "InAppWVC onPageFinished");
				// Only the first action is offered to the page. JSONObject.quote turns its title
				// into a quoted, escaped script string literal so the title cannot break the
				// javascript: call.
				if (inAppActions.size() > 0) {
					String sku = inAppActions.get(0).getTitle();
					wv.loadUrl("javascript: activateIASButton(" + JSONObject.quote(sku) + ")");
				}

				// The back button is shown once there is history and is not hidden again here.
				if (wv.canGoBack()) {
					ImageView backbutton = (ImageView) rl.findViewById(R.id.back_button_iv);
					backbutton.setVisibility(ImageView.VISIBLE);
				}
				CookieManager cm = CookieManager.getInstance();
				String cookie = cm.getCookie(url);
				Log.i("ub-httpconn", "onboarding wv cookie: " + cookie);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
				String path = request.getUrl().toString();
				Log.i("Ub_SignInWV", "OnBoardingWebView shouldOverrideUrlLoading, url: " + path);
				// Returning true consumes the navigation, so intent URLs and recognized links
				// never load in this WebView.
				if (RecordViewClient.checkIntentUrl(view, path) || hitTestURL(view, path)) {
					return true;
				}
				return super.shouldOverrideUrlLoading(view, request);
			}

			/**
			 * Only hit type 1 is handled. Within it, a mailto address takes priority over a phone
			 * number, and a phone number over the in-app catalog path. The catalog message has no
			 * obj, only handlerFlag and the open_catalog flag.
			 */
			private boolean hitTestURL(WebView view, String path) {
				Bundle b = new Bundle();
				int hitType = RecordViewClient.hitTest(activity, view, path, b, false, false);

				if (hitType == 1) {
					String email = b.getString(RecordView.BundleKey.MAILTO.name());
					if (email != null) {
						UBActivity.emailLaunch(email, activity);
						return true;
					}

					String phone = b.getString(RecordView.BundleKey.PHONE.name());
					if (phone != null) {
						UBActivity.phoneLaunch(phone, activity);
						return true;
					}

					if (path.contains(UBActivity.getMainServletName() + "/inappcatalog")) {
						Message msg = new Message();
						msg.arg1 = handlerFlag;
                        msg.arg2 = SignInFlag.open_catalog.ordinal();
                        overrideUrlHandler.sendMessage(msg);
						return true;
					}
				}

				return false;
			}
		}
		wv.setWebViewClient(new InAppWVC());

		// give the webview focus when it is touched
		wv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}

				// Returning false lets the WebView still process the touch, so scrolling and taps
				// keep working after focus is taken.
				return false;
			}
		});
	}

}
