package com.quanetix.android.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NavDrawerTest {

    /**
     * Each row view is taken to be a TextView; any other row view throws ClassCastException.
     */
    private static String rows(ListView lv) {
        ListAdapter adapter = lv.getAdapter();
        ArrayList<String> res = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            res.add(((TextView) adapter.getView(i, null, lv)).getText().toString());
        return res.toString();
    }

    @Test
    public void listsTheScreensAndOpensOne() {
        UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
        DrawerLayout dl = new DrawerLayout(a);
        ListView lv = new ListView(a);
        // The list gets START gravity, which makes it the drawer that openDrawer and isDrawerOpen
        // act on.
        dl.addView(lv, new DrawerLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        a.setContentView(dl);

        NavDrawer nd = new NavDrawer();
        nd.init(a, dl, lv);
        assertEquals("[Categories, Favorites, History, Notes, About]", rows(lv));

        // an in-app action is listed last, until it is cleared
        InAppAction action = new InAppAction(InAppAction.InAppActionType.purchase, "p1", "Buy", "Buy the full version", null);
        nd.setInAppAction(action);
        // The list is rebuilt only by init, so it runs again after every change of action.
        nd.init(a, dl, lv);
        assertEquals(6, lv.getAdapter().getCount());
        // The action item follows the five screens, at position 5.
        assertSame(action, lv.getAdapter().getItem(5));
        nd.setInAppAction(null);
        nd.init(a, dl, lv);
        assertEquals(5, lv.getAdapter().getCount());

        // Opened without animation, so the state holds at once.
        dl.openDrawer(lv, false);
        assertTrue(dl.isDrawerOpen(lv));
        // Position 3 is Notes. Clicking it closes the drawer and starts SavedItemActivity for
        // "notes".
        lv.performItemClick(null, 3, 3);
        assertFalse(dl.isDrawerOpen(lv));
        Intent started = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(SavedItemActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("notes", started.getStringExtra(UBActivity.IntentExtraField.view_all_type.name()));
    }
}
