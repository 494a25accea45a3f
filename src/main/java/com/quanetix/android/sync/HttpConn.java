/*
 * Wraps HttpURLConnection for the app's sync code. Every request goes through getConnection, which
 * opens the URL, can attach identity headers, posts form fields when a name list is given, and
 * retries until the server answers 200. The public helpers then drain the returned connection into
 * a String, a file or a caller's byte array, report download progress through UpdateStatus, and
 * disconnect it. getHeadersForWebView builds the identity headers for both the WebView path
 * (loadUrlWithHeaders) and the connection path, so both apply the same host filter. All methods
 * are static and the class keeps no instance state.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HttpConn {
	public static final String TAG = "ub-httpconn";
	/**
	 * Counts retries after the first attempt. The loop test in getConnection is tryCtr++ <
	 * NUM_TRIES, so the checks 0, 1 and 2 pass and 3 fails. A server that never returns 200 is
	 * therefore tried 4 times, with a 500 ms pause after each failure.
	 */
	public static final int NUM_TRIES = 3;
	/**
	 * Read buffer size of 16 KiB; each read loop copies at most this many bytes per call.
	 */
	public static final int CHUNK_SIZE = 16 * 1024;
	
	/**
	 * Header names filled in by getHeadersForWebView. Each one is sent only when its value is
	 * non-empty and the host passes the domain check.
	 */
	public static final String CUSTOMER_KEY_HEADER_NAME = "ub-ck";
    public static final String DEVICE_ID_HEADER_NAME = "ub-clid";
    public static final String PLATFORM_HEADER_NAME = "ub-pl";
    public static final String CREATOR_ID_HEADER_NAME = "ub-cid";

    public static final boolean USE_HEADERS = true;

    // loads the url in the webview, adding the unbound headers when the url can be parsed
	public static void loadUrlWithHeaders(Context appContext, WebView wv, String webUrl) {
        URL url = null;
        try {
            url = new URL(webUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url != null) {
            HashMap<String,String> headers = getHeadersForWebView(url, PropsLoader.getProperties(appContext).getCustomerKey(), UBActivity.getDeviceID(appContext), UBActivity.getPlatform(appContext), PropsLoader.getCreatorId(appContext));
            wv.loadUrl(webUrl, headers);
        } else {
            wv.loadUrl(webUrl);
        }
    }

    // return an empty map if not an unbound domain
    private static HashMap<String,String> getHeadersForWebView(URL url, String ckVal, String cidVal, String platformVal, String cid) {
	    String host = url.getHost();
	    HashMap<String,String> headerMap = new HashMap<>();
        // A null host becomes the empty string, which fails both domain tests. Lowercasing with
        // Locale.US keeps the comparison independent of the device language, for example a Turkish
        // dotless i.
        String lowerHost = host == null ? "" : host.toLowerCase(Locale.US);
        boolean doLog = lowerHost.equals("unboundmedicine.com") || lowerHost.endsWith(".unboundmedicine.com");
        boolean isUnboundDomain = doLog;

        if (doLog) Log.i(TAG, "adding headers for webview, url: " + url);

        // Each of the four headers is added on its own. A null or empty value just omits that
        // header, so with all four empty the map is empty even for a matching host.
        if (isUnboundDomain && ckVal != null && !ckVal.isEmpty()) {
            if (doLog) Log.i(TAG, " adding " + CUSTOMER_KEY_HEADER_NAME + " header");
            headerMap.put(CUSTOMER_KEY_HEADER_NAME, ckVal);
        }
        if (isUnboundDomain && cidVal != null && !cidVal.isEmpty()) {
            if (doLog) Log.i(TAG, " adding " + DEVICE_ID_HEADER_NAME + " header: " + cidVal);
            headerMap.put(DEVICE_ID_HEADER_NAME, cidVal);
        }
        if (isUnboundDomain && platformVal != null && !platformVal.isEmpty()) {
            if (doLog) Log.i(TAG, " adding " + PLATFORM_HEADER_NAME + " header: " + platformVal);
            headerMap.put(PLATFORM_HEADER_NAME, platformVal);
        }
        if (isUnboundDomain && cid != null && !cid.isEmpty()) {
            if (doLog) Log.i(TAG, " adding " + CREATOR_ID_HEADER_NAME + " header: " + cid);
            headerMap.put(CREATOR_ID_HEADER_NAME, cid);
        }

        return headerMap;
    }

    /**
     * Applies the same host filter to a raw connection. Requests to any other host carry none of
     * the identity headers, even when useHeaders is true.
     */
    private static void setUBHeadersAsRequestProperties(HttpURLConnection hc, URL url, String ckVal, String cidVal, String platformVal, String cid) {
        for (Map.Entry<String,String> header : getHeadersForWebView(url, ckVal, cidVal, platformVal, cid).entrySet())
            hc.setRequestProperty(header.getKey(), header.getValue());
    }
	
	private static int failCtr;
	
	// return null if urlStr is null
	static private HttpURLConnection getConnection(String urlStr, ArrayList<String> nameList, ArrayList<String> valList, int connectTimeout, boolean useHeaders, String ckVal, String cidVal, String platformVal, String cid) {
	    URL url;
	    HttpURLConnection hc = null;
	    // Each attempt opens a fresh connection, and a connection is returned only after it
	    // reported 200. A MalformedURLException or an IOException leaves hc null, which callers
	    // treat as failure.
	    try {
	        boolean success = false;
	        int tryCtr = 0;
	        do {
	            Log.i(TAG, "HttpConn.getConnection, urlStr: " + urlStr);

	            url = new URL(urlStr);
	            hc = (HttpURLConnection) url.openConnection();
	            // Caching is off so every attempt asks the server again instead of reusing a
	            // stored reply.
	            hc.setUseCaches(false);
	            hc.setConnectTimeout(connectTimeout);
	
	            if (useHeaders) setUBHeadersAsRequestProperties(hc, url, ckVal, cidVal, platformVal, cid);
	
	            // A non-null name list turns the request into a form POST even when the list is
	            // empty; an empty list sends a POST with no body. valList is read by the same
	            // index, so it needs at least as many entries as nameList.
	            if (nameList != null) {
	                hc.setRequestMethod("POST");
	                hc.setDoOutput(true);
	                hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
	
	                // strings must be encoded
	                if (nameList != null && nameList.size() > 0) {
	                    String query = "";
	                    for (int i = 0, size = nameList.size(); i < size; i++) {
	                        // Only values are percent-encoded; names go in as given. For names [a,
	                        // b] and values [x y, 1] the loop builds a=x%20y&b=1&, and the
	                        // substring drops the final ampersand, giving a=x%20y&b=1.
	                        query += nameList.get(i) + "=" + Uri.encode(valList.get(i)) + "&";
	                    }
	                    query = query.substring(0, query.length() - 1);
	                    Log.i(TAG, " query: " + query);
	    
	                    // The body is written and the streams are closed before getResponseCode,
	                    // which is the call that completes the request and reads the status.
	                    OutputStream os = new BufferedOutputStream(hc.getOutputStream());
	                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	                    writer.write(query);
	                    writer.flush();
	                    writer.close();
	                    os.close();
	                }
	            }

	            // Only exactly 200 counts as success. Any other status, other 2xx codes included,
	            // leads to a retry.
	            success = (hc.getResponseCode() == HttpURLConnection.HTTP_OK);
	            if (!success) {
	                Thread.sleep(500);
	                try {
	                    hc.disconnect();
	                } catch (Exception e) { }

	                hc = null;  // returning non null signals success, so always need to set it back to null for each retry
	            }
	        } while (!success && tryCtr++ < NUM_TRIES);

	    } catch (MalformedURLException mue) {
	        Log.e(TAG, " mue: " + mue);
	    } catch (IOException ioe) {
	        Log.e(TAG, " ioe: " + ioe);
	        if (hc != null) hc.disconnect();
	        hc = null;  // returning non null signals success
        } catch (InterruptedException e) {
	        Log.e(TAG, " ie: " + e);
        }

	    return hc;
	}
	
	
	/**
	 * Issues a plain GET with a 5 s connect timeout and no identity headers. Returns the
	 * Content-Type of the 200 response, or null when no connection succeeds.
	 */
	static public String getContentType(String urlStr) {
	    String result = null;
	    
	    HttpURLConnection hc = getConnection(urlStr, null, null, 5000, false, null, null, null, null);
        if (hc != null) {
            result = hc.getContentType();
            hc.disconnect();
        }
	    
	    return result;
	}

	

	/**
	 * Posts the form fields and returns the whole response body decoded as UTF-8. An empty string
	 * comes back when the connection fails. A read error midway is only printed, and the bytes
	 * that arrived before it are still returned.
	 */
	static public String httpPost(String urlStr, ArrayList<String> nameList, ArrayList<String> valList, boolean useHeaders, String ckVal, String cidVal, String platformVal, String cid) throws UnknownHostException {
	    String result = "";

	    HttpURLConnection hc = getConnection(urlStr, nameList, valList, 5000, useHeaders, ckVal, cidVal, platformVal, cid);
	    if (hc != null) {
	        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte buff[] = new byte[CHUNK_SIZE];
                InputStream is = hc.getInputStream();
                int numBytes = 0;
                do {
                    // read returns -1 at end of stream, which ends the loop; any chunk that was
                    // read is appended first.
                    numBytes = is.read(buff, 0, buff.length);
                    if (numBytes > 0) {
                        bytes.write(buff, 0, numBytes);
                    }
                } while (numBytes > 0);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            hc.disconnect();
            result = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	    }
	    
	    return result;
	}
	
	/**
	 * Keeps the two lists aligned by index, which getConnection relies on when pairing each name
	 * with its value.
	 */
	static public void addNV(ArrayList<String> n, ArrayList<String> v, String nameStr, String valStr) {
	    n.add(nameStr);
	    v.add(valStr);
	}
	
	// returns the number of bytes read, 0 for failure when writing to a file
	static public int readBinaryUrlToFileOrArray(FileOutputStream fos, byte[] outBuf, String urlStr, UpdateStatus us, int percentId, boolean useHeaders, String ckVal, String cidVal, String platformVal, String cid) {
	    // Per-chunk logging is switched on only for URLs that contain this fixed marker.
	    boolean doLog = urlStr.contains("x=SD6");
	    long totalRead = 0;
	    long contentLength = 0;
	    long lastPercent = -1;
	    // Uses a 2 s connect timeout, shorter than the 5 s used by the POST and content-type
	    // helpers.
	    HttpURLConnection hc = getConnection(urlStr, null, null, 2000, useHeaders, ckVal, cidVal, platformVal, cid);

	    if (hc != null) {
            try {
	            InputStream is = hc.getInputStream();

	            // A file stream takes precedence over outBuf. With both null, nothing is read and
	            // the method logs and returns 0.
	            if (fos != null) {  // file on disk
                    // getContentLength is -1 when the server sends no length; updateProgress then
                    // reports nothing because it needs a positive length.
                    contentLength = hc.getContentLength();

                    byte buff[] = new byte[CHUNK_SIZE];
                    int numBytes = 0;

                    do {
                        numBytes = is.read(buff, 0, buff.length);
                        // "read()" may just return the number in buffer or it may return less than this value
                        // negative means no more bytes read
                        if (numBytes > 0) {
                            totalRead += numBytes;
                            fos.write(buff, 0, numBytes);

                            lastPercent = updateProgress(us, totalRead, contentLength, lastPercent, percentId);
                            failBehaviorTest(totalRead, contentLength, percentId);
                        }

                    } while (numBytes > 0);

                } else if (outBuf != null) {  // save to memory

                    // Each chunk is copied into outBuf at offset totalRead, so outBuf must be at
                    // least as large as the whole body.
                    byte buff[] = new byte[CHUNK_SIZE];
                    int numBytesRead = 0;
                    do {
                        numBytesRead = is.read(buff, 0, buff.length);
                        if (numBytesRead == -1) {
                            // On this path contentLength is never read from the response. It stays
                            // 0 throughout, so updateProgress makes no progress calls for
                            // in-memory downloads.
                            contentLength = 0;
                            break;
                        }
                        if (doLog) Log.i(TAG + "2", "numBytesRead: " + numBytesRead);
                        System.arraycopy(buff, 0, outBuf, (int) totalRead, numBytesRead);
                        if (doLog) Log.i(TAG + "2", "wrote bytes");
                        totalRead += numBytesRead;
                        if (doLog) Log.i(TAG + "2", "totalRead: " + totalRead);
                        lastPercent = updateProgress(us, totalRead, contentLength, lastPercent, percentId);
                        failBehaviorTest(totalRead, contentLength, percentId);
                    } while (true);
                }

                is.close();
                hc.disconnect();
	            
	        } catch (IOException | InterruptedException e) {
	            Log.e(TAG, "HttpConn.readBinaryUrlToFile, e: " + e);
	            hc.disconnect();
	        }

            // In-memory reads return the count even when it is 0 or partial. File reads return
            // only a positive count, so 0 signals a failed file download.
            if (outBuf != null) {
                return (int) totalRead;
            } else if (totalRead > 0) {
                return (int) totalRead;
            } else {
                Log.e(TAG, "HttpConn.readBinaryUrlToFile, file size is wrong, expected: " + contentLength + ", read: " + totalRead);
            }
	    }
	    
	    return 0;
	}

	/**
	 * Returns the percent last reported, which the caller must pass back in on the next chunk.
	 * Updates fire only when the percent has risen by at least 5. Starting from -1 with
	 * contentLength 1000, the first report comes at 40 bytes (4%), and the next needs 9%. A value
	 * of 100 is stored in lastPercent but never passed to setProg.
	 */
	private static long updateProgress(UpdateStatus us, long totalRead, long contentLength, long lastPercent, int percentId) {
        if (us != null && contentLength > 0) {  // no percentage while the length is unknown
            long percent = (totalRead * 100) / contentLength;

            // limit update rate
            if (percent >= lastPercent + 5) {
                if (percent < 100) {
                    us.setProg(percentId, (int) percent);
                }
                lastPercent = percent;
            }
        }
        return lastPercent;
	}
	
	private static boolean failBehaviorTest(long totalRead, long contentLength, int dlSubType) throws InterruptedException {
        if (-2 == dlSubType && contentLength > 0) {
            long percent = (totalRead * 100) / contentLength;
        }
        return false;
    }

	/**
	 * Returns the body as text, or an empty string when no connection succeeds. With
	 * returnAllLines the body is read line by line in the platform default charset, and every
	 * line, the last included, gets a trailing newline. Otherwise the raw bytes are decoded as
	 * UTF-8 unchanged. A read error is logged and the text gathered so far is returned.
	 */
	static public String readUrlToString(String urlStr, boolean returnAllLines, boolean useHeaders, String ckVal, String cidVal, String platformVal, String cid) {
	    StringBuilder sb = new StringBuilder();
	    
	    HttpURLConnection hc = getConnection(urlStr, null, null, 2000, useHeaders, ckVal, cidVal, platformVal, cid);

	    if (hc != null) {
	        InputStream is = null;
            try {
                if (returnAllLines) {
                    LineNumberReader lnr = new LineNumberReader(new InputStreamReader(hc.getInputStream()));
                    String str;
                    do {
                        str = lnr.readLine();
                        if (str != null) {
                            sb.append(str);
                            sb.append('\n');
                        }
                    } while (str != null);
                    lnr.close();

                } else {
                    is = new BufferedInputStream(hc.getInputStream());
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte buff[] = new byte[CHUNK_SIZE];
                    int numBytes = 0;
                    do {
                        numBytes = is.read(buff, 0, buff.length);
                        if (numBytes > 0) {
                            bytes.write(buff, 0, numBytes);
                        }
                    } while (numBytes > 0);
                    sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                }

            } catch (IOException e) {
                Log.e(TAG, "HttpConn.readUrlToString: " + e);
            }

            hc.disconnect();
	    }
	    
	    return sb.toString();
	}

	/**
	 * Runs readUrlToString on a new thread and hands the text to postThreadHandler as Message.obj,
	 * so the text arrives on that handler's own thread. A failed read still sends a message,
	 * carrying an empty string.
	 */
	public static void getWebDataInThread(final String url, final Handler postThreadHandler, final boolean useHeaders, final String ckVal, final String cidVal, final String platformVal, final String cid) {
		new Thread(new Runnable() {
			public void run() {
                String dataFromWeb = readUrlToString(url, false, useHeaders, ckVal, cidVal, platformVal, cid);

				// send dataFromWeb to main UI thread.
				Message msg = new Message();
				msg.obj = dataFromWeb;
				postThreadHandler.sendMessage(msg);
				
				// Logs at most the first 50 characters, capped by the text length so a short reply
				// does not throw.
				Log.i(TAG, "HttpConn.getWebDataInThread, dataFromWeb: " + (dataFromWeb == null ? "null" : dataFromWeb.substring(0, Math.min(50, dataFromWeb.length()))));
			}
		}).start();
	}
	
	/**
	 * Sets the two identity headers directly, with no host filter and no retries. ub-ck is skipped
	 * when empty, but ub-clid is always set. The body is read only for a 200 status; any other
	 * status yields an empty string, and an I/O error during reading returns whatever was read
	 * before it.
	 */
	public static String testHttpWithHeaders(String urlStr, String ckVal, String cidVal, ArrayList<String> post_param_names, ArrayList<String> post_param_values) {

		HttpURLConnection hc = null;
		  ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		  try {
		      URL url = new URL(urlStr);

	         hc = (HttpURLConnection) url.openConnection();
	         hc.setRequestMethod("GET");
		  } catch (IOException e) {
			 e.printStackTrace();
			 return "";
		  }

	      hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
	      if (ckVal != null && !ckVal.isEmpty()) hc.setRequestProperty("ub-ck", ckVal);

	      hc.setRequestProperty("ub-clid", cidVal);
	      
	      hc.setUseCaches(false);
	      hc.setDoInput(true);
	      hc.setDoOutput(true);

	      String query = "";
	      // Uses the same value encoding and trailing-ampersand trim as getConnection. With no
	      // parameters the query stays empty and nothing is written.
	      if (post_param_names != null && post_param_names.size() > 0) {
	          for (int i = 0, size = post_param_names.size(); i < size; i++) {
	              query += post_param_names.get(i) + "=" + Uri.encode(post_param_values.get(i)) + "&";
	          }
	          query = query.substring(0, query.length() - 1);
	      }
		  
		  try {
		      OutputStream os = new BufferedOutputStream(hc.getOutputStream());
		      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		      if (!query.isEmpty()) writer.write(query);
		      writer.flush();
		      writer.close();
		      os.close();

			if (hc.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    	byte buff[] = new byte[2048];
				InputStream is = hc.getInputStream();
				int numBytes = 0;
				do {
					numBytes = is.read(buff, 0, buff.length);
		            if (numBytes > 0) { 
		            	bytes.write(buff, 0, numBytes);
		            }
				} while (numBytes > 0);
				is.close();
			}
           } catch (IOException e) {
              e.printStackTrace();
           }
		  
	      hc.disconnect();
	      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}


	private static boolean isEffectivelyEqual(long lval, long rval, int percentAccuracy) {
		return (lval < rval && percentAccuracy + lval >= rval) || (lval > rval && lval - percentAccuracy <= rval) || lval == rval;
	}


}
