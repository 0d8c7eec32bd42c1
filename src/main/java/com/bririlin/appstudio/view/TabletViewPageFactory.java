/*
 * Makes the tablet pager show web pages at a fixed content width centred on the display, with side
 * borders, when page margins are turned on; otherwise it defers to the phone factory.
 * initializeFactory derives the content width, border width and fractional page width from screen
 * density and orientation. instantiateWebViewPage then uses these to lay out each page.
 * getPageWidth and configureViewPager adjust the pager so that neighbouring pages overlap by the
 * border.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;

public class TabletViewPageFactory extends PhoneViewPageFactory {
	/**
	 * Stays 0 when margins are disabled, so configureViewPager then applies a zero margin.
	 */
	private int mBorderWidth;
	private boolean mIsPageMarginEnabled = false;
	private int mWidth;
	private LayoutInflater mInflater;

	public TabletViewPageFactory(AppStudioViewPager pager, PageOrientation orientation, boolean isPageMarginEnabled) {
		super(pager, orientation);
		mIsPageMarginEnabled = isPageMarginEnabled;
	}

	@Override
	public AppStudioWebViewPage instantiateWebViewPage(Context context,
			ViewGroup container, String identifier, AppStudioViewPager pager,
			int position, int count, Boolean isResponsive) {

		// mInflater and mWidth are set only when margins are enabled, so the plain phone path must
		// be taken otherwise.
		if (!mIsPageMarginEnabled) {
			return super.instantiateWebViewPage(context, container, identifier,
					pager, position, count, isResponsive);
		}

		AppStudioWebView appStudioWebView = new AppStudioWebView(context);
		
		RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(mWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// A single page gets only a left border. The last of several pages gets both borders, and
		// every other page gets only a left one.
		if(count==1){
			wlp.leftMargin = (int) (mBorderWidth);
		}else if (position == count-1){
			wlp.rightMargin = mBorderWidth;
			wlp.leftMargin = mBorderWidth;
		}else{
			wlp.leftMargin = mBorderWidth;
		}

		configureWebView(appStudioWebView, pager, isResponsive);

		TabletWebViewPage page = new TabletWebViewPage(context, mBorderWidth);

		View transparencyOverlay = mInflater.inflate(R.layout.transparency_overlay, page, false);
		
		page.setTag(identifier);
		page.setAppStudioWebView(appStudioWebView, transparencyOverlay, wlp);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		container.addView(page, layoutParams);
		return page;
	}

	@Override
	protected void initializeFactory(Context context) {
		super.initializeFactory(context);
		if (mIsPageMarginEnabled) {
			mInflater = LayoutInflater.from(context);
			
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm =(WindowManager)context
	                .getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
    		float density =  metrics.density;
			if(mOrientation == PageOrientation.PORTRAIT){
				// Fixed content width of 768 or 1024 density-independent units, rounded up. For
				// example, portrait at density 1.5 gives 1152 px, so a 1200 px display leaves a 24
				// px border and a page width of (24 + 1152) / 1200 = 0.98.
				mWidth = (int) Math.ceil(768 * density);
			}else{
				mWidth = (int) Math.ceil(1024 * density);
			}
			mBorderWidth = (mDisplayWidth - mWidth) / 2;
			mPageWidth = (mBorderWidth + (float)mWidth) / mDisplayWidth;
		}
	}

	@Override
	public float getPageWidth(int position, int count) {
		// The last of several pages carries borders on both sides, so it takes the full pager
		// width instead of the fractional one.
		if (mIsPageMarginEnabled && count != 1 && position == (count-1)) {
			  return 1f;
			}
		return super.getPageWidth(position, count);
	}
	
	@Override
	protected void configureViewPager() {
		super.configureViewPager();
		// The negative margin pulls adjacent pages together by one border width.
		mPager.setPageMargin(-mBorderWidth);
	}
}
