/*
 * Builds the table-of-contents menu bar of store, bookmarks, notes, library, account, settings and
 * privacy icons, and opens the matching screen for each. initializeView binds the icons before
 * configureMenu and configureWidth run. configureMenu decides which icons show and whether extra
 * items collapse into a "more" popup. Most open actions close the drawer and start the target
 * activity after a fixed delay. They then set RESULT_OK on the hosting activity, which must
 * therefore be an Activity.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.DownloadedActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.TabletNoteActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Constants;

public class TocMenuView extends AppStudioLeftMenuView {
	/**
	 * Delay in milliseconds before a target activity starts, used after closeLeftMenu.
	 */
	public static final int CLOSE_DRAWER_ANIMATION_TIME = 500;
	/**
	 * Popup width in density-independent units, converted to pixels for both the window size and
	 * its x offset.
	 */
	public static final int MORE_MENU_ITEM_WIDTH = 200;

	/**
	 * Number of icon slots in the bar; it is also the divisor used to size one slot in
	 * getMoreMenuXOff.
	 */
	private static final int MAX_VISIBLE_ITEMS = 5;
	private ImageView mStoreImage;
	private ImageView mBookmarksImage;
	private ImageView mNotesImage;
	private ImageView mDownloadedImage;
	private ImageView mAccountImage;
	private ImageView mSettingsImage;
	private ImageView mPrivacyImage;
	private ImageView mMoreImage;
	private PopupWindow mMoreWindow;
	private AppStudioCore mAppStudioCore;

	public TocMenuView(Context context) {
		super(context);
	}

	public TocMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TocMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public void initializeView() {
		mStoreImage = (ImageView) findViewById(R.id.menu_store);
		mBookmarksImage = (ImageView) findViewById(R.id.menu_bookmarks);
		mNotesImage = (ImageView) findViewById(R.id.menu_notes);
		mDownloadedImage = (ImageView) findViewById(R.id.menu_downloaded);
		mAccountImage = (ImageView) findViewById(R.id.menu_account);
		mSettingsImage = (ImageView) findViewById(R.id.menu_settings);
		mPrivacyImage = (ImageView) findViewById(R.id.menu_privacy);
		mMoreImage = (ImageView) findViewById(R.id.menu_more);
		// Must be set before configureWidth, which reads it.
		mAppStudioCore = AppStudioCore.getInstance();
		
		configureMenu();
		configureWidth();
				
		AppStudioCore core = AppStudioCore.getInstance();
		// With multiple publications the store icon opens the featured view instead of the store.
		if (core.enabledMultiPub()) {
			mStoreImage.setOnClickListener(featuredClickListener);
		} else {
			mStoreImage.setOnClickListener(storeClickListener);
		}
		mBookmarksImage.setOnClickListener(bookmarkClickListener);
		mNotesImage.setOnClickListener(noteClickListener);
		mDownloadedImage.setOnClickListener(libraryClickListener);
		mAccountImage.setOnClickListener(accountClickListener);
		mSettingsImage.setOnClickListener(settingClickListener);
		mPrivacyImage.setOnClickListener(privacyPolicyClickListener);

		mMoreImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createPopupWindow();
			}
		});
	}
	
	@Override
	public void configureWidth() {
		// A child element has no layout params until it is added, after onFinishInflate.
		if (getLayoutParams() == null) {
			return;
		}
		// The cast below assumes a RelativeLayout parent. Without multi-publication the width is
		// left as inflated on every path.
		if (mAppStudioCore.isSmartPhone () && this.isPortrait()) {
			final int DISTANCE = mAppStudioCore.getEightyPercentWidth();
			
			if(mAppStudioCore.enabledMultiPub()){
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
				params.width = DISTANCE;
				params.setMargins(0, (int) getResources().getDimension(R.dimen.left_menu_item_height), 0, 0);
				this.setLayoutParams(params);
			}
			
		}else if(mAppStudioCore.enabledMultiPub()){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
			params.width = (int) getResources().getDimension(R.dimen.left_menu_width);
			params.setMargins(0, (int) getResources().getDimension(R.dimen.left_menu_item_height), 0, 0);
			this.setLayoutParams(params);
		}
	}

	public void configureMenu() {
		if (Constants.SINGLE_ISSUE_APP) {
			mStoreImage.setVisibility(View.GONE);
			mDownloadedImage.setVisibility(View.GONE);
			mNotesImage.setVisibility(View.GONE);
			mBookmarksImage.setVisibility(View.GONE);
			mAccountImage.setVisibility(View.GONE);
			mSettingsImage.setVisibility(View.GONE);
			mPrivacyImage.setVisibility(View.GONE);
			mMoreImage.setVisibility(View.GONE);
			
			View settingsView = findViewById(R.id.setting_section);
			settingsView.setVisibility(View.VISIBLE);
			settingsView.setOnClickListener(settingClickListener);
			View settingDivider = findViewById(R.id.setting_divider);
			settingDivider.setVisibility(View.VISIBLE);
			View privacyPolicyView = findViewById(R.id.privacy_policy_section);
			privacyPolicyView.setVisibility(View.VISIBLE);
			privacyPolicyView.setOnClickListener(privacyPolicyClickListener);
		} else {
			// Starts at four items, and each enabled bookmark, note or login feature adds one. For
			// example, bookmarks and notes on with login off gives 6 > 5, so the more icon shows
			// and account, settings and privacy move into the popup. Bookmarks alone gives exactly
			// 5, so they stay in the bar with no spacer.
			int menuItemCount = 4;
			if (isBookmarkEnabled()) {
				menuItemCount += 1;
			} else {
				mBookmarksImage.setVisibility(View.GONE);
			}

			if (isNoteEnabled()) {
				menuItemCount += 1;
			} else {
				mNotesImage.setVisibility(View.GONE);
			}

			if (isLoginEnabled()) {
				menuItemCount += 1;
			}

			configAccountSectionVisibility(isLoginEnabled());

			if (menuItemCount > MAX_VISIBLE_ITEMS) {
				mMoreImage.setVisibility(View.VISIBLE);
				mAccountImage.setVisibility(View.GONE);
				mSettingsImage.setVisibility(View.GONE);
				mPrivacyImage.setVisibility(View.GONE);
			} else {
				mMoreImage.setVisibility(View.GONE);
				configAccountSectionVisibility(isLoginEnabled());
				mSettingsImage.setVisibility(View.VISIBLE);
				mPrivacyImage.setVisibility(View.VISIBLE);
			}

			// Each missing slot is filled with a zero-width weight-1 view, so 4 items add one
			// spacer and the visible icons keep a fifth-of-bar width.
			if (menuItemCount < MAX_VISIBLE_ITEMS) {
				for (int i = 0; i < MAX_VISIBLE_ITEMS - menuItemCount; i++) {
					View view = new View(getContext());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
					view.setLayoutParams(params);
					addView(view);
				}
			}
		}
	}

	public void configAccountSectionVisibility(boolean isVisible) {
		int visibility = isVisible ? View.VISIBLE : View.GONE;
		mAccountImage.setVisibility(visibility);
	}

	public PopupWindow createPopupWindow() {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.toc_more_menu_view, null);

		// Creating the PopupWindow
		mMoreWindow = new PopupWindow(contentView,
				mAppStudioCore.convertDipToPixels(MORE_MENU_ITEM_WIDTH),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mMoreWindow.setBackgroundDrawable(new BitmapDrawable());
		mMoreWindow.setOutsideTouchable(true);
		mMoreWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Showing is posted to the icon's queue, so it runs after the rest of this method has
		// wired the popup's sections.
		mMoreImage.post(new Runnable() {
			public void run() {
				mMoreWindow.showAsDropDown(mMoreImage, getMoreMenuXOff(),
						mAppStudioCore.convertDipToPixels(-7));
			}
		});

		View accountView = contentView.findViewById(R.id.account_section);
		accountView.setOnClickListener(accountClickListener);
		initializeAccount(accountView);

		View settingsView = contentView.findViewById(R.id.setting_section);
		settingsView.setOnClickListener(settingClickListener);
		View privacyPolicyView = contentView.findViewById(R.id.privacy_policy_section);
		privacyPolicyView.setOnClickListener(privacyPolicyClickListener);

		return mMoreWindow;
	}

	public void initializeAccount(View accountView) {
		mAccountTextView = (TextView) accountView.findViewById(R.id.account_text);
		initializeAccount();
	}

	/**
	 * Returns the slot width minus the popup width. Since a drop-down aligns left edges with its
	 * anchor, this should put the popup's right edge at the slot's right edge. For example, a 500
	 * px bar gives 100 px slots; at density 2 the popup is 400 px, so the offset is -300.
	 */
	public int getMoreMenuXOff() {
		int menuWidth = getLayoutParams().width / MAX_VISIBLE_ITEMS;
		int popupWidth = mAppStudioCore
				.convertDipToPixels(MORE_MENU_ITEM_WIDTH);
		int xOff = popupWidth - menuWidth;
		return -xOff;
	}

	/**
	 * Casts the context, so the view must live in an Activity.
	 */
	public void setActivityResult() {
		Intent intent = new Intent();
		((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
	}

	@Override
	public void openStore() {
		closeLeftMenu();

		// Waits for the drawer-close delay before launching, then fades between screens.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				Class issueManagerActivityClass = AppStudioCore.getInstance()
						.getIssueManagerActivityClass();
				Intent intent = new Intent(getContext(), issueManagerActivityClass);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(intent);
				((Activity) getContext()).overridePendingTransition(
						R.anim.fade_in, R.anim.fade_out);
				setActivityResult();
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	@Override
	public void openBookmark() {
		closeLeftMenu();

		postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getContext(), AppStudioCore
						.getInstance().getBookmarkActivityClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(intent);
				setActivityResult();
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	@Override
	public void openNote() {
		closeLeftMenu();

		postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getContext(), TabletNoteActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(intent);
				setActivityResult();
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	@Override
	public void openLibrary() {
		closeLeftMenu();

		postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getContext(), DownloadedActivity.class);
				// With multiple publications the current issue's config id is passed along, which
				// requires the host to be a PageViewActivity. Navigation history is cleared after
				// launch.
				if (AppStudioCore.getInstance().enabledMultiPub()) {
					intent.putExtra("EXTRA_KEY_CONFIG_ID",
							((PageViewActivity) getContext()).getCurrentIssue().config._id);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getContext().startActivity(intent);
				AppStudioCore.getInstance().getHistoryManager().clearHistory();
				setActivityResult();
			}
		}, CLOSE_DRAWER_ANIMATION_TIME);
	}

	@Override
	public void openAccount() {
		// Account and settings can be reached from the popup, so it is dismissed first if it was
		// ever created.
		if (mMoreWindow != null) {
			mMoreWindow.dismiss();
		}
		super.openAccount();
	}

	@Override
	public void openSetting() {
		if (mMoreWindow != null) {
			mMoreWindow.dismiss();
		}
		super.openSetting();
	}
}
