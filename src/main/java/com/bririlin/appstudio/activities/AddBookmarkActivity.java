/*
 * Lets the user save a bookmark for one page, with an editable title and optional tags. On create
 * it reads the page identifier from the launching intent, loads the page, fills the title from the
 * title provider and hides the tag picker. The picker slides in and out in two ways. On phones
 * only the picker toggles and the action bar title changes; on tablets a container toggles and the
 * save/cancel row is hidden and restored. Save writes the bookmark with its chosen tags and
 * finishes with RESULT_OK. Cancel, back and home finish with RESULT_CANCELED, except that back
 * (and home on phones) first closes an open picker.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.view.SelectTagView;

import java.util.ArrayList;
import java.util.List;

public class AddBookmarkActivity extends AppStudioActivity {
    private EditText mEditText;
    private Page mPage;
    private boolean mIsSmartPhone;
    private SelectTagView mTagView;
    private RelativeLayout mTagViewContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeActivity();
    }

    public void initializeActivity() {
        // Must be set before getContentView, which uses it to choose between the phone and tablet
        // layouts.
        mIsSmartPhone = AppStudioCore.getInstance().isSmartPhone();
        setContentView(getContentView());
        configActionBar();

        Intent intent = getIntent();

        mEditText = (EditText) findViewById(R.id.bookmark_title);
        mEditText.setTextColor(ThemeManager.getIssueBackgroundColor());

        mTagView = (SelectTagView) findViewById(R.id.tag_view);
        mTagView.setBackgroundColor(ThemeManager.getColorInt(8));
        String pageIdentifier = intent.getStringExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID");

        mPage = Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), pageIdentifier);
        mEditText.setText(AppStudioCore.getInstance().getUserItemTitleProvider().getUserItemTitle(mPage));
        // Places the cursor after the prefilled title so the user can append to it.
        mEditText.setSelection(mEditText.getText().toString().length());
        // The picker starts with an empty tag list and hidden; it becomes visible only through
        // showTag.
        mTagView.initializeView(new ArrayList<UserTag>());
        mTagView.setVisibility(View.GONE);
        mTagViewContainer = (RelativeLayout) findViewById(R.id.tag_container);
        // Null-checked because a layout may lack the container; showTag and dismissTagView use it
        // without a check only on the tablet path.
        if (mTagViewContainer != null) {
            mTagViewContainer.setVisibility(View.GONE);
        }
        Button saveButton = (Button) findViewById(R.id.save);
        Button cancelButton = (Button) findViewById(R.id.cancel);

        saveButton.setTextColor(ThemeManager.getIssueBackgroundColor());
        cancelButton.setTextColor(ThemeManager.getIssueBackgroundColor());
    }

    public int getContentView() {
        return mIsSmartPhone ? R.layout.add_bookmark_page : R.layout.tablet_add_bookmark_page;
    }

    public void configActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.add_bookmark));
        }
    }

    public void updateTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all menu selections are consumed here. On tablets, home
        // cancels even while the picker is open.
        if (item.getItemId() == android.R.id.home) {
            if (isTagViewVisible() && mIsSmartPhone) {
                dismissTagView();
            } else {
                finishAndSendRequestCanceled();
            }
        }
        return true;
    }

    public void finishAndSendRequestCanceled() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    public void cancel(View view) {
        finishAndSendRequestCanceled();
    }

    /**
     * The bookmark is written before the result is set, so the caller receives RESULT_OK only
     * after saveBookmark has run.
     */
    public void save(View view) {
        saveBookmark();
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isTagViewVisible()) {
            dismissTagView();
        } else {
            finishAndSendRequestCanceled();
        }
    }

    /**
     * On phones only mTagView is animated and the title switches to the tags label. On tablets the
     * container is shown and the button row is hidden. Both paths then make the picker visible and
     * give it focus.
     */
    public void showTag(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        if (mIsSmartPhone) {
            mTagView.startAnimation(animation);
            updateTitle(getString(R.string.tags));
        } else {
            mTagViewContainer.startAnimation(animation);
            mTagViewContainer.setVisibility(View.VISIBLE);
            hideButtonView();
        }
        animation.cancel();
        mTagView.setVisibility(View.VISIBLE);
        mTagView.requestFocus();
    }

    /**
     * With the button row gone, the title field's top margin drops to 10 pixels; showButtonView
     * restores it to 50.
     */
    public void hideButtonView() {
        RelativeLayout buttonContainer = (RelativeLayout)findViewById(R.id.button_view);
        if (buttonContainer != null) {
            buttonContainer.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
            layoutParams.setMargins(0, 10, 0 , 0);
            mEditText.setLayoutParams(layoutParams);
        }
    }

    public void showButtonView() {
        RelativeLayout buttonContainer = (RelativeLayout)findViewById(R.id.button_view);
        if (buttonContainer != null) {
            buttonContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
            layoutParams.setMargins(0, 50, 0 , 0);
            mEditText.setLayoutParams(layoutParams);
        }
    }

    /**
     * Overload taking a View so a layout's onClick attribute can call it; it does the same as the
     * no-argument version.
     */
    public void dismissTagView(View view  ) {
        dismissTagView();
    }

    /**
     * The picker's visibility is the only state that back and home use to decide between closing
     * the picker and cancelling.
     */
    public boolean isTagViewVisible() {
        return mTagView.getVisibility() == View.VISIBLE;
    }

    public void dismissTagView() {
        // Mirrors showTag: phones restore the add-bookmark title, and tablets hide the container
        // and bring the button row back.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        if (mIsSmartPhone) {
            mTagView.startAnimation(animation);
            updateTitle(getString(R.string.add_bookmark));
        } else {
            mTagViewContainer.startAnimation(animation);
            mTagViewContainer.setVisibility(View.GONE);
            showButtonView();
        }
        mTagView.setVisibility(View.GONE);
        animation.cancel();
    }

    /**
     * The bookmark row is created first so each selected tag can be attached to it; when no tags
     * are selected, only the bookmark is written.
     */
    public void saveBookmark() {
        SQLiteDatabase database = AppStudioCore.getInstance().getWritableDatabase();
        UserBookmark bookmark = UserBookmark.addBookmark(database, mPage, mEditText.getText().toString());
        List<UserTag> userTags = mTagView.getSelectedTags();
        for (UserTag userTag : userTags) {
            bookmark.addTag(database, userTag);
        }
    }
}
