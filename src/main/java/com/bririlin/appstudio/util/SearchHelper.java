package com.bririlin.appstudio.util;

import android.content.Context;

import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

import java.io.File;
import java.io.IOException;

import org.jsoup.Jsoup;

/**
 * Text of an installed page, as the search index stores it.
 */
public class SearchHelper {

    /**
     * Reads the page's HTML file under the issue folder and returns the visible text of its body.
     * A page file that cannot be read throws a RuntimeException.
     */
    public static String getPageText(Context context, Issue issue, Page page) {
        // getFileUrl is taken relative to the issue's base folder.
        File pageFile = new File(issue.baseIssuePath(context), page.getFileUrl());
        try {
            // text() joins the body's text with its whitespace collapsed; markup and head content
            // are left out.
            return Jsoup.parse(pageFile, "UTF-8").body().text();
        } catch (IOException e) {
            throw new RuntimeException("Cannot read page " + pageFile, e);
        }
    }
}
