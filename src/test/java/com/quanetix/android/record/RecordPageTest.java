package com.quanetix.android.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.SampleCategories;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RecordPageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each test starts with the sample categories installed; tearDown resets them so one test's
     * data does not carry into the next.
     */
    @Before
    public void setUp() throws Exception {
        SampleCategories.install(context);
    }

    @After
    public void tearDown() {
        SampleCategories.reset();
    }

    // plain ASCII is a PalmDOC stream as it is
    private String page(String text) {
        // Wraps the text as the data of record 1 in category 1001, so the page shows only what the
        // markup passes make of it.
        return new RecordPage(context, 1001, null, null, 1, text.getBytes(StandardCharsets.US_ASCII), false).getPage();
    }

    @Test
    public void buildsTheSampleRecordsPage() {
        String page = Record.createRecord(context, "ap:1001:1", null, null).getRecordPage(context, false).getPage();
        // The file the page must point to: the temp dir's images folder with the category code in
        // front, e.g. hands.png in 1001 becomes 1001-hands.png.
        String image = UBActivity.getDataTempDir(context) + "images/1001-hands.png";
        assertTrue(page.startsWith("<h2>Hand Washing</h2><br/><p>Wash hands before and after every patient contact."));
        // links, hangs (an entity and a Windows-1252 bullet), palm tags, the image link
        for (String part : new String[]{"See also <a href=\"ap:1001:2\">Gloving</a> and the <a href=\"ap:#steps\">steps</a>",
                "<ul><li class=\"hang\">&bull;Wet hands with warm water.</li></ul>",
                "<ul><li class=\"hang\">&#8226;Rinse hands and dry them.</li></ul>",
                "<a href=\"img:1001:hands.png\"><img src=\"" + image + "\"></a>",
                "<a name=\"steps\"></a>", "<b><i>Rinse</i></b> with water at 40<sup>o</sup>C; keep CO<sub>2</sub> foam",
                "<br/>Click the figure to enlarge it.<br/>", "<font color=\"red\">Never</font>",
                "<a href=\"mailto:skills@example.com\">"})
            assertTrue(part, page.contains(part));
        // No ppc or palm tag, no <t> tag and no "Tap the" text may be left in the built page.
        assertFalse(page.contains("ppc>") || page.contains("palm>") || page.contains("Tap the") || page.contains("<t>"));
        // Building the page also writes the linked image to disk.
        assertTrue(new File(image).length() > 0);

        // an inline image gets the written file, so does a video once the screen loads it; a loose '<' is escaped
        String gloving = Record.createRecord(context, "ap:1001:2", null, null).getRecordPage(context, false).getPage();
        assertTrue(gloving.contains("<img src=\"" + image + "\"/>"));
        String video = UBActivity.getDataTempDir(context) + "videos/1001-clip.mp4";
        // loadInlineVideos takes an already built page and returns it with the video source
        // pointing at the written file.
        assertTrue(RecordPage.loadInlineVideos(context, gloving).contains("<source type=\"video/mp4\" src=\"" + video + "\">"));
        assertTrue(new File(video).length() > 0);
        assertTrue(Record.createRecord(context, "ap:1002:1", null, null).getRecordPage(context, false).getPage()
                .contains("Max dose &lt; 4.5 mg/kg"));
    }

    @Test
    public void malformedMarkupIsEscapedOrKept() {
        // fixLess: a '<' before another '<', before a non-letter or with no '>' after it
        assertEquals("a&lt;b<i>x</i> 3 &lt; 4 &lt;", page("a<b<i>x</i> 3 < 4 <"));
        // removePalm: palm-only sections go; a stray </palm> stays, so does a <palm> without its close; <ppc> goes without its close
        assertEquals("</palm>x y", page("</palm>x <ppc>y"));
        // Both closed palm sections go with their contents, and the text between them stays.
        assertEquals("a c", page("a<palm>b</palm> c<palm>d</palm>"));
        assertEquals("a<palm>b", page("a<palm>b"));
        // convertImageLinks: a missing image is reported, a link that does not parse is kept
        assertEquals("<p><span class=\"imgerr\">[none.png not available: no image none.png in category 1001]</span></p>",
                page("<p><a l=\"app:1001:none.png\">x</a></p>"));
        // A category code that is not a number still gets its href rewritten, and no lookup error
        // is reported.
        assertEquals("<a href=\"img:abc:x.png\">y</a>", page("<a l=\"app:abc:x.png\">y</a>"));
        // With only one part after app:, the link is rewritten but not looked up.
        assertEquals("<a href=\"img:x\">y</a>", page("<a l=\"app:x\">y</a>"));
        // without a closing </a> the page stays as it is, wherever the link starts
        assertEquals("Fig <a href=\"img:1001:hands.png\">x", page("Fig <a l=\"app:1001:hands.png\">x"));
        assertEquals("abc<a href=\"img:1001:hands.png\">x", page("abc<a l=\"app:1001:hands.png\">x"));
        // Null data gives this fixed error text instead of a page.
        assertEquals("Problem with data", new RecordPage(context, 1001, null, null, 1, null, false).getPage());
    }
}
