package com.quanetix.android.utility;

import android.os.Handler;

import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.sync.UpdateStatus;

import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// plain reads and downloads through HttpConn, without the app's headers
public class PalmHelper {

    // the whole reply, line by line; "" when the url can't be read
    public static String readUrl(UpdateStatus us, String urlStr) {
        // Only the url is quoted before the read. us is not passed on.
        return HttpConn.readUrlToString(quoteForUri(urlStr), true, false, null, null, null, null);
    }

    // percent-encodes the characters a URI can't hold (the keep records' "|", "<", '"' ...),
    // which a strict server refuses and every server decodes back
    private static String quoteForUri(String urlStr) {
        StringBuilder sb = new StringBuilder();
        for (char c : urlStr.toCharArray()) {
            // Example: "a|b c" becomes "a%7Cb%20c". Chars above 0x7f pass as they are.
            if (" \"<>\\^`{|}".indexOf(c) >= 0)
                sb.append(String.format("%%%02X", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    // true when bytes were written to fos
    public static boolean readBinaryUrlToFile(FileOutputStream fos, String urlStr, UpdateStatus us, int percentId, boolean useHeaders) {
        // A count of 0 or below, as from an empty or failed read, gives false.
        return HttpConn.readBinaryUrlToFileOrArray(fos, null, urlStr, us, percentId, useHeaders, null, null, null, null) > 0;
    }

    public static void downloadFile(FileOutputStream fos, String urlStr) {
        // No progress is sent and no headers are used. The result is dropped.
        readBinaryUrlToFile(fos, urlStr, null, 0, false);
    }

    // sends the reply as msg.obj to the handler
    public static void getWebDataInThread(String urlStr, Handler handler) {
        HttpConn.getWebDataInThread(urlStr, handler, false, null, null, null, null);
    }

    // the first group of regex in str, or null when it doesn't match
    public static String getRegExGroup(String regex, String str) {
        // regex needs at least one group, or group(1) throws IndexOutOfBoundsException. Only the
        // first match counts.
        Matcher m = Pattern.compile(regex).matcher(str);
        return m.find() ? m.group(1) : null;
    }
}
