/*
 * Models a zone as an Element made of vertex Elements, edge Elements and a list of content
 * entries. The content list feeds three lookups: the first non-empty code, the entry with a given
 * code, and a speed limit read by Gson from the first content string that parses. fixIds and
 * externalIdNullExists extend the base methods by also walking the non-null vertices and then the
 * edges, so a zone is handled together with its parts. Null lists are treated as empty throughout.
 */
package com.velrerix.umap.data;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;

public class Zone extends Element {

    private int messageType;
    /**
     * 区域名称
     */

    private String name;


    private String traceId;


    /**
     * 多边形顶点
     */
    private List<Element> pointList;
    /**
     * 多变形线
     */
    private List<Element> edgeList;

    /**
     * 内容
     */
    private List<ElementContent> contentList;

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public List<Element> getPointList() {
        return pointList;
    }

    public void setPointList(List<Element> pointList) {
        this.pointList = pointList;
    }

    public List<Element> getEdgeList() {
        return edgeList;
    }

    public void setEdgeList(List<Element> edgeList) {
        this.edgeList = edgeList;
    }

    public List<ElementContent> getContentList() {
        return contentList;
    }

    public void setContentList(List<ElementContent> contentList) {
        this.contentList = contentList;
    }

    /**
     * Returns the first non-empty code in list order, skipping null entries. If none is non-empty,
     * the value left is the code of the last non-null entry, so codes "" then null give null,
     * while null then "" give "" rather than null; an empty or null list gives null.
     */
    public String getDefaulType() {
        String type = null;
        if (contentList !=null && !contentList.isEmpty()) {
            int l = contentList.size();
            for (int i = 0; i < l; i++) {
                ElementContent elementContent = contentList.get(i);
                if (elementContent !=null) {
                    type = elementContent.getCode();
                    if (!TextUtils.isEmpty(type)) {
                        break;
                    }
                }
            }
        }

        return type;
    }

    /**
     * An empty code returns null at once; otherwise the first entry whose code equals it is
     * returned, so later duplicates are never reached.
     */
    public ElementContent getElementByCode(String code) {

        if (TextUtils.isEmpty(code)) {
            return null;
        }

        if (contentList !=null && !contentList.isEmpty()) {
            for(ElementContent elementContent : contentList) {
                if (elementContent !=null) {
                    if (code.equals(elementContent.getCode())) {
                        return elementContent;
                    }
                }
            }
        }


        return null;
    }

    /**
     * Starts from 0.3 and keeps it when the list is null or empty or no content string parses;
     * parse errors are printed and the next entry is tried. The first string that parses wins even
     * without a limit_speed field: content "{}" yields 0.0, not 0.3.
     */
    public float getLimitSpeed() {
        float speed = 0.3f;

        if (contentList !=null && !contentList.isEmpty()) {
            Gson gson = new Gson();
            int l = contentList.size();
            for (int i = 0; i < l; i++) {
                ElementContent elementContent = contentList.get(i);
                if (elementContent !=null) {
                    String contentStr = elementContent.getContent();
                    if (!TextUtils.isEmpty(contentStr)) {
                        ZoneContentItem zoneContentItem = null;
                        try {
                            zoneContentItem = gson.fromJson(contentStr, ZoneContentItem.class);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        if (zoneContentItem !=null) {
                            speed = zoneContentItem.getLimit_speed();
                            break;
                        }
                    }
                }
            }
        }

        return speed;
    }


    /**
     * The base method runs first, then each non-null vertex and each non-null edge, in that order.
     */
    @Override
    public void fixIds() {
        super.fixIds();
        if (pointList !=null) {
            for (Element item : pointList) {
                if (item == null) {
                    continue;
                }
                item.fixIds();
            }
        }

        if (edgeList !=null) {
            for (Element item : edgeList) {
                if (item == null) {
                    continue;
                }
                item.fixIds();
            }
        }
    }

    /**
     * Reports true when this zone's externalId is null or empty or when any non-null vertex or
     * edge reports true, checking the zone, then vertices, then edges, and stopping at the first
     * hit.
     */
    @Override
    public boolean externalIdNullExists() {
        if (TextUtils.isEmpty(externalId)) {
            return true;
        }

        if (pointList !=null) {
            for (Element item : pointList) {
                if (item == null) {
                    continue;
                }

                if (item.externalIdNullExists()) {
                    return true;
                }
            }
        }

        if (edgeList !=null) {
            for (Element item : edgeList) {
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
