/*
 * Turns a message such as "x:note?title=a b&message=hi" into an XML element, here <note
 * id="W"><title>a b</title></note>. It then prefixes timestamp, syncnum, myUID and "l", joined by
 * "|", and percent-escapes the result for use in a URL query. The message must contain '?' and
 * every pair must contain '=', or substring throws.
 */
package com.quanetix.android.sync;

import java.util.StringTokenizer;

public class KeepRec {

	private String rec = "";
	
	public KeepRec(String message, int syncnum, String myUID, String webID) {
		String root;
		String attrib;
		String elements;
		int pos;
		String name;
		String value;
		
		pos = message.indexOf('?');
		root = message.substring(0,pos);
		attrib = message.substring(pos+1);
		pos = root.indexOf(':');
		root = root.substring(pos+1);
		rec = "<"+root+" id=\"";
		rec = rec + webID;
		rec = rec + "\">";
		StringTokenizer notes = new StringTokenizer(attrib, "&");
		while (notes.hasMoreTokens()) {
			elements = notes.nextToken();
			pos = elements.indexOf('=');
			name = elements.substring(0,pos);
			value = elements.substring(pos+1);
			// Pairs named "message" are dropped; "&" is escaped before "<" so the new "&lt;" is
			// not escaped again.
			if (name.compareTo("message") != 0) {
				value = value.replace("&","&amp;");
				value = value.replace("<","&lt;");
				rec = rec + "<"+name+">"+value+"</"+name+">";
			}
		}
		rec = rec + "</"+root+">";
		// make sure there are no vertical bars in the input string
		rec = rec.replace("|"," ");
		Long timestamp = System.currentTimeMillis();
		rec = timestamp.toString() + "|" + syncnum + "|" + myUID + "|l|" + rec;
		// "%" is escaped first so the "%" in the later escapes is not doubled.
		rec = rec.replace("%","%25");
		rec = rec.replace("&","%26");
		rec = rec.replace("#","%23");
		rec = rec.replace("*","%2a");
		rec = rec.replace("$","%24");
		rec = rec.replace(" ","+");
		rec = rec.replace("\n","%0a");
		rec = rec.replace("\r","%0d");
	}
	
	public String getRec(){
		return rec;
	}

}
