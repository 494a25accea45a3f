package com.quanetix.android.model;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.AlertSlideShow;
import com.quanetix.android.alerts.AlertView;
import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The category list in tab mode: the same categories as the phone list (CategoryListModel.initCats),
 * side by side, each with its icon, or its progress while it downloads, and its NEW/UPDATED badge.
 * A click sends the category to the click handler; one still downloading only shows a toast. A
 * category that finishes downloading is sent to the done-downloading handler.
 */
public class CatsHorizontalAdapter extends RecyclerView.Adapter<CatsHorizontalAdapter.CatHolder> {
    private final UBActivity activity;
    private final Handler catClickHandler;
    private final Handler catDoneDownloadingHandler;
    private final ArrayList<Category> cats = new ArrayList<Category>();
    /**
     * These maps are keyed by cat code and filled by initCatDownloadStates. A code not in them has
     * no progress and counts as clickable.
     */
    private final HashMap<Integer, Integer> catCodeToProgMap = new HashMap<Integer, Integer>();
    private final HashMap<Integer, Boolean> catCodeClickableMap = new HashMap<Integer, Boolean>();
    private final HashMap<Integer, Integer> catCodeToPositionMap = new HashMap<Integer, Integer>();
    private AlertSlideShow alertsSlideShow = null;

    static class CatHolder extends RecyclerView.ViewHolder {
        final ImageView iconIV;
        final ProgressBar pb;
        final TextView textTV;
        final TextView badgeTV;

        CatHolder(View v) {
            super(v);
            iconIV = v.findViewById(R.id.icon_iv);
            pb = v.findViewById(R.id.pb);
            textTV = v.findViewById(R.id.list_item_text);
            badgeTV = v.findViewById(R.id.badge);
        }
    }

    public CatsHorizontalAdapter(UBActivity activity, Handler catClickHandler, Handler catDoneDownloadingHandler) {
        this.activity = activity;
        this.catClickHandler = catClickHandler;
        this.catDoneDownloadingHandler = catDoneDownloadingHandler;
        CategoryListModel.initCats(false, activity, cats);
    }

    public void refresh() {
        CategoryListModel.initCats(false, activity, cats);
        notifyDataSetChanged();
    }

    // true when a category is still downloading
    public boolean initCatDownloadStates(UBActivity activity) {
        // Fills the three maps for cats and passes this adapter so rows can be redrawn.
        return CategoryListModel.initCatDownloadStates(activity, catCodeToProgMap, catCodeClickableMap,
                catCodeToPositionMap, null, this, cats);
    }

    public void setUpdateProgress(int catCode, int progressPercentage) {
        // Updates are dropped while the main activity is inactive, and for categories that
        // initCatDownloadStates did not track.
        if (!MainActivity.activityIsActive || !catCodeToProgMap.containsKey(catCode))
            return;
        catCodeToProgMap.put(catCode, progressPercentage);
        // At 100 the category becomes clickable. The icon cache is cleared so the row reads its
        // icon again from the new download. The done handler gets the cat code in arg1.
        if (progressPercentage == 100) {
            catCodeClickableMap.put(catCode, true);
            CatImageCache.getCatImageCache().clear();
            if (catDoneDownloadingHandler != null) {
                Message msg = new Message();
                msg.arg1 = catCode;
                catDoneDownloadingHandler.sendMessage(msg);
            }
        }
        // When the row's position is known only that row is redrawn; otherwise the whole list is.
        Integer pos = catCodeToPositionMap.get(catCode);
        if (pos != null)
            notifyItemChanged(pos);
        else
            notifyDataSetChanged();
    }

    // the alerts (only the error messages after a failed fetch) in the alert area, after a blank banner
    public void updateAlerts(UBActivity activity, FragmentManager fm, boolean recreate, boolean errorMessagesOnly) {
        RelativeLayout alertAreaRL = activity.findViewById(R.id.alerts_slideshow_rl);
        if (alertAreaRL == null)
            return;
        UBAlertsDB alertsDB = UBAlertsDB.getInstance(activity);
        ArrayList<UBAlert> alerts = errorMessagesOnly ? alertsDB.getErrorMessageAlert() : alertsDB.getAlertsOfTypeAndName(-1, -1);
        // With no alerts the area is hidden, but any existing slideshow is kept.
        if (alerts.isEmpty()) {
            alertAreaRL.setVisibility(View.GONE);
            return;
        }
        alerts.add(0, new UBAlert());
        alertAreaRL.setVisibility(View.VISIBLE);
        // Without recreate an existing slideshow keeps its alerts; the list just read is not
        // passed to it.
        if (alertsSlideShow == null || recreate) {
            // The old slideshow's auto switching is stopped so it does not keep running once
            // replaced.
            if (alertsSlideShow != null)
                alertsSlideShow.stopAutoSwitching();
            alertsSlideShow = new AlertSlideShow(alertAreaRL, fm, alerts, null, new AlertView.NotifyAllAlertsGone() {
                @Override
                public void allAlertsGone() {
                }
            });
        }
    }

    @Override
    public CatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CatHolder(activity.getLayoutInflater().inflate(R.layout.cat_tablet_item_ll, parent, false));
    }

    @Override
    public void onBindViewHolder(final CatHolder holder, int position) {
        final Category cat = cats.get(position);
        // Rows that are not content categories use -1, which finds no progress and no badge.
        int catCode = cat instanceof ContentCategory ? ((ContentCategory) cat).getCatCode() : -1;
        Integer progress = catCodeToProgMap.get(catCode);
        // Only progress from 0 to 99 counts as downloading. No entry, 100 or a negative value
        // shows the icon.
        boolean downloading = progress != null && progress >= 0 && progress < 100;
        holder.pb.setVisibility(downloading ? View.VISIBLE : View.GONE);
        holder.iconIV.setVisibility(downloading ? View.GONE : View.VISIBLE);
        if (downloading)
            holder.pb.setProgress(progress);
        else
            CatImageCache.getCatImageCache().getCatIcon(activity, cat, holder.iconIV, false);
        holder.textTV.setText(cat.getName());
        // Badges show only for content categories with a positive code that are not downloading.
        if (catCode > 0 && !downloading)
            BadgePropsLoader.getProperties(activity).applyBadge(holder.badgeTV, catCode);
        else
            holder.badgeTV.setVisibility(View.GONE);

        // The listener is set on every bind so a recycled holder sends its current category, not
        // the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCatClick(cat, holder);
            }
        });
    }

    private void onCatClick(Category cat, CatHolder holder) {
        if (cat instanceof ContentCategory) {
            int catCode = ((ContentCategory) cat).getCatCode();
            Boolean clickable = catCodeClickableMap.get(catCode);
            // Only an explicit false blocks the click. Untracked categories (null) go through.
            if (clickable != null && !clickable) {
                Toast.makeText(activity, "Please wait until downloading completes.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Badge properties are keyed by the cat code, as a decimal string, found by name in
            // CategoriesDB.
            String catCodeString = "" + CategoriesDB.getCategoriesDB(activity).getCatCode(cat.getName());
            BadgePropsLoader bpl = BadgePropsLoader.getProperties(activity);
            BadgePropsLoader.Status status = bpl.getBadgeStatus(catCodeString);
            // Removing the property on the first click keeps the NEW/UPDATED badge gone when the
            // row is bound again.
            if (status == BadgePropsLoader.Status.NEW || status == BadgePropsLoader.Status.UPDATED) {
                bpl.removeProperty(catCodeString, activity);
                holder.badgeTV.setVisibility(View.GONE);
            }
        }
        // The handler gets the Category as msg.obj. Blocked clicks never reach it.
        if (catClickHandler != null) {
            Message msg = new Message();
            msg.obj = cat;
            catClickHandler.sendMessage(msg);
        }
    }

    @Override
    public int getItemCount() {
        return cats.size();
    }
}
