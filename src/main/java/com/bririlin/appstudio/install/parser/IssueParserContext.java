package com.bririlin.appstudio.install.parser;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.Section;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of one issue parse: the database written to, the issue row the records belong to, and
 * the sections and pages read so far, looked up by their identifiers in issue.json.
 */
public class IssueParserContext {

    /**
     * Package-private; IssueJsonParser fills these as it reads.
     */
    SQLiteDatabase db;
    Issue issue;
    final Map<String, Section> sections = new HashMap<String, Section>();
    final Map<String, Page> pagesById = new HashMap<String, Page>();
    /**
     * Kept in issue.json order, which linkPages relies on; pagesById holds the same pages by
     * identifier.
     */
    final List<Page> pages = new ArrayList<Page>();

    /** Starts a new parse; what an earlier parse left is forgotten. */
    void reset(SQLiteDatabase db) {
        this.db = db;
        this.issue = null;
        sections.clear();
        pagesById.clear();
        pages.clear();
    }
}
