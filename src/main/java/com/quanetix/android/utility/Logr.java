package com.quanetix.android.utility;

import android.util.Log;

public class Logr {
    /**
     * Every call goes straight to Log.i with the same tag and message.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
