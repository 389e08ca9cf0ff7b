/*
 * Element with a name and a list of child elements; id repair and the missing-id check both
 * recurse into the children.
 */
package com.velrerix.umap.data;

import android.text.TextUtils;

import java.util.List;

/**
 * 端点组（内容由多个端点组成）
 */
public class Group extends Element {
    private String name;
    private List<Element> pointList;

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

    /**
     * Repairs its own ids first, then those of each non-null child, recursing through nested
     * groups.
     */
    @Override
    public void fixIds() {
        super.fixIds();
        if (pointList != null) {
            for (Element item : pointList) {
                if (item == null) {
                    continue;
                }
                item.fixIds();
            }
        }
    }

    /**
     * True if this group's externalId is empty or any non-null child reports a missing id; null
     * entries are skipped and a null list counts as complete.
     */
    @Override
    public boolean externalIdNullExists() {

        if (TextUtils.isEmpty(externalId)) {
            return true;
        }

        if (pointList != null) {
            for (Element item : pointList) {
                if (item == null) {
                    continue;
                }
                if (item.externalIdNullExists()) {
                    return true;
                }
            }
        }
        return false;
    }
}
