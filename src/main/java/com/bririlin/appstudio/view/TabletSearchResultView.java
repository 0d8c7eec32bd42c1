package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.util.SearchResultManager;

import java.util.ArrayList;
import java.util.List;

/**
 * List of search hits, either in the current issue or in the other installed issues. Each row shows
 * the article title, the text around the phrase and the page number (and the issue title for other
 * issues); the adapter's items are the page identifiers.
 */
public class TabletSearchResultView extends LinearLayout {

	private ListView listView;
	private TextView emptyText;
	private ArrayAdapter<String> listAdapter;
	/**
	 * Portrait until setCurrentOrientation is called.
	 */
	private PageOrientation currentOrientation = PageOrientation.PORTRAIT;

	public TabletSearchResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (ListView) findViewById(R.id.search_result_list);
		emptyText = (TextView) findViewById(R.id.search_result_empty);
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * Null until the first search has run.
	 */
	public ListAdapter getListAdapter() {
		return listAdapter;
	}

	/**
	 * Pages are indexed per orientation, so only hits in this orientation are listed.
	 */
	public void setCurrentOrientation(PageOrientation pageOrientation) {
		currentOrientation = pageOrientation;
	}

	/**
	 * An empty phrase lists nothing and queries nothing.
	 */
	public void showResult(String phrase, String currentIssueId, boolean currentIssueOnly) {
		List<String> pageIds = new ArrayList<String>();
		// A null helper lists nothing, as an empty phrase does.
		SearchDatabaseHelper helper = AppStudioCore.getInstance().getSearchDatabaseHelper();
		if (!TextUtils.isEmpty(phrase) && helper != null) {
			// The index stores the orientation as the enum constant's name, e.g. "PORTRAIT".
			String orientation = currentOrientation.toString();
			// Both queries take the current issue id, so one lists hits in that issue and the
			// other hits in the other installed issues.
			Cursor cursor = currentIssueOnly
					? helper.getRecordMatchesCurrentIssue(phrase, orientation, currentIssueId)
					: helper.getRecordMatchesPastIssues(phrase, orientation, currentIssueId);
			// A cursor comes back already on its first row, or null when nothing matched.
			if (cursor != null) {
				// The column is looked up once, before the loop.
				int pageIdColumn = cursor.getColumnIndex(SearchDatabaseHelper.KEY_ID);
				// do-while because the cursor is already on its first row; a while on moveToNext
				// would skip the first hit.
				do {
					pageIds.add(cursor.getString(pageIdColumn));
				} while (cursor.moveToNext());
				cursor.close();
			}
		}
		// A new adapter is set on every call, so an empty phrase clears the earlier results.
		listAdapter = new ResultAdapter(getContext(), pageIds, phrase, !currentIssueOnly);
		listView.setAdapter(listAdapter);
		// The empty text shows only when a phrase was searched and found nothing; with no phrase
		// neither the list nor the empty text shows anything.
		emptyText.setVisibility(pageIds.isEmpty() && !TextUtils.isEmpty(phrase) ? View.VISIBLE : View.GONE);
	}

	private static class ResultAdapter extends ArrayAdapter<String> {
		/**
		 * Each adapter has its own manager, used for every row it binds.
		 */
		private final SearchResultManager resultManager = new SearchResultManager();
		private final String phrase;
		private final boolean showIssueTitle;

		ResultAdapter(Context context, List<String> pageIds, String phrase, boolean showIssueTitle) {
			// Resource 0 because getView inflates its own row layout.
			super(context, 0, pageIds);
			this.phrase = phrase;
			this.showIssueTitle = showIssueTitle;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Recycled rows are reused; only a new row is inflated.
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.search_result_row, parent, false);
			}
			String pageId = getItem(position);
			((TextView) row.findViewById(R.id.search_result_title)).setText(resultManager.getContentTitle(pageId));
			((TextView) row.findViewById(R.id.search_result_snippet)).setText(
					resultManager.getExtractText(pageId, phrase, getContext()));
			// A page with no number gets a blank field instead of the formatted text.
			String pageNumber = resultManager.getPageNumber(pageId);
			((TextView) row.findViewById(R.id.search_result_page_number)).setText(pageNumber == null ? ""
					: getContext().getString(R.string.search_result_page_number, pageNumber));
			TextView issueTitle = (TextView) row.findViewById(R.id.search_result_issue_title);
			// Visibility is set on every bind because rows are recycled between searches.
			issueTitle.setVisibility(showIssueTitle ? View.VISIBLE : View.GONE);
			if (showIssueTitle) {
				issueTitle.setText(resultManager.getIssueTitle(pageId));
			}
			return row;
		}
	}
}
