package com.bririlin.appstudio.db;

/**
 * The page a search hit leads to, held by AppStudioCore until the reader opens it.
 */
public class SearchResult {

    /**
     * Both stay null until set; nothing here checks that the page belongs to the issue.
     */
    private String issueIdentifier;
    private String pageIdentifier;

    public String getIssueIdentifier() {
        return issueIdentifier;
    }

    public void setIssueIdentifier(String issueIdentifier) {
        this.issueIdentifier = issueIdentifier;
    }

    public String getPageIdentifier() {
        return pageIdentifier;
    }

    public void setPageIdentifier(String pageIdentifier) {
        this.pageIdentifier = pageIdentifier;
    }
}
