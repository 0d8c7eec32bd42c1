package com.bririlin.appstudio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.tracking.AppStudioGATracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers for opening issues, the store and links, and for picking the page-size variant closest
 * to the device screen.
 */
public class QASUtility {

	/**
	 * A null identifier does nothing. With a "sensor" app orientation the issue opens without any
	 * database lookup. Otherwise it opens only if the issue supports the app's orientation; if
	 * not, a toast is shown.
	 */
	public static void viewIssue(final String issueIdentifier, Activity activity) {
		if (issueIdentifier != null) {
			AppStudioCore mAppStudioCore = AppStudioCore.getInstance();
			String appOrientation = mAppStudioCore.isSmartPhone() ? Constants.PHONE_ORIENTATION : Constants.TABLET_ORIENTATION;

			if (appOrientation.equals("sensor")) {
				startPageViewActivity(issueIdentifier, activity);
			} else {
				Issue issue = Issue.issueForIdentifier(mAppStudioCore.getReadableDatabase(), issueIdentifier, true);

				// Code 2 passes for either app orientation. Any other code must equal the code of
				// the app's fixed orientation.
				int orientation = issue.getSupportedOrientation();
				// 2 means the issue supports both orientations
				if (orientation == 2 || orientation == PageOrientation.orientationForName(appOrientation).getCode()) {
					startPageViewActivity(issueIdentifier, activity);
				} else {
					// else  orientation is not supported for the current orientation, hence show a message to the user
						Toast.makeText(AppStudioCore.getAppContext(),  R.string.no_content_available ,Toast.LENGTH_SHORT).show();

				}
			}
		}
	}

	public static void startPageViewActivity(final String identifier, Activity activity) {
		// The callback logs an issue-opened analytics event only while analytics is enabled. Its
		// started flag is ignored.
		AppStudioCore.getInstance().startPageViewActivity(activity, identifier, new PageProperties.AccelerationCallback() {
			@Override
			public void notifyAcceleration(boolean started) {
                if(AppStudioGATracker.isGAEnabled()) {
                    AppStudioCore.getInstance().getGATracker().trackIssueOpenedEvent(identifier);
                }
			}
		});

	}

	/**
	 * This method will be responsible for navigating to the store
	 *
	 * @param context
	 */
	public static void viewStore(Context context) {
        Class<?> mIssueManagerActivityClass = AppStudioCore.getInstance().getIssueManagerActivityClass();
        Intent intent = new Intent(context, mIssueManagerActivityClass);
		// REORDER_TO_FRONT brings an existing store activity forward instead of stacking a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}


	/**
	 * This method will be responsible for showing the link in mobile browser
	 *
	 * @param context
	 * @param url
	 */
	public static void showLink(Context context, String url) {
		AppStudioCore mAppStudioCore = AppStudioCore.getInstance();
		// With no connection only a toast is shown and no browser intent is sent.
		if (!mAppStudioCore.isConnected()) {
			Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		} else {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(browserIntent);
		}
	}


	/**
	 * A landscape or portrait code on the issue overrides the orientation read from the view. Any
	 * other code, such as 2, keeps the view's orientation.
	 */
	public static PageOrientation getPageSupportedOrientation(View mRootView,Issue issue){
		PageOrientation pageOrientation = null;
		pageOrientation = PageOrientation.getPageOrientation(mRootView);
		int issueOrientation = issue.getSupportedOrientation();

		if ( issueOrientation == PageOrientation.LANDSCAPE.getCode()) {
			pageOrientation = PageOrientation.LANDSCAPE;
		}
		if (issueOrientation == PageOrientation.PORTRAIT.getCode()) {
			pageOrientation = PageOrientation.PORTRAIT;
		}
		return pageOrientation ;
	}

	/**
	 *
	 * @param arrayElements : contains the eligible widths; pageWidth is added to it and it is sorted
	 * @param pageWidth : width of the screen
	 * @return - returns the eligible pageWidth
	 */
	public static int getNearestValue(ArrayList<Integer> arrayElements, Integer pageWidth) {
		// Null or empty input returns 0. On a miss the list is changed, because pageWidth is added
		// to it and it is sorted.
		Integer finalSize = 0;
		if (arrayElements != null && arrayElements.size() != 0) {
			if (arrayElements.contains(pageWidth)) {
				finalSize = pageWidth;
			} else {
			    arrayElements.add(pageWidth);
				Collections.sort(arrayElements);
				int index = arrayElements.indexOf(pageWidth);
				// Index 0 means pageWidth is below every width, so the next larger one is taken.
				// The last index means it is above every width, so the next smaller one is taken.
				if (index == 0) {
					finalSize = arrayElements.get(index + 1);
				} else if (index == arrayElements.size() - 1) {
					finalSize = arrayElements.get(index - 1);
				} else {
					// Both neighbours are scored as ratios in hundredths, and only ratios up to
					// 130 (1.30x) count. For example, widths 768 and 1024 with a pageWidth of 900
					// give 1024/900 = 114 and 900/768 = 117. Both are within 130 and the upper one
					// is smaller, so 1024 is chosen.
					Integer scaleTolerance = 130;
					Integer lowerWidth = arrayElements.get(index - 1);
					Integer upperWidth = arrayElements.get(index + 1);
					double nextWidthScaleFactor = (double)upperWidth / pageWidth;
					nextWidthScaleFactor = (double) Math.round(nextWidthScaleFactor * 100) / 100;
					Double nextWidthScaleFactorD = nextWidthScaleFactor * 100;
					Integer nextWidthScaleF = nextWidthScaleFactorD.intValue();
					
					double previousWidthScaleFactor = (double) pageWidth / lowerWidth;
					previousWidthScaleFactor = (double) Math.round(previousWidthScaleFactor * 100) / 100;
					Double previousWidthScaleFactorD = previousWidthScaleFactor * 100;
					Integer previousWidthScaleF = previousWidthScaleFactorD.intValue();
					
					Integer upperScaleFactor = nextWidthScaleF <= scaleTolerance ? nextWidthScaleF : 0;
					Integer lowerScaleFactor = previousWidthScaleF <= scaleTolerance ? previousWidthScaleF : 0;
					if (upperScaleFactor != 0 && lowerScaleFactor != 0) {
						// On a tie the upper width wins.
						if (upperScaleFactor <= lowerScaleFactor) {
							finalSize = upperWidth;
						} else {
							finalSize = lowerWidth;
						}
					} else if (upperScaleFactor != 0) {
						finalSize = upperWidth;
					} else if (lowerScaleFactor != 0) {
						finalSize = lowerWidth;
					} else {
						// UnSupported case
						finalSize = upperWidth;
					}
				}
			}
		}
		return finalSize;
	}


	/**
	 *
	 * @param sizeMap : hashmap containing the mapping of available pageWidth and their pageHeight
	 * @param pageWidth : width of the device screen
	 * @param pageHeight: height of the device screen
	 * @return - returns appropriate page dimensions
	 */
	public static String getClosestVariant(HashMap<Integer,ArrayList<Integer>> sizeMap , Integer pageWidth , Integer pageHeight){

		String closestVariant = null;
		if(sizeMap.size() > 0) {
			// The widths are copied into a new list so that getNearestValue's insert does not
			// touch the map's keys.
			ArrayList<Integer> pagesWidth = new ArrayList<Integer>(sizeMap.keySet());
			Integer width = getNearestValue(pagesWidth, pageWidth);
			Integer height = 0;
			ArrayList<Integer> heights = new ArrayList<Integer>(sizeMap.get(width));
			// This adds pageHeight to a copy of the map's height list and sorts it, so the
			// caller's sizeMap is not changed.
			heights.add(pageHeight);
			Collections.sort(heights);
			int index = heights.indexOf(pageHeight);
			if (index == 0) {
				height = heights.get(index + 1);
			} else if (index == heights.size() - 1) {
				height = heights.get(index - 1);
			}else{
				// A height between two available heights always takes the larger one.
				height = heights.get(index +1);
			}
			// The key has the form "width_height", for example "1024_768", matching the keys of
			// sizeVariants.
			closestVariant = width+"_"+height;
		}
		return closestVariant;
	}

	/**
	 *
	 * @param sizeVariants : map of the available variants keyed by their size ("width_height")
	 * @param sizeMap : hashmap containing the mapping of available pageWidth and their pageHeight
	 * @param pageWidth : width of the device screen
	 * @param pageHeight: height of the device screen
	 * @return - size key of the appropriate variant
	 */
	public static String getClosestVariantObject(Map<String,JSONObject> sizeVariants , HashMap<Integer,ArrayList<Integer>> sizeMap ,Integer pageWidth , Integer pageHeight){

		String closestVariantSize = null;
		if(sizeVariants.size() > 0 ){
			String deviceSize = pageWidth.toString()+"_"+pageHeight.toString();
			// An exact "width_height" match is used before any nearest-size search.
			if(sizeVariants.containsKey(deviceSize)){
				closestVariantSize = deviceSize;
			}else{
				closestVariantSize = getClosestVariant(sizeMap,pageWidth,pageHeight);
			}
		}
		return closestVariantSize;
	}

}
