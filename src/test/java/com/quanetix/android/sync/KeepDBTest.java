package com.quanetix.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepDBTest extends StubbedServices {

    @Test
    public void keepRecordsAreKeptOnAnErrorReplyAndClearedOnOK() {
        KeepDB keepDB = new KeepDB();
        // The title's <, > and | test the escaping of the keep payload. Per the assertion, <
        // becomes &lt;, > stays, and | turns into a space.
        keepDB.storeEntryInDB(app, new KeepRec("ub:note?title=a <b>|c&message=m", 1, "KEY-TWO", "W1"), false);
        keepDB.storeEntryInDB(app, new KeepRec("ub:fav?id=12", 2, "KEY-TWO", "W1"), false);
        String baseUrl = stub.getBaseUrl();

        // The refused send and the accepted one each make a request. The third finds nothing left
        // to send and makes none, hence two requests both carrying count=2.
        keepDB.send(app, baseUrl, "W1", "KEY-UNKNOWN");
        keepDB.send(app, baseUrl, "W1", "KEY-TWO");
        keepDB.send(app, baseUrl, "W1", "KEY-TWO");

        // the refused send kept both records for the next one; the accepted one cleared them
        assertEquals(2, stub.getRequests().size());
        for (String request : stub.getRequests()) {
            assertTrue(request, request.contains("&count=2&id=W1&keep="));
            assertTrue(request, request.contains("%3Cnote+id=%22W1%22%3E%3Ctitle%3Ea+%26lt;b%3E+c%3C/title%3E%3C/note%3E"));
        }
    }
}
