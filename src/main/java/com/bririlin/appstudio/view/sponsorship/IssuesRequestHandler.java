package com.bririlin.appstudio.view.sponsorship;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.view.FeaturedItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JavascriptInterface that tells the page which issues the hosting screen lists, with each
 * issue's state (the numbers of Issue.getIssueState).
 */
public class IssuesRequestHandler extends BaseIssuesRequestHandler {

	protected static final String HANDLER_NAME = "issuesHandler";

	private static final String TAG = IssuesRequestHandler.class.getSimpleName();

	public IssuesRequestHandler(WebView webView) {
		super(webView, HANDLER_NAME);
	}

	/**
	 * @return [{"identifier", "title", "state"}] for the listed issues, or null before the list
	 * is known.
	 */
	@JavascriptInterface
	public String getIssuesJson() {
		if (mFeaturedItemList == null) {
			return null;
		}
		JSONArray issues = new JSONArray();
		try {
			for (FeaturedItem item : mFeaturedItemList) {
				issues.put(new JSONObject().put("identifier", item.getItemIdentifier())
						.put("title", item.getTitle()).put("state", item.getIssueState()));
			}
		} catch (Throwable t) {
			Log.w(TAG, "Failed to describe the issues", t);
		}
		return issues.toString();
	}
}
