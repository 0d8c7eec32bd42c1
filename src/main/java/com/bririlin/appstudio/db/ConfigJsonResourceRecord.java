package com.bririlin.appstudio.db;

import com.selvevio.android.db.DbColumn;
import com.selvevio.android.http.db.ResourceRecord;

/**
 * A downloaded resource record that also keeps the JSON body it was last parsed from.
 */
public abstract class ConfigJsonResourceRecord extends ResourceRecord {

    /**
     * The raw body as text, so the record can be parsed again without downloading it.
     */
    @DbColumn
    public String configJson;

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }
}
