package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * Columns shared by the user's own items on a page (bookmarks and notes).
 */
public abstract class UserItem extends ActiveRecord {

    @DbColumn
    public String name;

    @DbColumn
    public String pageIdentifier;

    /**
     * Unlike the issue links of Section and IssueTask, this one is declared without cascadeDelete.
     */
    @DbColumn
    public Issue issue;
}
