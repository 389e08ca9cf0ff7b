package com.velrerix.umap.data;

import android.text.TextUtils;

/**
 * Base of every map element: the internal id, the external id that other elements refer to, and
 * a temporary id.
 */
public class Element {
    protected String id;
    protected String externalId;
    protected String tempId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    /**
     * An empty external id takes the internal id. A non-empty external id is never overwritten.
     */
    public void fixIds() {
        if (TextUtils.isEmpty(externalId)) {
            externalId = id;
        }
    }

    /**
     * True if this element lacks an external id (null or empty).
     */
    public boolean externalIdNullExists() {
        return TextUtils.isEmpty(externalId);
    }
}
