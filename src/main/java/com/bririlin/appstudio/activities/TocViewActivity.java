/*
 * Shows one issue's pages in an AppStudioViewPager, set up from the issue identifier in the
 * launching intent. The pager's interactive elements run only between onResume and onPause.
 * requestToggleActionBarDelayed lets callers hide or show the action bar later, on the thread that
 * created the activity.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.view.AppStudioViewPager;

/**
 * Shows the issue's table-of-contents page in a pager. A link in it returns the linked page to
 * the reader (AppStudioViewPager.setActivityResult); back returns nothing.
 */
public class TocViewActivity extends AppStudioFragmentActivity {

    protected AppStudioViewPager mFlipper;

    /**
     * Each call posts a new runnable and earlier ones are not cancelled, so whichever fires last
     * decides the bar's state.
     */
    private final Handler delayedActionHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toc_view_page);
        String issueId = getIntent().getStringExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER);
        mFlipper = (AppStudioViewPager) findViewById(R.id.flipper);
        mFlipper.initializeWithIssue(this, issueId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFlipper.startInteractiveElements();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFlipper.stopInteractiveElements();
    }

    /**
     * Hides or shows the action bar after the delay.
     */
    public void requestToggleActionBarDelayed(long delay, final boolean hide) {
        delayedActionHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    if (hide) {
                        actionBar.hide();
                    } else {
                        actionBar.show();
                    }
                }
            }
        }, delay);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so it replaces the closing animation: nothing animates
        // in, and this screen pushes out to the left.
        overridePendingTransition(0, R.anim.push_left_out);
    }
}
