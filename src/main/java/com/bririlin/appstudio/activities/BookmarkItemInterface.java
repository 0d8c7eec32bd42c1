package com.bririlin.appstudio.activities;

import com.bririlin.appstudio.db.BookMarks;
import com.bririlin.appstudio.db.Page;

/**
 * An entry of the legacy bookmark list: the page it points at and its stored record.
 */
public interface BookmarkItemInterface {
    Page getPage();

    BookMarks getBookmarks();
}
