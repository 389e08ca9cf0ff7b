/*
 * Holds a parsed umap map for Gson: a raster grid, MetaData describing its size, resolution and
 * origin, and lists of points, lines, walls, tracks, zones and QR codes. The JSON keys for these
 * lists come from the SerializedName annotations. The class only stores and returns references.
 * PwFileData.generateByUMapData reads these getters and copies the list references into a pw
 * model. MetaData keeps the origin as an [x, y, theta] array, with per-component accessors that
 * tolerate a null or short array.
 */
package com.velrerix.umap.data;

import com.google.gson.annotations.SerializedName;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;

import java.util.List;

/**
 * 封装地图UMAP数据
 *
 */
public class UMapData {

    /**
     * 栅格地图数据
     */
    int[][] mapdata;
    /**
     * 地图的基础信息
     */
    MetaData metadata;

    /**
     * 点集合：充电站，标签和普通点都属于点
     */
    @SerializedName("point")
    List<Point> points;
    /**
     * 线集合:虚拟墙
     */
    @SerializedName("virtual_wall")
    List<VirtualWallLine> virtualWalls;
    /**
     * 虚拟轨道
     */
    @SerializedName("virtual_path")
    List<VirtualPathLine> tracks;
    /**
     * 常驻任务点
     */
    @SerializedName("way_path")
    List<Line> wayPaths;

    /**
     * 区域数据
     */
    @SerializedName("zone")
    List<com.velrerix.coreservice.robotcontrol.message.map.Zone> zones;
    /**
     * 悬崖
     */
    @SerializedName("cliff_data")
    List<Line> cliffDatas;
    /**
     * 限速区域
     */
    @SerializedName("limit_speed_area")
    List<Line> limitSpeedAreas;
    /**
     * qrCodes maps to the JSON key tag_data, the same key PwFileData uses for its QR codes.
     */
    @SerializedName("tag_data")
    List<QrCode> qrCodes;

    /**
     * The accessors here hand out and store the same references, with no copying and no
     * replacement of null.
     */
    public List<Line> getCliffDatas() {
        return cliffDatas;
    }

    public void setCliffDatas(List<Line> cliffDatas) {
        this.cliffDatas = cliffDatas;
    }

    public List<Line> getLimitSpeedAreas() {
        return limitSpeedAreas;
    }

    public void setLimitSpeedAreas(List<Line> limitSpeedAreas) {
        this.limitSpeedAreas = limitSpeedAreas;
    }

    /**
     * The grid is returned as the same array, so writes into it change this map's data.
     */
    public int[][] getMapdata() {
        return mapdata;
    }

    public void setMapdata(int[][] mapdata) {
        this.mapdata = mapdata;
    }

    public MetaData getMetadata() {
        return metadata;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    public List<QrCode> getQrCodes() {
        return qrCodes;
    }

    public void setQrCodes(List<QrCode> qrCodes) {
        this.qrCodes = qrCodes;
    }

    public List<VirtualPathLine> getTracks() {
        return tracks;
    }

    public void setTracks(List<VirtualPathLine> tracks) {
        this.tracks = tracks;
    }

    public List<VirtualWallLine> getVirtualWalls() {
        return virtualWalls;
    }

    public void setVirtualWalls(List<VirtualWallLine> virtualWalls) {
        this.virtualWalls = virtualWalls;
    }

    public List<Line> getWayPaths() {
        return wayPaths;
    }

    public void setWayPaths(List<Line> wayPaths) {
        this.wayPaths = wayPaths;
    }

    public List<com.velrerix.coreservice.robotcontrol.message.map.Zone> getZones() {
        return zones;
    }

    public void setZones(List<com.velrerix.coreservice.robotcontrol.message.map.Zone> zones) {
        this.zones = zones;
    }

    /**
     * 地图的基础信息
     */
    public static class MetaData {
        /**
         * 地图宽度
         */
        private int width;
        /**
         * 地图高度
         */
        private int height;
        /**
         * 地图分辨率
         */
        private double resolution;
        /**
         * 地图修改时间
         */
        @SerializedName("modify_time")
        private String modifyTime;

        /**
         * 地图是黑白反转？
         */
        private int negate;

        /**
         * 0-1，若像素的阈值低于free_thresh，则认为该区域无障碍物
         */
        @SerializedName("free_thresh")
        private double freeThresh;

        /**
         * 0-1, 高于该阈值认为是墙体
         */
        @SerializedName("occupied_thresh")
        private double occupied_thresh;

        /**
         * 地图原点对应实际场景哪个点，[x,y,theta] :x:单位m，y:单位m
         */
        private double[] origin;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public double getResolution() {
            return resolution;
        }

        public void setResolution(double resolution) {
            this.resolution = resolution;
        }

        public String getModifyTime() {
            return modifyTime;
        }

        public void setModifyTime(String modifyTime) {
            this.modifyTime = modifyTime;
        }

        public int getNegate() {
            return negate;
        }

        public void setNegate(int negate) {
            this.negate = negate;
        }

        public double getFreeThresh() {
            return freeThresh;
        }

        public void setFreeThresh(double freeThresh) {
            this.freeThresh = freeThresh;
        }

        public double getOccupied_thresh() {
            return occupied_thresh;
        }

        public void setOccupied_thresh(double occupied_thresh) {
            this.occupied_thresh = occupied_thresh;
        }

        /**
         * Returns the stored array itself. Once initOrigin replaces a short array, an array
         * obtained earlier here no longer sees writes made through the setters.
         */
        public double[] getOrigin() {
            return origin;
        }

        public void setOrigin(double[] origin) {
            this.origin = origin;
        }


        /**
         * Missing components read as 0: a null origin, or one with no entries, gives x = 0; y and
         * theta below follow the same rule for indexes 1 and 2.
         */
        public double getOriginX() {
            if(origin != null && origin.length >= 1){
                return origin[0];
            }
            return 0;
        }

        /**
         * Guarantees origin has at least three slots before an indexed write. Null becomes [0, 0,
         * 0], and a short array is copied into a new one, so [1.5, 2.0] becomes [1.5, 2.0, 0.0].
         * Arrays of length 3 or more are left untouched.
         */
        public void initOrigin() {
            if(origin == null) {
                origin = new double[3];
            }else if(origin.length < 3){
                double[] newOrigin = new double[3];
                System.arraycopy(origin, 0, newOrigin, 0, origin.length);
                origin = newOrigin;
            }
        }

        /**
         * initOrigin must run first; otherwise writing index 0 of a null or empty origin would
         * throw.
         */
        public void setOriginX(double x) {
            initOrigin();
            origin[0] = x;
        }

        public double getOriginY() {
            if(origin != null && origin.length >= 2){
                return origin[1];
            }
            return 0;
        }

        /**
         * Same pattern as setOriginX: growing the array first makes index 1 always writable.
         */
        public void setOriginY(double y) {
            initOrigin();
            origin[1] = y;
        }

        public double getOriginTheta() {
            if(origin != null && origin.length >= 3){
                return origin[2];
            }
            return 0;
        }

        /**
         * Growing to three slots first makes index 2 writable even when only x and y were loaded.
         */
        public void setOriginTheta(double theta) {
            initOrigin();
            origin[2] = theta;
        }
    }

    /**
     * 点数据
     */
    public static class Point {

        String id;

        /**
         * The JSON key keyFrame_index maps onto the camel-case field.
         */
        @SerializedName("keyFrame_index")
        int keyFrameIndex;

        @SerializedName("offset_x")
        double offsetX;
        /**
         * The JSON key is offest_y, unlike offset_x above; renaming the key would stop existing
         * data from mapping onto this field.
         */
        @SerializedName("offest_y")
        double offestY;
        @SerializedName("offset_theta")
        double offsetTheta;

        /**
         * x, y and theta carry no annotation, so their own names are the JSON keys.
         */
        double x;

        double y;

        double theta;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getKeyFrameIndex() {
            return keyFrameIndex;
        }

        public void setKeyFrameIndex(int keyFrameIndex) {
            this.keyFrameIndex = keyFrameIndex;
        }

        public double getOffsetX() {
            return offsetX;
        }

        public void setOffsetX(double offsetX) {
            this.offsetX = offsetX;
        }

        public double getOffestY() {
            return offestY;
        }

        public void setOffestY(double offestY) {
            this.offestY = offestY;
        }

        public double getOffsetTheta() {
            return offsetTheta;
        }

        public void setOffsetTheta(double offsetTheta) {
            this.offsetTheta = offsetTheta;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        public double getTheta() {
            return theta;
        }

        public void setTheta(double theta) {
            this.theta = theta;
        }
    }

    /**
     * 二维码数据
     */
    public static class QrCode {

        /**
         * QrCode has no SerializedName annotations, so Gson uses the field names as keys, for
         * example keyFrame_index and offest_x.
         */
        String id;

        int keyFrame_index;

        double offest_x;
        double offest_y;
        double offset_theta;

        double x;

        double y;

        double theta;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getKeyFrame_index() {
            return keyFrame_index;
        }

        public void setKeyFrame_index(int keyFrame_index) {
            this.keyFrame_index = keyFrame_index;
        }

        public double getOffest_x() {
            return offest_x;
        }

        public void setOffest_x(double offest_x) {
            this.offest_x = offest_x;
        }

        public double getOffest_y() {
            return offest_y;
        }

        public void setOffest_y(double offest_y) {
            this.offest_y = offest_y;
        }

        public double getOffset_theta() {
            return offset_theta;
        }

        public void setOffset_theta(double offset_theta) {
            this.offset_theta = offset_theta;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        public double getTheta() {
            return theta;
        }

        public void setTheta(double theta) {
            this.theta = theta;
        }
    }

    /**
     * 线数据
     */
    public static class Line {
        /**
         * Raw number array kept exactly as stored; this class does not interpret its layout.
         */
        private double[] data;
        private String type;

        public double[] getData() {
            return data;
        }

        public void setData(double[] data) {
            this.data = data;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
