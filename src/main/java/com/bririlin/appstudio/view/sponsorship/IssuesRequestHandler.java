package com.bririlin.appstudio.view.sponsorship;

import android.webkit.WebView;

/**
 * The issues bridge of the banner page; AccessIssuesRequestHandler logs under its name.
 */
public class IssuesRequestHandler extends BaseIssuesRequestHandler {

	/**
	 * The page calls this handler as window.issuesHandler. Renaming it breaks those calls.
	 */
	protected static final String HANDLER_NAME = "issuesHandler";

	public IssuesRequestHandler(WebView webView) {
		super(webView, HANDLER_NAME);
	}
}
