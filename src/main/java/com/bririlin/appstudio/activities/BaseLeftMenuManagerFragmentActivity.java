/*
 * Base activity that sets the layout a subclass names, titles the action bar, and wires an
 * optional left drawer menu. onCreate initialises the core before the content view, then
 * configures the action bar and drawer and records the page index. Login, logout and
 * dismiss-reading listeners are registered in onResume and removed in onPause. Opening the drawer
 * shows the app name as the title, and closing it restores the page title. findAppConfig chooses
 * the config record from an intent extra.
 */
package com.bririlin.appstudio.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;
import com.bririlin.selvevio.common.event.EventListener;

/**
 * Base activity that includes an action bar and left drawer menu.
 */
public abstract class BaseLeftMenuManagerFragmentActivity extends AppStudioActivity {

	/**
	 * Intent extra holding a config id; findAppConfig treats a missing extra as -1.
	 */
	public static final String EXTRA_KEY_CONFIG_ID = "EXTRA_KEY_CONFIG_ID";
	
	protected ActionBarDrawerToggle mDrawerToggle;
	protected DrawerLayout mMainMenuLayout;
	protected AppStudioLeftMenuView mLeftMenu;

	protected abstract int getContentView();
	
	protected abstract int getPageIndexCode();
	
	protected abstract String getPageTitle();
	
	/**
	 * The content view must be set before configActionBar and configureDrawerLayout, which look up
	 * views in it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppStudioCore core = AppStudioCore.getInstance();
		core.initializeApplication();	
		
		int layout = getContentView();
		setContentView(layout);
		
		configActionBar();
		configureDrawerLayout();
		
		// Do not put this code in onResume because there are other pages can be launched besides than the these
		// three top level pages.
		AppStudioCore.mCurrentTopLevelActivityIndex = this.getPageIndexCode();
	}
	
	public void configActionBar() {
		// Set up the action bar.
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			// Yes it's enabled and needed as this name always shows up on the top bar to the right of the drawer icon. 
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(this.getPageTitle());	
		}
	}

	/**
	 * Sets the title from the drawer's current state, because the drawer can still be open when
	 * the activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.registerEventListener(mSubscriptionLoginSuccess, "ACTION_LOGIN_SUCCESS");
		eventCentre.registerEventListener(mSubscriptionLogout, "SUBSCRIPTION_LOGOUT");
		eventCentre.registerEventListener(mDismissCurrentReading, "DISMISS_CURRENT_READING_VIEW");
		
		if(mLeftMenu != null) {
			mLeftMenu.refreshMenuView(getOrientation());
		}
		
		if(mMainMenuLayout != null) {
			if(mMainMenuLayout.isDrawerOpen(Gravity.LEFT)) {
				handleDrawerOpened();
			} else {
				handleDrawerClosed();
			}
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}
	
	/**
	 * A layout without the drawer returns early, leaving mDrawerToggle and mLeftMenu null, and
	 * other methods check them for null.
	 */
	public void configureDrawerLayout() {
		mMainMenuLayout = (DrawerLayout)findViewById(R.id.main_menu_drawer_layout);
		if(mMainMenuLayout == null) {
			return;
		}
		
		mMainMenuLayout.setScrimColor(this.getResources().getColor(R.color.transparent_background));
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mMainMenuLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				handleDrawerOpened();
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				handleDrawerClosed();
			}
		};	
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerToggle.getDrawerArrowDrawable().setColor(ThemeManager.getPrimaryActionColor());
		
		// Set the drawer toggle as the DrawerListener
		mMainMenuLayout.addDrawerListener(mDrawerToggle);
			
		mLeftMenu = (AppStudioLeftMenuView)findViewById(R.id.left_menu);
		// The left menu asks for the drawer to close through this callback.
		mLeftMenu.setOnCloseLeftMenuListener(new OnCloseLeftMenuListener() {
			@Override
			public void notifyCloseLeftMenu() {
				mMainMenuLayout.closeDrawer(Gravity.LEFT);
			}
		});
		
		mLeftMenu.highlightActiveItem(getPageIndexCode());
	}
	
	public void handleDrawerOpened() {
		changePageTitle(getString(R.string.app_name));
	}
	
	/**
	 * Called only when the drawer layout exists, since mLeftMenu is set alongside it.
	 */
	public void handleDrawerClosed() {
		/* The page title is reset after a short delay rather than immediately */
		int minWaitTimeInMillis = 500;
		mLeftMenu.postDelayed(new Runnable() {
			@Override
			public void run() {
				changePageTitle(getPageTitle());
			}
		}, minWaitTimeInMillis);
	}
	
	public void changePageTitle(String title) {
		if(this.getSupportActionBar() != null){
			this.getSupportActionBar().setTitle(title);
		}
	}
	
	/**
	 * When a drawer toggle exists it handles every item and its result is returned; super sees
	 * items only when there is no drawer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle != null) {
			return mDrawerToggle.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Finishes the activity after the default back handling and replaces the transition with a
	 * fade.
	 */
	@Override
	public void onBackPressed() { 
		super.onBackPressed();
		
		// Finish
		finish();
		// Fade in
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private EventListener mSubscriptionLoginSuccess = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			BaseLeftMenuManagerFragmentActivity.this.handleSubsLoginEvent();
		}
	};
	
	private EventListener mSubscriptionLogout = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			BaseLeftMenuManagerFragmentActivity.this.handleLogout();
		}
	};
	
	public void handleSubsLoginEvent() {
		if(mLeftMenu != null){
			mLeftMenu.initializeAccount();
		}
	}
	
	public void handleLogout() {
		if(mLeftMenu != null){
			mLeftMenu.initializeAccount();
		}
	}
	
	// Unregister any events that were registered in the onResume
	@Override
	protected void onPause() {
		super.onPause();
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.unregisterEventListener("ACTION_LOGIN_SUCCESS", mSubscriptionLoginSuccess);
		eventCentre.unregisterEventListener("SUBSCRIPTION_LOGOUT", mSubscriptionLogout);
		eventCentre.unregisterEventListener("DISMISS_CURRENT_READING_VIEW", mDismissCurrentReading);
	}
	
	private EventListener mDismissCurrentReading = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			if(mLeftMenu != null) {
				mLeftMenu.dismissCurrentReadingSection();
			}
		}
	};

	/**
	 * Example: an extra of 42 loads configForId(db, 42), while a missing extra (-1) loads the
	 * default record. A DatabaseException is rethrown as a RuntimeException.
	 */
	protected ApplicationConfig findAppConfig() {
		try {
			AppStudioCore core = AppStudioCore.getInstance();
			SQLiteDatabase db = core.getReadableDatabase();
			
			ApplicationConfig config = null;
			Long defaultConfigId = -1l;
			
			Long configId = getIntent().getLongExtra(EXTRA_KEY_CONFIG_ID, defaultConfigId);
			if (configId == -1) {
				config = ApplicationConfig.getRecord(this, db);
			} else {
				config = ApplicationConfig.configForId(db, configId);
			}
			return config;
		} catch (DatabaseException e) {
			throw new RuntimeException("Failed to get app config for store page", e);
		}
	}
}
