package com.quanetix.android.medline;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

/**
 * Parts the PubMed screens share: their action bar.
 */
public class MedlSearchContainer {

    /**
     * Replaces the action bar's title with the PubMed custom view: a back arrow (back_button_iv,
     * shown when showBackButton) and the title, the app name when title is null.
     */
    public static void setUpMedlineActionBar(UBActivity activity, ActionBar ab, boolean showBackButton, String title) {
        // Inflated with no parent, so the layout's root layout_ attributes are not applied.
        View v = activity.getLayoutInflater().inflate(R.layout.medl_action_bar_rl, null);
        v.findViewById(R.id.back_button_iv).setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        ((TextView) v.findViewById(R.id.title_tv)).setText(title != null ? title : activity.getString(R.string.app_name));
        // The bar's own title is hidden so that it does not show next to the custom view's title.
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        // Each call inflates a new view that replaces the previous one.
        ab.setCustomView(v);
    }
}
