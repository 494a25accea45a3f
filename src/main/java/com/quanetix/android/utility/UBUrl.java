/*
 * Routes in-app link URLs to the screen or action they name. Query strings are parsed into a
 * name/value map, which feeds the citation-id and database-search launches. Other launches hand a
 * URL to WebActivity, the device browser, the billing flow or a PDF download. Several launches are
 * asynchronous: a Handler callback is built first and passed to a loader (billing setup, title
 * lookup, a download thread), and the loader later messages it so the callback can open the next
 * screen. The PDF download and its launch share the images/ folder under the data directory, so
 * both rebuild the same path.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.sync.HttpConn;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class UBUrl {

	public static final String GOOGLE_DRIVE_PREFIX = "http://drive.google.com/viewerng/viewer?embedded=true&url=";

	/**
	 * Returns the host part of the URL, or an empty string when the URL cannot be parsed, because
	 * the malformed-URL exception is swallowed.
	 */
	private static String getDomainName(String url) {
	    String domain = "";
	    try {
	    	URL uri = new URL(url);
	    	domain = uri.getHost();
	    } catch (MalformedURLException murle) {
	    }
	    return domain;
	}

	/**
	 * Splits the query on & and each pair on =, URL-decoding both halves as UTF-8; for example
	 * a=1&b=x%20y gives {a=1, b=x y}. Pairs that do not split into exactly two tokens, such as a
	 * bare flag, a= or a=b=c, are dropped, and a repeated name keeps its last value.
	 */
	public static HashMap<String, String> getUrlParams(String url) {
		HashMap<String, String> list = new HashMap<String, String>();
		String query = Uri.parse(url).getQuery();
		// Uri.getQuery returns null when there is no query, which gives no params.
		StringTokenizer paramSet = new StringTokenizer(query == null ? "" : query,"&");
		while (paramSet.hasMoreTokens()) {
			String paramPair = paramSet.nextToken();
			StringTokenizer param = new StringTokenizer(paramPair,"=");
			if (param.countTokens() == 2) {
				String name = null;
				String value = null;
				try {
					name = URLDecoder.decode(param.nextToken(), "UTF-8");
					value= URLDecoder.decode(param.nextToken(), "UTF-8");
				} catch (UnsupportedEncodingException uee) {
					uee.printStackTrace();
				}
				if (name != null) {
					list.put(name, value);
				}
			}
		}
		return list;
	}

	/**
	 * Acts only when the activity is the main screen and that screen is flagged active. Billing is
	 * initialised first, and its setup callback then requests the in-app actions. The actions
	 * callback runs the first action whose product id matches the one taken from the
	 * catalog-button URL. The nesting enforces that order, and nothing happens if
	 * Billing.getInstance() is null when setup reports back.
	 */
	public static void iapLaunch(String url, final Activity activity) {
		if (activity instanceof MainActivity && MainActivity.activityIsActive) {
			final String productId = Billing.getProductIdFromCatalogButton(url);
			final MainActivity ma = (MainActivity)activity;
			Handler ivSetupHndlr = new Handler(new Handler.Callback() { @Override public boolean handleMessage(Message msg) {
				Billing billing = Billing.getInstance();
				if (billing != null) {
					Handler getActionsHndlr = new Handler(new Handler.Callback() { @Override public boolean handleMessage(Message msg) {
						Bundle data = msg.getData();
						ArrayList<InAppAction> actionList = data.getParcelableArrayList("ACTION_LIST");
						if (actionList != null && actionList.size() > 0) {
							for (InAppAction action : actionList) {
								if (action.getProductId().equals(productId)) {
									ma.processInAppAction(action);
									break;
								}
							}
						}
						return false;
					} });
					billing.getInAppActions(ma, getActionsHndlr);
				}
				return false;
			} });
			Billing.init(ma, false, ivSetupHndlr);
		}
	}

	/**
	 * Reads the citation id from the id parameter and does nothing without one. The title lookup
	 * runs first, using a fresh MedlineCategory; its handler then builds a Citation from id and
	 * title and opens the citation view with mc. The screen therefore opens only after the lookup
	 * answers.
	 */
	public static void pmidLaunch(final String url, final Activity activity, final MedlineCategory mc) {
		HashMap<String, String> urlParams = getUrlParams(url);
		final String pmid = urlParams.get("id");
		if (pmid != null) {
			Handler titleHndlr = new Handler(new Handler.Callback() { @Override public boolean handleMessage(Message msg) {
				String title = (String)msg.obj;
			 	Citation ci = new Citation(pmid, title);
				UBActivity.openMedlineActivity(activity, mc, ci, false, false,
						null, MedlCitationFrag.UIMode.citation_view, null);
				return false;
			} });
			MedlCitationFrag.getCitationTitleFromJSONGivenPMID(activity, new MedlineCategory(activity), pmid, titleHndlr);
		}
	}

	/**
	 * Parses the whole query string into SearchData; a ParseException is logged and gives false
	 * with no launch. On success, the SearchData goes as msg.obj to hndlr when one is given,
	 * otherwise the Medline screen opens directly. The return value reports only whether parsing
	 * succeeded.
	 */
	public static boolean searchDBLaunch(String url, final Activity parentAct, final MedlineCategory searchCat, Handler hndlr) {
		boolean goodUrl = false;

		String queryParams = Uri.parse(url).getQuery();
		SearchData sData = null;
		try {
			sData = new SearchData(queryParams);
			goodUrl = true;

		} catch (ParseException pe) {
			Log.e("jjj", "searchDBLaunch: " + pe.toString());
		}

		if (sData != null) {
			// if we have a handler, let it do the launch
			if (hndlr != null) {
				Message msg = new Message();
				msg.obj = sData;
				hndlr.sendMessage(msg);
			} else {
				UBActivity.openMedlineActivity(parentAct, searchCat, sData);
			}
		}

		return goodUrl;
	}

	// "web:" urls open in the device browser, everything else in the internal browser
	public static void webLaunch(final String urlIn, Activity activity, String doneButtonText) {
		boolean isDeviceUrl = false;

		// A null URL or activity launches nothing.
		if (urlIn != null && activity != null) {
			String urlToLoad = urlIn;
			if (urlToLoad.startsWith("web:")) {
				urlToLoad = urlToLoad.substring(4);
				isDeviceUrl = true;
			}
			if (urlToLoad.startsWith("svc:")) {
				urlToLoad = urlToLoad.substring(4);
			}

			if (isDeviceUrl) {
				launchInDeviceBrowser(activity, urlToLoad);

			} else {
				launchInInternalBrowser(activity, urlToLoad, doneButtonText);
			}
		}
	}

	/**
	 * Opens WebActivity with an app bar titled with the app title, a back arrow and a done button.
	 * Every %id% in the URL is replaced by the customer key from the loaded properties. The
	 * done-button text extra is added only when given. The activity is started for a result with
	 * request code 0.
	 */
	public static void launchInInternalBrowser(Activity activity, String urlToLoad, String doneButtonText) {
		Intent intent = new Intent();
		intent.setClass(activity, WebActivity.class);

		String customerKey = PropsLoader.getProperties(activity).getCustomerKey();
		urlToLoad = urlToLoad.replace("%id%", customerKey);

		intent.putExtra(UBActivity.IntentExtraField.url.name(), urlToLoad);
		intent.putExtra(UBActivity.IntentExtraField.use_app_bar.name(), true);
		String appTitle = activity.getResources().getString(R.string.app_title);
		intent.putExtra(UBActivity.IntentExtraField.app_bar_title.name(), appTitle);
		intent.putExtra(UBActivity.IntentExtraField.use_back_arrow.name(), true);
		intent.putExtra(UBActivity.IntentExtraField.use_done_button.name(), true);
		if (doneButtonText != null) {
			intent.putExtra(UBActivity.IntentExtraField.done_button_text.name(), doneButtonText);
		}
		activity.startActivityForResult(intent, 0);

	}

	/**
	 * Sends an ACTION_VIEW intent so another installed app handles the URL. If parsing throws
	 * NullPointerException, a fixed fallback page is used instead. When no app can take the
	 * intent, the error and the class names of its stack frames are logged and nothing opens.
	 */
	public static void launchInDeviceBrowser(Activity activity, String url) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		try {
			try {
				intent.setData(Uri.parse(url));
			} catch (NullPointerException npe) {
				Log.e("ub", "webLaunch error: " + npe.toString());
				intent.setData(Uri.parse("http://www.publisher.example/404"));
			}
			activity.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
				Log.e("ub", "webLaunch error: " + anfe.toString());
				for (StackTraceElement st : anfe.getStackTrace()) { Log.e("ub", st.getClassName()); } 
		}
	}

	/**
	 * Path matching runs on a lower-cased copy, so .PDF and _PDF also match, but the original URL
	 * is the one downloaded. skipIfOnlineNotAvail forces the download whatever the path. Returns
	 * true when a download was started, not when it finished.
	 */
	public static boolean launchIfPDF(Activity activity, String url, boolean skipIfOnlineNotAvail) {
		boolean downloadAndLaunchPDF = false;
		Uri uri = Uri.parse(url.toLowerCase());

		String path = uri.getPath();
		if (skipIfOnlineNotAvail || (path != null && (path.endsWith(".pdf") || path.endsWith("_pdf")))) {
			downloadAndLaunchPDF = true;
			UBUrl.downloadAndLaunchPDF(activity, url);
		}

		return downloadAndLaunchPDF;
	}

	/**
	 * The callback is created on the calling thread and receives the saved file name in msg.obj
	 * from the download thread. It then opens images/<name> under the data directory, the same
	 * path the thread wrote to.
	 */
	private static void downloadAndLaunchPDF(final Activity activity, final String urlStr) {
		Handler postDownloadHandler = new Handler(new Handler.Callback() { @Override public boolean handleMessage(Message msg) {
			String pdfFileName = (String) msg.obj;
			if (pdfFileName != null) {

				File baseDedicatedDir = new File(UBActivity.getDataDir(activity), "images/");
				File file = new File(baseDedicatedDir, pdfFileName);

				RecordActivity.launchPDF(activity, file, null);
			}
			return false;
		} } );

		
		if (urlStr != null && urlStr.length() > 0) {
			final String pdfFileName;
			int ind = urlStr.lastIndexOf("/");
			if (ind != -1) {
				pdfFileName = urlStr.substring(ind + 1); 
			} else {
				pdfFileName = null;
			}

			new Thread (new Runnable() { @Override public void run() {
				try {
					if (pdfFileName == null) {
						return;
					}
					File baseDedicatedDir = new File(UBActivity.getDataDir(activity), "images/");
					// The folder is created if needed, and an older copy with the same name is
					// deleted before writing.
					baseDedicatedDir.mkdirs();
					File file = new File(baseDedicatedDir, pdfFileName);
					if (file.exists()) {
						file.delete();
					}

					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(file);

						int fileSize = HttpConn.readBinaryUrlToFileOrArray(fos, null, urlStr, null, -1, false, null,
								null, null, null);
						// Only a positive size from the reader counts as success; otherwise the
						// handler is never messaged and no viewer opens.
						if (fileSize > 0) {
							Message msg = new Message();
							msg.obj = pdfFileName;
							postDownloadHandler.sendMessage(msg);
						}

					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
					} finally {
						if (fos != null) {
							fos.close();
						}
					}

				} catch (IOException ioe) {
					Log.e("ub-pdf", "PDFActivity onCreate(), ioe: " + ioe);
				}
			} } ).start();
		}
	}

} // UBUrl
