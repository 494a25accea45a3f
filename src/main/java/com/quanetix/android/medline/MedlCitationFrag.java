package com.quanetix.android.medline;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecordView.BundleKey;

/**
 * The citation side of the PubMed screen: follows viewdb medline links and looks up a citation's
 * title on the server.
 */
public class MedlCitationFrag {
    public static final String TAG = "ub-medlcit";

    // what MedlineTabActivity shows
    public enum UIMode {
        search_view,
        citation_view
    }

    /**
     * Puts the pmid of a viewdb://medline?id=<pmid> link into bundle under MEDLINE_LINK and sends
     * the bundle (as the message's data) to handler.
     */
    public static void handleViewdbMedlineLink(Activity activity, String url, MedlineCategory mc, Bundle bundle, Handler handler) {
        // getQueryParameter gives the decoded id, or null when the link has none. A null pmid is
        // still stored and sent.
        String pmid = Uri.parse(url).getQueryParameter("id");
        Log.i(TAG, "medline link: " + url + ", pmid: " + pmid);
        // The caller's bundle is changed in place and becomes the message's data.
        bundle.putString(BundleKey.MEDLINE_LINK.name(), pmid);
        // With no handler only the bundle is updated.
        if (handler != null) {
            Message msg = new Message();
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    // fetches the citation's title (tapi/<pmid>) in a thread and sends it as msg.obj to handler
    public static void getCitationTitleFromJSONGivenPMID(final Activity activity, final MedlineCategory mc, final String pmid, final Handler handler) {
        // The server call runs off the UI thread. handler must not be null, or the thread throws.
        // The result arrives on the handler's looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.obj = RecordViewClient.getCitationTitleUnthreaded(activity, mc, pmid);
                handler.sendMessage(msg);
            }
        }).start();
    }
}
