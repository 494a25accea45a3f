package com.quanetix.android.drawer;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.SavedItemTabletActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.view.AboutDialog;
import com.quanetix.android.view.FavsAndHistoryView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The nav drawer's list of the app's screens: the categories, favorites, history, notes, about
 * and, when there is one, the in-app action. A row closes the drawer and opens its screen.
 */
public class NavDrawer {

    public enum Item {
        categories,
        favorites,
        history,
        notes,
        about
    }

    /**
     * Indexed by Item.ordinal(), so this must hold one title per Item, in Item's declared order.
     */
    private static final int[] ITEM_TITLES = {R.string.nav_categories, R.string.nav_favorites,
            R.string.nav_history, R.string.nav_notes, R.string.nav_about};

    private InAppAction inAppAction = null;

    public InAppAction getInAppAction() {
        return inAppAction;
    }

    public void setInAppAction(InAppAction inAppAction) {
        this.inAppAction = inAppAction;
    }

    // (re)builds the drawer's rows; the in-app action, when set, comes last
    public void init(final UBActivity activity, final DrawerLayout drawerLayout, final ListView drawerList) {
        // Item values in declared order, then the action; getView and onItemClick both index this
        // same list by position.
        final ArrayList<Object> items = new ArrayList<Object>(Arrays.asList(Item.values()));
        if (inAppAction != null)
            items.add(inAppAction);

        drawerList.setAdapter(new BaseAdapter() {
            public int getCount() {
                return items.size();
            }

            public Object getItem(int position) {
                return items.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row, so the root of nav_drawer_list_item must be a TextView.
                TextView tv = (TextView) convertView;
                if (tv == null)
                    tv = (TextView) activity.getLayoutInflater().inflate(R.layout.nav_drawer_list_item, parent, false);
                Object item = items.get(position);
                if (item instanceof InAppAction)
                    tv.setText(((InAppAction) item).getDisplayText());
                else
                    tv.setText(ITEM_TITLES[((Item) item).ordinal()]);
                return tv;
            }
        });
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes first, so the drawer is shut whatever the row then does.
                drawerLayout.closeDrawer(drawerList);
                Object item = items.get(position);
                if (item instanceof InAppAction) {
                    ((MainActivity) activity).processInAppAction((InAppAction) item);
                    return;
                }
                switch ((Item) item) {
                    case favorites:
                        openSavedItems(activity, FavsAndHistoryView.ViewAllClickType.favorites);
                        break;
                    case history:
                        openSavedItems(activity, FavsAndHistoryView.ViewAllClickType.history);
                        break;
                    case notes:
                        openSavedItems(activity, FavsAndHistoryView.ViewAllClickType.notes);
                        break;
                    case about:
                        AboutDialog.show(activity);
                        break;
                    // categories and any other Item only close the drawer.
                    default:
                        // the categories are the screen behind the drawer
                        break;
                }
            }
        });
    }

    private static void openSavedItems(UBActivity activity, FavsAndHistoryView.ViewAllClickType type) {
        // Tablets get the tablet screen; the type goes as its enum name under view_all_type.
        Intent intent = new Intent(activity, UBActivity.getTabMode() ? SavedItemTabletActivity.class : SavedItemActivity.class);
        intent.putExtra(UBActivity.IntentExtraField.view_all_type.name(), type.name());
        activity.startActivity(intent);
    }
}
