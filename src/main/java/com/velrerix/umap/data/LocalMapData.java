/*
 * Holds one map entry of a local map list: ids, floor index and id, floor name, image and download
 * locations, a checksum, an in-use flag and two time strings. Every field has a setter and none
 * has a getter, so this class only receives values.
 */
package com.velrerix.umap.data;

/**
 * One map of the settings app's map list, as GetLocalMapTask reads it from that app's provider.
 */
public class LocalMapData {
    private String mapId;
    private String mapName;
    private int floorIndex;
    /**
     * Floor index and floor id are separate ints; both stay 0 when their setters are never called.
     */
    private int floorId;
    private String floorName;
    private String pngMap;
    private String pngUrl;
    private String url;
    private String md5;
    /**
     * False until setUsing(true) is called.
     */
    private boolean using;
    private String dataTime;
    private String uploadTime;

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public void setFloorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public void setFloorName(String floorName) {
        this.floorName = floorName;
    }

    public void setPngMap(String pngMap) {
        this.pngMap = pngMap;
    }

    public void setPngUrl(String pngUrl) {
        this.pngUrl = pngUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setUsing(boolean using) {
        this.using = using;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }
}
