/*
 * Turns an issue.json string into database rows for one issue inside a single SQLite transaction,
 * so a missing required key, a bad date or an unknown page name rolls back every row written. The
 * steps run in a fixed order because later ones look up what earlier ones put in the shared
 * IssueParserContext: first the issue row, then sections by JSON id, then pages by identifier,
 * then contents that point at both. Page links need the full page list, and contents summaries are
 * written only after every content and its page joins are stored.
 */
package com.bririlin.appstudio.install.parser;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.ContentTags;
import com.bririlin.appstudio.db.ContentsInfo;
import com.bririlin.appstudio.db.Font;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.db.Tag;
import com.selvevio.android.db.DatabaseException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads an issue's issue.json and stores its sections, pages, contents, page/content joins, tags,
 * font sizes and contents summaries, all in one transaction. The returned Issue is the stored row
 * of the same identifier (so it keeps its _id), or a new saved row when none exists yet.
 * <pre>
 * { "identifier": "riva-issue-1", "title": "", "subtitle": "", "direction": "ltr",
 *   "sections": [ {"id": "s1", "title": "Rings", "colour": "#B03060"} ],
 *   "pages": [ {"identifier": "riva-issue-1-p1", "fileUrl": "p1.html", "orientation": "portrait",
 *       "width": 768, "height": 1024, "fontSize": 16, "paged": false, "responsive": true,
 *       "pageAbstract": "", "thumbnailImageUrl": "thumbs/p1.png", "previewImageUrl": "thumbs/p1.png",
 *       "section": "s1"} ],
 *   "contents": [ {"identifier": "riva-issue-1-a1", "contentType": "article|advert|toc", "title": "",
 *       "articleAbstract": "", "publishedDate": "2024-01-31T00:00:00Z", "section": "s1",
 *       "socialComment": "", "socialUrl": "", "socialImageUrl": "", "tags": ["gold"],
 *       "pages": ["riva-issue-1-p1"]} ] }
 * </pre>
 * Page and content positions follow the array order; a content's "pages" give each join's
 * 1-based pageOfContent; pages of the same orientation and font size are linked as next and
 * previous in array order; one Font row is kept per font size of the pages.
 */
public class IssueJsonParser {

    private final IssueParserContext mContext;

    public IssueJsonParser(IssueParserContext context) {
        mContext = context;
    }

    public Issue parse(String json) throws Exception {
        JSONObject issueJson = new JSONObject(json);
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        // The context is cleared before the transaction starts, so lookups never see sections or
        // pages from an earlier parse.
        mContext.reset(db);
        db.beginTransaction();
        try {
            parseIssue(issueJson);
            // Sections are optional because optJSONArray gives null when the key is absent. Pages
            // and contents are required: getJSONArray throws JSONException, which ends the
            // transaction without success.
            JSONArray sections = issueJson.optJSONArray("sections");
            for (int i = 0; sections != null && i < sections.length(); i++) {
                parseSection(sections.getJSONObject(i));
            }
            JSONArray pages = issueJson.getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                parsePage(pages.getJSONObject(i), i);
            }
            linkPages();
            List<Content> contents = new ArrayList<Content>();
            JSONArray contentArray = issueJson.getJSONArray("contents");
            for (int i = 0; i < contentArray.length(); i++) {
                contents.add(parseContent(contentArray.getJSONObject(i), i));
            }
            for (Content content : contents) {
                saveContentsInfo(content);
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction without setTransactionSuccessful rolls back, so an exception from any
            // step leaves the database unchanged and reaches the caller.
            db.endTransaction();
        }
        return mContext.issue;
    }

    private void parseIssue(JSONObject json) throws Exception {
        String identifier = json.getString("identifier");
        // An existing row with this identifier is reused, so the issue keeps its _id. For a key
        // missing from the JSON, optString falls back to the current getter and the stored value
        // is kept.
        Issue issue = Issue.issueForIdentifier(mContext.db, identifier, true);
        if (issue == null) {
            issue = new Issue();
            issue.setIdentifier(identifier);
        }
        issue.setTitle(json.optString("title", issue.getTitle()));
        issue.setSubtitle(json.optString("subtitle", issue.getSubtitle()));
        issue.setDirection(json.optString("direction", issue.getDirection()));
        issue.save(mContext.db);
        mContext.issue = issue;
    }

    private void parseSection(JSONObject json) throws Exception {
        Section section = new Section();
        section.title = json.getString("title");
        section.colour = optString(json, "colour");
        section.issue = mContext.issue;
        // Matching by issue and title copies the _id of an already stored section onto the new
        // object before it is saved. This step needs mContext.issue saved first, because its _id
        // is a query argument.
        Cursor cursor = mContext.db.rawQuery("SELECT * FROM Section WHERE issue=? AND title=? LIMIT 1",
                new String[]{mContext.issue._id.toString(), section.title});
        try {
            if (cursor.moveToFirst()) {
                section._id = cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } finally {
            cursor.close();
        }
        section.save(mContext.db);
        // Keyed by the JSON id rather than the title, because pages and contents refer to sections
        // by that id. A repeated id replaces the earlier entry.
        mContext.sections.put(json.getString("id"), section);
    }

    private void parsePage(JSONObject json, int position) throws Exception {
        Page page = new Page();
        page.setIdentifier(json.getString("identifier"));
        page.setPageAbstract(optString(json, "pageAbstract"));
        page.setFileUrl(json.getString("fileUrl"));
        page.setFontSize(optInteger(json, "fontSize"));
        page.setOrientation(PageOrientation.orientationForName(json.getString("orientation")));
        page.setWidth(optInteger(json, "width"));
        page.setHeight(optInteger(json, "height"));
        // paged and responsive are set only when present, so otherwise the Page keeps its own
        // defaults.
        if (json.has("paged")) {
            page.setPaged(json.getBoolean("paged"));
        }
        if (json.has("responsive")) {
            page.setResponsive(json.getBoolean("responsive"));
        }
        page.setIssuePosition(position);
        page.setThumbnailImageUrl(optString(json, "thumbnailImageUrl"));
        page.setPreviewImageUrl(optString(json, "previewImageUrl"));
        page.setSection(mContext.sections.get(optString(json, "section")));
        page.setIssue(mContext.issue);
        page.save(mContext.db);
        mContext.pages.add(page);
        mContext.pagesById.put(page.getIdentifier(), page);

        // Keeps one Font row per distinct size. The lookup sees rows written earlier in this
        // transaction, so three pages of sizes 16, 16 and 20 add two rows, and a size already
        // stored for the issue adds none.
        Integer fontSize = page.getFontSize();
        if (fontSize != null && !Font.fontSizeForIssue(mContext.db, mContext.issue.getIdentifier()).contains(fontSize)) {
            Font font = new Font();
            font.issueIdentifier = mContext.issue.getIdentifier();
            font.size = fontSize;
            font.save(mContext.db);
        }
    }

    /** Each page follows the nearest earlier page of the same orientation and font size. */
    private void linkPages() throws DatabaseException {
        // Example: pages A (portrait), B (landscape) and C (portrait) of one font size give A.next
        // = C and C.previous = A, and B stays unlinked. The inner loop stops at the nearest match.
        List<Page> pages = mContext.pages;
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            for (int j = i - 1; j >= 0; j--) {
                Page earlier = pages.get(j);
                if (earlier.isMatchingVariant(page)) {
                    earlier.setNext(page);
                    page.setPrevious(earlier);
                    break;
                }
            }
        }
        // Each page was saved in parsePage before its neighbours existed, so this second save
        // writes the next and previous links.
        for (Page page : pages) {
            page.save(mContext.db);
        }
    }

    private Content parseContent(JSONObject json, int position) throws Exception {
        Content content = new Content();
        content.setContentType(ContentType.contentTypeForName(json.getString("contentType")));
        content.setIdentifier(json.getString("identifier"));
        content.setIssuePosition(position);
        content.setTitle(optString(json, "title"));
        content.setIssue(mContext.issue);
        content.setArticleAbstract(optString(json, "articleAbstract"));
        String publishedDate = optString(json, "publishedDate");
        if (publishedDate != null) {
            // The pattern expects whole seconds and a literal Z, read as UTC. Any other shape,
            // such as one with milliseconds, throws ParseException and aborts the parse.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            content.setPublishedDate(format.parse(publishedDate));
        }
        content.setSection(mContext.sections.get(optString(json, "section")));
        content.setSocialComment(optString(json, "socialComment"));
        content.setSocialUrl(optString(json, "socialUrl"));
        content.setSocialImageUrl(optString(json, "socialImageUrl"));
        content.save(mContext.db);

        JSONArray tags = json.optJSONArray("tags");
        // Each title resolves to one Tag row looked up across all issues, and each listed title
        // adds a ContentTags row that links it to this content.
        for (int i = 0; tags != null && i < tags.length(); i++) {
            ContentTags contentTag = new ContentTags();
            contentTag.setContent(content);
            contentTag.setTag(tagForTitle(tags.getString(i)));
            contentTag.save(mContext.db);
        }

        JSONArray pages = json.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            PageContent pageContent = new PageContent();
            pageContent.page = mContext.pagesById.get(pages.getString(i));
            // An unknown page identifier is an error rather than a skipped join, so the issue is
            // never stored with a content that lacks some of its pages.
            if (pageContent.page == null) {
                throw new IllegalArgumentException("Content " + content.getIdentifier() + " names an unknown page " + pages.getString(i));
            }
            pageContent.content = content;
            // pageOfContent is 1-based in array order: "pages": ["p3", "p4"] gives p3 the value 1
            // and p4 the value 2.
            pageContent.pageOfContent = i + 1;
            pageContent.save(mContext.db);
        }
        return content;
    }

    private Tag tagForTitle(String title) throws DatabaseException {
        Tag tag = new Tag();
        tag.setTitle(title);
        Cursor cursor = mContext.db.rawQuery("SELECT * FROM Tag WHERE title=? LIMIT 1", new String[]{title});
        try {
            // A found row fills the Tag, including its id, from the cursor. A new Tag is saved
            // only when no row exists.
            if (cursor.moveToFirst()) {
                tag.populateFromCursor(mContext.db, cursor);
                return tag;
            }
        } finally {
            cursor.close();
        }
        tag.save(mContext.db);
        return tag;
    }

    private void saveContentsInfo(Content content) throws Exception {
        // Writes one summary for each orientation in which the content has a first page.
        // Orientations the content does not appear in get no row.
        for (PageOrientation orientation : PageOrientation.values()) {
            ContentsInfo contentsInfo = content.getContentsInfoForVariation(mContext.db, orientation);
            if (contentsInfo.getFirstPage() != null) {
                contentsInfo.setIssue(mContext.issue);
                contentsInfo.setOrientation(orientation);
                contentsInfo.save(mContext.db);
            }
        }
    }

    private static String optString(JSONObject json, String name) {
        // isNull is true both for a missing key and for JSON null, and either case gives a Java
        // null.
        return json.isNull(name) ? null : json.optString(name);
    }

    private static Integer optInteger(JSONObject json, String name) {
        // optInt yields 0 for a present value that is not a number, so "fontSize": "large" stores
        // 0, not null.
        return json.isNull(name) ? null : Integer.valueOf(json.optInt(name));
    }
}
