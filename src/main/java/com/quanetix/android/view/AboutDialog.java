package com.quanetix.android.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.Record;

/**
 * Shows AboutView in a dialog over an activity (the nav drawer's About, SyncActivity); an
 * acknowledgement's link opens its record in IndexAndRecActivity.
 */
public class AboutDialog {

    public static Dialog show(final UBActivity activity) {
        Handler aboutRecClickHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Intent intent = new Intent(activity, IndexAndRecActivity.class);
                // msg.obj must be a Record, or the cast throws ClassCastException.
                intent.putExtra(UBActivity.IntentExtraField.record.name(), (Record) msg.obj);
                activity.startActivity(intent);
                return true;
            }
        });
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView, which Android enforces.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new AboutView(activity, aboutRecClickHandler));
        dialog.show();
        // Full width, and as tall as its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
