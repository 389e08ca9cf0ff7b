/*
 * Line element joining two points, carrying direction, turn orientation, a linked message type, a
 * trace id and a list of content entries. Its end points are held as external, plain and temp ids.
 * fixIds copies plain ids into empty external ones, so that externalIdNullExists can then check
 * all three external ids.
 */
package com.velrerix.umap.data;

import android.text.TextUtils;

import java.util.List;

/**
 * 线段
 */
public class Line extends Element {

    private String name;
    /**
     * When empty, fixIds fills these from startPointId and endPointId.
     */
    private String externalStartPointId;
    private String externalEndPointId;


    private String startPointId;
    private String endPointId;
    /**
     * Only stored and returned; neither fixIds nor the id check reads them.
     */
    private String tempStartPointId;
    private String tempEndPointId;

    /**
     * Defaults to UMapConst.Direction.TWO_WAY when never set.
     */
    private int bidirectional = UMapConst.Direction.TWO_WAY;

    /**
     * 转向
     */
    private int orientation = UMapConst.Orientation.ADVANCE;
    /**
     * 关联消息类型
     */
    private int messageType;
    /**
     * 关联路线唯一id
     */
    private String traceId;

    /**
     * Entry order matters: getDefaulType takes the first non-empty code, and getElementByCode
     * takes the first match.
     */
    private List<ElementContent> contentList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalStartPointId() {
        return externalStartPointId;
    }

    public void setExternalStartPointId(String externalStartPointId) {
        this.externalStartPointId = externalStartPointId;
    }

    public String getExternalEndPointId() {
        return externalEndPointId;
    }

    public void setExternalEndPointId(String externalEndPointId) {
        this.externalEndPointId = externalEndPointId;
    }

    public String getTempStartPointId() {
        return tempStartPointId;
    }

    public void setTempStartPointId(String tempStartPointId) {
        this.tempStartPointId = tempStartPointId;
    }

    public String getTempEndPointId() {
        return tempEndPointId;
    }

    public void setTempEndPointId(String tempEndPointId) {
        this.tempEndPointId = tempEndPointId;
    }

    public String getStartPointId() {
        return startPointId;
    }

    public void setStartPointId(String startPointId) {
        this.startPointId = startPointId;
    }

    public String getEndPointId() {
        return endPointId;
    }

    public void setEndPointId(String endPointId) {
        this.endPointId = endPointId;
    }

    public int getBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(int bidirectional) {
        this.bidirectional = bidirectional;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public List<ElementContent> getContentList() {
        return contentList;
    }

    public void setContentList(List<ElementContent> contentList) {
        this.contentList = contentList;
    }

    /**
     * Walks the entries in order, skipping nulls, and returns the first non-empty code. Example:
     * entries [null, code "", code "a"] yield "a". If no code is non-empty, it returns the last
     * code read, which may be "" or null, and null for a null or empty list.
     */
    public String getDefaulType() {
        String type = null;
        if (contentList != null && !contentList.isEmpty()) {
            int l = contentList.size();
            for (int i = 0; i < l; i++) {
                ElementContent elementContent = contentList.get(i);
                if (elementContent == null) {
                    continue;
                }
                type = elementContent.getCode();
                if (!TextUtils.isEmpty(type)) {
                    return type;
                }
            }
        }

        return type;
    }

    /**
     * Returns the first non-null entry whose code equals the given code; it returns null for an
     * empty code, an empty list or no match, so later duplicates are never reached.
     */
    public ElementContent getElementByCode(String code) {

        if (TextUtils.isEmpty(code)) {
            return null;
        }

        if (contentList == null || contentList.isEmpty()) {
            return null;
        }


        for (ElementContent elementContent : contentList) {
            if (elementContent == null) {
                continue;
            }

            if (code.equals(elementContent.getCode())) {
                return elementContent;
            }
        }

        return null;
    }

    /**
     * Runs the base repair first, then fills only the empty external end ids, so external ids that
     * were set explicitly are kept. If the plain id is empty too, the external id stays empty and
     * externalIdNullExists still reports it.
     */
    @Override
    public void fixIds() {
        super.fixIds();

        if (TextUtils.isEmpty(externalStartPointId)) {
            externalStartPointId = startPointId;
        }

        if (TextUtils.isEmpty(externalEndPointId)) {
            externalEndPointId = endPointId;
        }
    }

    /**
     * True if the line's own external id or either external end id is empty; call fixIds first to
     * fill the end ids from the plain ones.
     */
    @Override
    public boolean externalIdNullExists() {

        if (TextUtils.isEmpty(this.externalId)) {
            return true;
        }

        if (TextUtils.isEmpty(this.externalStartPointId)) {
            return true;
        }

        if (TextUtils.isEmpty(this.externalEndPointId)) {
            return true;
        }
        return false;
    }
}
