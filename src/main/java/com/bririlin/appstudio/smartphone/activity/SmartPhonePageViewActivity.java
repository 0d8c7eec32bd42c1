package com.bririlin.appstudio.smartphone.activity;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.theme.ThemeManager;

public class SmartPhonePageViewActivity extends PageViewActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.phone_reader_view_menu, menu);
		// Must run after inflate, since configMenuItem looks up R.id.menu_more in the inflated
		// menu.
		configMenuItem(menu);
		return true;
	}

	@Override
	public void configMenuItem(Menu menu) {
		super.configMenuItem(menu);
		// theme icon color for the overflow "more" menu
		MenuItem moreItem = menu.findItem(R.id.menu_more);
		// The "more" item must exist in phone_reader_view_menu, otherwise findItem returns null
		// and this throws.
		moreItem.setVisible(isOverFlowVisible());
		if (moreItem.isVisible() && moreItem.hasSubMenu()) {
			SubMenu subMenu = moreItem.getSubMenu();
			ThemeManager.themeMoreActionBarIcons(subMenu);
		}
	}

	/**
	 * True when at least one of search, share, note or bookmark is enabled, so the overflow has
	 * something to show.
	 */
	public boolean isOverFlowVisible() {
		// check item visible count.
		int count = 0;
		// search menu
		if (isSearchEnabled()) {
			count++;
		}

		if (isShareEnabled()) {
			count++;
		}

		if (isNoteEnabled()) {
			count++;
		}

		if (isBookmarkEnabled()) {
			count++;
		}

		return count < 1 ? false : true;

	}
}
