package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Font;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.QASUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppStudioViewPagerAdapter extends PagerAdapter {
	private static final String TAG = AppStudioViewPagerAdapter.class
			.getSimpleName();

	private static final int UNSET_FEATURE_INDEX = -1;
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SCROLL_MIN_DISTANCE = 50;
	private static final int SWIPE_THRESHOLD_VELOCITY = 400;

	private SQLiteDatabase mDb;
	private int mIndex = UNSET_FEATURE_INDEX;
	private Page[] mPages;
	private long[] mPageIds;
	private Page[] mOldPages;
	private HashMap<String, Page> mPageMap;
	private AppStudioViewPager mPager;
	private Issue mIssue;
	private PhoneViewPageFactory mPageViewFactory;
	private boolean mJumpingToPage = false;
	private ViewGroup mCurrentContainer;

	private int mTargetItem = -1;
	private HashMap<String, ViewGroup> mResponsivePagesView;
	private List<HistoryRequest> historyRequests = new ArrayList<AppStudioViewPagerAdapter.HistoryRequest>();
	private int mAppropriateFontSize = 0;

	public AppStudioViewPagerAdapter(AppStudioViewPager pager, Issue issue,
			SQLiteDatabase db, boolean isTocView) {

		mDb = db;
		mPager = pager;
		mIssue = issue;

		mPageMap = new HashMap<String, Page>();
		initializePagerListener();

		PageOrientation pageOrientation = QASUtility
				.getPageSupportedOrientation(mPager, issue);

		initializePageViewFactory(pager, pageOrientation);

		try {
			List<Page> filteredPages = currentIssuePageList(mDb,
					pageOrientation, isTocView);

			// The table-of-contents view shows only the first filtered page. With no pages, mPages
			// stays null and getCount reports 0.
			if (isTocView) {
				if (filteredPages.size() > 0) {
					// Set the adjusted page set in both the pages and the pages
					// we deduped from the ids
					mPages = new Page[1];
					mPageIds = new long[1];

					final Page page = filteredPages.get(0);
					mPages[0] = page;
					mPageIds[0] = page.getId();

					mPageMap.put(page.getIdentifier(), page);
				}
			} else {

				// Set the adjusted page set in both the pages and the pages we
				// deduped from the ids
				mPages = new Page[filteredPages.size()];
				mPageIds = new long[filteredPages.size()];

				for (int i = 0; i < filteredPages.size(); i++) {

					final Page page = filteredPages.get(i);

					final Content content = page.getFirstContent(mDb);

					content.getContentType();

					mPages[i] = page;
					mPageIds[i] = page.getId();

					// set the next for page
					if (i < (filteredPages.size() - 1)) {
						page.setNext(filteredPages.get(i + 1));
					}

					mPageMap.put(page.getIdentifier(), page);
				}

				// Set the current page set on the app studio core because the
				// page view activity needs it initially
				AppStudioCore.getInstance().setCurrentPageSet(mPages);
			}
		} catch (Exception e) {
			// Any failure leaves an empty but non-null page set, so getCount, getPage and indexing
			// still work.
			Log.e(TAG, "Failed to get the issue data.", e);
			reinitializePages();
		}
	}

	/**
	 * Get the filtered pages for the issue in the given orientation, using
	 * the appropriate font size when the issue has more than one. The list is
	 * reversed for right-to-left issues.
	 */
	public List<Page> currentIssuePageList(SQLiteDatabase db,
			PageOrientation orientation, boolean tocPage) {

		// With several font sizes, the chosen size is kept in mAppropriateFontSize. Later variant
		// lookups in setCurrentPageByIdentifier use it.
		final List<Integer> fontSizes = Font.fontSizeForIssue(db,
				mIssue.getIdentifier());
		Cursor pagesCursor = null;
		if (fontSizes.size() > 1) {
			mAppropriateFontSize = Font.appropriateSizeForIssue(fontSizes,
					mIssue.getIdentifier());
			pagesCursor = Page.pagesForIssue(mDb, mIssue, orientation, mAppropriateFontSize);
		} else {
			pagesCursor = Page.pagesForIssue(mDb, mIssue, orientation);
		}

		final List<Page> filteredPages = AppStudioCore.getInstance()
				.filterIssuePages(pagesCursor, 0, pagesCursor.getCount(),
						tocPage);
		// Reversing keeps array index order matching swipe order for right-to-left issues.
		if (Constants.RIGHT_TO_LEFT.equals(mIssue.getDirection())) {
			Collections.reverse(filteredPages);
		}
		return filteredPages;
	}

	/**
	 * Updates the pagerAdapter with alternate page
	 */
	public int updatePagerAdapter(AppStudioViewPager pager, SQLiteDatabase db,
			boolean tocPage) {

		// Returns 0 and changes nothing while no page has been made primary yet.
		int idx = 0;
		if (mIndex == -1) {
			return idx;
		}
		final PageOrientation pageOrientation = QASUtility
				.getPageSupportedOrientation(pager, pager.getIssue());

		initializePageViewFactory(pager, pageOrientation);

		mOldPages = mPages;
		mPageMap.clear();
		Page altPage = null;

		if (mResponsivePagesView == null) {
			mResponsivePagesView = new HashMap<String, ViewGroup>();
		} else {
			mResponsivePagesView.clear();
		}

		try {
			// Make sure we reset to make sure the flipping of orientation
			// selects proper page.
			String reqPageIdentifier;

			// Get the alternate page based on orientation
			if (pageOrientation == PageOrientation.LANDSCAPE) {
				altPage = mPages[mIndex].getPageForVariation(db,
						PageOrientation.LANDSCAPE);
			} else {
				altPage = mPages[mIndex].getPageForVariation(db,
						PageOrientation.PORTRAIT);
			}

			if (altPage != null) {
				reqPageIdentifier = altPage.identifier;
			} else {
				reqPageIdentifier = mPages[mIndex].getIdentifier();
			}

			int c = 0;
			final List<Page> filteredPages = currentIssuePageList(db,
					pageOrientation, tocPage);

			// Holds the responsive Page objects from the old array, in their old order. The new
			// array reuses these same instances in place of freshly loaded ones, and their live
			// views are kept in mResponsivePagesView. This relies on the old and new lists having
			// responsive pages in the same order, and at least as many in the old list.
			Page[] responsivePages = new Page[filteredPages.size()];
			for (int i = 0; i < mPages.length; i++) {
				if (mPages[i].isResponsive()) {
					ViewGroup view = (ViewGroup) pager.findViewWithTag(mPages[i].getIdentifier());
					if (view != null) {
						mResponsivePagesView.put(mPages[i].getIdentifier(),
								view);
					}
					responsivePages[c] = mPages[i];
					c++;
				}
			}

			// From here, c counts the responsive pages already placed. The k-th responsive page in
			// the new list takes responsivePages[k].
			c = 0;
			if (tocPage) {
				if (filteredPages.size() > 0) {
					// Set the adjusted page set in both the pages and the pages
					// we deduped from the ids
					mPages = new Page[1];
					mPageIds = new long[1];

					final Page page = filteredPages.get(0);
					final boolean responsive = page.isResponsive();

					mPages[0] = responsive ? responsivePages[c] : page;
					mPageIds[0] = responsive ? responsivePages[c].getId()
							: page.getId();

					mPageMap.put(page.getIdentifier(), page);
				}
			} else {

				// Set the adjusted page set in both the pages and the pages we
				// deduped from the ids
				mPages = new Page[filteredPages.size()];
				mPageIds = new long[filteredPages.size()];

				for (int i = 0; i < filteredPages.size(); i++) {

					final Page page = filteredPages.get(i);

					final boolean responsive = page.isResponsive();

					mPages[i] = responsive ? responsivePages[c] : page;
					mPageIds[i] = responsive ? responsivePages[c].getId()
							: page.getId();

					Page p2 = responsive ? responsivePages[c] : page;

					// set the next for page
					if (i < (filteredPages.size() - 1)) {

						// When the next page is responsive, its reused instance is
						// responsivePages[c + 1] if the current page is also responsive, because c
						// is not yet advanced. Otherwise it is responsivePages[c]. For example,
						// new list [R0, plain, R1]: R0 links to responsivePages[1], and plain
						// links to responsivePages[1].
						if (filteredPages.get(i + 1).isResponsive()) {
							p2.setNext(responsive ? responsivePages[c + 1]
									: responsivePages[c]);
						} else {
							p2.setNext(filteredPages.get(i + 1));
						}
					}

					// The returned idx is the new position of the requested page, or its
					// orientation variant. It stays 0 when nothing matches.
					if ((reqPageIdentifier.equalsIgnoreCase(page
							.getIdentifier()))) {
						idx = i;
					}
					mPageMap.put(p2.getIdentifier(), p2);

					if (responsive) {
						c++;
					}

				}

				// Set the current page set on the app studio core because the
				// page view activity needs it initially
				AppStudioCore.getInstance().setCurrentPageSet(mPages);
			}
			// Clearing the index makes the next setPrimaryItem treat its position as a change, so
			// finishUpdate runs for the rebuilt set. It also means a second call returns 0 until a
			// primary item is set again.
			mIndex = UNSET_FEATURE_INDEX;
		} catch (Exception e) {
			Log.e(TAG, "Failed to get the issue data.", e);
			reinitializePages();
		}

		return idx;
	}

	/**
	 * Empty arrays rather than null keep length checks elsewhere valid.
	 */
	private void reinitializePages() {
		mPages = new Page[0];
		mPageIds = new long[0];
		mPageMap = new HashMap<String, Page>();

		// Set the current page set on the app studio core because the page view
		// activity needs it initially
		AppStudioCore.getInstance().setCurrentPageSet(mPages);
	}

	/**
	 * The pager hands back the page identifier returned by instantiateItem. A page keeps its view
	 * only when it sits at the same index in the old and new page arrays. Identifiers are matched
	 * by reference here, not with equals. Any other case, including an identifier no longer in
	 * mPageMap, returns POSITION_NONE so the view is rebuilt for the new layout.
	 */
	@Override
	public int getItemPosition(Object object) {
		int retValue = PagerAdapter.POSITION_NONE;

		// note that object is the identifier
		final Page p = mPageMap.get(object);

		if (p != null) {
			int newPos = -1, oldPos = -1;

			for (int i = 0; i < mPages.length; i++) {
				if (mPages[i].getIdentifier() == object) {
					newPos = i;
					break;
				}
			}

			for (int i = 0; i < mOldPages.length; i++) {
				if (mOldPages[i].getIdentifier() == object) {
					oldPos = i;
					break;
				}
			}

			// If position is same, return POSITION_UNCHANGED else return
			// POSITION_NONE so that instantiateItem() is called for resize.
			retValue = ((oldPos == newPos) ? PagerAdapter.POSITION_UNCHANGED
					: PagerAdapter.POSITION_NONE);
		}
		return retValue;
	}

	/**
	 * Creates the page view factory for the current device type (phone or
	 * tablet) and lets it configure the view pager.
	 */
	public void initializePageViewFactory(AppStudioViewPager pager,
			PageOrientation orientation) {

		if (AppStudioCore.getInstance().isSmartPhone()) {
			mPageViewFactory = new PhoneViewPageFactory(mPager, orientation);
		} else {
			mPageViewFactory = new TabletViewPageFactory(mPager, orientation,
					isPageMarginEnabled(orientation));
		}

		mPageViewFactory.initializeFactory(pager.getContext());
		mPageViewFactory.configureViewPager();
	}

	/**
	 * This method tests to see if page margins are required.
	 *
	 * @return true if the margins are to be used else false
	 */
	public boolean isPageMarginEnabled(PageOrientation orientation) {

		boolean marginsSupported = true;

		// there are no margins on a tablet in portrait, on a small tablet or
		// in android mode
		if (PageOrientation.PORTRAIT == orientation) {
			marginsSupported = false;
		} else if (AppStudioCore.getInstance().isSmallTablet()
				|| Page.isAndroidContent(mDb, mIssue, orientation)) {
			marginsSupported = false;
		}

		return marginsSupported;
	}

	@Override
	public float getPageWidth(int position) {
		return mPageViewFactory.getPageWidth(position, mPages.length);
	}

	/**
	 * Initialize page change cycle for pager
	 */
	private void initializePagerListener() {
		// Stop the interactive elements of the current page when the user
		// moves to another page, and notify the pager of the selection
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			/**
			 * This method will be invoked when a new page becomes selected.
			 * Animation is not necessarily complete.
			 *
			 * @param position
			 *            Position index of the new selected page.
			 */
			@Override
			public void onPageSelected(final int position) {
				// Skipped after setCurrentPage, which has already stopped the elements.
				if (!mJumpingToPage) {
					stopInteractiveElements();
				}

				mJumpingToPage = false;
				// mIndex is still the previous primary index here. setPrimaryItem updates it
				// later.
				mPager.onPageSelected(mIndex, position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Unused
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Unused
			}
		});
	}

	public int getCurrentPageIndex() {
		return mIndex;
	}

	/**
	 * Get the current visible page
	 *
	 * @return the current page, or the first page if none is set yet
	 */
	public Page getCurrentPage() {

		// Before any page is primary this falls back to index 0. It can still return null when the
		// set is empty.
		return getPage((mIndex == UNSET_FEATURE_INDEX) ? 0 : mIndex);
	}

	/**
	 * Get the page at the specified index or null if there is none
	 *
	 * @param index
	 *            The index
	 * @return The page or null if this index is not valid;
	 */
	public Page getPage(int index) {
		Page result = null;

		if ((mPages.length > 0) && (index >= 0) && (index < mPages.length)) {
			result = mPages[index];
		}
		return result;
	}

	/**
	 * This method sets the current page by identifier This method changes the
	 * currently visible page in the app studio reader.
	 *
	 * @throws Exception
	 */

	public void setCurrentPageByIdentifier(final String pageIdentifier,
			final boolean pushHistory, final boolean invokedByHistory)
			throws Exception {

		Page page = mPageMap.get(pageIdentifier);

		// A page outside the current set, such as one from the other orientation, is loaded from
		// the database. It is then mapped to its variant for the current orientation and the
		// chosen font size.
		if (page == null) {

			PageOrientation currentPageOrientation = PageOrientation
					.getPageOrientation(mPager);

			page = Page.pageForIdentifier(mDb, pageIdentifier);
			page = page
					.getPageForVariation(mDb, currentPageOrientation, mAppropriateFontSize);

			// if the above returns back the same page try the other page
			// orientation
			if (page.isResponsive()) {
				if (page.getIdentifier().equals(pageIdentifier)) {

					if (currentPageOrientation == PageOrientation.PORTRAIT) {
						currentPageOrientation = PageOrientation.LANDSCAPE;
					} else {
						currentPageOrientation = PageOrientation.PORTRAIT;
					}

					page = page.getPageForVariation(mDb,
							currentPageOrientation, mAppropriateFontSize);
				}
			}
		}

		setCurrentPage(page, pushHistory, invokedByHistory);

	}

	/**
	 * This method sets the current page This method changes the currently
	 * visible page in the app studio reader.
	 *
	 * @throws Exception
	 */

	public void setCurrentPage(final Page currentPage,
			final boolean pushHistory, final boolean invokedByHistory)
			throws Exception {

		if (currentPage == null) {
			Log.w(TAG, "Cannot set pager to a null page.");
		} else {

			// Elements are stopped here directly. The flag makes the next onPageSelected skip a
			// second stop and then clears itself.
			mJumpingToPage = true;

			// Stop the interactive elements (e.g. running videos) of the
			// current page
			stopInteractiveElements();

			currentPage.refreshIfLazy(mDb);

			int targetIndex = -1;

			final long oldIndexPageId = currentPage.getId();

			// Look for matching ids i.e. the same page ids
			for (int i = 0; i < mPageIds.length; i++) {

				if (mPageIds[i] == oldIndexPageId) {
					targetIndex = i;
					break;
				}
			}

			// Queued by target index and consumed by setPrimaryItem when that index becomes
			// primary. This is how the history flags reach finishUpdate. If the page id is not in
			// mPageIds, the index is -1 and the request is never matched.
			HistoryRequest historyRequest = new HistoryRequest();
			historyRequest.pageIndex = targetIndex;
			historyRequest.pushHistory = pushHistory;
			historyRequest.invokedByHistory = invokedByHistory;
			historyRequests.add(historyRequest);

			// If the page we are going to is far away (two or more pages from
			// current page) don't animate
			int pageDistanceFromCurrent = targetIndex - mIndex;

			// Only a move to a neighbouring page animates. From index 4, going to 5 or 3 animates,
			// but going to 6 jumps. The first positioning, with mIndex at -1, never animates.
			if ((mIndex == -1) || (pageDistanceFromCurrent > 1)
					|| (pageDistanceFromCurrent < -1)) {

				// Don't animate
				mPager.setCurrentItem(targetIndex, false);

			} else {
				// Animate
				mPager.setCurrentItem(targetIndex, true);
			}
		}
	}

	public AppStudioWebView currentWebView() {

		AppStudioWebView result = null;

		if (mCurrentContainer != null) {
			final String identifier = identifierForIndex(mIndex);

			if (identifier != null) {

				final AppStudioWebViewPage webViewPage = (AppStudioWebViewPage) mCurrentContainer
						.findViewWithTag(identifier);

				if (webViewPage != null) {
					result = webViewPage.getWebView();
				}
			}
		}
		return result;
	}

	private String identifierForIndex(final int localIndex) {
		String result = null;

		if ((mPages.length > 0) && (localIndex >= 0)
				&& (localIndex < mPages.length)) {
			final Page page = mPages[localIndex];

			result = page.identifier;
		}
		return result;
	}

	public void stopInteractiveElements() {
		final AppStudioWebView webView = currentWebView();

		if (webView != null) {
			webView.finishInteractiveElements();
		}
	}

	public void startInteractiveElements() {
		final AppStudioWebView webView = currentWebView();

		if (webView != null) {
			webView.scheduleInteractiveElements();
		} else {
			Log.i(TAG, "no current WebView so cannot start interactive elements");
		}
	}

	/**
	 * Notes the eventual target item of the pager while it is moving to a new
	 * item.
	 *
	 * While this value is not -1, instantiateItem delays loading a page's web
	 * view by N * 100 milliseconds, where N is the distance between the page
	 * position and the target item; the target page itself is loaded after
	 * 1 millisecond. The value is reset to -1 by setPrimaryItem once the
	 * primary item changes.
	 *
	 * @param targetItem
	 *            the position of the target item, which is -1 if we are not
	 *            handling an item change request.
	 */
	public void noteTargetItem(int targetItem) {
		mTargetItem = targetItem;
	}

	/**
	 * This method will be called when it is time to instantiate a new page.
	 *
	 * The page view is created (or a kept responsive page view is reused) and
	 * the page identifier, which is also the view's tag, is returned.
	 */
	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		final Context context = container.getContext();
		final Page page = mPages[position];

		// NB: targetItem should be handled in a more systematic way

		int targetItem = 1;
		// Staggers web view loads around the target. With target 5, position 3 loads after 200 ms
		// and position 7 after 200 ms. The target itself, and every page when no target is set,
		// loads after 1 ms.
		if (mTargetItem != AppStudioViewPagerAdapter.UNSET_FEATURE_INDEX) {
			final int distanceFromTarget = Math.abs(mTargetItem - position);
			if (distanceFromTarget != 0) {
				targetItem = distanceFromTarget * 100;
			}
		}

		final int finalDelay = targetItem;

		String pageIdentifier = identifierForIndex(position);

		// Reuse view if possible
		View responsivePageView = null;
		if (page.isResponsive() && (mResponsivePagesView != null)
				&& (mResponsivePagesView.size() > 0)) {

			responsivePageView = mResponsivePagesView.get(pageIdentifier);

		}
		// A kept responsive view is re-added as is and taken out of the map, so it is reused at
		// most once. It keeps its existing web view, listeners and loaded content.
		if (responsivePageView != null) {
			container.addView(responsivePageView);
			mResponsivePagesView.remove(pageIdentifier);
		} else {

			AppStudioWebViewPage webViewPage = mPageViewFactory
					.instantiateWebViewPage(context, container, pageIdentifier,
							mPager, position, mPages.length,
							page.isResponsive());

			final AppStudioWebView webView = webViewPage.getWebView();

			// Wait for the device pixel ratio to be known before loading the
			// page
			if (webView.getDevicePixelRatio() == -1) {
				AppStudioWebView.WebViewScaleListener listener = new AppStudioWebView.WebViewScaleListener() {
					@Override
					public void scaleDetermined(float devicePixelRatio) {
						doLoadPageDelayed(page, webView, finalDelay);
					}
				};
				webView.setWebViewScaleListener(listener);
			} else {
				doLoadPageDelayed(page, webView, finalDelay);
			}
			final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(
					container.getContext(), new ScaleListener());
			final GestureDetector tapGestureDetector = new GestureDetector(
					container.getContext(), new TapGestureListener());
			// Returning false lets the web view still receive every touch after the detectors have
			// seen it. Pinch detection runs only on non-phones when the scrubber is enabled.
			webView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(final View v, MotionEvent event) {

					if (Constants.ENABLE_SCRUBBER
							&& !AppStudioCore.getInstance().isSmartPhone()) {
						scaleGestureDetector.onTouchEvent(event);
					}
					tapGestureDetector.onTouchEvent(event);
					return false;
				}
			});

		}
		// The identifier is the key object for this item. isViewFromObject and destroyItem match
		// it against the view tag.
		return pageIdentifier;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position,
			final Object object) {

		final ViewGroup wvp = (ViewGroup) container.findViewWithTag(object);
		final ViewGroup p = (ViewGroup) wvp.getParent();
		if (p != null) {
			p.removeView(wvp);
		}
	}

	@Override
	public int getCount() {
		return (mPages != null) ? mPages.length : 0;
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {

		final Object tag = view.getTag();

		return (object != null) && object.equals(tag);
	}

	@Override
	public void setPrimaryItem(final ViewGroup container, final int position,
			final Object object) {

		super.setPrimaryItem(container, position, object);

		if ((position >= 0) && (position < mPages.length)) {
			// Repeated calls for the same position do nothing. The pager calls this on every
			// update.
			if (mIndex != position) {
				mTargetItem = AppStudioViewPagerAdapter.UNSET_FEATURE_INDEX;
				mIndex = position;

				mCurrentContainer = container;

				boolean invokedByHistory = false;
				boolean pushHistory = true;

				HistoryRequest historyRequest = null;
				int historyRequestIndex = -1;
				// The first queued request for this index is used and removed. Without one, the
				// change is treated as user navigation: history is pushed and the change is not
				// counted as invoked by history.
				for (int i = 0; (i < historyRequests.size())
						&& (historyRequest == null); i++) {
					HistoryRequest historyRequest2 = historyRequests.get(i);

					if (historyRequest2.pageIndex == mIndex) {
						historyRequest = historyRequest2;
						historyRequestIndex = i;
					}
				}
				if (historyRequest != null) {
					historyRequests.remove(historyRequestIndex);
					invokedByHistory = historyRequest.invokedByHistory;
					pushHistory = historyRequest.pushHistory;
				}
				// NOTE finishUpdate should be called on the pager probably in a
				// cleaner way, when things are settled after the new page is
				// sure to be in place
				// but this code also runs other activities that need to be run
				// early, so couch this approach in terms of finishUpdate with
				// the parameter in question valued as the new mIndex, and let
				// the pager as manager reset mIndex if needed later

				mPager.finishUpdate(mPages[mIndex], mIndex, invokedByHistory,
						pushHistory);

				startInteractiveElements();
			}
		} else {
			Log.w(TAG, "Attempted to set pager position to " + position
					+ " but the size is " + mPages.length);
		}
	}

	private void doLoadPageDelayed(final Page page, final AppStudioWebView wv,
			int delayTimeMillis) {

		mPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {

					wv.loadPage(page, mIssue, mDb);
				} catch (Exception e) {
					Log.w(TAG, "Failed to load a page web view", e);
				}
			}
		}, delayTimeMillis);
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor restarts at 1 on each event, so the value is just this event's factor
			// clamped to 0.1 through 5. Any pinch-in below 1 opens the scrubber.
			float mScaleFactor = 1f;
			mScaleFactor *= detector.getScaleFactor();
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
			if (mScaleFactor < 1.0
					&& mPager.getContext() instanceof PageViewActivity) {
				((PageViewActivity) mPager.getContext()).openScrubberView();
			}
			return true;
		}
	}

	private class TapGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			AppStudioWebView wv = currentWebView();
			if (wv != null && (wv.isCustomVideoView())) {
				mPager.hideActionBar();
			} else {
				mPager.handleSimpleTap();

			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (currentWebView() != null && currentWebView().isPaged()) {
				try {
					// An upward fling of more than 100 px at more than 400 px/s scrolls the page
					// stack forward. The mirror downward fling scrolls it back.
					if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						currentWebView().loadUrl(
								"javascript:PageStackHelper.animateToScroll(true)");
						return true;
					} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						currentWebView().loadUrl(
								"javascript:PageStackHelper.animateToScroll(false)");
						return true;
					}
				} catch (Exception e) {
					Log.w(TAG,
							"Attempted to scroll to section in page stack "
									+ e.toString());
				}
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// In the table of contents, a drag of more than 50 px down shows the action bar and
			// more than 50 px up hides it. Elsewhere any scroll hides it.
			if (mPager.isTocActivity()) {
				if (e2.getY() - e1.getY() > SCROLL_MIN_DISTANCE) {
					mPager.showActionBar();
				} else if (e1.getY() - e2.getY() > SCROLL_MIN_DISTANCE) {
					mPager.hideActionBar();
				}
			} else {
				mPager.hideActionBar();
			}
			return false;
		}

	}

	/**
	 * A pending navigation's target index and history flags, waiting for that index to become
	 * primary.
	 */
	private static class HistoryRequest {
		public int pageIndex;
		public boolean pushHistory;
		public boolean invokedByHistory;
	}

}
