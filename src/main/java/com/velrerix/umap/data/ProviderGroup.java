/*
 * Group element whose points are typed as Point. toGroup converts it into a Group whose point list
 * is typed as Element, and toGroups does the same for a whole list.
 */
package com.velrerix.umap.data;

import java.util.ArrayList;
import java.util.List;

public class ProviderGroup extends Element {
    private String name;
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

    /**
     * Fixes this group's own ids through Element first, then each non-null point's.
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
     * Copies name, id, externalId and tempId, and builds a new list without null points. For
     * example, [p1, null, p2] becomes [p1, p2]. The Point objects are shared with this group, not
     * duplicated. A null pointList leaves the Group's point list unset.
     */
    public Group toGroup() {
        Group group = new Group();
        group.setName(name);
        group.setId(id);
        group.setExternalId(externalId);
        group.setTempId(tempId);
        if (pointList != null) {
            List<Element> elementPointList = new ArrayList<>(pointList.size());
            for (Point pointItem : pointList) {
                if (pointItem == null) {
                    continue;
                }
                elementPointList.add(pointItem);
            }
            group.setPointList(elementPointList);
        }
        return group;
    }

    /**
     * A null or empty input gives null rather than an empty list, and null groups are skipped.
     */
    public static List<Group> toGroups(List<ProviderGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        List<Group> newGroups = new ArrayList<>(groups.size());
        for (ProviderGroup groupItem : groups) {
            if (groupItem == null) {
                continue;
            }
            newGroups.add(groupItem.toGroup());
        }
        return newGroups;
    }

}
