/*
 * Builds what a search result shows for a page, working from the page's identifier. The page's
 * HTML file is located through its issue's base path (getFilePath) and read whole
 * (readFileAsString), then cut down either to the text around a keyword or to the first sentence.
 * The page's content title, page number, issue identifier and issue title come from the
 * AppStudioCore readable database. Thumbnails are drawn centred on a frame-sized bitmap. The class
 * holds no instance state, and only setIdentifiers writes shared state, onto the AppStudioCore
 * singleton.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.db.SearchResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jsoup.Jsoup;

public class SearchResultManager {

    /**
     * Log tag used by the methods that log database failures instead of printing stack traces.
     */
    private static final String TAG = "SearchResultManager";

    public String getExtractText(String pageId, String search_keyword, Context context) {
        // The keyword itself is the fallback result when the file is missing, the keyword is
        // absent or the extracted text is empty.
        String extractStr = search_keyword;
        String pagePath = null;
        try {
            pagePath = getFilePath(pageId, context);
            String pageContent = readFileAsString(pagePath);
            if (pageContent != null) {
                int start = pageContent.indexOf("<body>");
                int end = pageContent.indexOf("</body>");
                String mContent = pageContent.substring(start + 6, end + 1);
                int mStartIndex = mContent.indexOf(search_keyword);
                if (mStartIndex >= 0) {
                    // The snippet runs from just after the last '>' before the keyword to the next
                    // '<' after it. For example, with content "<p>Hello world today</p>" and
                    // keyword "world", it becomes "Hello " plus "world today", so the result is
                    // "Hello world today".
                    String beforeSeachText = mContent.substring(0, mStartIndex);
                    String afterSearchText = mContent.substring(mStartIndex);
                    int lastTagOpenPos = beforeSeachText.lastIndexOf(">");
                    int nextTagOpenPos = afterSearchText.indexOf("<");
                    if (nextTagOpenPos < 0)
                        nextTagOpenPos++;

                    String extractText = beforeSeachText.substring(lastTagOpenPos + 1) + afterSearchText.substring(0, nextTagOpenPos);
                    if (! "".equals(extractText) && extractText.length() > 0) {
                        // Jsoup strips any markup left in the snippet and returns only its text.
                        String extractStrNoTag = (Jsoup.parse(extractText)).text();
                        if (extractStrNoTag != null && extractStrNoTag.length() > 0) {
                            extractStr = extractStrNoTag;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return extractStr;
    }

    public String getFirstLine(String pageId, String pageTitle, Context context) {
        String firstLine = null;
        try {
            String pageContent = readFileAsString(getFilePath(pageId, context));
            if (pageContent != null) {
                // Matches "<body" without the closing bracket, so a body tag that carries
                // attributes is still found.
                int start = pageContent.indexOf("<body");
                int end = pageContent.indexOf("</body>");
                if (start < 0)
                    start = 1;
                String mContent = pageContent.substring(start, end - 1);
                firstLine = (Jsoup.parse(mContent)).text();
                // A leading copy of the page title is removed so that the sentence after the
                // heading is returned.
                if (firstLine.startsWith(pageTitle.trim())) {
                    firstLine = firstLine.substring(pageTitle.length());
                }
                // Keeps text up to and including the first '.'. If there is no period, indexOf
                // returns -1 and the result is an empty string.
                firstLine = firstLine.substring(0, firstLine.indexOf(".") + 1).trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return firstLine;
    }

    /**
     * Returns null when no page has this identifier, and callers then get a null file content.
     */
    public String getFilePath(String pageId, Context context) {
        String mBaseUrl = null;
        AppStudioCore mAppStudioCore = AppStudioCore.getInstance();
        Page page = Page.pageForIdentifier(mAppStudioCore.getReadableDatabase(), pageId);
        if (page != null) {
            Issue mIssue = page.getIssue();
            try {
                // A failed refresh is only printed, and the path is still built from whatever
                // fields the issue already holds.
                mIssue.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
            } catch (DatabaseException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            mBaseUrl = mIssue.baseIssuePath(context) + "/" + page.getFileUrl();
        }

        return mBaseUrl;
    }

    /**
     * Returns null for a null path. The buffer is sized from the file length and filled by a
     * single read, then decoded with the platform default charset.
     */
    private String readFileAsString(String filePath) throws IOException {
        String result = null;

        if (filePath != null) {
            File file = new File(filePath);
            // this array where the contents of file will be stored

            byte[] buffer = new byte[(int) file.length()];

            BufferedInputStream f = null;

            // Read file content into byte array
            try {

                f = new BufferedInputStream(new FileInputStream(
                        filePath));
                f.read(buffer);

            } finally {
                // The stream is closed in finally even when the read throws; a failure while
                // closing is ignored so that it cannot hide the result.
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            result = new String(buffer);
        }

        return result;
    }

    /**
     * This method helps to get the content title of the particular page
     *
     * @param pageId of the current page
     * @return title of content
     */
    public String getContentTitle(String pageId) {

        AppStudioCore mAppStudioCore = AppStudioCore.getInstance();
        Page page = Page.pageForIdentifier(mAppStudioCore.getReadableDatabase(), pageId);
        String mTitle = null;
        if (page != null) {
            try {
                page.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
            } catch (DatabaseException e) {
                Log.e(TAG, "getContentTitle" + e);
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "getContentTitle" + e);
            }

            // The title is still read after a failed refresh, which is only logged.
            mTitle = page.getFirstContentTitle(mAppStudioCore.getReadableDatabase());
        }

        return mTitle;

    }

    /**
     * This method helps to get the page number of the particular page
     *
     * @param pageId of the current page
     * @return page number of content
     */
    public String getPageNumber(String pageId) {
        int pageNumber;
        String mPageNumber = null;
        try {
            AppStudioCore mAppStudioCore = AppStudioCore.getInstance();
            SQLiteDatabase db = mAppStudioCore.getReadableDatabase();
            // Joins PageContent to Page on the page row id, and LIMIT 1 keeps only the first
            // content row for the page identifier.
            String queryStr = "SELECT pc.* FROM PageContent AS pc INNER JOIN Page AS p ON pc.page=p._id WHERE p.identifier=? LIMIT 1";
            Cursor cursor = db.rawQuery(queryStr, new String[] {
                    pageId
            });
            if (cursor.moveToFirst()) {
                PageContent currentPageContent = new PageContent();
                currentPageContent.populateFromCursor(db, cursor);
                // The page number is returned as a string, or null when no row matches or the
                // query fails.
                pageNumber = currentPageContent.pageOfContent;
                mPageNumber = pageNumber + "";
            }
            return mPageNumber;
        } catch (DatabaseException e) {
            Log.e(TAG, "fail to get current content" + e);
            return mPageNumber;
        }

    }

    /**
     * This helps in getting the issueId
     *
     * @param pageId of the page
     * @return identifier of the issue containing the page
     * @throws DatabaseException
     */
    public String getIssueIdByPage(String pageId)
            throws DatabaseException, NoSuchFieldException {
        // Unlike the other lookups here, refresh failures propagate to the caller instead of being
        // logged.
        AppStudioCore mAppStudioCore = AppStudioCore.getInstance();
        String mIssueIdentifier = null;
        Page pageToDisplay = Page.pageForIdentifier(mAppStudioCore.getReadableDatabase(), pageId);
        if (pageToDisplay != null) {
            Issue mIssue = pageToDisplay.getIssue();
            mIssue.refreshIfLazy(mAppStudioCore.getReadableDatabase());
            mIssueIdentifier = mIssue.getIdentifier();
        }

        return mIssueIdentifier;
    }

    /*
     * This helps in getting the issue title
     */
    public String getIssueTitle(String pageId) {
        AppStudioCore mAppStudioCore = AppStudioCore.getInstance();
        String mIssueTitle = null;
        Page pageToDisplay = Page.pageForIdentifier(mAppStudioCore.getReadableDatabase(), pageId);
        if (pageToDisplay != null) {
            Issue mIssue = pageToDisplay.getIssue();
            try {
                mIssue.refreshIfLazy(mAppStudioCore.getReadableDatabase());
            } catch (DatabaseException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            // The title is read even if the refresh failed, which was only printed.
            mIssueTitle = mIssue.getTitle();
        }
        return mIssueTitle;
    }

    /**
     * Decodes the page thumbnail and centres it on a bitmap the size of the frame.
     */
    public Bitmap getImageView(SQLiteDatabase db, Page page, Bitmap fan) throws Exception {
        Bitmap mainImage = BitmapFactory.decodeFile(page.getThumbnailPath(AppStudioCore
                .getAppContext(), db));
        mainImage = processBitmap(mainImage, fan);
        return mainImage;
    }

    public Bitmap processBitmap(Bitmap source, Bitmap frameBitmap) {

        // The result takes the frame's width, height and config, but only the source is drawn onto
        // it.
        Bitmap result = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap
                .getHeight(), frameBitmap.getConfig());
        Canvas mCanvas = new Canvas(result);
        int x = 0, y = 0;
        // Centring offsets: with a 200x300 frame and a 100x100 source, x = 100 - 50 = 50 and y =
        // 150 - 50 = 100. A source larger than the frame gives negative offsets and is clipped at
        // the edges.
        x = (frameBitmap.getWidth() / 2) - (source.getWidth() / 2);
        y = (frameBitmap.getHeight() / 2) - (source.getHeight() / 2);
        mCanvas.drawBitmap(source, x, y, null);
        return result;
    }

    /**
     * This will provide the number of pages per row according to the orientation
     *
     * @return number of pages per row
     */
    public int pagesPerRow(PageOrientation pageOrientation) {
        // Every orientation other than LANDSCAPE, null included, gets 2 pages per row.
        int pagesPerRow = 2;

        if (pageOrientation == PageOrientation.LANDSCAPE) {
            pagesPerRow = 4;
        }
        return pagesPerRow;
    }

    /**
     * Set the IssueIdentifier and PageIdentifier into search result
     *
     * @param issueIdentifier
     * @param pageIdentifier
     */
    public void setIdentifiers(String issueIdentifier, String pageIdentifier) {
        // Each call stores a new SearchResult on AppStudioCore, replacing the one stored before.
        SearchResult mSearchResult = new SearchResult();
        mSearchResult.setIssueIdentifier(issueIdentifier);
        mSearchResult.setPageIdentifier(pageIdentifier);
        AppStudioCore.getInstance().setSearchResult(mSearchResult);
    }
}
