/*
 * Base for platform (non-support) fragments. It looks up views through the host activity and reads
 * orientation from the application context's configuration, combining it with the phone flag where
 * needed.
 */
package com.bririlin.appstudio.activities;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;

public class AppStudioFragment extends Fragment {

	/**
	 * Searches the host activity's whole view tree rather than the fragment's own view, so the
	 * fragment must be attached. The unchecked cast fails at the caller if the view has a
	 * different type.
	 */
	public <T extends View> T findViewById(int id) {
		return (T) getActivity().findViewById(id);
	}

	protected PageOrientation getOrientation() {
		Context context = AppStudioCore.getAppContext();
		return PageOrientation.getPageOrientation(context.getResources().getConfiguration().orientation);
	}

	public boolean isPortrait() {
		boolean isPortrait = false;

		if (getOrientation() == PageOrientation.PORTRAIT) {
			isPortrait = true;
		}

		return isPortrait;
	}

	/**
	 * Phones always count as a portrait view; tablets follow the configuration.
	 */
	protected boolean isPortraitView() {
		return AppStudioCore.getInstance().isSmartPhone()
				|| getOrientation() == PageOrientation.PORTRAIT;
	}

}
