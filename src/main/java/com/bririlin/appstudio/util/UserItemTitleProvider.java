package com.bririlin.appstudio.util;

import com.bririlin.appstudio.db.Page;

/**
 * Gives the title a bookmark or note of a page is saved under.
 */
public interface UserItemTitleProvider {
    /**
     * The page the bookmark or note is saved on.
     */
    String getUserItemTitle(Page page);
}
