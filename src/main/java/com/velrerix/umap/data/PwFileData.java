/*
 * Builds the in-memory form of a pw map file from UMapData; Gson key names come from the
 * SerializedName annotations. generateByUMapData copies each list reference from the UMapData
 * object and derives the Property block from its MetaData. The raster grid is not carried over,
 * and routes is not filled there, so it stays null until setRoutes is called.
 * Property.generateByMetaData turns the metre-based origin into pixel coordinates and stamps a
 * fresh modify time.
 */
package com.velrerix.umap.data;

import com.google.gson.annotations.SerializedName;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.umap.utils.DateUtils;

import java.util.List;

/**
 * <p>Description:  pw 文件解析
 */
public class PwFileData {
    /**
     * 平面点数据
     */
    @SerializedName("point")
    List<UMapData.Point> points;
    /**
     * 虚拟墙线段
     */
    @SerializedName("virtual_wall")
    List<VirtualWallLine> virtualWalls;
    /**
     * 虚拟轨迹线段
     */
    @SerializedName("virtual_path")
    List<VirtualPathLine> tracks;
    /**
     * 区域和测量
     */
    @SerializedName("zone")
    List<com.velrerix.coreservice.robotcontrol.message.map.Zone> zones;
    /**
     * 常驻任务连接
     */
    List<MapRoute> routes;
    /**
     * 悬崖线段
     */
    @SerializedName("cliff_data")
    List<UMapData.Line> cliffDatas;
    /**
     * 限速线段
     */
    @SerializedName("limit_speed_area")
    List<UMapData.Line> limitSpeedAreas;
    /**
     * 常驻任务点
     */
    @SerializedName("way_path")
    List<UMapData.Line> wayPaths;
    /**
     * 二维码
     */
    @SerializedName("tag_data")
    List<UMapData.QrCode> qrCodes;
    /**
     * 地图参数
     */
    Property property;

    /**
     * 根据{@link UMapData}生成{@link PwFileData}
     * @param uMapData umap 数据
     * @return {@link PwFileData}
     */
    public static PwFileData generateByUMapData(UMapData uMapData) {
        // A null source yields null rather than an empty object.
        if(uMapData==null){
            return null;
        }
        PwFileData fileData = new PwFileData();
        // Lists are assigned by reference, so later edits to the UMapData lists also show through
        // this object, and null lists stay null.
        fileData.cliffDatas = uMapData.getCliffDatas();
        fileData.limitSpeedAreas = uMapData.getLimitSpeedAreas();
        // Property is rebuilt from the metadata rather than copied; null metadata gives a null
        // property.
        fileData.property = Property.generateByMetaData(uMapData.getMetadata());
        fileData.points = uMapData.getPoints();
        fileData.qrCodes = uMapData.getQrCodes();
        fileData.tracks = uMapData.getTracks();
        fileData.virtualWalls = uMapData.getVirtualWalls();
        fileData.zones = uMapData.getZones();
        fileData.wayPaths = uMapData.getWayPaths();
        return fileData;
    }

    public List<UMapData.Line> getCliffDatas() {
        return cliffDatas;
    }

    public void setCliffDatas(List<UMapData.Line> cliffDatas) {
        this.cliffDatas = cliffDatas;
    }

    public List<UMapData.Line> getLimitSpeedAreas() {
        return limitSpeedAreas;
    }

    public void setLimitSpeedAreas(List<UMapData.Line> limitSpeedAreas) {
        this.limitSpeedAreas = limitSpeedAreas;
    }


    /**
     * Null when the source metadata was null in generateByUMapData.
     */
    public Property getProperty() {
        return property;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    public List<UMapData.Point> getPoints() {
        return points;
    }

    public void setPoints(List<UMapData.Point> points) {
        this.points = points;
    }

    public List<UMapData.QrCode> getQrCodes() {
        return qrCodes;
    }

    public void setQrCodes(List<UMapData.QrCode> qrCodes) {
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

    public List<UMapData.Line> getWayPaths() {
        return wayPaths;
    }

    public void setWayPaths(List<UMapData.Line> wayPaths) {
        this.wayPaths = wayPaths;
    }

    /**
     * generateByUMapData does not set routes, so callers that need it must supply it here; it has
     * no SerializedName, so Gson uses the field name as its key.
     */
    public List<MapRoute> getRoutes() {
        return routes;
    }

    public void setRoutes(List<MapRoute> routes) {
        this.routes = routes;
    }

    public List<com.velrerix.coreservice.robotcontrol.message.map.Zone> getZones() {
        return zones;
    }

    public void setZones(List<com.velrerix.coreservice.robotcontrol.message.map.Zone> zones) {
        this.zones = zones;
    }

    /**
     * 图属性
     */
    public static class Property {
        /**
         * 宽度
         */
        private int bmp_w;

        /**
         * 高度
         */
        private int bmp_h;

        /**
         * 原点-x （单位：像素）
         */
        private double bmp_x;

        /**
         * 原点-y （单位：像素）
         */
        private double bmp_y;

        /**
         * 图修改时间
         */
        private String modify_time;

        /**
         * 地图分辨率
         */
        private double resolution;

        /**
         * Width, height and resolution pass through unchanged, while the origin is converted from
         * metres to pixels below.
         */
        public static Property generateByMetaData(UMapData.MetaData metaData) {
            if (metaData == null) {
                return null;
            }
            Property property = new Property();
            property.bmp_w = metaData.getWidth();
            property.bmp_h = metaData.getHeight();
            // Origin components are divided by resolution to get pixels, and the height is added
            // to y. With origin [-5.0, -2.5], resolution 0.05 and height 400, bmp_x = -5.0 / 0.05
            // = -100 and bmp_y = -2.5 / 0.05 + 400 = 350. Missing components leave the matching
            // field at 0. A resolution of 0 yields an infinite or NaN value, because double
            // division does not throw.
            double[] origin = metaData.getOrigin();
            if (origin != null) {
                if(origin.length > 0){
                    property.bmp_x = origin[0] / metaData.getResolution();
                }
                if(origin.length > 1){
                    property.bmp_y = origin[1] / metaData.getResolution() + metaData.getHeight();
                }
            }
            property.resolution = metaData.getResolution();
            // The modify time is generated anew by DateUtils at conversion time; the metadata's
            // own modify time is not copied.
            property.modify_time = DateUtils.generateMapModifyTime();
            return property;
        }

        public int getBmp_w() {
            return bmp_w;
        }

        public void setBmp_w(int bmp_w) {
            this.bmp_w = bmp_w;
        }

        public int getBmp_h() {
            return bmp_h;
        }

        public void setBmp_h(int bmp_h) {
            this.bmp_h = bmp_h;
        }

        public double getBmp_x() {
            return bmp_x;
        }

        public void setBmp_x(double bmp_x) {
            this.bmp_x = bmp_x;
        }

        public double getBmp_y() {
            return bmp_y;
        }

        public void setBmp_y(double bmp_y) {
            this.bmp_y = bmp_y;
        }

        public String getModify_time() {
            return modify_time;
        }

        public void setModify_time(String modify_time) {
            this.modify_time = modify_time;
        }

        public double getResolution() {
            return resolution;
        }

        public void setResolution(double resolution) {
            this.resolution = resolution;
        }
    }
}
