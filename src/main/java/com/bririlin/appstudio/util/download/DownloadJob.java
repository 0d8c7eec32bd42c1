package com.bririlin.appstudio.util.download;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * A download of the in-app DownloadManager; the column names are its COLUMN_* names.
 */
public class DownloadJob extends ActiveRecord {

    /**
     * Wrapper types let status and the sizes stay null when a row has no value, instead of reading
     * as 0.
     */
    @DbColumn
    public String uri;

    @DbColumn
    public String localFilename;

    @DbColumn
    public String reason;

    @DbColumn
    public Integer status;

    @DbColumn
    public Long totalSize;

    @DbColumn
    public Long bytesSoFar;
}
