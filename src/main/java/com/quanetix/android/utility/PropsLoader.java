package com.quanetix.android.utility;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quanetix.android.CentralsSignIn;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.OnBoardingWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The app's persisted settings, kept as a properties file in the app dir. One instance is shared;
 * resetInstance drops it so the next getProperties reads the file again.
 */
public class PropsLoader {
    public static final String TAG = "ub-props";
    public static final String PROPS_FILE_NAME = "ub.properties";

    // a placeholder host: runs and tests point the base url elsewhere with setBaseUrl
    private static final String DEFAULT_BASE_URL = "https://www.example.com/";

    public enum Property {
        customer_key,
        base_url,
        sign_in_flag,
        preview_status,
        login_method,
        force_phone_mode,
        super_user,
        sync_keysum,
        device_id,
        start_update_in_foreground,
        cats_updating,
        syncing,
        donesyncing,
        lastsync,
        lastsyncbuild,
        force_multi_channel
    }

    public enum PreviewStatus {
        no_key,
        preview_key,
        active_key
    }

    private static PropsLoader instance = null;

    private final Properties props = new Properties();
    private final File file;

    private PropsLoader(Context context) {
        file = new File(UBActivity.getAppDir(context), PROPS_FILE_NAME);
        // A missing file leaves every property null.
        load(props, file);
    }

    // the properties kept in file, when it exists (shared with BadgePropsLoader)
    static void load(Properties props, File file) {
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                // On a read error, keys read before it stay and the error is only logged.
                props.load(is);
            } catch (IOException e) {
                Log.e(TAG, "load " + file + ": " + e);
            }
        }
    }

    static void store(Properties props, File file) {
        // Makes the app dir when absent. The file is always built with a parent, so getParentFile
        // is never null.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates, so each store writes the whole set again.
        try (OutputStream os = new FileOutputStream(file)) {
            props.store(os, null);
        } catch (IOException e) {
            Log.e(TAG, "store " + file + ": " + e);
        }
    }

    /**
     * The context is used only on the first call.
     */
    public static synchronized PropsLoader getProperties(Context context) {
        if (instance == null)
            instance = new PropsLoader(context);
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Writes every change made so far. Nothing reaches the file without this.
     */
    public synchronized void save(Context context) {
        store(props, file);
    }

    public synchronized String getProperty(Property property) {
        return props.getProperty(property.name());
    }

    /**
     * Changes memory only, until save. A null value makes Properties throw NullPointerException,
     * so use remove instead.
     */
    public synchronized void setProperty(Property property, String value) {
        props.setProperty(property.name(), value);
    }

    public synchronized void remove(Property property) {
        props.remove(property.name());
    }

    public boolean containsCustomerKey() {
        String key = getCustomerKey();
        // An empty key counts as no key.
        return key != null && key.length() > 0;
    }

    public String getCustomerKey() {
        return getProperty(Property.customer_key);
    }

    public void setCustomerKey(Context context, String customerKey) {
        // Not saved here, so the caller must call save.
        setProperty(Property.customer_key, customerKey);
    }

    public static String getDefaultBaseUrl() {
        return DEFAULT_BASE_URL;
    }

    public String getBaseUrl(Context context) {
        String baseUrl = getProperty(Property.base_url);
        // With no base_url stored, the placeholder host is used.
        return baseUrl != null ? baseUrl : getDefaultBaseUrl();
    }

    public void setBaseUrl(Context context, String baseUrl) {
        setProperty(Property.base_url, baseUrl);
    }

    public static String getCreatorId(Context context) {
        return context.getString(R.string.creator_id);
    }

    public void setPreviewStatus(PreviewStatus status) {
        setProperty(Property.preview_status, status.name());
    }

    public void setSuperUser(String value, Activity activity) {
        // Saved at once, unlike setProperty.
        setProperty(Property.super_user, value);
        save(activity);
    }

    public void setSyncKeysum(String keySum, Activity activity) {
        setProperty(Property.sync_keysum, keySum);
        save(activity);
    }

    // the sign-in's flag, stored under sign_in_flag as its ordinal; none when not stored
    public OnBoardingWebView.SignInFlag getSignInFlag() {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so an unstored flag also gives
            // none.
            return CentralsSignIn.getSignInFlagFromOrdinal(Integer.parseInt(getProperty(Property.sign_in_flag)));
        } catch (NumberFormatException e) {
            return OnBoardingWebView.SignInFlag.none;
        }
    }
}
