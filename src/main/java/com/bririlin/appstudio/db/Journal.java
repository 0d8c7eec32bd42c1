package com.bririlin.appstudio.db;

import com.bririlin.appstudio.view.FeaturedItem;

/**
 * A journal issue as a list row: a FeaturedItem plus where the row sits in its list (a year
 * header above it, last row, "show more" below it).
 */
public class Journal extends FeaturedItem
{
	/**
	 * Set per row by whoever builds the list; the constructor leaves all three false.
	 */
	public boolean hasHeader;
	public boolean isLast;
	public boolean showMoreEnabled;

	public Journal(Issue issue, ApplicationConfig config)
	{
		super(issue, config);
	}
}
