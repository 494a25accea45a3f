/*
 * Lists the formats a PubMed article can be shared in, and builds and starts the share intent when
 * one is tapped. A tap dismisses any dialog given to setDialog and starts a background thread. For
 * email, that thread first reads an HTML copy of the article for the message text. It then
 * downloads the article in the chosen format into a temp file named from the PMID and the format's
 * extension. A handler created on the tapping thread then takes the body, adds it and the file's
 * content URI to the intent, logs an analytics event and starts the share.
 */
package com.quanetix.android.medline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SocialFormatListView extends ListView implements AdapterView.OnItemClickListener {

    private Activity activity;
    /**
     * Formats in display order. Because the adapter is built from this list, a clicked row
     * position indexes straight into it.
     */
    ArrayList<MedlineFormat> mfs;
    private Intent share;
    private Dialog dialog;
    private String pmid;
    private String appToShareWith;
    /**
     * Temp file name prefix. For example, PMID 123 shared as XML becomes "Prime PubMed PMID
     * 123.xml".
     */
    private static final String FILENAME = "Prime PubMed PMID ";
    private MedlineCategory mc;
    private boolean isEmail;

    /**
     * PDF is offered first only when isPdf is set, and HTML only when isESearch is set. The other
     * four formats are always listed, so the list has four to six rows.
     */
    public SocialFormatListView(Activity activity, String pmid, boolean isPdf, String appToShareWith, boolean isESearch, boolean isEmail, Intent share, MedlineCategory mc) {

        super(activity);

        this.activity = activity;
        mfs = new ArrayList<MedlineFormat>();
        if (isPdf) {
            mfs.add(new MedlineFormat("Fulltext (PDF)", "PDF", "pdf"));
        }
        mfs.add(new MedlineFormat("ASN.1", "ASN1", "asn1"));
        mfs.add(new MedlineFormat("ABSTRACT (text)", "Abstract", "txt"));
        mfs.add(new MedlineFormat("XML", "XML", "xml"));
        if (isESearch) {
            mfs.add(new MedlineFormat("HTML", "HTML", "html"));
        }
        mfs.add(new MedlineFormat("Prime PubMed (for EndNote, etc)", "MEDLINE", "txt"));

        setOnItemClickListener(this);
        setAdapter(new MedlineFormatAdapter(activity, this, mfs));

        this.share = share;
        this.pmid = pmid;
        this.appToShareWith = appToShareWith;

        this.setBackgroundColor(Color.WHITE);
        this.setCacheColorHint(Color.WHITE);

        this.mc = mc;
        this.isEmail = isEmail;
    }

    public void setDialog(Dialog d) {
        this.dialog = d;
    }

    /*
     * Keeps only the content between the body tags, dropping styles and anything else outside them.
     */
    private String stripHtmlStyleStuff(String content) {

        // The opening body tag may carry attributes, so its end is found by searching for '>' past
        // "<body". For example, '<body class=x>hi</body>' becomes '<html><body>hi</body></html>'.
        // If either tag is missing, the content comes back unchanged.
        int start = content.indexOf("<body");
        if (start != -1) {
            start = content.indexOf(">", start + 5);
            if (start != -1) {
                int end = content.indexOf("</body", start);
                if (end != -1) {
                    content = "<html><body>" + content.substring(start + 1, end) + "</body></html>";
                }
            }
        }

        return (content);
    }


    /**
     * The two-argument Html.fromHtml exists only from API 24, so this is called only on N or
     * later.
     */
    @TargetApi(24)
    private void addHtml(Intent share, String body) {
        body = stripHtmlStyleStuff(body);
        Spanned spanned = Html.fromHtml(body, 0);
        share.putExtra(Intent.EXTRA_TEXT, spanned);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        File dir = new File(UBActivity.getDataDir(activity) + "/tmp/");
        dir.mkdirs();

        final MedlineFormat mf = mfs.get(position);
        String extension = mf.getExtension();

        // The name depends only on PMID and extension, so sharing the same article and format
        // again reuses this file.
        final File f = new File(dir, FILENAME + pmid + "." + extension);
        // The content URI lets the receiving app read a file in private storage. The authority is
        // the package name plus ".provider".
        final Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", f);

        if (dialog != null) {
            dialog.dismiss();
        }

        Handler.Callback callback;

        callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                String body = (String) msg.obj;
                // msg.obj is set only in the email branch, so other shares carry the attachment
                // without body text.
                if (body != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        addHtml(share, body);
                    }
                    else {
                        // Older versions use the one-argument fromHtml. The body is stripped again
                        // here, which leaves already-stripped content unchanged.
                        share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(stripHtmlStyleStuff(body)));
                    }
                }

                share.putExtra(Intent.EXTRA_STREAM, fileUri);
                share.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                UBAndroid ubAndroid = (UBAndroid)activity.getApplication();

                ubAndroid.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.medline_share,
                        "pmid:" + pmid + " app:[" + appToShareWith + "] format:" + mf.getFormat(),
                        activity.getClass().getSimpleName(), null);

                getContext().startActivity(share);

                return false;
            }
        };
        final Handler ptHandler = new Handler(callback); // gets called when the file's downloaded



        // Network and file work run off the tapping thread. ptHandler brings the result back to
        // it.
        new Thread(new Runnable() {
            @Override
            public void run() {

                PropsLoader pl = PropsLoader.getProperties(activity);
                String ck = pl.getCustomerKey();
                Message msg = new Message();

                // Get body content for email body
                if (isEmail) {
                    // Same endpoint as the download below, but with mode=html and no format, so it
                    // returns HTML for the message body.
                    String url = mc.getBaseUrl() + "ecittext?ck=" + ck + "&pmid=" + pmid + "&mode=html";
                    String body = PalmHelper.readUrl(null, url);
                    body = stripHtmlStyleStuff(body);
                    msg.obj = body;
                    Log.i("jjj", "SocialFormatLV(), ecittext, getting body content html for email body, pmid: " + pmid);
                }

                // Download the file to share or attach
                try {
                    // The FileOutputStream truncates any existing file, so a repeat share
                    // overwrites the earlier download.
                    f.createNewFile();
                    FileOutputStream outputStream = new FileOutputStream(f);

                    String url = mc.getBaseUrl() + "ecittext?ck=" + ck + "&pmid=" + pmid + "&mode=text" + "&format=" + mf.getFormat();
                    Log.i("jjj", "SocialFormatLV(), ecittext, getting file to share or attach, pmid: " + pmid);

                    PalmHelper.downloadFile(outputStream, url);
                    outputStream.close();

                } catch(IOException e){
                    Log.e("jjj", "SocialFormatLV(), " + e.toString());
                    e.printStackTrace();
                }

                // Sent after the download whether or not an IOException was caught, so the share
                // starts in both cases.
                ptHandler.sendMessage(msg);

            }
        }).start();
    }
}
