package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.videos.ContentVideo;

public class RecordPage
{
	private static final String IMAGE_TAG_START = "<img";
	private static final String IMAGE_TAG_LINK_START = "<a href=\"img:";
	private static final String VIDEO_TAG_START = "<source type=\"video/mp4\"";
	private static final String VIDEO_TAG_LINK_START = "<source type=\"video/mp4\" src=\"vid:";

	private String page = "";
	private boolean hasTable = false;
	
	/**
	 * Builds the display HTML for one record. The step order matters: depalmify must run before
	 * convertImageLinks, because depalmify is what produces the "<a href=\"img:" links that
	 * convertImageLinks looks for.
	 */
	public RecordPage(Context context, int bNumber, String bookKey, String extension, int rNumber, byte[] resource, boolean isHistory)
	{
		// With no resource bytes, the page becomes a fixed message and hasTable stays false.
		if(resource == null)
			page = "Problem with data";
		else
		{
			// decompress this record
			DeCompressor bio = DeCompressor.getDecompressor(context, resource, rNumber, isHistory);

			page = bio.decompress(context, resource, rNumber, 6);

			// convert <lt followed by non letter to &lt; and < if no > is found
			// to reduce poorly formed html screwing up the display
			page = fixLess(page);
			
			// Some records contain ppc pocket pc does not want and cannot use it
			page = removePalm(page);
			
			// This runs after fixLess, so the "<br/>" tags added here are never checked or escaped
			// by fixLess.
			page = page.replace("\n", "<br/>");
						
			page = bio.convertSpecial(page);
			
			// The table check is made here, before fixHang and depalmify rewrite any tags.
			if(page.indexOf("<table") != -1)
				hasTable = true;
			
			page = fixHang(page);

			// convert palm markup to html
			page = depalmify(page);
			
			// fixes referenced images
			page = loadInlineImages(context, page);
			
			// convert image links
			page = convertImageLinks(context, page);
		}
}

	/**
	 * Turns each "<t>" into the start of a list item and each "</t>" into "</li></ul>". An entity,
	 * bullet, dash or image directly after the "<t>" goes into a "hang" or "rescontent" item.
	 */
	private String fixHang(String page)
	{
		String hangStart = "<t>";
		
		int loc = page.indexOf(hangStart);
		int end = page.length();
		StringBuffer pb = new StringBuffer(page.length());
		int start = 0;
		
		while(loc != -1)
		{
			// get the up to the first <t>
			pb.append(page.substring(start, loc));
			
			// set up to get the <t> and beyond
			start = loc+3;
		
			// At least three characters must follow the "<t>". Otherwise the rest of the page,
			// including the "<t>", is copied unchanged.
			if(start + 2 < end)
			{
				if(page.charAt(start) == '&')
				{
					// hang this for now
					int e = page.indexOf(';', start);
					// The ';' must fall within loc+10, so an entity after "<t>" can be at most 7
					// characters before its ';'. For example, "<t>&bull;" qualifies. The ';' is
					// not copied here; it is copied on a later append because start is set to e.
					if(e <= loc+10 && e != -1)
					{
						// force the item to not be longer than 10 characters for now			
						pb.append("<ul><li class=\"hang\">");
						pb.append(page.substring(start, e));
						start = e;
					}
					else
						pb.append("<ul><li class=\"rescontent\">");
				}
				else if(page.charAt(start) == '\u2022' || page.charAt(start) == '\u2013')
				{
					// hang the bullet or dash character
					int e = loc+4;
					pb.append("<ul><li class=\"hang\">");
					pb.append(page.substring(start, e));
					start = e;
				}
				else if(page.charAt(start) == '<')
				{
					// image
					int e;
					// Only an "<img src=" that starts right at the "<t>" is taken in. The copy
					// runs through "/>", and start then moves just past it.
					if(page.indexOf("<img src=", start) == start)
					{
						e = page.indexOf("/>", start);
						pb.append("<ul><li class=\"rescontent\">");
						pb.append(page.substring(start, e+2));
						start = e+2;
					}
					else
						pb.append("<ul><li class=\"rescontent\">");
				}
				else
				{
					pb.append("<ul><li class=\"rescontent\">");
				}
			}
			else
			{
				// too close to the end, keep the rest including the <t>
				start = loc;
				break;
			}
			
			loc = page.indexOf(hangStart, start);
		}

		// top off with the last part of the buffer
		
		pb.append(page.substring(start));
		
		page = pb.toString();
		
		// replace the close indent tags
		page = page.replace("</t>", "</li></ul>");
		
		return page;
	}

	
	
	private String convertImageLinks(Context context, String page)
	{
		// Returned unchanged when no "</a>" follows a link, or if an index error escapes the
		// per-tag handling.
		String original = page;
		int loc;
		int last = 0;
		StringBuilder sb = new StringBuilder();
		String ln = "</a>";
		try {
			
			// Each "<a href=\"img:...\">...</a>" link is rebuilt to wrap an <img> pointing at the
			// image file.
			while((loc = page.indexOf(IMAGE_TAG_LINK_START, last)) != -1)
			{		
				sb.append(page.substring(last, loc));

				int dn = page.indexOf(ln, loc + IMAGE_TAG_LINK_START.length());
				if(dn == -1)
					return original;

				// Note: tag should contain only use of single quotes!!!
				String tag = page.substring(loc, dn + ln.length()).replace('\'', '"');
			
				boolean processed = false;
				try
				{				
					// The URL is taken between the first pair of double quotes in the tag.
					int url_s = tag.indexOf('"') + 1;
					int url_e = tag.indexOf('"', url_s);

					// 0 - isbn
					// 1 - type
					// 2 - image number
					String[] info = BundleImage.processImageUrl(tag.substring(url_s, url_e));
					
					// The image is resolved only when the URL yields exactly three parts. The
					// middle part must parse as an int, or the link is kept as written.
					if(info != null && info.length == 3)
					{
						StringBuilder error = new StringBuilder();
						ContentImage ci = ResourceBundle.getResourceBundle(context, Integer.parseInt(info[1])).createImage(context, info[0], info[1], info[2], error);
						if(ci != null)
						{
							String fileName = ci.getFullFileName(context);

							// keep the opening tag
							String href_e = tag.substring(0, tag.indexOf('>') + 1);
							
							// create the new html for the link tag
							sb.append(href_e + "<img src=\"" + fileName + "\">" + ln);
							processed = true;
						}
						else
						{
							// When no image can be created, the link is replaced by an error
							// message rather than kept.
							sb.append(ResourceBundle.getImageErrorMessage(info, error));
							processed = true;
						}
					}
				}
				catch(IndexOutOfBoundsException e)
				{
					Log.e("ub", "RecordPage.convertImageLinks: " + e);
				}
				catch(NumberFormatException e)
				{
					Log.e("ub", "RecordPage.convertImageLinks: " + e);
				}
				
				// Tags that could not be resolved are copied back with their quotes normalized.
				if(!processed)
					sb.append(tag);
				
				last = loc + tag.length();
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e("ub", "RecordPage.convertImageLinks: " + e);
			return original;
		}

		// finish up rest of page
		sb.append(page.substring(last));
		
		return sb.toString();
	}

	
	private String convertVideoLinks(Context context, String page)
	{
		String original = page;
		int loc;
		int last = 0;
		StringBuilder sb = new StringBuilder();
		String ln = "</video>";
		try {
			
			while((loc = page.indexOf(VIDEO_TAG_LINK_START, last)) != -1)
			{		
				sb.append(page.substring(last, loc));

				int dn = page.indexOf(ln, loc + VIDEO_TAG_LINK_START.length());

				// Note: tag should contain only use of single quotes!!!
				String tag = page.substring(loc, dn + ln.length()).replace('\'', '"');

				boolean processed = false;
				try
				{				
					int url_s = tag.indexOf('"') + 1;
					int url_e = tag.indexOf('"', url_s);

					// 0 - isbn
					// 1 - type
					// 2 - audio/video number
					String[] info = BundleImage.processImageUrl(tag.substring(url_s, url_e));
					
					if(info != null && info.length == 3)
					{
						StringBuilder error = new StringBuilder();
						ContentVideo cv = ResourceBundle.getResourceBundle(context, Integer.parseInt(info[1])).createVideo(context, info[0], info[1], info[2], error);
						if(cv != null)
						{
							String fileName = cv.getFullFileName(context);

							// keep the opening tag
							String href_e = tag.substring(0, tag.indexOf('>') + 1);
							
							// create the new html for the link tag
							sb.append(href_e + "<source type=\"video/mp4\" src=\"" + fileName + "\">" + ln);
							processed = true;
						}
						else
						{
							sb.append(ResourceBundle.getImageErrorMessage(info, error));
							processed = true;
						}
					}
				}
				catch(IndexOutOfBoundsException e)
				{
					Log.e("ub", "RecordPage.convertVideoLinks: " + e);
				}
				catch(NumberFormatException e)
				{
					Log.e("ub", "RecordPage.convertVideoLinks: " + e);
				}
				if(!processed)
					sb.append(tag);
					
				last = loc + tag.length();
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e("ub", "RecordPage.convertImageLinks: " + e);
			return original;
		}

		// finish up rest of page
		sb.append(page.substring(last));
		
		return sb.toString();
	}
	
	/**
	 * Drops each "<palm>" section, its tags and its content. A "<palm>" without a closing tag is
	 * kept with the rest of the page. The "<ppc>" and "</ppc>" markers are then removed, but their
	 * content is kept.
	 */
	private String removePalm(String page)
	{
		String palmStart = "<palm>";
		String palmEnd = "</palm>";

		int loc = page.indexOf(palmStart);
		StringBuffer pb = new StringBuffer(page.length());
		int start = 0, end = 0;
		
		while(loc != -1)
		{
			// get the up to the first <palm>
			pb.append(page.substring(start, loc));
			
			// set up to get the <palm> and beyond
			start = loc;
			
			// get to the end of palm modifier
			end = page.indexOf(palmEnd, start);
			if(end == -1)
				break;
			
			// skip all this information
			start = end + palmEnd.length();
			loc = page.indexOf(palmStart, start);
		}

		// top off with the last part of the buffer
		pb.append(page.substring(start));
		
		page = pb.toString();
		
		// strip out ppc tags as well
		page = page.replace("<ppc>", "");
		page = page.replace("</ppc>", "");
		
		return page;
	}

	
	/**
	 * The scan moves past a '<' only once it has been rewritten or matched to its '>'. Because the
	 * rewrite turns '<' into '&', searching again from loc finds the next '<'.
	 */
	private String fixLess(String page)
	{
		// convert < followed by non letter to &lt; and < if no > is found
		// to reduce poorly formed html screwing up the display
		int loc = page.indexOf('<');
		
		StringBuffer sb = new StringBuffer(page);
		
		while(loc != -1)
		{
			int gtLoc = sb.indexOf(">", loc + 1);
			int ltLoc = sb.indexOf("<", loc + 1);
			
			// A '<' with no '>' before the next '<' is escaped. For example, "a<b<i>" becomes
			// "a&lt;b<i>".
			if(gtLoc == -1 || (ltLoc != -1 && ltLoc < gtLoc))
			{
				sb.setCharAt(loc, '&');
				sb.insert(loc+1, "lt;");
				
				loc = sb.indexOf("<", loc);
			}
			else if(sb.charAt(loc+1) < 'A' && sb.charAt(loc+1) != '/')
			{
				sb.setCharAt(loc, '&');
				sb.insert(loc+1, "lt;");
				
				loc = sb.indexOf("<", loc);
			}
			else
				loc = sb.indexOf("<", gtLoc);
		}
		
		return sb.toString();
	}

	/**
	 * The replacements are case-sensitive, so "<s>" and "<S>" map to different tags.
	 */
	public static String depalmify(String page)
	{				
		page = page.replace("<s>", "<sub>");
		
		page = page.replace("<I>", "<b><i>");
		page = page.replace("</I>", "</i></b>");
		
		page = page.replace("</s>", "</sub>");
		
		page = page.replace("<S>", "<sup>");
		page = page.replace("</S>", "</sup>");

		// This must come before the general "<a l=\"" replacement, or "app:" links would become
		// "ap:app:" links.
		page = page.replace("<a l=\"app:", "<a href=\"img:");
		page = page.replace("<a l=\"", "<a href=\"ap:");		
	
		page = page.replace("<col c=", "<font color=");
		page = page.replace("</col>", "</font>");
		
		return page;
	}
	
	/**
	 * Rewrites the src of each "<img" tag so it points at the resolved image file.
	 */
	public static String loadInlineImages(Context context, String page)
	{
		String original = page;
		int loc;
		int last = 0;
		StringBuilder sb = new StringBuilder();
		try {
			
			while((loc = page.indexOf(IMAGE_TAG_START, last)) != -1)
			{		
				// get all the html to this point
				sb.append(page.substring(last, loc));

				// get the entire image tag
				int dn = page.indexOf('>', loc + IMAGE_TAG_START.length());
				
				// Note: tag should contain only use of single quotes!!!
				String tag = page.substring(loc, dn + 1).replace('\'', '"');
			
				try
				{				
					// The URL is the first quoted value after "src". If "src" is absent, the
					// search starts from the first quote in the tag.
					int url_s = tag.indexOf('"', tag.indexOf("src")) + 1;
					int url_e = tag.indexOf('"', url_s);

					// <isbn, type, image num>
					String[] info = BundleImage.processImageUrl(tag.substring(url_s, url_e));
					
					if(info != null && info.length == 3)
					{
						StringBuilder error = new StringBuilder();
						ContentImage ci = ResourceBundle.getResourceBundle(context, Integer.parseInt(info[1])).createImage(context, info[0], info[1], info[2], error);
						
						if(ci != null)
						{
							String fileName = ci.getFullFileName(context);

							// append everything up to the start of the file name
							sb.append(tag.substring(0, url_s));

							// append the file name
							sb.append(fileName);
							
							// append the rest of the tag to the end
							sb.append(tag.substring(url_e));
						}
						else
							sb.append(ResourceBundle.getImageErrorMessage(info, error));
					}
					else
						sb.append(tag);
				}
				catch(IndexOutOfBoundsException e)
				{
					// Index errors keep the tag as written.
					sb.append(tag);
					Log.e("ub", "RecordPage.loadInlineImages: " + e);
				}
				catch(NumberFormatException e)
				{
					// the tag is dropped
					Log.e("ub", "RecordPage.loadInlineImages: " + e);
				}
					
				// Advances past the tag. This relies on the quote swap not changing the tag's
				// length.
				last = loc + tag.length();
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e("ub", "RecordPage.loadInlineImages: " + e);
			// A tag with no closing '>' makes substring throw, and the whole page is returned
			// unchanged.
			return original;
		}

		// finish up rest of page
		sb.append(page.substring(last));
		
		return sb.toString();
	}

	public static String loadInlineVideos(Context context, String page)
	{
		String original = page;
		int loc;
		int last = 0;
		StringBuilder sb = new StringBuilder();
		try {
			
			// Does the same as loadInlineImages, but for mp4 source tags and using
			// processVideoUrl.
			while((loc = page.indexOf(VIDEO_TAG_START, last)) != -1)
			{		
				// get all the html to this point
				sb.append(page.substring(last, loc));

				// get the entire source tag
				int dn = page.indexOf('>', loc + VIDEO_TAG_START.length());
				
				// Note: tag should contain only use of single quotes!!!
				String tag = page.substring(loc, dn + 1).replace('\'', '"');
			
				try
				{				
					int url_s = tag.indexOf('"', tag.indexOf("src")) + 1;
					int url_e = tag.indexOf('"', url_s);

					// <isbn, type, audio/video num>
					String[] info = BundleImage.processVideoUrl(tag.substring(url_s, url_e));
					
					if(info != null && info.length == 3)
					{
						StringBuilder error = new StringBuilder();
						ContentVideo cv = ResourceBundle.getResourceBundle(context, Integer.parseInt(info[1])).createVideo(context, info[0], info[1], info[2], error);
						
						if(cv != null)
						{
							String fileName = cv.getFullFileName(context);

							// append everything up to the start of the file name
							sb.append(tag.substring(0, url_s));

							// append the file name
							sb.append(fileName);
							
							// append the rest of the tag to the end
							sb.append(tag.substring(url_e));
						}
						else
							sb.append(ResourceBundle.getImageErrorMessage(info, error));
					}
					else
						sb.append(tag);
				}
				catch(IndexOutOfBoundsException e)
				{
					sb.append(tag);
					Log.e("ub", "RecordPage.loadInlineVideos: " + e);
				}
				catch(NumberFormatException e)
				{
					// the tag is dropped
					Log.e("ub", "RecordPage.loadInlineVideos: " + e);
				}
					
				last = loc + tag.length();
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e("ub", "RecordPage.loadInlineImages: " + e);
			return original;
		}

		// finish up rest of page
		sb.append(page.substring(last));
		
		return sb.toString();
	}

	
	public String getPage()
	{ return page; }

	public boolean getHasTable()
	{ return hasTable; }
}
