/*
 * Shows a splash screen, either as the whole content of a UBActivity or as a timed layer over its
 * current content. The constructor looks for a resource record of type SPL; if one exists, it
 * reads the mode, duration and url from the record's hyphen-separated extra and marks the splash
 * as custom, and otherwise the defaults stay. setContent swaps in a WebView or the bundled layout,
 * while addContent lays a WebView over the screen and hides it after the duration.
 */
package com.quanetix.android.utility;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.Arrays;
import java.util.List;

public class SplashScreen {

	private static final String TAG = "SPL";
	
	/** extra when */
	public static enum When {FG, LN};
	
	/**
	 * These defaults apply only when no SPL resource record exists.
	 */
	private When when = When.LN;
	/** extra url */
	private String url = "";
	private UBActivity activity;
	/** extra dur */
	private int duration = 3000;
	private RelativeLayout splashRL;
	private WebView splashWV;
	private boolean isCustom = false;
	
	public SplashScreen(UBActivity activity) {
	
		this.activity = activity;
		
		ResourceRec resourceRec = ResourceDB.getResourceDB(activity).getResourceByType(activity, TAG);
		if (resourceRec != null) {
			// The extra is read as when-duration-url: an extra of FG-5000-u gives when FG,
			// duration 5000 ms and url u, and it needs at least three parts.
			List<String> extrasList = Arrays.asList(resourceRec.getExtra().split("-"));
			isCustom = true;
			url = extrasList.get(2);
			when = When.valueOf(extrasList.get(0));
			try{
				// A non-numeric duration is only logged, so the 3000 ms default stays while url
				// and when are already taken from the record.
				duration = Integer.parseInt(extrasList.get(1));
			} catch(NumberFormatException e) {
				Log.e(TAG, e.getMessage());
			}
		}	
	}
	
	/**
	 * set content for the splash screen
	 */
	public void setContent() {
		if (getIsCustom()) {
			final WebView splashWV = new WebView(activity); 
			splashWV.clearCache(true);
		  splashWV.loadUrl(getUrl());
		  activity.setContentView(splashWV); // swapping contents of app
		} else {
			activity.setContentView(R.layout.splash_screen_rl); 
		}
	}
	
	/**
	 * add content for the splash screen
	 * this is a layer over existing content, with the action bar hidden until the duration has passed
	 */
	public void addContent() {
		activity.getSupportActionBar().hide();
		// The action bar stays hidden until the delayed runnable below restores it.
		splashRL = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);
		splashWV = (WebView) splashRL.findViewById(R.id.wv);
		splashWV.loadUrl(getUrl());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		activity.addContentView(splashRL, params);
		
	  Handler splashHandler = new Handler();
	  // After getDuration() milliseconds, hide the overlay and show the action bar again, undoing
	  // the first step of this method.
	  splashHandler.postDelayed(new Runnable() {

	   @Override
	   public void run() {
	   	splashRL.setVisibility(View.GONE);
	   	activity.getSupportActionBar().show();
	   }
	  }, getDuration());
  }
	
	/** get duration */
	public int getDuration() {
		return duration;
	}

	/** get when */
	public When getWhen() {
		return when;
	}

	/** get url */
	public String getUrl() {
		return url;
	}
	
	public boolean getIsCustom() {
		return isCustom;
	}

	/** 
	 * set the parent activity
	 */
	public void setActivity(UBActivity activity) {
		this.activity = activity;
	}
}
