/*
 * Path element holding a name, a list of point elements and a list of ElementContent entries. The
 * content lookups skip null entries. fixIds and externalIdNullExists carry their work on to each
 * non-null point in the list.
 */
package com.velrerix.umap.data;

import android.text.TextUtils;

import java.util.List;

public class Path extends Element {
    private String name;
    private List<Element> pointList;
    private List<ElementContent> contentList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Element> getPointList() {
        return pointList;
    }

    public void setPointList(List<Element> pointList) {
        this.pointList = pointList;
    }

    public List<ElementContent> getContentList() {
        return contentList;
    }

    public void setContentList(List<ElementContent> contentList) {
        this.contentList = contentList;
    }

    /**
     * Returns the code of the first non-null entry whose code is non-empty. If there is none, it
     * returns the code of the last non-null entry checked, which can be "" rather than null.
     * Examples: [null, "", "A"] gives "A", [""] gives "", and an empty list gives null.
     */
    public String getDefaulType() {
        String defaultType = null;
        if (contentList == null || contentList.isEmpty()) {
            return defaultType;
        }
        int l = contentList.size();
        for (int i = 0; i < l; i++) {
            ElementContent elementContent = contentList.get(i);
            if (elementContent == null) {
                continue;
            }
            defaultType = elementContent.getCode();
            if (!TextUtils.isEmpty(defaultType)) {
                break;
            }
        }
        return defaultType;
    }

    /**
     * An empty or null code gives null. Otherwise the first non-null entry whose code equals it
     * exactly, case-sensitively, is returned, or null if none matches.
     */
    public ElementContent getElementByCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        ElementContent content = null;
        if (contentList == null || contentList.isEmpty()) {
            return content;
        }
        for (ElementContent item : contentList) {
            if (item == null) {
                continue;
            }
            if (code.equals(item.getCode())) {
                content = item;
                break;
            }
        }
        return content;
    }

    /**
     * Fixes this path's own ids through Element first, then each non-null point's.
     */
    @Override
    public void fixIds() {
        super.fixIds();
        if (pointList != null) {
            for (Element pointItem : pointList) {
                if (pointItem == null) {
                    continue;
                }
                pointItem.fixIds();
            }
        }
    }

    /**
     * True when this path's externalId is empty or when any non-null point reports true. The
     * search stops at the first hit.
     */
    @Override
    public boolean externalIdNullExists() {
        if (TextUtils.isEmpty(externalId)) {
            return true;
        }
        if (pointList != null) {
            for (Element pointItem : pointList) {
                if (pointItem == null) {
                    continue;
                }
                if (pointItem.externalIdNullExists()) {
                    return true;
                }
            }
        }
        return false;
    }

}
