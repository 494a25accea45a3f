package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanetix.android.category.SampleCategories;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.stub.ContentServerStub;
import com.quanetix.android.utility.PropsLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncFavoritesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentServerStub stub = new ContentServerStub();

    @After
    public void tearDown() {
        stub.stop();
        // Reset so the next test's install starts from no sample categories.
        SampleCategories.reset();
    }

    // syncs and waits for the handler to hear of it
    private int sync() throws Exception {
        // Filled on the main looper. Only the first what is returned: 1 on an accepted sync, 0 on
        // a refused one.
        final List<Integer> done = new ArrayList<Integer>();
        SyncFavorites.getSyncFavorites(context).sync(false, new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                done.add(msg.what);
                return true;
            }
        }));
        // At most 500 × 10 ms, about 5 s. If no message came, get(0) throws.
        for (int i = 0; i < 500 && done.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.get(0);
    }

    private String favorites() {
        StringBuilder sb = new StringBuilder();
        // Each favourite appears as "cat:rec " with a trailing space, e.g. "1001:2 1002:1 ".
        for (FavMedRecord fmr : FavoritesDB.getInstance(context).getFavorites(null, null))
            sb.append(fmr.getRecord().getCatCode()).append(':').append(fmr.getRecord().getRecordCode()).append(' ');
        return sb.toString();
    }

    @Test
    public void aSyncSendsANewFavouriteAndBringsBackOneTheServerHeld() throws Exception {
        SampleCategories.install(context);
        stub.start();
        PropsLoader props = PropsLoader.getProperties(context);
        props.setBaseUrl(context, stub.getBaseUrl());
        props.setCustomerKey(context, "KEY-TWO");
        // saved on another device, tagged "pin"
        stub.getFavorites("KEY-TWO").put("1002|1|0", "1002|1|0|1000|Lidocaine|%2Cpin%2C");
        FavoritesDB db = FavoritesDB.getInstance(context);
        db.addFavorite(Record.createRecord(context, "1001:2", null, null));

        assertEquals(1, sync());
        // A favourite with no tags carries a lone %2C.
        assertTrue(stub.getFavorites("KEY-TWO").get("1001|2|0").endsWith("|Gloving|%2C"));
        assertEquals("1001:2 1002:1 ", favorites());
        assertEquals("[pin]", db.getAllTags().toString());

        // a tag added while a sync's post is under way is not undone by its reply, and goes with the next sync
        Record gloving = Record.createRecord(context, "1001:2", null, null);
        db.addTag(gloving, "a");
        // Snapshot of what a sync would post, taken before "b" exists.
        List<String> sent = db.getSyncLines(false);
        db.addTag(gloving, "b");
        // Applying the reply to that snapshot must keep "b". The next sync then sends ,a,b,.
        db.applySync(sent, new ArrayList<String>(), sent);
        assertEquals(1, sync());
        assertTrue(stub.getFavorites("KEY-TWO").get("1001|2|0").endsWith("|%2Ca%2Cb%2C"));

        // a removal reaches the server and stays removed
        db.removeSavable(Record.createRecord(context, "1001:2", null, null));
        assertEquals(1, sync());
        assertEquals("[1002|1|0]", stub.getFavorites("KEY-TWO").keySet().toString());
        assertEquals("1002:1 ", favorites());

        // a key the server does not know leaves the favourites as they are
        props.setCustomerKey(context, "KEY-NONE");
        db.addFavorite(Record.createRecord(context, "1001:1", null, null));
        assertEquals(0, sync());
        assertEquals("1001:1 1002:1 ", favorites());
    }
}
