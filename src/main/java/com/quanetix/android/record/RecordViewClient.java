package com.quanetix.android.record;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.UBAndroid.AnalyticsView;
import com.quanetix.android.WebActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.billing.InAppAction.InAppActionType;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.Note;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.RecordView.BundleKey;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom WebViewClient which handles link clicks in record pages and passes them on
 * to the registered handlers.
 */
public class RecordViewClient extends WebViewClient {

	public static final String TAG = "UB_RVClient";	
	public static final String UBJS_PREFIX = "ubjs:";
	/**
	 * Each type maps to at most one handler. A type with no handler is skipped silently wherever
	 * it is used.
	 */
	public enum CallbackType { note_edit, new_rec, new_section, navigation, loading_finished, close_dialog }

	public static final String
		FTS_PREFIX = "fts:",
		GLIMPSE_PREFIX = "ubglimpse:",
		COPY_PREFIX = "ubcopy:",
		UBMC_PREFIX = "ubmc:",
		SECTIONS_INDEX_PREFIX = "sectionindex",
		NOTE_PREFIX = "ubnote:",
		MEDLSEARCH_PREFIX = "medlsearch:",
		SEARCH_DB_PREFIX = "searchdb:";

	private static final String 
		FLAG_IS_AUDIO = "a",
		FLAG_IS_VIDEO = "v";
	
	/**
	 * When no record is set, internal links build a record from the url.
	 */
	private Record curRec = null;

	private	UBActivity activity;
    private	HashMap<CallbackType, Handler> handlers = new HashMap<CallbackType, Handler>();
 
	public RecordViewClient(UBActivity activity, HashMap<CallbackType, Handler> handlers) {		
		this.activity = activity;
		// The caller's map is kept, not copied, so addHandler also changes the caller's map.
		this.handlers = handlers;
	}
	
	public void setCurrentRecord(Record rec) {
		this.curRec = rec;
	}
	
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	Log.i(TAG, "recordviewclient onPageStarted: "+url);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

    	String url = request.getUrl().toString();
    	
    	String q = null;
    	
		// The "#q=" capture takes everything to the end of the url. An empty capture is stored as
		// null.
		if(url.contains("ubandroidlink:")){
			
			String toQ = "#q=(.+)";
			q = PalmHelper.getRegExGroup(toQ,url);
			if(q != null && q.isEmpty()){
				q = null;
				setPageQ(q);
			}else{
				setPageQ(q);
			}

			url = url.replaceAll("ubandroidlink:", "");
		}else{
			// Any other link clears the page query.
			setPageQ(q);
		}

    	boolean valid = false;

		PropsLoader props = PropsLoader.getProperties(activity);
		String onlineId = props.getCustomerKey();
		String button_id_in_link = "%id%";
		// Both "%id%" and "%ID%" become the customer key; mixed case such as "%Id%" is left as is.
		url = url.replaceAll(button_id_in_link,onlineId);
		button_id_in_link = "%ID%";
		url = url.replaceAll(button_id_in_link,onlineId);
		Bundle bundle = new Bundle();

		Log.i("ub","url: "+url);

		// Custom uris that NotifActivity recognises take precedence over every other link type
		// below.
		Intent in = NotifActivity.handleCustomUri(url,activity.getApplicationContext(),null,-1);
		if(in != null){
			activity.startActivityForResult(in, 0);
			valid = true;
			return valid;
		}

		MedlineCategory medCategory = new MedlineCategory(activity);

		if(medCategory.getMedlineEnabled() && MedlineCategory.isMedlineUrl(url)){
			valid = true;

			MedlCitationFrag.handleViewdbMedlineLink(activity,url,medCategory,bundle, handlers.get(CallbackType.navigation));


			return valid;
		} else if(!medCategory.getMedlineEnabled() && MedlineCategory.isMedlineUrl(url)){
			valid = true;


			Handler navHandler = handlers.get(CallbackType.navigation);

			if(url.startsWith("viewdb://")){
				String baseUrl = PropsLoader.getProperties(activity).getBaseUrl(activity);
				url = MedlineCategory.convertViewDBUrlToHttpNew(baseUrl,url);
			}


			Intent myIntent = new Intent();
			myIntent.setClass(activity, WebActivity.class);
			myIntent.putExtra(IntentExtraField.url.name(),url);
			myIntent.putExtra(IntentExtraField.category.name(), medCategory);

			activity.startActivityForResult(myIntent, 1);
			return valid;
		}

		if (Billing.isBuyUrl(url))
		{
			// The navigation message for a buy link is sent later, from the billing callbacks,
			// once an action is found. This branch returns before the shared navigation send
			// below, so nothing is sent from here.
			handleBuyUrl(handlers, activity, url, bundle);
			valid = true;
			return valid;
		}

		String noteId;
		/** If the link is a note link, pass it up to the parent activity and stop. */
    	if (Note.isNoteUrl(url)) {
    		Uri uri = Uri.parse(url);
    		noteId = uri.getQueryParameter("noteid");
    		
    		bundle.putString(BundleKey.NOTE_ID.name(), noteId);
    		Handler handler = handlers.get(CallbackType.note_edit);
    		if(handler!=null) {
    			Message msg = new Message();
    			msg.obj = noteId;
    			msg.setData(bundle);
    			handler.sendMessage(msg);
    		}
    		return true;
		}
		else if (isUBJSUrl(url)) {
		  	// A "ubjs:" link names a page function. For example, "ubjs:getNotes" runs getNotes()
		  	// and hands its result, prefixed with "ubjs:", to android.onData. No navigation
		  	// message follows, because valid stays false.
		  	view.loadUrl( " javascript:android.onData('ubjs:' + " + url.substring(url.lastIndexOf(UBJS_PREFIX) + UBJS_PREFIX.length()) + "());" );
		}
		else if (isUBMCUrl(url)) {

			PropsLoader propLdr = PropsLoader.getProperties(activity);
			String host = propLdr.getBaseUrl(activity);
			onlineId = propLdr.getCustomerKey();

	    	String creator = PropsLoader.getCreatorId(activity);
	    	// Only the "ubub" creator (any case) opens the mobile page. For others the link does
	    	// nothing.
	    	if (creator.equalsIgnoreCase("ubub"))
	    	{
				UBActivity.showWebDialog(activity, host + "apis/mobile?ck=" + onlineId, 
						new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// When the dialog closes, this activity finishes with
								// RESULT_FIRST_USER and sync_check set.
								Intent myIntent = new Intent(); 
								myIntent.putExtra(IntentExtraField.sync_check.name(), true);
								activity.setResult(Activity.RESULT_FIRST_USER, myIntent);
								activity.finish();
							}
						},
						false, null, false, false, null);
	    	}

		} else if (isSearchDBUrl(url)) {
			handleSearchDBClick(url,activity);
			return true;
		} else if(checkIntentUrl(view, url)) {
			return true;
		} else {
			// a media command's page is not read here, on the UI thread: hitTest takes its link as a web
			// link and readMediaLink reads the page
			boolean mediaCommand = isMediaCommand(url);
			// A result of -1 means a web, mail or phone link with no connection; the dialog has
			// already been shown. It matches neither branch below, so valid stays false and
			// nothing is sent.
			int httpResult = hitTest(activity, view, url, bundle, !mediaCommand, true);
			
			// close_dialog fires for every link that reaches this branch, whatever hitTest
			// returned.
			Handler handler = handlers.get(CallbackType.close_dialog);
			if(handler!=null) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
			
			if (httpResult == 0) {
				if (url.startsWith("img:") || url.startsWith("cat:") || BundleImage.isProperImageUrl(url)) {
					String[] image_link_info = BundleImage.processImageUrl(url);
					if (image_link_info != null && image_link_info.length == 3) {
						bundle.putStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name(), image_link_info);
					}
					valid = true;
				} else {
					String section = "";
					// A "#page" fragment is left in the url rather than split off as a section
					// anchor.
					if (url.contains("#") && !url.contains("#page")) {
						section = RecordUrl.getAnchorFromURL(url);
						url = RecordUrl.getRecordCodeFromURL(url);
					}
					boolean fromCrosslinks = false;
					String fromcrosslinks = "&fromcrosslinks=t";
					// The crosslink marker is stripped only when it ends the url. For example,
					// "abc&fromcrosslinks=t" becomes "abc" and the click is logged.
					if(url.endsWith(fromcrosslinks)){
						url = url.substring(0,url.lastIndexOf(fromcrosslinks));
						fromCrosslinks = true;

					}
				
					RecordUrl recUrl = new RecordUrl(url);
					Category crosslinksCat = null;
					// create a dummy record with the link's anchor
					IndexRecord tempRec = new IndexRecord(recUrl, null);
					tempRec.setAnchor(section);
					if(fromCrosslinks){
						crosslinksCat = tempRec.getCategory(activity);
						String link_text = tempRec.getTitle(activity);
						String link_cat_name = crosslinksCat == null ? "no category" : crosslinksCat.getName();
							((UBAndroid) activity.getApplication())
									.logFirebaseAnalyticsEventMultiParam(AnalyticsView.crosslink_click,
											new String[]{"link_text", "link_category"},
											new String[]{link_text, link_cat_name}, this.getClass().getSimpleName(), null);
					}
					// exam records are opened in ExamActivity
					if (tempRec.getType(activity) == Record.TYPE_EXAM) {
						Intent intent = new Intent();
						intent.setClass(activity, ExamActivity.class);
		
						intent.putExtra(IntentExtraField.record.name(), tempRec);
						intent.putExtra(IntentExtraField.exam_link.name(), url);
						activity.startActivityForResult(intent, 0);
						
						return true; // do not load the url in WebView
					}
					else if (curRec == null) {
						Record rec = Record.createRecord(activity, url, null, null);
						if (rec != null) 
							linkToRecord(rec);
					
					}
					else if (curRec instanceof IndexRecord) {
						// if it starts with '#', then we are dealing with a section change on the same page
						if (url.startsWith("#") || url.equals("")) {
							// An empty record code means the link held only an anchor. It is
							// rebuilt as "#" plus the section, so "#dose" navigates to the section
							// "dose".
							url = (url.equals("")) ? "#" + section : url;
							linkToSection(url);
						}
						else { // otherwise, new url and new record
							// The same record only needs a section change, not a reload.
							if (!((IndexRecord)curRec).isSameAs(tempRec)) {
								linkToRecord(tempRec);	
							}
							else {
								// needed to handle case when no hash in URL and reload is not necessary
								linkToSection(tempRec.section);
							}
						}
					}
					else if(curRec instanceof Journal){
						RecordUrl rUrl = new RecordUrl(url);
						Record linkRec = ((Journal) curRec).getArticle(rUrl.getToc());
						linkToRecord(linkRec);
					}
				}
			} else if (httpResult == 1 && mediaCommand) {
				readMediaLink(bundle);
				return true;
			} else if (httpResult == 1) {
				valid = true;
			}		// end httpResult == 0 if
		}
		// links that were handled above pass their bundle on to the navigation handler
		if (valid) {
	        Handler handler = handlers.get(CallbackType.navigation);
			if(handler!=null) {
				Message msg = new Message();
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
		
    	// Every path through this method returns true, so the WebView never loads a clicked url
    	// itself. Each link is either routed to a handler or activity, or dropped.
    	return true;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        // Listeners are notified before the default handling.
        Handler handler = handlers.get(CallbackType.loading_finished);
		if(handler!=null) {
			Message msg = new Message();
			handler.sendMessage(msg);
		}
		
    	super.onPageFinished(view, url);
    }
    
    // invoked every time the WebView loads a resource (e.g., an image)
    public void onLoadResource(WebView view, String url) {
    	Log.i(TAG, "onLoadResource, url: "+url);
        super.onLoadResource(view, url);
    }

	// reads a media command's page off the UI thread, then hands the navigation handler its media
	// link, or the web link that hitTest put in the bundle when the page names none
	private void readMediaLink(final Bundle bundle) {
		final Handler handler = handlers.get(CallbackType.navigation);
		new Thread(new Runnable() {
			public void run() {
				// INTERNAL_WEB_LINK is preferred, and WEB_LINK is read only when it is absent.
				String webLink = bundle.getString(BundleKey.INTERNAL_WEB_LINK.name(), bundle.getString(BundleKey.WEB_LINK.name()));
				StringBuilder urlFlag = new StringBuilder();
				String mediaLink = webLink == null ? null : extractMediaLink(webLink, urlFlag);
				if (mediaLink != null) {
					// A found media link replaces the whole bundle, so only the media key reaches
					// the handler. Otherwise the handler gets the web link as hitTest left it.
					bundle.clear();
					bundle.putString(urlFlag.toString().equals(FLAG_IS_VIDEO) ? BundleKey.VIDEO_MEDIA_URL.name() : BundleKey.AUDIO_MEDIA_URL.name(), mediaLink);
				}
				if (handler != null) {
					// sendMessage queues the message on the handler's own looper, so the handler
					// runs there and not on this worker thread.
					Message msg = new Message();
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	private void linkToRecord(Record rec) {
		Handler handler = handlers.get(CallbackType.new_rec);
		if(handler!=null) {
			Message msg = new Message();
			msg.obj = rec;
			handler.sendMessage(msg);
		}
	}

	private void linkToSection(String sectionname) {
		Handler handler = handlers.get(CallbackType.new_section);
		if(handler!=null) {
			Message msg = new Message();
			msg.obj = sectionname;
			handler.sendMessage(msg);
		}
	}

	/**
	 * This holds the decoded query of the last clicked link, or null.
	 */
	private String q = null;

	public void setPageQ(String myQ){
		String decodedMyQ = null;
		// decode q (e.g. %25 to %) before giving it to the WebView
		try{
			if( myQ != null){
				decodedMyQ = Uri.decode(myQ);
			}
		}catch(IllegalArgumentException iae){
			Log.e(TAG,"setPageQ decoding exception for string: "+myQ+" -- iae: "+iae);
		}

		if(decodedMyQ != null){
			q = decodedMyQ;
		}else{
			// If decoding fails, the raw query is kept.
			q = myQ;
		}
	}

	public String getPageQ(){
		return q;
	}

    public static boolean isAudioFile(String url)
    {
    	String tail = "";
		// Only the last 8 characters are lowercased and tested. That is enough for the longest
		// extension, ".mpeg", so "CLIP.MP3" matches.
		int x = url.length();
		if (url.length() > 8) x -= 8;
		else x = 0;
		tail = url.substring(x).toLowerCase();
		
		return tail.endsWith(".mp3") ||	tail.endsWith(".ogg") || tail.endsWith(".wav");
    }
    
    public static boolean isVideoFile(String url)
    {
    	String tail = "";
		int x = url.length();
		if (url.length() > 8) x -= 8;
		else x = 0;
		tail = url.substring(x).toLowerCase();
		
		return tail.endsWith(".avi") || tail.endsWith(".flv") || tail.endsWith(".mov") ||
		 		tail.endsWith(".mpeg") || tail.endsWith(".mpg") || tail.endsWith(".mpe") || tail.endsWith(".mp4");
    }
    
    /**
     * Returns the file extension of the filename passed
     * @param fileName is the file name with extension
     * @return file extension (with the leading period)
     */
    public static String getExtension(String fileName) {
    	String ext;  
    	
        try {  
           // With no dot, lastIndexOf gives -1 and substring throws, so "" is returned; a null
           // name also yields "". "a/b.c.mp3" gives ".mp3".
           ext = fileName.substring(fileName.lastIndexOf("."));  
        } catch (Exception e) {
    	   return "";
    	}
        return ext;
    }

    private static boolean isMediaCommand(String url) {
		return url.contains("cmd=audio") || url.contains("cmd=video");
    }

    /**
     * Take a URL to an audio or video file and return the URL to the media file itself
     * @param url is the URL to an audio or video file, either in cmd=audio format, 
     *  cmd=video format, or mp3, ogg, wav, avi, flv, mov, mpeg, mpg, mpe, mp4)
     * @param urlFlag receives "a" for audio or "v" for video, may be null
     * @return URL to the audio or video file, or null if none was found
     */
    private static String extractMediaLink(String url, StringBuilder urlFlag)
    {
		String href = null;
		
		if (isMediaCommand(url)) {
			if (urlFlag != null) {
				// The flag is set before the page is read, so it can be filled even when null is
				// returned. Any command without "cmd=audio" counts as video.
				urlFlag.append(url.contains("cmd=audio") ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
			}
			String html = HttpConn.readUrlToString(url, true, false, null, null, null, null);
			// Only a short page holding exactly one href is taken as a media redirect. A page of
			// 400 characters or more, or one with a second href, yields null.
			if (html.length() >= 400)
        	{
				return href;
        	}
			int x = html.indexOf("href=\"");
			
			if (x != -1) {
				if (x < html.lastIndexOf("href=\"")) return href;
				
				// 6 is the length of the text href=" , so y is where the link starts. For example,
				// <a href="x.mp3"> gives "x.mp3".
				int y = x + 6;
				int z = html.indexOf("\">", y);
				href = html.substring(y, z);
			}
		}
		else if (isAudioFile(url) || isVideoFile(url))
		{
			if (urlFlag != null) {
				urlFlag.append(isAudioFile(url) ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
			}
			href = url;
		}
    		
		return href;
    }

	static public boolean checkIntentUrl(WebView view, String url){
		// Only an intent link with an http(s) scheme and a browser_fallback_url is consumed, by
		// loading the fallback. Anything else, including a parse failure, returns false and goes
		// on to hitTest.
		if(url.startsWith("intent://")) {
			try {
				// getting an intent can fail so try
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				if(intent != null) {
					String scheme = intent.getScheme();
					if ((scheme != null && scheme.equals("https"))
							|| scheme.equals("http")) {
						String fallbackUrl = intent.getStringExtra("browser_fallback_url");
						if (fallbackUrl != null) {
							view.loadUrl(fallbackUrl);
							return true;
						}
					}
				}
			} catch (Exception e) {}
		}
		return false;
	}

    /**
     * This tests the URL passed against HitTestResult.
     * 
     * @param activity	the activity that is trying to do the hitTest
     * @param wv	the WebView that the hitTest is being done for
     * @param url	the URL that is being tested
     * @param outBundle a bundle meant to hold the result, which can have one of the following keys/values:
     * 			<br />WEB_LINK | INTERNAL_WEB_LINK | AUDIO_MEDIA_URL | VIDEO_MEDIA_URL (to be used in the event of a hit on a link or a media URL)
     * 			<br />PHONE (to be used in the event of a hit on a phone number)
     * 			<br />MAILTO (to be used in the event of a hit on an email address)
     * @param includeMedia	whether or not to store media URLs in outBundle (only then is a media command's page read, on this thread)
     * @param convertViewdb	whether or not to convert 'viewdb://' url to an 'http://' compatible url
     * @return 	<code>1</code> = hit's URL was handled, outBundle was set accordingly, 
     * 			<br /><code>0</code> = hit's URL was NOT handled, outBundle was NOT set
     * 			<br /><code>-1</code> = hit's URL was recognized but there was an issue with it, outBundle was NOT set
     * 
     */
    public static int hitTest(Activity activity, WebView wv, String url, Bundle outBundle, boolean includeMedia, boolean convertViewdb) {
    	HitTestResult hr = wv.getHitTestResult();
    	int retVal = 0;
    	
    	// Connectivity check
    	boolean hasConnectivity = connectivityCheck(activity);
    	
    	// viewdb links are converted before the other checks, so they are treated as web links.
    	if (convertViewdb && url.startsWith("viewdb://")) {
    		String baseUrl = PropsLoader.getProperties(activity).getBaseUrl(activity);
    		url = MedlineCategory.convertViewDBUrlToHttp(baseUrl, url);
    	}

    	boolean open_in_WebActivity = false;

		String web_url = "web:";
		// A "web:" prefix marks the link for WebActivity and stores it as WEB_LINK; without it the
		// link is stored as INTERNAL_WEB_LINK.
		if(url.startsWith(web_url)){
			url = url.substring(web_url.length());
			open_in_WebActivity = true;
		}
    	// This prefix test also covers https.
    	if (url.startsWith("http")) {
    		
    		if (!hasConnectivity) {
    			// Web, mail and phone links all require a connection. Without one, the dialog is
    			// shown and -1 returned before outBundle is touched.
    			activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
    	    	return -1;
    		}
    		
    		StringBuilder urlFlag = new StringBuilder();
    		// With includeMedia set, a media command's page is read on the calling thread.
    		String mediaLink = includeMedia ? extractMediaLink(url, urlFlag) : null;
    		// valid to display an audio or video url?
    		if (outBundle != null && includeMedia && mediaLink != null) {
				if (urlFlag.toString().equals(FLAG_IS_VIDEO))
					outBundle.putString(BundleKey.VIDEO_MEDIA_URL.name(), mediaLink);	// video
				else
					outBundle.putString(BundleKey.AUDIO_MEDIA_URL.name(), mediaLink);	// audio
    		}
    		else if (outBundle != null) {
					String location = (!open_in_WebActivity) ? BundleKey.INTERNAL_WEB_LINK.name() : BundleKey.WEB_LINK.name();
					outBundle.putString(location, url);
    		}

    		retVal = 1;
    	}
    	else if (hr.getType() == HitTestResult.EMAIL_TYPE || url.startsWith("mailto:")) {
    		if (!hasConnectivity) {
    			activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
    	    	return -1;
    		}
    		
    		if (outBundle != null) {
				outBundle.putString(BundleKey.MAILTO.name(), url);
    		}
    		retVal = 1;
    	}
    	else if (hr.getType() == HitTestResult.PHONE_TYPE) {
    		if (!hasConnectivity) {
    			activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
    	    	return -1;
    		}
    		if (outBundle != null) {
				outBundle.putString(BundleKey.PHONE.name(), url);
    		}
    		retVal = 1;
    	}
    	   
    	return retVal;
    }

    private boolean isUBJSUrl(String url) {		
		return url.startsWith(UBJS_PREFIX);
	}
	
	private boolean isUBMCUrl(String url) {		
		return url.startsWith(UBMC_PREFIX);
	}

	private boolean isSearchDBUrl(String url){
		return url.startsWith(SEARCH_DB_PREFIX);
	}
	
	/**
	 * Performs a connectivity check.
	 * 
	 * @param activity	The activity this is being called from, needed to check if connected or not
	 * @return <code>true</code> if connected, <code>false</code> otherwise
	 */
    private static boolean connectivityCheck(Activity activity) {
		// Connectivity check; -1 means not connected
		int conn = UBActivity.getConnectionType(activity);
		return (conn != -1);    	
    }
    
    public void addHandler(CallbackType key, Handler value)
    {
    	handlers.put(key, value);
    }
    
    public static String getCitationTitleUnthreaded(Context context, MedlineCategory mc, String pmid) {
    	String responseString = "";
    	
    	String url = getCitationTitleUrl(context,mc,pmid);

    	// The citation is read over the network on the calling thread.
    	responseString = HttpConn.readUrlToString(url, true, false, null, null, null, null);
    	
    	return getTitleFromJSON(responseString);
    }
    
    private static String getTitleFromJSON(String json) {
    	String title = "";
    	// Null, empty or unparsable JSON, or a missing TITLE, gives "".
    	if (json != null && json.length()>0) {
    		try {
    			JSONObject jobj = new JSONObject(json);
    			title = jobj.getString("TITLE");
    		} catch (JSONException e) { }
    	}
    	return title;
    }
    
    private static String getCitationTitleUrl(Context context, MedlineCategory mc, String pmid) {
    
		PropsLoader propLdr = PropsLoader.getProperties(context);
		String onlineId = propLdr.getCustomerKey();
		
		String ln = context.getString(R.string.country_code);
		
		// For example, pmid 123 gives the base url followed by "tapi/123?ck=<key>&ln=<country
		// code>".
		return mc.getBaseUrl() + "tapi/" + pmid + "?ck=" + onlineId + "&ln=" + ln;
    }


	/**
	 * Looks up the in-app actions and passes the first purchase or catalog action
	 * to the navigation handler.
	 *
	 * @param handlers
	 * @param activity
	 * @param url
	 * @param bundle  - receives the buy action.
     */
    public static void handleBuyUrl(HashMap<CallbackType, Handler> handlers, UBActivity activity, String url, Bundle bundle) {
    	String productIdFromUrl = Billing.getProductIdFromCatalogButton(url);
    	Log.i(TAG,"productIdFromUrl: ["+productIdFromUrl+"]");

    	Billing.init(activity, false, new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {

				Billing billing = Billing.getInstance();
				
				if (billing != null)
				{
					billing.getInAppActions(activity, new Handler(new Handler.Callback() {
						
						@SuppressWarnings("unchecked")
						@Override
						public boolean handleMessage(Message msg) {
							Bundle data = msg.getData();
							
							// arg1 values 1 and 2 report that no actions exist, and each has its
							// own message.
							if (msg.arg1 == 1) {	// time to notify the user that there are no
													// admin in-app purchases
								UBActivity.showMessageDialog(activity, 
										activity.getString(R.string.no_actions_message_unbound), null, null);
							}
							else if (msg.arg1 == 2) {
								
								UBActivity.showMessageDialog(activity, 
										activity.getString(R.string.no_actions_message_google), null, null);
							}
							else {

								ArrayList<InAppAction> iaas = data.
									getParcelableArrayList("ACTION_LIST");
								
								if (iaas != null && iaas.size() > 0) {
									for (InAppAction iaa : iaas) {
										Log.i("jjj"," RecordViewClient iaa: "+iaa.toString());
										if (iaa.getType() == InAppActionType.purchase || 
												iaa.getType() == InAppActionType.catalog) {
											
											// A catalog action takes the product id from the
											// button url, unless that id is empty.
											if (iaa.getType() == InAppActionType.catalog && !productIdFromUrl.equals(""))
												iaa.setProductId(productIdFromUrl);
											bundle.putParcelable(BundleKey.BUY_ACTION.name(), iaa);
											Handler handler = handlers.get(CallbackType.navigation);
											if(handler!=null) {
												Message msg2 = new Message();
												msg2.setData(bundle);
												handler.sendMessage(msg2);
											}
											// take the first matching action
											break;
										}

									}
								}
							}
							return false;
						}
					}));
				}
				return false;
			}
		}));
    }

	public static void handleSearchDBClick(String searchDBUrl, Activity activity ){


		Uri uri = Uri.parse(searchDBUrl);

		SearchData sd =null;

		try {
			String s = uri.getQuery();
			sd = new SearchData(s);

		} catch (ParseException pe) {
			Log.e(TAG, pe.getMessage());
			return;
		}
		if(searchDBUrl.contains("fromcrosslinks=t")){
            ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(AnalyticsView.search_prime_pubmed, null, "displayed", activity.getClass().getSimpleName(), "");
		}
		UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), sd);

	}

}
