package com.quanetix.android.glimpse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ClipboardManagerWrapperTest {

    @Test
    public void reportsClipChangesUntilTheListenerIsRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Object> clips = new ArrayList<Object>();
        // Records msg.obj of every message the wrapper sends, one per clip change.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                clips.add(msg.obj);
                return true;
            }
        });
        ClipboardManagerWrapper wrapper = ClipboardManagerWrapper.getWrapper(context, handler);
        assertTrue(wrapper.isAvailable());
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        cm.setPrimaryClip(ClipData.newPlainText("l", "first text"));
        // The change reaches the handler only once the main looper runs.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clips.size());
        assertEquals("first text", clips.get(0));

        // styled text comes as its plain text; a cleared clipboard as no text
        SpannableString styled = new SpannableString("styled text");
        // Bold covers "styled", the first six characters.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
        cm.setPrimaryClip(ClipData.newPlainText("l", styled));
        // Two changes before one idle arrive in order, taking the count to 3.
        cm.clearPrimaryClip();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, clips.size());
        assertEquals("styled text", clips.get(1));
        assertNull(clips.get(2));

        // After removal, a further change adds nothing.
        wrapper.removePrimaryClipChangedListener();
        cm.setPrimaryClip(ClipData.newPlainText("l", "second text"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, clips.size());
    }
}
