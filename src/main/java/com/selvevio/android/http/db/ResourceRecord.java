package com.selvevio.android.http.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

import java.util.Date;

/**
 * A record for a resource fetched over HTTP: its URL, the ETag and Last-Modified of the last
 * response, and when it was last polled.
 */
public abstract class ResourceRecord extends ActiveRecord {

    /**
     * Each subclass is its own table, named after it, with these four columns before its own.
     */
    @DbColumn
    public String url;
    @DbColumn
    public String etag;
    /**
     * Stored as INTEGER epoch milliseconds.
     */
    @DbColumn
    public Date lastModified;
    @DbColumn
    public Date lastPolled;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void setLastPolled(Date lastPolled) {
        this.lastPolled = lastPolled;
    }
}
