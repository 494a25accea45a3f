/*
 * Sets up a caller-supplied WebView to show an app-info page: it is made transparent, JavaScript
 * is turned on, the given URL is loaded, and a RecordViewClient subclass is attached with callback
 * handlers. New-record callbacks open IndexAndRecActivity. Navigation callbacks launch web links
 * or ImageActivity. Loading-finished callbacks hide the progress layout when one is supplied. The
 * client blocks app: links whose category cannot be found, and it swaps the WebView for the
 * no-data text on load errors. getLanguage maps the country_code string resource to a language
 * tag.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.ImageActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.UBUrl;

import java.util.HashMap;

public class AppInfoView {
	public AppInfoView(final UBActivity a, final WebView wv, final TextView noDataTV, final RelativeLayout progRL, String aboutUrl) {
		// transparent background
		wv.setBackgroundColor(Color.argb(0, 0, 0, 0));
		wv.getSettings().setJavaScriptEnabled(true);

		wv.setVerticalScrollBarEnabled(false);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		HashMap<RecordViewClient.CallbackType, Handler> recordViewHandlers = new HashMap<RecordViewClient.CallbackType, Handler>();

		// An IndexRecord is flagged as a transmissions record before it travels as the intent
		// extra.
		recordViewHandlers.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Record rec = (Record) msg.obj;
				if (rec != null) {
					if (rec instanceof IndexRecord)
						((IndexRecord)rec).setIsTransmissionsRec(true);
					Intent intent = new Intent();
					intent.setClass(a, IndexAndRecActivity.class);
					intent.putExtra(UBActivity.IntentExtraField.record.name(), rec);
					a.startActivityForResult(intent, 0);
				}
				// Returning false lets the Handler's own handleMessage run, which these plain
				// Handlers leave empty.
				return false;
			}	}));

		recordViewHandlers.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				String webLink = b.getString(RecordView.BundleKey.WEB_LINK.name());
				String internalLink = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
				// When both are present, the web link wins over the internal link. Image info is
				// checked separately, so one message can trigger both actions.
				if (webLink != null || internalLink != null)
					UBUrl.webLaunch(webLink != null ? webLink : internalLink, a, null);
				String[] imageLinkInfo = b.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
				if (imageLinkInfo != null) {
					Intent intent = new Intent();
					intent.setClass(a, ImageActivity.class);
					intent.putExtra(UBActivity.IntentExtraField.image_link_info.name(), imageLinkInfo);
					a.startActivity(intent);
				}
				return false;
			}	}));

		// With no progress layout, no loading_finished handler is registered.
		if (progRL != null)
			recordViewHandlers.put(RecordViewClient.CallbackType.loading_finished, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					progRL.setVisibility(View.GONE);
					return false;
				}
			}));

		Log.i("jjj", "AppInfoView: " + aboutUrl);
		
		wv.setVisibility(View.VISIBLE);
		noDataTV.setVisibility(View.GONE);
		wv.loadUrl(aboutUrl);

		class AppInfoViewClient extends RecordViewClient {
			public AppInfoViewClient(UBActivity ubActivity, HashMap<RecordViewClient.CallbackType, Handler> hm) {
				super(ubActivity, hm);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
				String url = request.getUrl().toString();
				// Only app: URLs are checked here; every other URL goes straight to
				// RecordViewClient.
				if (url.startsWith("app:")) {
					IndexRecord newrec = new IndexRecord(new RecordUrl(url), null);
					if (newrec.getCategory(a) == null) {
						// no installed category for this app link
						Toast.makeText(a, "The content channel for this topic could not be found.", Toast.LENGTH_LONG).show();
						// Returning true consumes the click, so nothing loads after the toast.
						return true;
					}
				}
				return super.shouldOverrideUrlLoading(wv, request);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String url) {
				// Any reported load error hides the page and shows the no-data text instead.
				wv.setVisibility(View.GONE);
				noDataTV.setVisibility(View.VISIBLE);
			}
		}
		
		wv.setWebViewClient(new AppInfoViewClient(a, recordViewHandlers));
	}

	/**
	 * Examples: "uk" becomes "en-GB" and "zh" becomes "zh-Hans". "fr" and any other code are
	 * returned unchanged.
	 */
	public static String getLanguage(final Context context) {
		String lang = context.getString(R.string.country_code);
		if (lang.equals("uk"))
			lang = "en-GB";
		else if (lang.equals("fr"))
			lang = "fr";
		else if (lang.equals("zh"))
			lang = "zh-Hans";

		return lang;
	}

}
