package com.bririlin.appstudio.util;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Page;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The pages visited in the reader, newest first, for going back through them.
 */
public class HistoryManager {

    private final Deque<String> mPageIds = new ArrayDeque<String>();

    public void pushPage(Page page) {
        String pageId = page.getIdentifier();
        // A page visited twice in a row is kept once, and pages without an identifier are skipped.
        if (pageId != null && !pageId.equals(mPageIds.peek())) {
            mPageIds.push(pageId);
        }
    }

    /**
     * Drops the current page and gives the one visited before it, or null when there is none.
     */
    public String popAndPeekPageId() {
        // On an empty history both calls give null rather than throwing.
        mPageIds.poll();
        return mPageIds.peek();
    }

    public void clearHistory() {
        mPageIds.clear();
    }

    public void saveLastVisitedIssueToApplicationConfig(String issueId) {
        AppStudioCore core = AppStudioCore.getInstance();
        core.getApplicationConfigManager().setLastViewedIssueIdentifier(core.getApplicationContext(), core.getWritableDatabase(), issueId);
    }
}
