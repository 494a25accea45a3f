package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;

/**
 * Reads a record's stored bytes: PalmDOC LZ77 compression (byte 0x00 and 0x09-0x7f as they are,
 * 0x01-0x08 a run of that many bytes as they are, 0x80-0xbf with the next byte a copy of 3-10
 * bytes from up to 2047 back, 0xc0-0xff a space and the byte xor 0x80). Plain ASCII text is
 * therefore stored as it is. The text is in Windows-1252.
 */
public class DeCompressor {
    public static final String TAG = "ub-decompressor";
    public static final String DATA_ERROR = "Problem with data";

    private static final Charset CHARSET = Charset.forName("windows-1252");

    // every record, history ones too, is stored in the one format
    public static DeCompressor getDecompressor(Context context, byte[] resource, int recordNumber, boolean isHistory) {
        return new DeCompressor();
    }

    /**
     * The record's text; DATA_ERROR when the bytes are not a whole PalmDOC stream.
     * sizeFactor: how many times the stored size the text is expected to take at most.
     */
    public String decompress(Context context, byte[] resource, int recordNumber, int sizeFactor) {
        // Example: 1000 stored bytes with sizeFactor 3 start at 3000. A sizeFactor of 0 or below
        // counts as 1, and the size is never under 16.
        byte[] out = new byte[Math.max(16, resource.length * Math.max(1, sizeFactor))];
        int len = 0;
        int i = 0;
        while (i < resource.length) {
            int c = resource[i++] & 0xff;
            // The longest token writes 10 bytes (a copy of 7+3), so 10 free bytes before each
            // token means no write inside a token overruns.
            if (out.length - len < 10) {
                byte[] bigger = new byte[out.length * 2];
                System.arraycopy(out, 0, bigger, 0, len);
                out = bigger;
            }
            if (c >= 1 && c <= 8) {
                // The run must lie wholly inside the stored bytes.
                if (i + c > resource.length)
                    return error(recordNumber, "literal run past the end at " + i);
                System.arraycopy(resource, i, out, len, c);
                i += c;
                len += c;
            } else if (c < 0x80) {
                out[len++] = (byte) c;
            } else if (c >= 0xc0) {
                // Example: 0xc1 gives a space followed by 0x41.
                out[len++] = ' ';
                out[len++] = (byte) (c ^ 0x80);
            } else {
                if (i >= resource.length)
                    return error(recordNumber, "copy cut off at the end");
                // Example: 0x80 0x1a gives pair 0x801a, distance (0x801a >> 3) & 0x7ff = 3 and
                // length (0x1a & 7) + 3 = 5.
                int pair = (c << 8) | (resource[i++] & 0xff);
                int distance = (pair >> 3) & 0x7ff;
                int length = (pair & 7) + 3;
                // A distance of 0, or one reaching before the start of the text, means the stream
                // is not whole.
                if (distance == 0 || distance > len)
                    return error(recordNumber, "copy from " + distance + " back at " + len);
                // Copied byte by byte, so the copy may overlap its own output. Distance 1 with
                // length 5 repeats the last byte five times.
                for (int k = 0; k < length; k++, len++)
                    out[len] = out[len - distance];
            }
        }
        return new String(out, 0, len, CHARSET);
    }

    private static String error(int recordNumber, String what) {
        Log.e(TAG, "record " + recordNumber + ": " + what);
        return DATA_ERROR;
    }

    // characters outside printable ASCII become numeric character references
    public String convertSpecial(String page) {
        StringBuilder sb = null;
        for (int i = 0; i < page.length(); i++) {
            char c = page.charAt(i);
            // Only chars above 0x7e are replaced, so tabs, newlines and other controls stay.
            // Example: U+00E9 becomes &#233;.
            if (c > 0x7e) {
                // Built only at the first such char, so text without one comes back as the same
                // string.
                if (sb == null)
                    sb = new StringBuilder(page.length() + 16).append(page, 0, i);
                sb.append("&#").append((int) c).append(';');
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? page : sb.toString();
    }
}
