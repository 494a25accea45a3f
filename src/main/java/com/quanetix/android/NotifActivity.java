package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.Record;

/**
 * The app's own links, which pages and web views hand on: handleCustomUri turns such a link into
 * the Intent for its screen: ubapp://record?id=1001:2#steps (a record), ubapp://category?id=1001
 * (a category's index), ubapp://web?url=<encoded url> (the web view).
 */
public class NotifActivity extends UBActivity {
    public static final String SCHEME = "ubapp";

    /**
     * The Intent for an app link, with extras added and flags set when given (flags -1: none);
     * null for any other url. A record or category that is not installed is left out of the
     * Intent, and its screen closes.
     */
    public static Intent handleCustomUri(String url, Context context, Bundle extras, int flags) {
        // A null url, another scheme or a missing host returns null.
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || !SCHEME.equals(uri.getScheme()) || uri.getHost() == null)
            return null;
        // The id may be missing.
        String id = uri.getQueryParameter("id");
        Intent intent = new Intent();
        if (uri.getHost().equals("record")) {
            intent.setClass(context, getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
            String anchor = uri.getFragment();
            Record rec = Record.createRecord(context, "ap:" + id + (anchor != null ? "#" + anchor : ""), null, null);
            if (rec != null)
                intent.putExtra(IntentExtraField.record.name(), rec);
        } else if (uri.getHost().equals("category")) {
            intent.setClass(context, IndexAndRecActivity.class);
            ContentCategory cat = null;
            try {
                // A missing or non-numeric id makes parseInt throw, and cat stays null, so no
                // category extra is added.
                cat = CategoriesDB.getCategoriesDB(context).getCategory(context, Integer.parseInt(id));
            } catch (NumberFormatException e) {
            }
            if (cat != null)
                intent.putExtra(IntentExtraField.category.name(), cat);
        } else if (uri.getHost().equals("web")) {
            intent.setClass(context, WebActivity.class);
            // getQueryParameter returns the url decoded.
            intent.putExtra(IntentExtraField.url.name(), uri.getQueryParameter("url"));
            intent.putExtra(IntentExtraField.use_app_bar.name(), true);
            intent.putExtra(IntentExtraField.app_bar_title.name(), context.getString(R.string.app_title));
            intent.putExtra(IntentExtraField.use_back_arrow.name(), true);
            intent.putExtra(IntentExtraField.use_done_button.name(), true);
        } else {
            return null;
        }
        // Caller extras go in after the ones set above, so same-named keys replace them.
        if (extras != null)
            intent.putExtras(extras);
        if (flags != -1)
            intent.addFlags(flags);
        return intent;
    }
}
