package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.BadgePropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest extends StubbedServices {

    private String version(int catCode) {
        SQLiteRec rec = CategoriesDB.getCategoriesDB(app).getSQLiteRec(catCode);
        // null when the category has no entry.
        return rec == null ? null : rec.getVersion();
    }

    private int status(int catCode) {
        // Unboxing throws if catCode has no status.
        return CategoriesDB.getCategoriesDB(app).getCatDownloadStatuses(new HashMap<Integer, Boolean>()).get(catCode);
    }

    private List<String> downloadsSince(int from) {
        List<String> downloads = new ArrayList<String>();
        for (String request : stub.getRequests().subList(from, stub.getRequests().size())) {
            // Download requests are the ones with &id=. Each is kept from &id= on, e.g.
            // "&id=1002&ver=8".
            if (request.contains("&id="))
                downloads.add(request.substring(request.indexOf("&id=")));
        }
        return downloads;
    }

    @Test
    public void updateDownloadsEachListedDatabaseIntoPlaceAndBadgesItNew() throws Exception {
        sync("KEY-TWO");
        // what=2 is the final reply of the update.
        assertEquals(2, update().what);

        BadgePropsLoader badges = BadgePropsLoader.getProperties(app);
        for (int catCode : new int[]{1001, 1002}) {
            assertTrue(new File(dataDir + catCode + ".db").length() > 0);
            // Nothing is left in the loading directory once a file has been moved into place.
            assertFalse(new File(UBActivity.getLoadingDir(dataDir) + catCode + ".db").exists());
            assertEquals(2, status(catCode));
            assertEquals(BadgePropsLoader.Status.NEW, badges.getBadgeStatus("" + catCode));
        }
        assertEquals("3", version(1001));
        assertEquals("7", version(1002));
        // progress went to the client: what=3, percent in arg1, the category under CAT_CODE_BACK
        HashMap<Integer, Integer> progress = new HashMap<Integer, Integer>();
        for (Message msg : replies) {
            if (msg.what == 3)
                progress.put(msg.getData().getInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name()), msg.arg1);
        }
        // 1003 reports progress as well, though only 1001 and 1002 are checked above.
        assertEquals("{1001=100, 1002=100, 1003=100}", progress.toString());
    }

    @Test
    public void aBumpedVersionIsTheOnlyOneDownloadedAgainAndBadgedUpdated() throws Exception {
        sync("KEY-TWO");
        update();
        // Raises 1002's version on the stub from 7 to 8. Only the sync that follows makes the app
        // learn of it.
        stub.bumpVersion(1002);
        sync("KEY-TWO");
        // Requests made before this index belong to the earlier syncs and updates.
        int from = stub.getRequests().size();
        update();

        // 1001 keeps version 3 and is not fetched again.
        assertEquals("[&id=1002&ver=8]", downloadsSince(from).toString());
        assertEquals("8", version(1002));
        assertEquals("3", version(1001));
        assertEquals(2, status(1002));
        BadgePropsLoader badges = BadgePropsLoader.getProperties(app);
        assertEquals(BadgePropsLoader.Status.UPDATED, badges.getBadgeStatus("1002"));
        assertEquals(BadgePropsLoader.Status.NEW, badges.getBadgeStatus("1001"));

        // a later sync finds the new version in place and leaves it so
        sync("KEY-TWO");
        assertEquals(2, status(1002));
    }

    @Test
    public void aFailedDownloadIsRetriedAndLeavesTheCategoryNotDownloaded() throws Exception {
        stub.failDownloads(1001);
        sync("KEY-TWO");
        int from = stub.getRequests().size();
        update();

        // three downloads, each tried by HttpConn NUM_TRIES + 1 times
        int tries = 0;
        for (String download : downloadsSince(from))
            tries += download.startsWith("&id=1001") ? 1 : 0;
        assertEquals(3 * (HttpConn.NUM_TRIES + 1), tries);
        assertEquals(0, status(1001));
        assertNull(version(1001));
        assertFalse(new File(dataDir + "1001.db").exists());
        // A category that was never downloaded gets no badge.
        assertNull(BadgePropsLoader.getProperties(app).getBadgeStatus("1001"));
        // 1001's failure does not stop 1002 from downloading.
        assertEquals(2, status(1002));
    }
}
