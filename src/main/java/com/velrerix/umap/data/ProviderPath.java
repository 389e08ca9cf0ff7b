/*
 * Describes a named path made of point elements plus content entries keyed by code, and converts
 * it into Path objects. The lookups scan contentList by code, and fixIds passes down to every
 * non-null point. toPath and toPaths copy the name, the inherited ids and the lists into new Path
 * instances, dropping nulls on the way.
 */
package com.velrerix.umap.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ProviderPath extends Element {
    private String name;
    private List<ElementContent> contentList;
    private List<Point> pointList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Point> getPointList() {
        return pointList;
    }

    public void setPointList(List<Point> pointList) {
        this.pointList = pointList;
    }

    public List<ElementContent> getContentList() {
        return contentList;
    }

    public void setContentList(List<ElementContent> contentList) {
        this.contentList = contentList;
    }


    /**
     * 获取默认的类型（取列表中第一个非空的类型）,可能为null
     */
    public String getDefaulType() {
        // Returns the first non-empty code: for entries with codes "", "A" and "B" it gives "A".
        // If no code is non-empty, it gives the last non-null entry's code, which may be empty, or
        // null when every entry is null.
        String type = null;
        if(contentList == null || contentList.isEmpty()) {
            return type;
        }
        int l = contentList.size();
        for(int i = 0; i < l; i++) {
            ElementContent elementContent = contentList.get(i);
            if(elementContent != null) {
                type = elementContent.getCode();
                if(!TextUtils.isEmpty(type)) {
                    break;
                }
            }
        }
        return type;
    }

    public ElementContent getElementByCode(String code) {
        // A null or empty code matches nothing; otherwise the earliest non-null entry with an
        // equal code wins, so duplicate codes resolve to the first one.
        if(TextUtils.isEmpty(code)) {
            return null;
        }
        if(contentList == null || contentList.isEmpty()) {
            return null;
        }
        for(ElementContent elementContent : contentList) {
            if(elementContent != null && code.equals(elementContent.getCode())) {
                return elementContent;
            }
        }
        return null;
    }

    @Override
    public void fixIds() {
        // The parent ids are fixed first, then each non-null point fixes its own; null points are
        // skipped rather than failing.
        super.fixIds();
        if(pointList != null) {
            for(Element item : pointList) {
                if(item == null) {
                    continue;
                }
                item.fixIds();
            }
        }
    }

    public Path toPath() {
        Path newData = new Path();
        newData.setName(name);
        newData.setId(id);
        newData.setExternalId(externalId);
        newData.setTempId(tempId);
        // The content list is handed over as the same reference, while the point list below is
        // rebuilt.
        newData.setContentList(contentList);

        if(pointList != null) {
            // A new list is built so nulls can be dropped and the element type widened from Point
            // to Element, but the Point objects themselves are shared. A null pointList leaves the
            // Path's point list unset.
            List<Element> points = new ArrayList<>(pointList.size());
            for(Point item : pointList) {
                if(item == null) {
                    continue;
                }
                points.add(item);
            }
            newData.setPointList(points);
        }
        return newData;
    }

    public static List<Path> toPaths(List<ProviderPath> providerGroups) {
        // Null or empty input gives null, not an empty list, and null entries are skipped, so the
        // result can be shorter than the input.
        if(providerGroups == null || providerGroups.isEmpty()) {
            return null;
        }
        List<Path> groups = new ArrayList<>(providerGroups.size());
        for(ProviderPath item : providerGroups) {
            if(item == null) {
                continue;
            }
            groups.add(item.toPath());
        }
        return groups;
    }
}
