package com.quanetix.android.sync;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** class for sending and receiving data over the internet via
 * http/https
 */
public class HttpConnectivity {


	/**
	 * http post, return a string
	 * @param urlStr the url which you want to go to
	 * @param postArgs the arguments you want encoded into the post
	 * @return the response body, or an empty string on failure
	 */
	public static String httpPost (String urlStr,Map<String, String>postArgs) throws UnknownHostException
	{

		String retString = "";
		HttpURLConnection urlConnection = null;
		try {

			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();

			// The connect timeout is 15 s; no read timeout is set, so a stalled response can block
			// this thread.
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("POST"); 
			urlConnection.setDoOutput(true); 
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

			String postString = ""; 
			Iterator<String> it = postArgs.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();

				// Only values are URI-encoded; keys go into the body as given.
				postString = postString+key+"="+ Uri.encode(postArgs.get(key)) +"&";
			}

			// Drops the trailing "&"; an empty map sends an empty body.
			if (!postString.isEmpty()) postString = postString.substring(0, postString.length()-1);

			BufferedOutputStream ostr = new BufferedOutputStream(urlConnection.getOutputStream()); 

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ostr, "UTF-8")); 
			writer.write(postString); 
			writer.flush(); 
			writer.close(); 
			ostr.close(); 

			// Any status other than 200 leaves retString as "", so the caller cannot tell a failed
			// POST from an empty body.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				byte[] contentBuffer = new byte[2048];
				// read the response into a string
				InputStream input = urlConnection.getInputStream();

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();

				int readbytes;
				do {
					readbytes = input.read(contentBuffer, 0,contentBuffer.length);
					if (readbytes > 0)
						bytes.write(contentBuffer,0,readbytes);
				} while (readbytes > 0);


				input.close();


				retString = bytes.toString("UTF-8");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}

		return retString;
	}

	/**
	 * https post, read the response into the given byte array
	 * 
	 * @param readBuffer the byte[] the response is written to
	 * @param urlStr the url of the page you wish to go to
	 * @param postArgs the arguments you wish to pass to the post call
	 */
	public static void httpsPost ( byte[] readBuffer, String urlStr, Map<String, String> postArgs) throws UnknownHostException
	{

		HttpsURLConnection conn = null;
		try {

			URL url = new URL(urlStr);
			// The cast requires an https URL; an http URL throws ClassCastException, which is not
			// caught here.
			conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);

			conn.setRequestMethod("POST"); 
			conn.setDoOutput(true); 


			String postString =  ""; 
			Iterator<String> it = postArgs.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				postString = postString+key+"="+ Uri.encode(postArgs.get(key)) +"&";	
			}

			// An empty postArgs map sends an empty body, as in httpPost.
			if (!postString.isEmpty()) postString = postString.substring(0, postString.length()-1);


			BufferedOutputStream ostr = new BufferedOutputStream(conn.getOutputStream()); 

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ostr, "UTF-8")); 
			writer.write(postString); 
			writer.flush(); 
			writer.close(); 

			// On a non-200 status readBuffer is left untouched, so the caller cannot tell a
			// failure from an empty response.
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {


				InputStream input = conn.getInputStream();

				int readbytes, currRead = 0;
				// Reads until the stream ends or readBuffer is full. Once full, read is asked for
				// 0 bytes and returns 0, which ends the loop and silently cuts off the rest of the
				// response.
				readbytes = input.read(readBuffer, 0,readBuffer.length);


				while (readbytes>0) {
					currRead += readbytes;
					readbytes = input.read(readBuffer, currRead,readBuffer.length-currRead);
				}

				input.close();


			};
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

}
