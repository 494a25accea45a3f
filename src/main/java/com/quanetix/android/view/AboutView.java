package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.SyncActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AboutView extends RelativeLayout {
	/**
	 * Kept as a field so updateHeight can change the height of the params already attached to the
	 * inflated layout.
	 */
	RelativeLayout.LayoutParams rllp;
	/**
	 * Counts logo taps; the fifth tap resets it to 0 and opens the hidden panel.
	 */
	int eeCtr = 0;

	public AboutView(Context context) {
		super(context);
	}

	public AboutView(final UBActivity a, final Handler aboutRecClickHandler) {
		super(a);

		RelativeLayout rl = (RelativeLayout) a.getLayoutInflater().inflate(R.layout.about_view_rl, null);
		// Width wraps the content, while the height comes from getPreferredHeight.
		rllp = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, getPreferredHeight(a));
		addView(rl, rllp);

        String versionName = a.getString(R.string.app_name) + " " + a.getString(R.string.build) + " " + UBActivity.getBuildString(a);
		((TextView) findViewById(R.id.about_text_app_name)).setText(versionName);
		((TextView) findViewById(R.id.about_text_copyright)).setText("© 2000-" + UBActivity.getCurrentYear() + " Unbound Medicine, Inc.  " + a.getString(R.string.allrightsreserved));

		// A SyncActivity host gets no acknowledgements, so abtNames stays empty and the WebView is
		// later hidden.
		boolean isSyncActivity = a instanceof SyncActivity;
		ArrayList<String> abtNames = new ArrayList<String>();
		if (!isSyncActivity) {
			// get the extras of the abt resources
			ArrayList<ResourceRec> acknowledgements = new ArrayList<ResourceRec>();
	        // Fills the list in place with every ABT-type resource, and each one's extra string
	        // becomes an HTML snippet.
	        ResourceDB.getResourceDB(a).getResourcesByType(a, "ABT", acknowledgements, false);
			for (ResourceRec acknowledgement : acknowledgements)
				abtNames.add(acknowledgement.getExtra());
	
			// collect the categories abts, adding to extras abts
			CategoriesDB.getCategoriesDB(a).collectAbts(a, abtNames);
	
			// sort by the text between the first '>' and the last '<'
			Collections.sort(abtNames, new Comparator<String>() {
				public int compare(String obj1, String obj2) {
					// The sort key is the text between the first '>' and the last '<'. For
					// example, "<a l=\"x\">Beta</a>" sorts as "Beta", ignoring case.
					String abt1 = obj1.substring(obj1.indexOf(">") + 1, obj1.lastIndexOf("<"));
					String abt2 = obj2.substring(obj2.indexOf(">") + 1, obj2.lastIndexOf("<"));
					return abt1.compareToIgnoreCase(abt2);
				}});
		}
		
		String abtLinks = "";
		for (int i = 0; i < abtNames.size(); i++) {
			// Each snippet is wrapped in white font and ends with a line break, so each one sits
			// on its own line.
			abtLinks += "<font color=\"white\" size=\"4\">" + abtNames.get(i) + "</font><br>";
		}

		WebView ack = (WebView) rl.findViewById(R.id.about_text_abt_resource);
		if (abtLinks.length() > 0) {
			ack.setVisibility(View.VISIBLE);

			// Local client that turns any link the page tries to open into a Record, stamped with
			// the current time, and posts it to the caller's handler.
			class AboutWvc extends WebViewClient {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Message msg = new Message();
					msg.obj = Record.createRecord(a, url, null, null, System.currentTimeMillis());
					aboutRecClickHandler.sendMessage(msg);
					// Returning true stops the WebView from navigating itself.
					return true;
				};
			}
			ack.setWebViewClient(new AboutWvc());

			// Colour 0 is fully transparent, so the panel background shows through the page.
			ack.setBackgroundColor(0);
			// Rewrites each `<a l="X"` into `<a href="l:X"` so the snippets become real links
			// whose URLs reach AboutWvc.
			String html = "<head><meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\"/><body link=\"white\">" + abtLinks.replace("<a l=\"", "<a href=\"l:") + "</body>";
			ack.loadData(html, "text/html", "utf-8");
		}
		else
			ack.setVisibility(View.GONE);

		((ImageView) findViewById(R.id.about_top_logo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps one to four only advance the counter.
				if (eeCtr == 0) {
					eeCtr++;
					return;
				}
				else if (eeCtr == 1) {
					eeCtr++;
					return;
				}
				else if (eeCtr == 2) {
					eeCtr++;
					return;
				}
				else if (eeCtr == 3) {
					eeCtr++;
					return;
				}
				else if (eeCtr == 4) {
					// Reset first, so five more taps reopen the panel.
					eeCtr = 0;
					final RelativeLayout eeRL = (RelativeLayout) findViewById(R.id.easter_egg_rl);
					eeRL.setVisibility(View.VISIBLE);
					PropsLoader pl = PropsLoader.getProperties(a);
					((TextView)eeRL.findViewById(R.id.customer_key_tv)).setText("key: " + pl.getCustomerKey());
					// Stores the super-user flag, then rebuilds the options menu so it reflects
					// the change.
					pl.setSuperUser("true", a);
					a.invalidateOptionsMenu();
					ListView lv = (ListView) eeRL.findViewById(R.id.easter_egg_info_lv);
					ResourceDB rdb = ResourceDB.getResourceDB(a);
					// Fills the panel's list with ResourceDB's adapter of installed resources.
					lv.setAdapter(rdb.getResourcesListModel(a));
					Button cb = (Button) eeRL.findViewById(R.id.easter_egg_close_b);
					cb.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View v) {
							eeRL.setVisibility(View.GONE);
						}});
					Toast.makeText(a, R.string.ub_super_user_activated, Toast.LENGTH_SHORT).show();
				}	}});
		
		// handle the clear data button pressed
		((Button) rl.findViewById(R.id.clear_data_b)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The clicked view's context is used later to resolve the directories to delete.
				final Context context = v.getContext();
				AlertDialog.Builder ad = new AlertDialog.Builder(a);
				ad.setMessage(a.getString(R.string.clear_all_data_msg_1) + " " + a.getString(R.string.app_name) + " " + a.getString(R.string.clear_all_data_msg_2));
				ad.setPositiveButton(a.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removes the data directory, then the app directory.
						UBActivity.deleteDir(new File(UBActivity.getDataDir(context)));
						UBActivity.deleteDir(new File(UBActivity.getAppDir(context)));
						Intent intent = new Intent();
						intent.putExtra(UBActivity.IntentExtraField.reset_app.name(), UBActivity.IntentExtraField.reset_app.name());
						// Result code 1 plus the reset_app extra tell the calling activity that a
						// reset happened; this activity then finishes, and the package launch
						// intent restarts the app.
						a.setResult(1, intent);
						a.finish();
						Intent i = a.getPackageManager().getLaunchIntentForPackage( a.getPackageName());
						a.startActivity(i);
					}});
				ad.setNegativeButton(a.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				ad.create().show();	
			}	});
	}

	/**
	 * Reapplies getPreferredHeight to the shared params and invalidates, so a changed display size
	 * or mode takes effect.
	 */
	public void updateHeight(UBActivity a) {
		rllp.height = getPreferredHeight(a);
		invalidate();
	}
	
	private int getPreferredHeight(UBActivity a)
	{
		DisplayMetrics dm = UBActivity.getDisplayMetrics(a);
		// Examples: outside tab mode, a 1920 px high screen gives 1820. In tab mode, landscape at
		// 800 px gives max(300, 533) = 533, and portrait at 1280 px gives 640.
		if (!UBActivity.getTabMode())
			return dm.heightPixels - 100;  // border
		else if (UBActivity.isLandscape(a))
			return Math.max(300, (int) (dm.heightPixels / 1.5f));
		else
			return dm.heightPixels / 2;
	}
}
