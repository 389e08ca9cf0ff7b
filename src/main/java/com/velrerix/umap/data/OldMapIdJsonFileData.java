/*
 * Uses the same "map" and "point" keys and types as MapIdJsonFileData, so both file formats parse
 * the map block and the paged point block identically; only the other blocks are absent here.
 */
package com.velrerix.umap.data;

import com.google.gson.annotations.SerializedName;
import com.velrerix.coreservice.robotcontrol.message.map.LogicMapInfo;

/**
 * 旧格式的地图json文件model，只包含地图信息和点列表
 */
public class OldMapIdJsonFileData {

    @SerializedName("map")
    private LogicMapInfo logicMapInfo;
    @SerializedName("point")
    private MapIdJsonFileData.PointObj pointObj;

    public LogicMapInfo getLogicMapInfo() {
        return logicMapInfo;
    }

    public void setLogicMapInfo(LogicMapInfo logicMapInfo) {
        this.logicMapInfo = logicMapInfo;
    }

    public MapIdJsonFileData.PointObj getPointObj() {
        return pointObj;
    }

    public void setPointObj(MapIdJsonFileData.PointObj pointObj) {
        this.pointObj = pointObj;
    }

}
