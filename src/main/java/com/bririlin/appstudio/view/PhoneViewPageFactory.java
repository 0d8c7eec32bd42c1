/*
 * Builds the web-view pages for a pager. Each page is an AppStudioWebView that is as wide as the
 * content display, fills the parent's height, is configured by configureWebView and is added to
 * the given container. initializeFactory must run before pages are made; otherwise mDisplayWidth
 * is still 0 and pages come out zero-width. getPageWidth reports the fixed fraction mPageWidth,
 * and configureViewPager is an empty hook.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;

public class PhoneViewPageFactory {
    protected PageOrientation mOrientation;
    protected AppStudioViewPager mPager;
    /**
     * A fraction of the pager's width: 1 means each page fills the whole pager.
     */
    protected float mPageWidth = 1;
    protected int mDisplayWidth;

    public PhoneViewPageFactory(AppStudioViewPager pager, PageOrientation orientation) {
        mOrientation = orientation;
        mPager = pager;
    }

    protected void initializeFactory(Context context) {
        // The width is read once, so a later change in display width does not affect pages until
        // this runs again.
        mDisplayWidth = AppStudioCore.getInstance().getContentDisplayWidth();
    }

    protected void configureViewPager() {
    }


    public AppStudioWebViewPage instantiateWebViewPage(
            Context context,
            ViewGroup container,
            String url,
            AppStudioViewPager pager,
            int childCount,
            int leftGap,
            Boolean isResponsive) {
        AppStudioWebView webView = new AppStudioWebView(context);
        // The URL is stored as the view's tag and is not loaded here.
        webView.setTag(url);
        //set the layout params of the AppStudioWebView
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(mDisplayWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        // The pager is passed as the web view's delegate.
        configureWebView(webView, pager, isResponsive);
        container.addView(webView);
        return webView;
	}

    /**
     *  Get the width of a page; defaults to the whole page (1).
     */
    public float getPageWidth(int count, int limit) {
        return mPageWidth;
    }


    /**
     * This is a helper method for configuring a new webview.
     */
    public static void configureWebView(AppStudioWebView webview, AppStudioWebView.AppStudioWebViewDelegate delegate, Boolean isResponsive) {
        webview.setDelegate(delegate);
        webview.setFocusable(true);
        webview.setFocusableInTouchMode(true);
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);

        //zoom control
        boolean zoomEnabled = AppStudioCore.getInstance().isSmartPhone();

        WebSettings webSettings = webview.getSettings();

        // JavaScript settings
    	webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        //allow zoom for smartphone
        webSettings.setBuiltInZoomControls(zoomEnabled);
        webSettings.setSupportZoom(zoomEnabled);
        webSettings.setDisplayZoomControls(false);

        //set the initial scale to 1
        webview.setInitialScale(1);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        //Api Level 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
    }
}
