/*
 * Hosts a search box with two tabs that scope the search to the current issue or to past issues,
 * and shows matches in the embedded result view. After inflation, onFinishInflate wires the
 * keyboard search action, the tab buttons, the hint toggle and the result list. Every search path
 * reads the box text, validates it for the result view and passes the stored issue identifier and
 * tab flag along. It then records the raw query for analytics and in AppStudioCore.searchQuery.
 * Tapping a result looks up the owning issue in the readable database before notifying the
 * registered listener.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.SearchActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.tracking.AppStudioGATrackerV3;
import com.bririlin.appstudio.util.Constants;

@SuppressWarnings("deprecation")
public class TabletSearchView extends LinearLayout{
	private Button currentIssueButton;
	private Button pastIssuesButton;
	private EditText searchText;
	private TextView searchHintText;
	private TabletSearchResultView resultView;
	private String currentIssueIdentifier;
	/**
	 * Starts true to match the current-issue button highlighted at the end of onFinishInflate;
	 * each tab click rewrites it.
	 */
	private boolean isInCurrentIssueTab = true;
	
	
	private  OnResultItemClickListener resultItemClickListener;
	
	public TabletSearchView(Context context) {
		super(context);
	}
	
	public TabletSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		searchText = (EditText) findViewById(R.id.search_text);
		searchHintText = (TextView) findViewById(R.id.search_hint);
		currentIssueButton = (Button) findViewById(R.id.current_issue);
		pastIssuesButton = (Button) findViewById(R.id.past_issues);
		resultView = (TabletSearchResultView)findViewById(R.id.current_issue_result);
		// In single-issue builds the whole header row, not just the tab buttons, is removed.
		if (Constants.SINGLE_ISSUE_APP) {
			findViewById(R.id.search_header).setVisibility(View.GONE);
		}
		
		currentIssueButton.setOnClickListener(currentIssueClickListener);
		pastIssuesButton.setOnClickListener(pastIssuesClickListener);
		
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; any other action returns false so
				// the default editor handling still runs.
				boolean ret = false;
				
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					executeSearch();
					hideKeyBroad();
					ret = true;
				}
				return ret;
			}
		});
		searchText.addTextChangedListener(searchCriteriaWatcher);
		resultView.getListView().setOnItemClickListener(itemClickListener);
		
		setFocusOnCurrentIssueButton();
	}
	
	/**
	 * Runs even on an empty box. The result view gets the validated phrase, while analytics and
	 * AppStudioCore.searchQuery get the raw text.
	 */
	public void executeSearch(){
		String query = searchText.getText().toString();
		// Uses whatever identifier setCurrentIssueIdentifier last stored, so that setter should
		// run before the first search.
		resultView.showResult(SearchActivity.getValidatedSearchPhrase(query), currentIssueIdentifier, isInCurrentIssueTab);
		trackGASearchEvent(query);
		AppStudioCore.searchQuery = query;
	}
	
	public void trackGASearchEvent(String query){
		if (AppStudioGATrackerV3.isGAEnabled()){
			AppStudioCore.getInstance().getGATracker().trackSearchEvent(query);
		}
	}
	
	public void hideKeyBroad(){
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	
	public void setCurrentIssueIdentifier(String currentIssueIdentifier) {
		this.currentIssueIdentifier = currentIssueIdentifier;
	}
	
	public void setCurrentOrientation(PageOrientation pageOrientation){
		resultView.setCurrentOrientation(pageOrientation);
	}
	
	public void setFocusOnCurrentIssueButton(){
		currentIssueButton.setBackgroundColor(getResources().getColor(R.color.blue));
		pastIssuesButton.setBackgroundResource(R.drawable.tablet_popup_window_bg);
	}
	
	public void setFocusOnPastIssuesButton(){
		pastIssuesButton.setBackgroundColor(getResources().getColor(R.color.blue));
		currentIssueButton.setBackgroundResource(R.drawable.tablet_popup_window_bg);
	}
	
	public String getCurrentQuery(){
		return searchText.getText().toString();
	}
	
	/**
	 * Puts the caret after the restored text, so "cats" leaves it at index 4. The length call is
	 * skipped for null or empty input.
	 */
	public void setPreviousQuery(String query){
		searchText.setText(query);
		if (!TextUtils.isEmpty(query)) {
			searchText.setSelection(query.length());
		}
	}
	
	public void setOnResultItemClickListener(OnResultItemClickListener resultItemClickListener){
		this.resultItemClickListener = resultItemClickListener;
	}
	
	/**
	 * Always switches the stored tab scope, but re-runs the search only when the box has text, so
	 * an empty box just changes the highlight and scope.
	 */
	public void handleButtonClickListener(boolean isInCurrentIssueTab) {
		this.isInCurrentIssueTab = isInCurrentIssueTab;
		String query =searchText.getText().toString();
		if (!TextUtils.isEmpty(query)) {
			resultView.showResult(
					SearchActivity.getValidatedSearchPhrase(searchText
							.getText().toString()), currentIssueIdentifier,
					this.isInCurrentIssueTab);
			trackGASearchEvent(query);
			AppStudioCore.searchQuery = query;
		}
	}
	
	private transient View.OnClickListener currentIssueClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setFocusOnCurrentIssueButton();
			handleButtonClickListener(true);
		}
	};
	
	private transient View.OnClickListener pastIssuesClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setFocusOnPastIssuesButton();
			handleButtonClickListener(false);
		}
	};
	
	private TextWatcher searchCriteriaWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Hides the hint while the box holds any text and shows it again once the text is
			// cleared.
			if (s.toString().length()>0){
				searchHintText.setVisibility(View.GONE);
			}else if (s.toString().length() == 0){
				searchHintText.setVisibility(View.VISIBLE);
			}
			
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void afterTextChanged(Editable s) {}
	};
	
	private transient AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Each adapter item is treated as a page identifier string. The listener set through
			// setOnResultItemClickListener must be present before a result is tapped.
			if(resultView.getListAdapter() !=null){
				String pageId = (String) resultView.getListAdapter().getItem(position);
				resultItemClickListener.onResultItemClick(pageId,getIssueIdByPage(pageId));
			}
		}
	};
	
	public interface OnResultItemClickListener{
		public void onResultItemClick(String pageId, String issueId);
	}
	
	/**
	 * Returns null when no page matches the identifier.
	 */
	public String getIssueIdByPage(String pageId){
		String issueId = null;
		SQLiteDatabase mReadableDatabase = AppStudioCore.getInstance().getReadableDatabase();
		
		Page page = Page.pageForIdentifier(mReadableDatabase, pageId);
		if (page != null) {
			Issue issue = page.getIssue();
			// A failed lazy refresh is only printed, and the identifier is still read from the
			// issue as it stands.
			try {
				issue.refreshIfLazy(mReadableDatabase);
			} catch (DatabaseException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			issueId = issue.getIdentifier();
		}
		return issueId;
	}
}
