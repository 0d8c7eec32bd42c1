/*
 * Builds the side navigator's adapter from the page contents of the first page's issue in the
 * given orientation. It keeps only contents whose page is in the given set, or is the orientation
 * variant of a responsive page in it. Any failure while loading contents is logged and leaves an
 * empty list, so an adapter is always returned.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SideNavigationAdapterFactory implements SideNavigatorView.AdapterFactory {

    @Override
    public SideNavigatorAdapter getAdapter(Context context, List<Page> pages,
                                           Uri[] thumbnailsUris, PageOrientation orientation) {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        List<PageContent> pageContents = null;

        try {
            // An empty page set skips the query and yields an adapter with no contents.
            if (pages.size() > 0) {
                Page initialPage = pages.get(0);
                initialPage.refreshIfLazy(db);
                Issue issue = initialPage.issue;
                pageContents = PageContent.getPageContentForIssueInOrientation(issue, orientation);
            }
        } catch (Throwable ex) {
            Log.w("Failed to populate side bar adapter", ex);
        }

        if (pageContents == null) {
            pageContents = new ArrayList<>();
        }

        // since pages in issue includes alternate pages, include only those
        // in the page set passed in
        pageContents = filteredForPageSet(pageContents, pages, orientation);

        return new SideNavigatorAdapter(context, pageContents);
    }

    /**
     * Filter a set of page contents to include only pages in the associated set.
     */
    private List<PageContent> filteredForPageSet(List<PageContent> pageContents, List<Page> pages, PageOrientation orientation) {
        // Collects the allowed page ids first, so each content check is a hash lookup. A variant
        // that cannot be loaded is printed and skipped, while its base page still counts.
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<PageContent> results = new ArrayList<>();
        //add set of page IDs
        HashSet<Long> pageIds = new HashSet<>();
        for (Page page : pages) {
            pageIds.add(page._id);
            if (page.isResponsive()) {
                try {
                    Page replacementPage = page.getPageForVariation(db, orientation);
                    if (replacementPage != null) {
                        pageIds.add(replacementPage._id);
                    }
                } catch (DatabaseException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        }

        for (PageContent pageContent : pageContents) {
            // Matching contents keep their input order, and duplicates in the input are kept.
            if (pageIds.contains(pageContent.page._id)) {
                results.add(pageContent);
            }
        }

        return results;
    }
}
