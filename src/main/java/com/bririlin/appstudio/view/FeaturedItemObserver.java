package com.bririlin.appstudio.view;

import com.bririlin.selvevio.common.event.Event;

/**
 * Watches a FeaturedItem: hears its download progress and issue state changes, and when another
 * observer starts watching the same item.
 */
public interface FeaturedItemObserver
{
	/**
	 * setText says whether the progress text is updated along with the bar.
	 */
	void notifyDownloadProgress(long totalSoFar, long totalToDownload, boolean setText);

	/**
	 * The total size is not known.
	 */
	void notifyDownloadProgressIndeterminate();

	void notifyStateUpdated(Event e);

	/**
	 * Tells this observer that another one now watches the same item.
	 */
	void notifyObserverAdded(FeaturedItemObserver observer);
}
