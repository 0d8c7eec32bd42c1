package com.bririlin.appstudio.view.sponsorship;

import android.webkit.WebView;

import com.bririlin.appstudio.view.FeaturedItem;

import java.util.List;

/**
 * A bridge handler that answers about the issues the hosting screen lists.
 */
public class BaseIssuesRequestHandler extends BridgeRequestHandler {

	/**
	 * Null until setFeaturedItemList is called. The list is held by reference, so the screen's
	 * later changes show through.
	 */
	protected List<FeaturedItem> mFeaturedItemList;

	public BaseIssuesRequestHandler(WebView webView, String jsName) {
		super(webView, jsName);
	}

	/**
	 * Hands over the issues the hosting screen lists.
	 */
	public void setFeaturedItemList(List<FeaturedItem> featuredItemList) {
		mFeaturedItemList = featuredItemList;
	}
}
