package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

public abstract class CategoryListModel extends ListModel {
	/**
	 * Builds the pattern "%03d", so an SRT position of 7 becomes "007" and positions sort as text
	 * in numeric order up to 999.
	 */
	private static final String format = String.format("%%0%dd", 3);

	protected UBActivity activity = null;
	protected ArrayList<Category> cats = new ArrayList<Category>();
	protected HashMap<Integer, Integer> catCodeToProgMap = new HashMap<Integer, Integer>();
	protected HashMap<Integer, Boolean> catCodeClickableMap = new HashMap<Integer, Boolean>();
	protected IndexManager im = null;
	protected boolean showingSingleChannelIndexNodes = false;

	public CategoryListModel(UBActivity _activity) {
		activity = _activity;
	}

	public void initCats() {
		processIndexNodes(CategoryListModel.initCats(false, activity, cats));
	}

	/**
	 *
	 * @param activity
	 * @return catCode if one and only one (channel) category; otherwise, -1
	 */
	public static int initCats(boolean skipExtraCats, UBActivity activity, ArrayList<Category> cats) {
		// Clears and refills cats; returns a catCode only when exactly one category was collected
		// and it is a channel, else -1.
		int catCode = collectCats(cats, activity);

		// build the srtCats HashMap if there is an SRT resource, it's used to
		// sort cats based on that order
		HashMap<String, Integer> srtCats = new HashMap<String, Integer>();
		ResourceDB rDB = ResourceDB.getResourceDB(activity);
		ResourceRec resSRT = rDB.getResourceByType(activity, "SRT");

		if (resSRT != null) {
			// The SRT extra is a "^"-separated list of category names; each name's position
			// becomes its sort rank, and a repeated name keeps its last position.
			StringTokenizer st = new StringTokenizer(resSRT.getExtra(), "^");
			int cnt = 0;
			while (st.hasMoreTokens()) {
				srtCats.put(st.nextToken(), cnt);
				cnt++;
			}
		}

		// manually add favorites, notes and history categories
		if (!skipExtraCats && cats.size() > 0)
			//add favorites category
			cats.add(new FavoritesCategory(activity));

		// Notes is added whenever the notes resource exists, even when no other category was
		// collected, unlike Favorites and History.
		if (!skipExtraCats && UBActivity.hasNotesResource(activity))
			//add notes category
			cats.add(new NotesCategory(activity));

		// more than Notes alone: Favorites and a collected category are there
		if (!skipExtraCats && cats.size() > 1)
			//add history category
			cats.add(new HistoryCategory(activity));

		// Ranked names get a "*" prefix so they sort before plain names, since '*' is lower than
		// any letter or digit.
		Collections.sort(cats, new Comparator<Category>() {
			@Override
			public int compare(Category o1, Category o2) {
				String c1Str = o1.getName();
				String c2Str = o2.getName();

				// favorites, notes and history get a custom sort order
				return alterSortString(c1Str, o1).
						compareToIgnoreCase(alterSortString(c2Str, o2));
			}

			private String alterSortString(String c1Str, Category cat) {
				// manually set sort strings for Favorites, Notes and History
				boolean isFav = cat instanceof FavoritesCategory;
				boolean isNote = cat instanceof NotesCategory;
				boolean isHist = cat instanceof HistoryCategory;
				if (isFav) {
					// "*0000" and "*0001" sort before any SRT rank string "*000…" followed by a
					// name, so Favorites comes first, then Notes, then SRT-ranked cats.
					c1Str = "*0000" + c1Str;
				} else if (isNote) {
					c1Str = "*0001" + c1Str;
				} else if (isHist) {
					// place history at the end of the list
					c1Str = "zzzz"+c1Str;
				} else if (srtCats != null) {
					// retrieve the SortCat
					Integer sort = srtCats.get(c1Str);
					// Names absent from the SRT list keep their plain name and sort alphabetically
					// after all ranked entries.
					if (sort != null) {
						// prefix name to sort under
						c1Str = "*"
								+ String.format(CategoryListModel.format, sort)
								+ c1Str;
					}
				}

				return c1Str;
			}
		});

		return catCode;
	}

	/**
	 * initialize the catCodeToProgMap. this map will hold download percentages
	 * as cats are being downloaded. catCodes already downloaded will be set to
	 * 100%.
	 *
	 * @return boolean indicating whether at least one cat is still downloading
	 */
	public boolean initCatDownloadStates() {
		// Receives catCode-to-list-position entries from the static overload; they are not kept
		// after this call.
		HashMap<Integer, Integer> catStatuses = new HashMap<Integer, Integer>();
		boolean catsStillDownloading = CategoryListModel.initCatDownloadStates(
				activity, catCodeToProgMap, catCodeClickableMap, catStatuses, this, null, cats);
		Log.i("jjjsync",
				"CategoryListModel.initCatDownloadStates, catsStillDownloading: "
						+ catsStillDownloading);

		return catsStillDownloading;
	}

	/**
	 * Rebuilds catCodeToProgMap from the download statuses in CategoriesDB. Statuses are read as 0
	 * = downloading (progress 0), 1 = done but still in the loading dir, 2 = done and in place;
	 * any other status leaves the cat out of the progress map.
	 */
	public static boolean initCatDownloadStates(Activity activity,
			HashMap<Integer, Integer> catCodeToProgMap,
			HashMap<Integer, Boolean> catCodeClickableMap,
			HashMap<Integer, Integer> catCodeToPositionMap,
			CategoryListModel catListModel, CatsHorizontalAdapter catsHorAdapter,
			ArrayList<Category> categories) {
		boolean catsStillDownloading = false;
		CategoriesDB cDB = CategoriesDB.getCategoriesDB(activity);
		HashMap<Integer, Integer> catCodeToStatusMap = cDB
				.getCatDownloadStatuses(catCodeClickableMap);
		// Cleared first so cats no longer reported by the database do not keep stale progress.
		catCodeToProgMap.clear();

		// update the catCodeToProgMap map per the statuses of each catCode
		int catCode;
		// Position counts every category, not only content ones, so it matches the index in
		// categories.
		int pos = 0;
		int status;
		for (Category category : categories) {
			if (category instanceof ContentCategory) {
				catCode = ((ContentCategory) category).getCatCode();
				if (catCodeToStatusMap.containsKey(catCode)) {
					catCodeToPositionMap.put(catCode, pos);
					status = catCodeToStatusMap.get(catCode);
					Log.i("jjj", "initCatDownloadStates() catCode: " + catCode
							+ ", status: " + status);
					switch (status) {
					case 0:
						// still downloading
						catCodeToProgMap.put(catCode, 0);
						catsStillDownloading = true;
						break;
					case 2:
						catCodeToProgMap.put(catCode, 100);
						catCodeClickableMap.put(catCode, true);
						break;
					case 1:
						catCodeToProgMap.put(catCode, 100);

						// move downloaded items from loadingCats to catDBs dir
						if (MainActivity.activityIsActive) {
							// The move and the clickable flag happen only while MainActivity is
							// active; otherwise the cat stays in state 1 and is handled on a later
							// call.
							cDB.moveFromLoadingDir(activity, catCode + "");
							catCodeClickableMap.put(catCode, true);

							// update the display
							if (catListModel != null)
								catListModel.notifyDataSetChanged();
							else if (catsHorAdapter != null)
								catsHorAdapter.notifyDataSetChanged();
						}
						break;
					}
				}
			}

			pos++;
		}

		return catsStillDownloading;
	}

	public void setUpdateProgress(int catCode, int progressPercentage) {
		Log.i("jjj", "catCode/prog: " + catCode + "/" + progressPercentage
				+ ", activity active: " + MainActivity.activityIsActive);
		// Progress updates are dropped while MainActivity is inactive; initCatDownloadStates
		// rebuilds the state later.
		if (MainActivity.activityIsActive) {
			// Only catCodes already seeded by initCatDownloadStates are tracked; others just
			// trigger a redraw.
			if (catCodeToProgMap.containsKey(catCode)) {
				catCodeToProgMap.put(catCode, progressPercentage);

				if (progressPercentage == 100) {
					catCodeClickableMap.put(catCode, true);

					// clear the image cache so it will pick up new cat images
					// downloaded
					CatImageCache.getCatImageCache().clear();
					refresh();
				}
			}

			notifyDataSetChanged();
		}
	}

	public int getNumCats() {
		return cats.size();
	}

	public boolean getCatIsClickable(int catCode) {
		// A catCode with no entry counts as clickable; only an explicit false blocks it.
		return !catCodeClickableMap.containsKey(catCode)
				|| catCodeClickableMap.get(catCode);
	}

	/**
	 * Collects web, channel, Medline, FoRU, journal and Grasp categories.
	 *
	 * @param activity
	 * @return if there is only one category, its catCode; otherwise, -1
	 */
	private static int collectCats(ArrayList<Category> cats,
			UBActivity activity) {
		cats.clear();
		ResourceDB resDB = ResourceDB.getResourceDB(activity);
		PropsLoader props = PropsLoader.getProperties(activity);
		// Web categories need a non-empty customer key; without props or a key none are added.
		String customerKey = (props == null) ? null : props.getCustomerKey();
		Category webCat;
		if (customerKey != null && customerKey.length() > 0) {
			// check for webList resource
			ArrayList<Integer> resIds = new ArrayList<Integer>();
			resDB.getResIdsByTypeExtra("ICL", null,
					resIds);

			for (int resId : resIds) {
				webCat = new WebCategory(activity, resId, customerKey);
				cats.add(webCat);
			}
		}

		// add channels
		int catCode = CategoryListModel.getSingleCatCode(activity, cats);

		ResourceRec resMedline = resDB.getResourceByType(activity,
				"MLC");

		if (resMedline != null) {
			cats.add(new MedlineCategory(activity));
		}

		ResourceRec resFoRU = resDB.getResourceByType(activity,
				"FRU");

		if (resFoRU != null) {
			cats.add(new ForuCategory(activity, resFoRU.getExtra(),
					ForuCategory.ForuCatType.foru_feed));
		}

		resFoRU = resDB.getResourceByType(activity, "JNL");

		if (resFoRU != null) {
			cats.add(new ForuCategory(activity, resFoRU.getExtra(),
					ForuCategory.ForuCatType.foru_journals));
		}

		ResourceRec resGrasp = resDB.getResourceByType(activity,
				"FCD");

		if (resGrasp != null) {
			cats.add(new GraspCategory(activity, resGrasp));
		}

		// Any extra category (web, Medline, FoRU, journals, Grasp) cancels the single-channel
		// catCode.
		return (cats.size() > 1) ? -1 : catCode;
	}

	/**
	 * collects the channel categories into the given list
	 * 
	 * @param categories
	 * @return if there is exactly one category and it is a channel, then return its catcode, else return -1
	 */
	public static int getSingleCatCode(UBActivity activity, ArrayList<Category> categories) {
        // A null list is replaced by a local one, so channels collected that way are discarded and
        // only the catCode is returned.
        if (categories == null)
            categories = new ArrayList<Category>();
        CategoriesDB.getCategoriesDB(activity).collectListModelItems(
                activity, categories, true);

		// Tab mode or forced multi-channel mode always yields -1.
		boolean tabOrMultiChannelMode = (UBActivity.getTabMode() || UBActivity.getForceMultiChannel(activity));
		int catCode = -1;

		// process only outside tab/forced multi-channel mode and if only one category is downloaded
		if (!tabOrMultiChannelMode && categories.size() == 1) {
			Category ct = categories.get(0);
			if (ct != null && ct instanceof ContentCategory) {
				catCode = ((ContentCategory) ct).getCatCode();
			}
		}
		return catCode;
	}

	public void refresh() {
		initCats();
		notifyDataSetChanged();
	}
	
	private void processIndexNodes(int catCode) {
        showingSingleChannelIndexNodes = false;

        boolean allCatsDownloaded = CategoriesDB.getCategoriesDB(activity)
                .areAllCatsDownloaded();
        Log.i("singchan", "initCats, all cats downloaded: " + allCatsDownloaded + ", cat: " + catCode);
        // Index-node expansion happens only when every cat has finished downloading and exactly
        // one channel was found.
        if (!allCatsDownloaded || catCode == -1) {
            return;
        }

        int pos = 0;
        ContentCategory channelCategory = null;

        //find the channel that matches the catcode
        for (Category category : cats) {
            if (category instanceof ContentCategory) {
                if ((category instanceof DrugInteractionsCategory) ||
                        (category instanceof MedlineCategory)) {
                    //not top level channels, so they are skipped
                } else {
                    if (((ContentCategory) category).getCatCode() == catCode) {
                        channelCategory = (ContentCategory) category;
                        // Removing inside the for-each is followed by break, which avoids a
                        // ConcurrentModificationException.
                        cats.remove(category);
                        Log.i("singchan", " pos: " + pos);
                        break;
                    }
                }
            }

            // pos is the index of the removed channel when the loop breaks, so index nodes are
            // inserted where it was.
            pos++;
        }

        if (channelCategory == null) {
            return;
        }

        //read the channel's index and build one category per index node
        showingSingleChannelIndexNodes = true;
        im = new IndexManager();
        im.read(activity, channelCategory.getName(), false, PropsLoader
                .getCreatorId(activity));

        int numTabs = im.getNumberOfTabs();
        ArrayList<Category> nodeCategories = new ArrayList<Category>();

        for (int i = 0; i < numTabs; i++) {
            nodeCategories.add(new IndexNodeCategory(channelCategory, im
                    .getIndexNode(i), i));
        }

        // insert the indexNodeCategories in the place of the former channel
        // category
        cats.addAll(pos, nodeCategories);
    }

    @Override
    public long getItemId(int position) {
		return position;
	}

}
