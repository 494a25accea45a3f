/*
 * Builds the phone main list: row 0 is a banner keyed by the app name, and each later row shows
 * one category from the inherited cats list. getView reuses one inflated layout per row and shows
 * the banner, in-app action or category sublayout to match the item type. Category rows show
 * download progress from catCodeToProgMap, or the category icon, plus a badge from
 * BadgePropsLoader. updateAlerts loads alerts from UBAlertsDB, runs them in an AlertSlideShow, and
 * sets a flag that hides the banner row on the next redraw. A ForuProfile listener invalidates the
 * list so badge counts are redrawn when the profile changes.
 */
package com.quanetix.android.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.AlertSlideShow;
import com.quanetix.android.alerts.AlertView;
import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;

public class CategoryNonTabletMainListModel extends CategoryListModel {
	private ForuProfile foruProfile;
    /**
     * Kept across updateAlerts calls so the slideshow is rebuilt only when none exists or a
     * rebuild is requested.
     */
    private AlertSlideShow alertsSlideShow = null;
    private String appName;
    /**
     * Set by updateAlerts and read by getView for row 0; true hides the banner while the alert
     * area is visible.
     */
    private boolean hideBannerAndShowAlerts = false;

	public CategoryNonTabletMainListModel(UBActivity _activity) {
		super(_activity);

        appName = _activity.getString(R.string.app_name);

        // Fills cats and may swap a single channel for its index-node categories, so getCount and
        // getView have rows before the list first asks.
        initCats();

		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inTargetDensity = UBActivity.getDisplayMetrics(activity).densityDpi;

		foruProfile = ForuProfile.getInstance(_activity);
		// Registered under this class name as the listener key; any profile change invalidates the
		// data set so the Favorites and ForU badge counts are read again.
		foruProfile.addListener(CategoryNonTabletMainListModel.class.getName(),
				new ForuProfile.ForuProfileChangedListener() {
					@Override
					public void onForuProfileChanged(int changeType,
							int changeCount) {
						CategoryNonTabletMainListModel.this.notifyDataSetInvalidated();
					}

				});
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);
		boolean validItem = false;
		// Row 0 is the banner and is never enabled; a category row is enabled only when its own
		// getIsClickable says so.
		if (position > 0) {
			if (item instanceof InAppAction) {
				validItem = true;
			} else if (item instanceof Category) {
				Category cat = (Category)item;
				if (cat.getIsClickable()) {
					validItem = true;
				}
			}
		}

		return validItem;
	}

	@Override
	public int getCount() {
		// One extra row for the banner, so positions are shifted by one: with 4 cats there are 5
		// rows, and position 3 maps to cats.get(2).
		return cats.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		if (position == 0)
			return appName;
		else
			return cats.get(position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// All three row kinds share this layout, so each branch below must set the visibility of
		// all three sublayouts, since a recycled view may still show the previous row's kind.
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.cat_main_list_item_rl);
		RelativeLayout listItemRL = (RelativeLayout) rl
				.findViewById(R.id.list_item_ll);
        RelativeLayout bannerRL = (RelativeLayout) rl
                .findViewById(R.id.banner_rl);
        RelativeLayout iapRL = (RelativeLayout) rl
                .findViewById(R.id.in_app_action_item_rl);
		RelativeLayout rightAreaLL = (RelativeLayout) rl
				.findViewById(R.id.right_area_rl);
		TextView badgeTV = (TextView) rl.findViewById(R.id.badge);
		ImageView rightArrowIV = (ImageView) rl
				.findViewById(R.id.gray_right_arrow_iv);

		Object item = getItem(position);

        if (item instanceof String) {
                // banner row, hidden while alerts are shown
                bannerRL.setVisibility(hideBannerAndShowAlerts ? View.GONE : View.VISIBLE);
                listItemRL.setVisibility(View.GONE);
                iapRL.setVisibility(View.GONE);
        }
        else if (item instanceof InAppAction) {
			bannerRL.setVisibility(View.GONE);
			listItemRL.setVisibility(View.GONE);
            iapRL.setVisibility(View.VISIBLE);

            TextView actionItemTV = (TextView) iapRL
					.findViewById(R.id.in_app_action_item_tv);
			ImageView actionItemIV = (ImageView) iapRL
					.findViewById(R.id.in_app_action_item_iv);

			actionItemIV.setImageResource(R.drawable.shopping_cart);
            String actionDisplayText = ((InAppAction)item).getDisplayText();
			actionItemTV.setText(actionDisplayText);
        }
        else {
			bannerRL.setVisibility(View.GONE);
			listItemRL.setVisibility(View.VISIBLE);
            iapRL.setVisibility(View.GONE);

            ImageView iconIV = (ImageView) listItemRL
					.findViewById(R.id.icon_iv);
			ProgressBar pb = (ProgressBar) listItemRL.findViewById(R.id.pb);
			TextView textTV = (TextView) listItemRL
					.findViewById(R.id.list_item_text);
			Category cat = (Category) item;
			String catName = cat.getName();
			int catCode = -1;
			boolean finishedDownloading = false;

			if (cat instanceof ContentCategory) {
				catCode = ((ContentCategory) cat).getCatCode();
				// A catCode missing from the map yields -1, which counts as finished, as do null
				// and 100 or more. For example, 40 shows the bar at 40 and hides the icon, while
				// 100 hides the bar and loads the icon.
				Integer catProgress = catCodeToProgMap
						.containsKey(catCode) ? catCodeToProgMap.get(catCode)
						: -1;
				if (catProgress == null || catProgress < 0 || catProgress >= 100) {
					finishedDownloading = true;
				} else {
					pb.setVisibility(View.VISIBLE);
					iconIV.setVisibility(View.GONE);
					pb.setProgress(catProgress);
				}
			} else {
				finishedDownloading = true;
			}

			if (finishedDownloading) {
				pb.setVisibility(View.GONE);
				iconIV.setVisibility(View.VISIBLE);
				// load up the cat images

				if (cat instanceof IndexNodeCategory) {
					IndexNodeCategory indxCat = (IndexNodeCategory) cat;
					IndexNodeModel.setNodeListImage(activity, iconIV,
							indxCat.getIndexNode(),
							indxCat.getIndexNodePosition(), im);
				} else {
					CatImageCache.getCatImageCache().getCatIcon(activity, cat,
							iconIV, false);
				}
			}

			// Index-node rows show the node's name, not the name of the channel they came from.
			textTV.setText((cat instanceof IndexNodeCategory) ? ((IndexNodeCategory) cat)
					.getIndexNodeName() : cat.getName());
			boolean badgeAdded = false;
			if (cat instanceof FavoritesCategory) {
				int count = foruProfile.getTotalUpdatedForFavorites() ;
				badgeAdded = BadgePropsLoader.getProperties(activity)
						.applyBadgeSearchFeed(badgeTV, count);
			} else if (cat instanceof ForuCategory) {
				ForuCategory foruCat = (ForuCategory) cat;
				if (foruCat.getForuType() == ForuCategory.ForuCatType.foru_journals) {
					// Journals
					int totalUpdatedForU = foruProfile.getTotalUpdatedForU();
					badgeAdded = BadgePropsLoader.getProperties(activity)
							.applyBadgeSearchFeed(badgeTV, totalUpdatedForU);
				} else if (foruCat.getForuType() == ForuCategory.ForuCatType.foru_feed) {
					// FOR-U
					badgeAdded = BadgePropsLoader.getProperties(activity).applyBadgeForu(
							badgeTV,
							foruProfile.getTimelineUpdated());
				} else {
					// not currently a badge technique that would apply to other
					// ForuCat types
					badgeTV.setVisibility(View.GONE);
				}
			} else if (!(cat instanceof IndexNodeCategory)) {
				// a cat
				badgeAdded = true;
				// While a content category is still downloading, the row shows UPDATING in place
				// of its stored badge, and badgeAdded stays true so the right area stays visible.
				if (finishedDownloading) {
					// applyBadge takes the category code (CategoriesDB.getCatCode for this
					// name) and shows the NEW/UPDATED status stored under it.
					int catCodeByName = CategoriesDB.getCategoriesDB(activity)
							.getCatCode(catName);

					badgeAdded = BadgePropsLoader.getProperties(activity).applyBadge(badgeTV,
							catCodeByName);
				} else {
					badgeTV.setText("UPDATING");
					badgeTV.setVisibility(View.VISIBLE);
				}
			} else {
				badgeAdded = false;
				badgeTV.setVisibility(View.GONE);
			}

			// The arrow appears only when the list shows the index nodes of a single channel, on
			// every category row alike.
			rightArrowIV
					.setVisibility((showingSingleChannelIndexNodes) ? View.VISIBLE
							: View.GONE);
			// The right area stays hidden only when there is neither an arrow nor a badge, so an
			// empty area takes no space.
			rightAreaLL
					.setVisibility(((showingSingleChannelIndexNodes || badgeAdded)) ? View.VISIBLE
							: View.GONE);
		}

		return rl;
	}

    public void updateAlerts(Context context, RelativeLayout alertAreaRL,
                             FragmentManager fm, Handler handler, boolean recreate, boolean activityIsPausing,
                             boolean errorMessagesOnly) {
        // With no alert area, nothing is changed: the banner flag keeps its last value and the
        // list is not notified.
        if (alertAreaRL == null)
            return;

        ArrayList<UBAlert> alerts;

        UBAlertsDB alertsDB = UBAlertsDB.getInstance(context);

        if (errorMessagesOnly) {
            alerts = alertsDB.getErrorMessageAlert();
        } else {
            alerts = alertsDB.getAlertsOfTypeAndName(-1, -1);
        }

        if (alerts.size() > 0) {
            //add blank banner
            alerts.add(0, new UBAlert());

            // Only the flag changes here; the banner row disappears once notifyDataSetChanged at
            // the end triggers a redraw.
            hideBannerAndShowAlerts = true;
            alertAreaRL.setVisibility(View.VISIBLE);
            // An existing slideshow is reused unless recreate is set; when one is replaced, its
            // auto switching is stopped first so two shows don't drive the same area.
            if (alertsSlideShow == null || recreate) {
                if (alertsSlideShow != null)
                    alertsSlideShow.stopAutoSwitching();

                // No handler is given while the activity is pausing, so the new show gets no
                // handler to post its auto switching on.
                alertsSlideShow = new AlertSlideShow(alertAreaRL, fm, alerts,
                        (activityIsPausing) ? null : handler,
                        new AlertView.NotifyAllAlertsGone() {
                            @Override
                            public void allAlertsGone() {
                            }
                        });
            }

            ((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.alertcenter_view,
                    null, "displayed",
                    getClass().getSimpleName(), "phone displaying alerts");
        } else {
            // With no alerts, the alert area is hidden and the banner row shows again on the next
            // redraw.
            hideBannerAndShowAlerts = false;
            alertAreaRL.setVisibility(View.GONE);
        }

        // Needed in both branches so row 0 is redrawn with the current banner flag.
        notifyDataSetChanged();
    }
}
