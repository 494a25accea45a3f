package com.quanetix.android.category;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

/**
 * The PubMed category, from the account's MLC resource: its extra is the category's name. Without
 * that resource the category is not enabled and medline links open as web pages. Its citations
 * and searches come from the server at the base URL.
 */
public class MedlineCategory extends ContentCategory {
    public static final String RESOURCE_TYPE = "MLC";
    // notes on citations carry this category code
    public static final int MEDLINE_CAT_CODE = 364;
    public static final String VIEWDB_PREFIX = "viewdb://";
    public static final String VIEWDB_MEDLINE_PREFIX = VIEWDB_PREFIX + "medline";

    public enum IconType {
        category,
        notes_citation
    }

    private boolean medlineEnabled = false;
    private String baseUrl;
    private IconType iconType = IconType.category;

    public MedlineCategory(Context context) {
        // Set before the resource lookup, so the code is there whether or not the MLC resource
        // exists.
        catCode = MEDLINE_CAT_CODE;
        // Without an MLC resource, medlineEnabled stays false and the name and id stay as the
        // constructor left them; the base URL is still read.
        ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByType(context, RESOURCE_TYPE);
        if (rec != null) {
            medlineEnabled = true;
            id = rec.getId();
            setName(rec.getExtra());
        }
        baseUrl = PropsLoader.getProperties(context).getBaseUrl(context);
    }

    public boolean getMedlineEnabled() {
        return medlineEnabled;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setIconType(IconType iconType) {
        this.iconType = iconType;
    }

    // a link to a citation: viewdb://medline?id=<pmid>
    public static boolean isMedlineUrl(String url) {
        return url.startsWith(VIEWDB_MEDLINE_PREFIX);
    }

    // any viewdb link under the base URL: viewdb://<db>?<params> gives <baseUrl>viewdb/<db>?<params>
    public static String convertViewDBUrlToHttp(String baseUrl, String url) {
        return baseUrl + "viewdb/" + url.substring(VIEWDB_PREFIX.length());
    }

    // a medline link as the server's citation page: <baseUrl>ecittext?pmid=<pmid>&mode=html
    public static String convertViewDBUrlToHttpNew(String baseUrl, String url) {
        return baseUrl + "ecittext?pmid=" + Uri.parse(url).getQueryParameter("id") + "&mode=html";
    }

    // ContentCategory's fields, then the enabled flag, the base URL and the icon type
    public MedlineCategory(Parcel in) {
        super(in);
        medlineEnabled = in.readInt() == 1;
        baseUrl = in.readString();
        // valueOf throws on a name that is no IconType, so the text written by writeToParcel must
        // match a constant.
        iconType = IconType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written as 1 or 0; the reader takes only 1 as true.
        out.writeInt(medlineEnabled ? 1 : 0);
        out.writeString(baseUrl);
        out.writeString(iconType.name());
    }

    public static final Parcelable.Creator<MedlineCategory> CREATOR =
                    new Parcelable.Creator<MedlineCategory>() {
                            public MedlineCategory createFromParcel(Parcel in) {
                                return new MedlineCategory(in);
                            }

                            public MedlineCategory[] newArray(int size) {
                                    return new MedlineCategory[size];
                            }
                    };
}
