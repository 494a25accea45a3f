package com.quanetix.android.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecordView;

public class SignInWebView {

	// used for signing in (either signin-api or login-api)
	// creates a RelativeLayout, rl, holding a WebView, wv, (invisible at first)
	// and a progress wheel
	
	private WebView wv;
	private RelativeLayout rl;
	private FunctionCallInterceptor fci;
	private String url;
	private boolean ignorePrevUrlCheck = false;
	private String prevUrl = null; // used to track previous url in order to catch after post form sign ins 
								   // show nothing while extracting text and only show WebView after second call to onPageFinished for a url
	private RelativeLayout pbrl; // holds progress wheel
	
	/**
	 * Builds the sign-in view. For the three account API urls the page is first fetched off the
	 * WebView; if it already holds braced login data, that goes straight to dataReadyHandler with
	 * arg1 = handlerFlag, and the WebView is never loaded.
	 */
	public SignInWebView(final Activity activity, String url, final Handler dataReadyHandler, final int handlerFlag, final boolean isCancelable) {
		this.url = url;
		
		rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_with_nav_rl, null);
		pbrl = (RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);
		
		wv = (WebView) rl.findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
    	wv.getSettings().setSavePassword(false);
    	wv.getSettings().setSaveFormData(false);		
    	wv.setVisibility(View.GONE);
    	
		// When FCI has form data ready to post, its callback hands back a url in msg.obj and init
		// reloads the WebView with it.
		fci = new FunctionCallInterceptor(
				dataReadyHandler,
				handlerFlag,
				new Handler(new Handler.Callback() {
			
					@Override
					public boolean handleMessage(Message msg) {
						// data ready for posting so call init
						init(activity, (String) msg.obj);
						return false;
					}
				}));
    	
		// Pages reach fci through window.DATAOUT; the javascript: calls in onPageFinished depend
		// on this exact name.
		wv.addJavascriptInterface(fci, "DATAOUT");
		
		if (url.contains("apis/activate-account") ||
		    url.contains("apis/account-signin-api") ||
		    url.contains("apis/account-create-api")) {
			
			Log.i("jjj", "SignInWebView gettingWebData, url: " + url);
			
			// The reply arrives on this Handler, so the branch below runs on the thread that built
			// the view, not on the fetch thread.
			PalmHelper.getWebDataInThread(url, new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					String bracedContent = 
						FunctionCallInterceptor.extractBracedContent((String) msg.obj);
					// if we already have login data, just pass it along
					// else, need to get it via WebView
					if (bracedContent != null) {
						Message mess = new Message();
						// data has already been extracted so can go straight on
						mess.obj = bracedContent;
						mess.arg1 = handlerFlag;
						dataReadyHandler.sendMessage(mess);
					} else {
						// otherwise, still need to extract it
						init(activity, url);
					}
					
					return false;
				}
			}));
		} else {
			Log.i("jjj", "SignInWebView calling init, url: " + url);
			init(activity, url);
		}
	}
	
	/**
	 * Loads the url before the client is set, so the first onPageStarted or onPageFinished may
	 * reach the WebView's default client. Each call installs a new client and touch listener,
	 * replacing the old ones.
	 */
	private void init(final Activity activity, String url) {
		wv.loadUrl(url);
		
		class InAppWVC extends WebViewClient {
			
			@Override
		  public void onPageStarted(WebView view, String urlLoading, Bitmap favicon) {
		  }
		  
		  public void onPageFinished(WebView view, String urlLoaded) {
		  	
		  	Log.i("jjj", "SignInWebView onPageFinished, url: " + urlLoaded);

		  	// handles the case of posting form data, i.e. need to extract form data using JavaScript and FCI
		  	if (urlLoaded.endsWith("jop") ||
							 	urlLoaded.contains("login-api") ||
							 	urlLoaded.contains("apis/account-update") ||
							 	urlLoaded.contains("apis/account-signin-api") ||
							 	urlLoaded.contains("apis/account-create-api") ||
							 	urlLoaded.contains("apis/account-ticket-api")) {
		  		
		  		// allows calling init in this object to override a url check and cause processing to happen anyway
		  		if (!ignorePrevUrlCheck) {
		  			// prevUrl holds only the last url, so alternating between two matching urls
		  			// extracts on every finish.
		  			if (urlLoaded.equals(prevUrl)) {
			  			// already processed this urlLoaded, so reset and show the WebView
			  			prevUrl = null;
			  			view.setVisibility(View.VISIBLE);
			  			return;
			  		}
		  			
			  		prevUrl = urlLoaded;
		  		}
		  		
		  		fci.setActionUrl(urlLoaded);
		  		// Relies on the page providing jQuery's $; without it the form data call fails and
		  		// only the HTML call below runs.
		  		view.loadUrl("javascript:window.DATAOUT.processFormData(decodeURIComponent($(\"form\").serialize()));");
		  		view.loadUrl("javascript:window.DATAOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);");
		  		view.setVisibility(View.GONE); // hidden while the data is handed to FCI
		  		return;
		  	}
		  	
		  	view.setVisibility(View.VISIBLE);
		  }	
		  
		  @Override
	    public boolean shouldOverrideUrlLoading (WebView wv, String urlToGoTo) {
	    	Bundle bundle = new Bundle();
	    	// Only mailto and phone links are taken over here; any other hit result falls through
	    	// to the default handling.
	    	if (RecordViewClient.hitTest(activity, wv, urlToGoTo, bundle, false, false) == 1) {
	    		String mailto = bundle.getString(RecordView.BundleKey.MAILTO.name());
	    		if (mailto != null) {
	    			UBActivity.emailLaunch(mailto, activity);
	    			return true;
	    		}
	    		String phone = bundle.getString(RecordView.BundleKey.PHONE.name());
	    		if (phone != null) {
	    			UBActivity.phoneLaunch(phone, activity);
	    			return true;
	    		}
	    	}
	    	return super.shouldOverrideUrlLoading(wv, urlToGoTo);
	    }			
		}
		
		wv.setWebViewClient(new InAppWVC());
		
		wv.requestFocus(View.FOCUS_DOWN);
		// Gives the WebView focus on touch so its form fields can take keyboard input. Returning
		// false leaves the event to the WebView.
		wv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
		      case MotionEvent.ACTION_DOWN:
		      case MotionEvent.ACTION_UP:
		          if (!v.hasFocus()) {
		              v.requestFocus();
		          }
		      break;
				}  
				return false;
			}
		});
        
	}
	
	/**
	 * get the relative layout holding the web view
	 */
	public RelativeLayout getView() {
		return rl;
	}
	
	/**
	 * set this to true so init from callback will not perform prevUrlCheck and processes the page anyway
	 */
	public void setIgnorePrevUrlCheck(boolean b) {
		ignorePrevUrlCheck = b;
		fci.setIgnorePrevUrlCheck(b);
	}
	
	/**
	 * Making the WebView visible also reloads the url given to the constructor, dropping whatever
	 * page it showed.
	 */
	public void setWebViewVisibility(int visibility) {
		wv.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			// since visible, show url
		  wv.loadUrl(url); 
		}
	}	
	
	/**
	 * goes back one step in web view navigation
	 * @return false if can go back no further
	 */
	public boolean goBackInWebView() {
		if (wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		return false;
	}

}
