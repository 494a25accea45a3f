package com.quanetix.android.category;

import android.net.Uri;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

/**
 * A web link in the category list, from one ICL resource: its extra is "name^url", its blob the
 * row's icon (none gives the placeholder). The customer key goes with the url as key=, as the
 * server's other pages take it. A click opens the url (UBUrl.webLaunch).
 */
public class WebCategory extends Category {
    public static final String RESOURCE_TYPE = "ICL";

    private String url = "";
    private byte[] icon = null;

    public WebCategory(UBActivity activity, int resId, String customerKey) {
        super("", 0, resId);
        ResourceRec rec = ResourceDB.getResourceDB(activity).getResourceByID(activity, resId);
        // With no record or no extra, the name and url stay empty and the icon null.
        if (rec != null && rec.getExtra() != null) {
            String extra = rec.getExtra();
            // Without '^' the whole extra is the name and the url stays empty.
            int sep = extra.indexOf('^');
            name = sep < 0 ? extra : extra.substring(0, sep);
            // Uri.Builder encodes the key and appends it after any query parameters the url
            // already has.
            if (sep >= 0)
                url = Uri.parse(extra.substring(sep + 1)).buildUpon()
                        .appendQueryParameter("key", customerKey).build().toString();
            icon = rec.getBlob();
        }
    }

    public String getUrl() {
        return url;
    }

    // the icon image bytes of the ICL resource, null without one
    public byte[] getIcon() {
        return icon;
    }
}
