package com.quanetix.android.alerts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;

/**
 * One slide of the alerts slideshow: the alert's title and message, or for the blank banner
 * slide the app's name.
 */
public class AlertView extends LinearLayout {
    /**
     * Called by AlertSlideShow when it is given no alerts.
     */
    public interface NotifyAllAlertsGone {
        void allAlertsGone();
    }

    public AlertView(Context context, UBAlert alert) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 12 dp in pixels, e.g. 24 px at density 2.0.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        TextView titleTV = new TextView(context);
        titleTV.setTypeface(Typeface.DEFAULT_BOLD);
        titleTV.setText(alert.getIsBanner() ? context.getString(R.string.app_name) : alert.getTitle());
        addView(titleTV);
        // The banner slide, and any alert with no message, shows only the title line.
        if (!alert.getIsBanner() && alert.getMessage() != null) {
            TextView messageTV = new TextView(context);
            messageTV.setText(alert.getMessage());
            addView(messageTV);
        }
    }
}
