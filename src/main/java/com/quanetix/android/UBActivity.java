package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Base of the app's activities, with the static helpers the rest of the app shares: its dirs,
 * device and build facts, tab mode and the common dialogs and launches.
 */
public class UBActivity extends AppCompatActivity {
    public static final String TAG = "ub-activity";

    public enum ApplicationType {
        MULTI_CHANNEL_NO_PRIME,
        MULTI_CHANNEL_PRIME,
        PRIME_STANDALONE
    }

    public enum DialogType {
        no_connection
    }

    public enum IntentExtraField {
        go_home,
        notes_list,
        notes_edit,
        notes_record,
        url,
        category,
        sync_check,
        record,
        exam_link,
        reset_app,
        use_app_bar,
        app_bar_title,
        use_back_arrow,
        use_done_button,
        done_button_text,
        image_link_info,
        view_all_type,
        in_app_action
    }

    // screens of 600dp and wider run in tab mode unless phone mode is forced
    public static final int TABLET_MIN_WIDTH_DP = 600;

    /**
     * Static and rewritten by every activity's onCreate, so it reflects the last created activity;
     * it is false before any.
     */
    private static boolean tabMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // smallestScreenWidthDp does not change with orientation, so rotating never switches mode:
        // 600dp or more gives tab mode.
        tabMode = !getForcePhoneMode(this)
                && getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
        // Rechecked on every activity creation; hasBlueNotesResource reads this cached value.
        blueNotesResource = ResourceDB.getResourceDB(this).getResourceByType(this, BLUE_NOTES_RESOURCE_TYPE) != null;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // The id is a DialogType ordinal.
        if (id == DialogType.no_connection.ordinal()) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.no_connection_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    public static boolean getTabMode() {
        return tabMode;
    }

    public static boolean getForcePhoneMode(Context context) {
        // Only the exact string "true" counts; a missing setting means false.
        return "true".equals(PropsLoader.getProperties(context).getProperty(PropsLoader.Property.force_phone_mode));
    }

    public static void setForcePhoneMode(Context context, boolean forcePhoneMode) {
        // Stored as "true" or "false" and read by the next activity's onCreate.
        PropsLoader.getProperties(context).setProperty(PropsLoader.Property.force_phone_mode, "" + forcePhoneMode);
    }

    // the app's own files: settings and badges
    public static String getAppDir(Context context) {
        // The trailing separator lets callers append file names directly.
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    // downloaded content: the categories and resource databases and the category files
    public static String getDataDir(Context context) {
        return getAppDir(context) + "ubdata" + File.separator;
    }

    public static String getDataTempDir(Context context) {
        return getDataDir(context) + "temp" + File.separator;
    }

    // where a download is written before it is moved into the data dir
    public static String getLoadingDir(String dataDir) {
        // This takes a data dir rather than a context, so it works for any data dir.
        return dataDir + "loading" + File.separator;
    }

    // the user's own databases, which clearing the downloaded data leaves alone
    public static String getAppPrivateDataDir(Context context) {
        // The app's data dir contains the files dir, so deleting getDataDir leaves files at this
        // level alone.
        return context.getApplicationInfo().dataDir + File.separator;
    }

    public static void deleteDir(File dir) {
        // Children go first because File.delete fails on a non-empty dir. listFiles is null for a
        // plain file, which is then simply deleted. Failed deletes are ignored.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files)
                deleteDir(file);
        }
        dir.delete();
    }

    // the account's own name for Favorites, the extra of its FAV resource; null without one
    public static String getFavoritesString(Context context) {
        ResourceRec fav = ResourceDB.getResourceDB(context).getResourceByType(context, "FAV");
        return fav == null ? null : fav.getExtra();
    }

    public static String getPartnerId(Context context) {
        return context.getString(R.string.partner_id);
    }

    public static String getInventoryId(Context context) {
        return context.getString(R.string.inventory_id);
    }

    public static String getLoginMethodFlag(Context context) {
        String flag = PropsLoader.getProperties(context).getProperty(PropsLoader.Property.login_method);
        // A stored login_method setting takes precedence over the build's resource.
        return flag != null ? flag : context.getString(R.string.login_method);
    }

    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With no ANDROID_ID, a random UUID is made once and saved, so the id stays the same
        // across launches until the settings are cleared.
        if (id == null || id.isEmpty()) {
            PropsLoader pl = PropsLoader.getProperties(context);
            id = pl.getProperty(PropsLoader.Property.device_id);
            if (id == null) {
                id = UUID.randomUUID().toString();
                pl.setProperty(PropsLoader.Property.device_id, id);
                pl.save(context);
            }
        }
        return id;
    }

    public static String getPlatform(Context context) {
        // The platform follows tab mode, not the device, so a tablet with phone mode forced
        // reports "android".
        return getTabMode() ? "android-tablet" : "android";
    }

    public static String getBuildString(Context context) {
        // For example, version name 2.3 and code 45 give "2.3 (45)".
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // the ConnectivityManager type of the active network, or -1 when there is none
    @SuppressWarnings("deprecation")
    public static int getConnectionType(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected also gives -1.
        return (info == null || !info.isConnected()) ? -1 : info.getType();
    }

    public static void showMessageDialog(UBActivity activity, String message, Handler okHandler) {
        showMessageDialog(activity, message, null, okHandler);
    }

    // okHandler, when given, gets an empty message once the dialog is dismissed with OK
    public static void showMessageDialog(UBActivity activity, String message, String title, final Handler okHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
        if (title != null)
            builder.setTitle(title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Without a handler, OK only closes the dialog.
                if (okHandler != null)
                    okHandler.sendEmptyMessage(0);
            }
        });
        builder.create().show();
    }

    // a cancel button and an option button; each sends an empty message to its handler when given
    public static void showMessageDialogCancelAndOption(UBActivity activity, String message, String optionText, String title,
                                                        final Handler optionHandler, final Handler cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
        if (title != null)
            builder.setTitle(title);
        builder.setPositiveButton(optionText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (optionHandler != null)
                    optionHandler.sendEmptyMessage(0);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (cancelHandler != null)
                    cancelHandler.sendEmptyMessage(0);
            }
        });
        builder.create().show();
    }

    // a web page in a dialog (an InAppWebView with the app bar, title and buttons asked for); done dismisses it
    public static void showWebDialog(UBActivity activity, String url, DialogInterface.OnDismissListener dismissListener, boolean useAppBar,
                                     String title, boolean addCloseButton, boolean addDoneButton, String doneButtonText) {
        // The theme gives a full-screen dialog without an action bar.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        com.quanetix.android.view.InAppWebView webView = new com.quanetix.android.view.InAppWebView(activity, url,
                new Handler(new Handler.Callback() {
                    public boolean handleMessage(android.os.Message msg) {
                        dialog.dismiss();
                        return true;
                    }
                }), useAppBar, title, addCloseButton, addDoneButton, doneButtonText);
        dialog.setContentView(webView.getView());
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    public static void emailLaunch(String mailto, Activity activity) {
        // The mailto: prefix is added only when it is missing.
        String uri = mailto.startsWith("mailto:") ? mailto : "mailto:" + mailto;
        launch(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)));
    }

    public static void phoneLaunch(String phone, Activity activity) {
        String uri = phone.startsWith("tel:") ? phone : "tel:" + phone;
        launch(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
    }

    /**
     * When no app takes the intent, the failure is only logged.
     */
    private static void launch(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + intent.getData() + ": " + e);
        }
    }

    // the PubMed screen on a citation or search; with no savable, its search screen
    public static void openMedlineActivity(Activity activity, MedlineCategory mc, MedlineDBSavable savable) {
        openMedlineActivity(activity, mc, savable, false, false, null, null, null);
    }

    /**
     * The PubMed screen on savable in uiMode (null: by the savable's type). clearTop brings an open
     * PubMed screen back instead of stacking another; forResult starts it for a result. extras go
     * into the intent as they are; a feed URL is shown in place of a search's results.
     */
    public static void openMedlineActivity(Activity activity, MedlineCategory mc, MedlineDBSavable savable, boolean clearTop,
                                           boolean forResult, Bundle extras, MedlCitationFrag.UIMode uiMode, String searchFeedUrl) {
        Intent intent = new Intent(activity, MedlineTabActivity.class);
        // extras go in first, so the keys set below replace same-named entries in them.
        if (extras != null)
            intent.putExtras(extras);
        intent.putExtra(IntentExtraField.category.name(), mc);
        intent.putExtra(MedlineTabActivity.EXTRA_SAVABLE, savable);
        // A null uiMode or feed URL is read as missing by MedlineTabActivity.
        intent.putExtra(MedlineTabActivity.EXTRA_UI_MODE, uiMode);
        intent.putExtra(MedlineTabActivity.EXTRA_FEED_URL, searchFeedUrl);
        if (clearTop)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (forResult)
            activity.startActivityForResult(intent, 0);
        else
            activity.startActivity(intent);
    }

    // the server's servlet that the onboarding and in-app catalog pages are under
    public static String getMainServletName() {
        return "ubapp";
    }

    // the PubMed standalone app, which signs in with MedlSignIn
    public static boolean isMedlApp(SyncActivity activity) {
        return activity.getApplicationType() == ApplicationType.PRIME_STANDALONE;
    }

    // after sign-in: a new SyncActivity syncs the account of the key now stored
    public static void openSyncActivity(SyncActivity activity) {
        activity.startActivity(new Intent(activity, SyncActivity.class));
        // Finishing keeps back from returning to the sign-in.
        activity.finish();
    }

    // notes: the account's NTS resource brings the Notes category, its MBN resource the blue ("My Blue Notes") colour
    public static final String NOTES_RESOURCE_TYPE = "NTS";
    public static final String BLUE_NOTES_RESOURCE_TYPE = "MBN";
    private static boolean blueNotesResource = false;

    public static boolean hasNotesResource(UBActivity activity) {
        // Queried afresh on each call, unlike the blue notes flag.
        return ResourceDB.getResourceDB(activity).getResourceByType(activity, NOTES_RESOURCE_TYPE) != null;
    }

    // as the resources were when the last activity was created
    public static boolean hasBlueNotesResource() {
        return blueNotesResource;
    }

    // PubMed (an MLC resource) in the account makes it a prime app
    public ApplicationType getApplicationType() {
        return ResourceDB.getResourceDB(this).getResourceByType(this, "MLC") != null
                ? ApplicationType.MULTI_CHANNEL_PRIME : ApplicationType.MULTI_CHANNEL_NO_PRIME;
    }

    // after a sync the account's type and content may have changed: the menu is drawn again;
    // doneHandler, when given, hears when that is done
    public static void updateAccountInfo(UBActivity activity, Handler doneHandler) {
        activity.invalidateOptionsMenu();
        if (doneHandler != null)
            doneHandler.sendEmptyMessage(0);
    }

    // the force_multi_channel setting: a one-channel account still lists its channel, not its index
    public static boolean getForceMultiChannel(UBActivity activity) {
        return "true".equals(PropsLoader.getProperties(activity).getProperty(PropsLoader.Property.force_multi_channel));
    }

    /**
     * The keysum of the last sync, a CRC32 (hex) of the saved profile, which lists each category
     * and its version; computed on a worker thread and sent to the handler as msg.obj (null
     * without a saved profile).
     */
    public static void getSyncKeySum(final UBActivity activity, final Handler handler) {
        // The profile file sits in the app dir.
        final File profile = new File(getAppDir(activity), Profile.PROFILE_FILE_NAME);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String keySum = null;
                // Without a saved profile the handler gets null.
                if (profile.exists()) {
                    try {
                        CRC32 crc = new CRC32();
                        crc.update(Files.readAllBytes(profile.toPath()));
                        // The hex has no leading zeros: a CRC of 0x0000abcd gives "abcd".
                        keySum = Long.toHexString(crc.getValue());
                    } catch (IOException e) {
                        // A read error also sends null.
                        Log.e(TAG, "getSyncKeySum: " + e);
                    }
                }
                Message msg = Message.obtain();
                msg.obj = keySum;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Deletes the downloaded content (with deleteUserData also the user's own databases), signs
     * out when asked, then, once no key is stored, starts the app afresh (on to sign-in). message,
     * when given, is shown as a toast.
     */
    public static void deleteContentAndRestart(String message, Activity activity, boolean deleteUserData, boolean signOut) {
        // The database singletons are reset before their files are deleted, so no instance keeps
        // using the removed databases.
        CategoriesDB.resetInstance();
        ResourceDB.resetInstance();
        deleteDir(new File(getDataDir(activity)));
        if (deleteUserData) {
            File[] userFiles = new File(getAppPrivateDataDir(activity)).listFiles();
            // Only .db files directly in the app's data dir are deleted; directories, the
            // downloaded data among them, are skipped.
            for (File f : userFiles == null ? new File[0] : userFiles) {
                if (f.isFile() && f.getName().endsWith(".db"))
                    f.delete();
            }
        }
        PropsLoader pl = PropsLoader.getProperties(activity);
        if (signOut)
            pl.remove(PropsLoader.Property.customer_key);
        // donesyncing is always cleared, so the next start syncs again.
        pl.remove(PropsLoader.Property.donesyncing);
        pl.save(activity);
        if (message != null)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        // with the key kept (a server not reached, an account without categories) a restart would only sync again, for ever
        if (pl.containsCustomerKey())
            return;
        Intent restart = new Intent(activity, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh task, closing every
        // other screen.
        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(restart);
        activity.finish();
    }
}
