package com.bririlin.appstudio.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.SearchResult;
import com.bririlin.appstudio.util.SearchResultManager;
import com.bririlin.appstudio.view.TabletSearchView;

/**
 * The phone's search screen, started by the system search with the reader's issue identifier in
 * the app-data bundle. Tapping a hit stores it and goes back to the reader, which picks it up
 * through the one-time getters.
 */
public class SearchActivity extends AppStudioActivity {

    private static String sQuery;

    private TabletSearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        mSearchView = (TabletSearchView) findViewById(R.id.search_view);
        mSearchView.setCurrentOrientation(getOrientation());
        mSearchView.setOnResultItemClickListener(new TabletSearchView.OnResultItemClickListener() {

            @Override
            public void onResultItemClick(String pageId, String issueId) {
                if (issueId != null) {
                    new SearchResultManager().setIdentifiers(issueId, pageId);
                    sQuery = mSearchView.getCurrentQuery();
                    finish();
                }
            }
        });

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
            if (appData != null) {
                mSearchView.setCurrentIssueIdentifier(appData.getString(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER));
            }
            mSearchView.setPreviousQuery(intent.getStringExtra(SearchManager.QUERY));
            mSearchView.executeSearch();
        }
    }

    /**
     * Makes a typed phrase safe as an FTS query: quotes, wildcards, brackets, column filters and
     * leading minus signs are dropped, and the operator words AND, OR, NOT and NEAR become plain
     * words. Null gives an empty phrase.
     */
    public static String getValidatedSearchPhrase(String query) {
        if (query == null) {
            return "";
        }
        String phrase = query.replaceAll("[\"*()^:]", " ").replaceAll("(^|\\s)-+", " ");
        StringBuilder validated = new StringBuilder();
        for (String word : phrase.trim().split("\\s+")) {
            if (word.matches("AND|OR|NOT|NEAR")) {
                word = word.toLowerCase();
            }
            if (validated.length() > 0) {
                validated.append(' ');
            }
            validated.append(word);
        }
        return validated.toString();
    }

    /**
     * Issue of the hit picked last; cleared by the read.
     */
    public static String oneTimeGetSearchIssueIdentifier() {
        SearchResult result = AppStudioCore.getInstance().getSearchResult();
        if (result == null) {
            return null;
        }
        String issueIdentifier = result.getIssueIdentifier();
        result.setIssueIdentifier(null);
        return issueIdentifier;
    }

    /**
     * Page of the hit picked last; cleared by the read.
     */
    public static String oneTimeGetSearchPageIdentifier() {
        SearchResult result = AppStudioCore.getInstance().getSearchResult();
        if (result == null) {
            return null;
        }
        String pageIdentifier = result.getPageIdentifier();
        result.setPageIdentifier(null);
        return pageIdentifier;
    }

    /**
     * Query that led to the hit picked last; cleared by the read.
     */
    public static String oneTimeGetQuery() {
        String query = sQuery;
        sQuery = null;
        return query;
    }
}
