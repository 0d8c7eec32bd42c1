package com.bririlin.appstudio.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Tablet page with side margins: the web view sits at its design width and an overlay covers the
 * left margin, where the neighbouring page shows through.
 */
public class TabletWebViewPage extends RelativeLayout implements AppStudioWebViewPage {

    private final int mBorderWidth;
    private AppStudioWebView mWebView;

    public TabletWebViewPage(Context context, int borderWidth) {
        super(context);
        mBorderWidth = borderWidth;
    }

    public void setAppStudioWebView(AppStudioWebView webView, View overlay, RelativeLayout.LayoutParams webViewParams) {
        mWebView = webView;
        addView(webView, webViewParams);
        // Added after the web view so it is drawn over it. With no border width there is no margin
        // to cover, so the overlay is left out.
        if (overlay != null && mBorderWidth > 0) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mBorderWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addView(overlay, lp);
        }
    }

    @Override
    public AppStudioWebView getWebView() {
        return mWebView;
    }
}
