package com.quanetix.android.alerts;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.quanetix.android.view.CatsView;

import java.util.ArrayList;

/**
 * Shows the alerts in the alert area one at a time, switching to the next every few seconds. The
 * logo handler, when given, hears which logo fits the slide: the app's on the blank banner slide,
 * the unbound one on an alert. The views are plain AlertViews, so the fragment manager is not
 * needed to show them.
 */
public class AlertSlideShow {
    /**
     * How long each slide stays up, in milliseconds.
     */
    public static final int SWITCH_MS = 6000;

    private final RelativeLayout alertAreaRL;
    private final ArrayList<UBAlert> alerts;
    private final Handler logoHandler;
    private final Handler switchHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at -1 so that the first run shows index 0, since (-1 + 1) % size = 0.
     */
    private int current = -1;
    private boolean switching = true;

    /**
     * Shows the following alert, wraps to the first after the last, and reposts itself. With 3
     * alerts the order is 0, 1, 2, 0, …
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // Keeps a run that was already under way from showing another slide after
            // stopAutoSwitching.
            if (!switching)
                return;
            show((current + 1) % alerts.size());
            switchHandler.postDelayed(this, SWITCH_MS);
        }
    };

    public AlertSlideShow(RelativeLayout alertAreaRL, FragmentManager fm, ArrayList<UBAlert> alerts,
                          Handler logoHandler, AlertView.NotifyAllAlertsGone allGone) {
        this.alertAreaRL = alertAreaRL;
        this.alerts = alerts;
        this.logoHandler = logoHandler;
        // An empty list would make the modulo in next divide by zero. So the area is hidden and
        // the listener told, and switching never starts.
        if (alerts.isEmpty()) {
            alertAreaRL.setVisibility(View.GONE);
            if (allGone != null)
                allGone.allAlertsGone();
            return;
        }
        // The first slide is shown synchronously in the constructor. Later ones arrive through the
        // main looper.
        next.run();
    }

    private void show(int index) {
        current = index;
        UBAlert alert = alerts.get(index);
        alertAreaRL.removeAllViews();
        alertAreaRL.addView(new AlertView(alertAreaRL.getContext(), alert),
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        if (logoHandler != null) {
            // what carries the HandlerMessage ordinal, so the receiver must compare against
            // ordinal().
            Message msg = new Message();
            msg.what = (alert.getIsBanner() ? CatsView.HandlerMessage.change_logo_to_app
                    : CatsView.HandlerMessage.change_logo_to_unbound).ordinal();
            logoHandler.sendMessage(msg);
        }
    }

    /**
     * Nothing here restarts switching. The current slide stays up.
     */
    public void stopAutoSwitching() {
        switching = false;
        switchHandler.removeCallbacks(next);
    }
}
