/*
 * Shows a horizontal pager for writing a note on one page. The first pager page is a new-note
 * editor, and each following page shows one existing note for that page in the requested
 * orientation. The page identifier and orientation come from intent extras, and orientation
 * defaults to landscape when the extra is absent. Back and home simply finish; the result for the
 * caller is set by the editor fragment when it saves.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserNote;

import java.util.List;

public class AddNoteActivity extends AppStudioFragmentActivity {

    public static final String EXTRA_KEY_ORIENTATION_IS_LANDSCAPE = "com.bririlin.appstudio.activities.AddNoteActivity.IS_LANDSCAPE";

    private String mPageIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeActivity();
    }

    public void initializeActivity() {
        setContentView(getContentView());
        configActionBar();

        mPageIdentifier = getIntent().getStringExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID");
        Page currentPage = Page.pageForIdentifier( AppStudioCore.getInstance().getReadableDatabase(), mPageIdentifier);
        // Defaults to true, so a launch without this extra loads the landscape notes.
        boolean isLandscape = getIntent().getBooleanExtra(EXTRA_KEY_ORIENTATION_IS_LANDSCAPE, true);
        List<UserNote> noteList = UserNote.getCurrentPageNote(currentPage, isLandscape ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT);

        NoteViewPagerAdapter adapter = new NoteViewPagerAdapter(getSupportFragmentManager(), noteList);
        ViewPager viewPager = (ViewPager)findViewById(R.id.add_note_view_pager);
        viewPager.setAdapter(adapter);
    }

    public int getContentView() {
        return R.layout.add_note_page;
    }

    public void configActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.add_note));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
       finish();
    }

    /**
     * Inner class, so getItem can read the activity's mPageIdentifier for the editor page.
     */
    public class NoteViewPagerAdapter extends FragmentStatePagerAdapter {
        private List<UserNote> mNoteList;
        private boolean mIsSmartPhone;

        public NoteViewPagerAdapter(FragmentManager fm, List<UserNote> noteList) {
            super(fm);
            mNoteList = noteList;
            mIsSmartPhone = AppStudioCore.getInstance().isSmartPhone();
        }

        @Override
        public float getPageWidth(int position) {
            // On tablets with more than one page, each page takes 65 percent of the width, so the
            // next note shows beside the current one; phones and a lone editor page use the full
            // width.
            return mIsSmartPhone || getCount() == 1 ? 1f : 0.65f;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is always the editor, and position n shows note n-1. With two notes, for
            // example, the count is 3 and position 2 shows mNoteList.get(1).
            return position ==  0 ? AddNoteFragment.newInstance(mPageIdentifier) : PreviousNoteFragment.newInstance(mNoteList.get(position-1).getId());
        }

        @Override
        public int getCount() {
            // One more than the number of notes, to make room for the editor page at position 0.
            return mNoteList.size() + 1;
        }
    }
}
