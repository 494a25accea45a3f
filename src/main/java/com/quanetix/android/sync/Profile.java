package com.quanetix.android.sync;

import android.util.Log;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * The account's profile: the categories the server lists for the customer key at
 * syncdb/account?key=..., first line OK, a header line, then catCode|version|metaid|name lines.
 * Fetched before the sync, handed to SyncService, and saved once the sync is done.
 */
public class Profile {
    public static final String TAG = "ub-profile";
    public static final String PROFILE_FILE_NAME = "profile.txt";

    private final String key;
    private String profileString = null;

    public Profile(UBActivity activity, String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    // null until getProfileDataFromWeb ran; "" when the server could not be read
    public String getProfileString() {
        return profileString;
    }

    public void getProfileDataFromWeb(UBActivity activity, String baseUrl) {
        profileString = PalmHelper.readUrl(null, baseUrl + "syncdb/account?key=" + key);
        // Only a response that isn't OK is written to the log.
        Log.i(TAG, "profile: " + (isOK(profileString) ? "OK" : profileString));
    }

    // keeps the last profile the server accepted in the app dir; otherwise tells the user why the
    // sync failed, and drops a key the server refused (the restart then opens sign-in)
    public void saveProfileString(UBActivity activity) {
        if (!isOK(profileString)) {
            // Only a response starting "ERROR\n" counts as refusing the key. Anything else not OK,
            // null included, is shown as an unreachable server and keeps the key.
            boolean refused = profileString != null && profileString.startsWith("ERROR\n");
            if (refused) {
                PropsLoader pl = PropsLoader.getProperties(activity);
                pl.remove(PropsLoader.Property.customer_key);
                pl.save(activity);
            }
            Toast.makeText(activity, refused ? R.string.key_refused_msg : R.string.server_unreachable_msg, Toast.LENGTH_LONG).show();
            return;
        }
        // Overwrites any earlier profile, and the stream is closed even when the write fails. A
        // failure is only logged; the sync result stands.
        try (OutputStream os = new FileOutputStream(new File(UBActivity.getAppDir(activity), PROFILE_FILE_NAME))) {
            os.write(profileString.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "saveProfileString: " + e);
        }
    }

    // false when the server refused the key or could not be reached
    public static boolean isOK(String profileString) {
        // The newline is required, so a bare "OK" is not accepted.
        return profileString != null && profileString.startsWith("OK\n");
    }

    // adds each category line of the profile to cats; lines that don't parse are skipped
    public static void addCategories(String profileString, CatsSyncDB cats) {
        // profileString must be non-null with at least one line, or nextToken throws; check isOK
        // first.
        StringTokenizer lines = new StringTokenizer(profileString, "\n");
        // skip OK and the header line
        lines.nextToken();
        if (lines.hasMoreTokens())
            lines.nextToken();
        while (lines.hasMoreTokens()) {
            // StringTokenizer skips empty lines. A line like "1001|3|7|Drugs" is catCode 1001,
            // version 3, metaid 7, name "Drugs", and is passed as name, version, catCode, metaid.
            // Extra fields are ignored.
            String[] fields = lines.nextToken().trim().split("\\|");
            try {
                cats.addCategoryFromProfile(fields[3], Integer.parseInt(fields[1]), Integer.parseInt(fields[0]), Integer.parseInt(fields[2]));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "addCategories: " + e);
            }
        }
    }
}
