package com.quanetix.android.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeCompressorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String decompress(int sizeFactor, int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            b[i] = (byte) bytes[i];
        // The same bytes are passed both to pick the decompressor and to decompress. sizeFactor is
        // passed through unchanged.
        return DeCompressor.getDecompressor(context, b, 1, false).decompress(context, b, 1, sizeFactor);
    }

    @Test
    public void readsPalmDocStreams() {
        // "ab", a copy of 4 from 2 back, a space + 'A' byte, a run of two Windows-1252 bytes
        String text = decompress(6, 'a', 'b', 0x80, 0x11, 0xc1, 0x02, 0x95, 0x80);
        assertEquals("ababab A\u2022\u20ac", text);
        // convertSpecial turns non-ASCII chars into decimal entities: U+2022 is 8226 and U+20AC is
        // 8364. It needs no stream, so null is passed.
        assertEquals("ababab A&#8226;&#8364;", DeCompressor.getDecompressor(context, null, 1, false).convertSpecial(text));

        // copies overlap what they write and grow the buffer past the expected size
        int[] xs = new int[101];
        xs[0] = 'x';
        for (int i = 1; i < xs.length; i += 2) {
            xs[i] = 0x80;
            xs[i + 1] = 0x0f;
        }
        // new char[501] is 501 zero chars; replacing them builds the expected 501 x's.
        assertEquals(new String(new char[501]).replace('\0', 'x'), decompress(1, xs));
    }

    @Test
    public void brokenStreamsGiveTheDataError() {
        // Broken streams return the DATA_ERROR string instead of throwing.
        assertEquals(DeCompressor.DATA_ERROR, decompress(6, 0x80, 0x11));
        assertEquals(DeCompressor.DATA_ERROR, decompress(6, 'a', 0x80));
        assertEquals(DeCompressor.DATA_ERROR, decompress(6, 'a', 0x03, 'b'));
    }
}
