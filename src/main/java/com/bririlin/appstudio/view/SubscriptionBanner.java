/*
 * Inflates a featured-subscription banner in horizontal or vertical form, fills its title and
 * description, and uses the buy label for the action text when none is given.
 */
package com.bririlin.appstudio.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

public class SubscriptionBanner {

	/**
	 * Layouts are compared with equals, so any Integer with these values selects them.
	 */
	public final static Integer HORIZONTAL = 0;
	public final static Integer VERTICAL = 1;

	private ViewGroup mView;

	/**
	 * Must be HORIZONTAL or VERTICAL; any other value leaves res null at inflation.
	 */
	private Integer mLayout = HORIZONTAL;

	public SubscriptionBanner(Integer layout) {
		mLayout = layout;
	}

	public ViewGroup getLayout(LayoutInflater inflater, String title, String description, String action) {

		Integer res = null;

		if (mLayout.equals(HORIZONTAL)) {
            // Horizontal banners use separate phone and tablet layouts.
            res = AppStudioCore.getInstance().isSmartPhone() ? R.layout.featured_subscription_item_horizontal : R.layout.featured_subscription_item_horizontal_tablet;
        }

		if (mLayout.equals(VERTICAL)) {
            res = R.layout.featured_subscription_item_vertical;
        }

		// With a null root, the layout's own root parameters are not applied until the caller adds
		// the view to a parent; mView is replaced on every call.
		mView = (ViewGroup) inflater.inflate(res, null);

		TextView title_tv = (TextView) mView.findViewById(R.id.feature_subscription_title);
		TextView description_tv = (TextView) mView.findViewById(R.id.feature_subscription_description);
		TextView action_tv = (TextView) mView.findViewById(R.id.feature_subscription_action);

		title_tv.setText(title);
		description_tv.setText(description);
		action_tv.setText(TextUtils.isEmpty(action) ? AppStudioCore.getAppContext().getString(R.string.issue_grid_buy) : action);
		return mView;
	}

}
