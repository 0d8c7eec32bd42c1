/*
 * Composes a new note for one page. onCreateView only looks up the views. onActivityCreated then
 * reads the page identifier argument, loads the page and wires the click handlers. Tapping the
 * add-note prompt advances the view switcher. The tag icon hides the keyboard and slides the tag
 * picker in, and the dismiss view slides it out. Saving writes the note and its selected tags,
 * sets RESULT_OK on the host activity and finishes it; cancel finishes without setting a result.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.UserItemTitleProvider;
import com.bririlin.appstudio.view.SelectTagView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddNoteFragment extends Fragment {

    protected ViewSwitcher mViewSwitcher;
    protected TextView mAddNoteText;
    protected View mDismissTagView;
    protected TextView mNoteDate;
    protected EditText mEditText;
    protected SelectTagView mTagView;
    protected ImageView mTagImageView;

    protected Page mPage;
    private Button mSaveButton;
    private Button mCancelButton;
    private RelativeLayout mTagViewContainer;
    private boolean mIsSmartPhone;

    /**
     * Formats the day as two digits, then the full month name in the default locale, then the
     * four-digit year, separated by spaces.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");

    /**
     * The argument key must match the one read in onActivityCreated, or the page lookup receives
     * null.
     */
    public static AddNoteFragment newInstance(String pageIdentifier) {
        AddNoteFragment fragment = new AddNoteFragment();
        Bundle args = new Bundle();
        args.putString("page_identifier", pageIdentifier);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_note_view, container, false);
        mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);
        mAddNoteText = (TextView) view.findViewById(R.id.add_note_text);
        mDismissTagView = view.findViewById(R.id.dismiss_tag_view);
        mNoteDate = (TextView) view.findViewById(R.id.note_date);
        mEditText = (EditText) view.findViewById(R.id.note_text);
        mTagView = (SelectTagView) view.findViewById(R.id.tag_view);
        mTagViewContainer = (RelativeLayout) view.findViewById(R.id.tag_container);
        mTagImageView = (ImageView) view.findViewById(R.id.tag_image);
        mSaveButton = (Button) view.findViewById(R.id.save);
        mCancelButton = (Button) view.findViewById(R.id.cancel);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsSmartPhone = AppStudioCore.getInstance().isSmartPhone();
        // Runs here rather than in onCreateView because it calls getActivity-dependent code and
        // needs the views already looked up.
        initializeView(getArguments().getString("page_identifier"));
    }

    public void initializeView(String pageIdentifier) {
        mTagView.setBackgroundColor(ThemeManager.getColorInt(8));
        mAddNoteText.setBackgroundColor(ThemeManager.getColorInt(8));

        mPage = Page.pageForIdentifier( AppStudioCore.getInstance().getReadableDatabase(), pageIdentifier);
        // replaceFirst changes only the first space, the one between day and month, so the text
        // reads "day of month year".
        String date = dateFormat.format(new Date()).replaceFirst(" ", " of ");
        mNoteDate.setText(date);
        mNoteDate.setTextColor(ThemeManager.getIssueBackgroundColor());
        mTagView.initializeView(new ArrayList<UserTag>());
        mTagView.setVisibility(View.GONE);

        // Null-checked here, although showTag and dismissTagView use the container without a check
        // and so require a layout that has it.
        if (mTagViewContainer != null) {
            mTagViewContainer.setVisibility(View.GONE);
        }

        mEditText.setTextColor(ThemeManager.getIssueBackgroundColor());

        // Each tap moves the switcher to its next child, so the prompt gives way to the editing
        // view.
        mAddNoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewSwitcher.showNext();
            }
        });

        mTagImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTag();
            }
        });

        mDismissTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTagView();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        mCancelButton.setTextColor(ThemeManager.getIssueBackgroundColor());
        mSaveButton.setTextColor(ThemeManager.getIssueBackgroundColor());
    }

    /**
     * Any view in the window gives a usable token; the tag view's is used.
     */
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTagView.getWindowToken(), 0);
    }

    /**
     * The keyboard is hidden first so it does not cover the picker as it slides in.
     */
    public void showTag() {
        dismissKeyboard();

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in);

        mTagViewContainer.startAnimation(animation);
        mTagViewContainer.setVisibility(View.VISIBLE);

        animation.cancel();
        mTagView.setVisibility(View.VISIBLE);
    }

    public void dismissTagView() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out);

        mTagViewContainer.startAnimation(animation);
        mTagViewContainer.setVisibility(View.GONE);

        mTagView.setVisibility(View.GONE);
        animation.cancel();
    }

    /**
     * The note is inserted before its tags so each selected tag can be attached to it. Its title
     * comes from the title provider for the page, and its body from the edit box. RESULT_OK is set
     * on the host activity, so the screen that launched it sees a saved note.
     */
    public void saveNote() {
        SQLiteDatabase database = AppStudioCore.getInstance().getWritableDatabase();
        UserItemTitleProvider titleProvider = AppStudioCore.getInstance().getUserItemTitleProvider();
        UserNote note = UserNote.addUserNote(database, mPage, titleProvider.getUserItemTitle(mPage), mEditText.getText().toString());
        List<UserTag> userTags = mTagView.getSelectedTags();
        for (UserTag userTag : userTags) {
            note.addTag(database, userTag);
        }
        Intent returnIntent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    /**
     * Finishes without calling setResult, so the caller gets the activity's default result,
     * RESULT_CANCELED.
     */
    public void cancel() {
        getActivity().finish();
    }
}
