package com.bririlin.appstudio.tracking;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.Log;

/**
 * AppStudio internal Util which will use by core to keep GA tracking
 */
public class AppStudioGAHelper
{
    public static final String TAG = AppStudioGAHelper.class.getSimpleName();

    /**
     * Get page section
     *
     * @param newPage new page
     * @return section or na
     */
    public String getPageSection(Page newPage)
    {
        // "na" is returned when the section or its title is missing, or when loading from the
        // database fails.
        String result = "na";
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

        try
        {
            // Lazy records must be loaded from the database before their fields or relations can
            // be read.
            newPage.refreshIfLazy(db);
            Section section = newPage.getSection();
            if (section != null)
            {
                section.refreshIfLazy(db);
                if (section.getTitle() != null)
                {
                    result = section.getTitle();
                }
            }
        }
        catch ( DatabaseException | NoSuchFieldException e)
        {
            Log.e(TAG, "getActionBarTitle " + e);
        }

        return result;
    }

    /**
     * Get content type
     *
     * @param page Page object
     * @return content type name or null if not available
     */
    public String getContentType(Page page)
    {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        String result = null;

        if (page != null)
        {
            try
            {
                page.refreshIfLazy(db);
                // The content of the first item decides the label. Any type other than ADVERT or
                // TOC is reported as "Article", and null is returned when the page has no content.
                Content content = page.getFirstContent(db);
                if (content != null)
                {
                    content.refreshIfLazy(db);
                    ContentType type = content.getContentType();

                    if (ContentType.ADVERT == type)
                    {
                        result = "Advert";
                    }
                    else if (ContentType.TOC == type)
                    {
                        result = "TOC";
                    }
                    else
                    {
                        result = "Article";
                    }
                }
            }
            catch ( DatabaseException | NoSuchFieldException e)
            {
                Log.e(TAG, "fail to get content type" + e);
            }
        }
        return result;
    }

    /**
     * Get article id
     *
     * @param page Page object
     * @return article id  or null if not available
     */
    public String getArticleId(Page page)
    {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        if (page != null)
        {
            try
            {
                // The page is not refreshed here, unlike in getContentType, so this relies on
                // whatever relation data is already loaded.
                Content content = page.getFirstContent(db);
                if (content != null)
                {
                    content.refreshIfLazy(db);
                    return content.getIdentifier();
                }
            }
            catch ( DatabaseException | NoSuchFieldException  e)
            {
                Log.e(TAG, "getArticleId refresh error" + e);
            }
        }
        return null;
    }

    /**
     * Get content title
     *
     * @param page Page object
     * @return article title or null if not available
     */
    public String getArticleTitle(Page page)
    {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        // page is not null-checked here, unlike the helpers above.
        return  page.getFirstContentTitle(db);
    }

    /**
     * Get Page object from page id
     *
     * @param pageIdentifier pageIdentifier page identifier
     * @return Page  Page object
     */
    public Page getPage(String pageIdentifier)
    {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        return Page.pageForIdentifier(db, pageIdentifier);
    }

    /**
     * Get issue id
     *
     * @param page Page object
     * @return issue id
     */
    public String getIssueIdByPage(Page page)
    {
        // Throws NullPointerException when the page has no issue, because getIssueByPage can
        // return null.
        return getIssueByPage(page).getIdentifier();
    }

    /**
     * Get Issue object for page
     *
     * @param page page object
     * @return Issue object
     */
    public Issue getIssueByPage(Page page)
    {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        // page.getIssue() may be null, and the refresh below then throws NullPointerException,
        // which the catch does not handle. A failed refresh still returns the issue, possibly with
        // its fields not loaded.
        Issue issue = page.getIssue();
        try
        {
            issue.refreshIfLazy(db);
        }
        catch ( DatabaseException | NoSuchFieldException  e)
        {
            Log.e(TAG, "getIssueByPage refresh error" + e);
        }
        return issue;
    }
}
