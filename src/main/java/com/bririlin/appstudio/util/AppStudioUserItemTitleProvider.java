package com.bririlin.appstudio.util;

import android.text.TextUtils;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;

/**
 * Titles a user item with the title of the page's first article, or the default article name when
 * the page has none.
 */
public class AppStudioUserItemTitleProvider implements UserItemTitleProvider {

    @Override
    public String getUserItemTitle(Page page) {
        AppStudioCore core = AppStudioCore.getInstance();
        // Reads from the readable database.
        String title = page.getFirstContentTitle(core.getReadableDatabase());
        // Null and empty titles both fall back to the default article name.
        return TextUtils.isEmpty(title) ? core.getString(R.string.default_article_name) : title;
    }
}
