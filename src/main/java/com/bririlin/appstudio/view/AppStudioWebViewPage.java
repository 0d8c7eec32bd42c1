package com.bririlin.appstudio.view;

/**
 * A pager page (a view tagged with its page identifier) that holds the page's web view.
 */
public interface AppStudioWebViewPage {

    /**
     * The web view showing this pager page's content.
     */
    AppStudioWebView getWebView();
}
