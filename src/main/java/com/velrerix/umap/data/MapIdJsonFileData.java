/*
 * Gson model of a per-map JSON file with meta_data, map, point, routes, qr_codes, virtual_paths,
 * virtual_walls and zones. generateByLogicMapData fills it from a LogicMapData. It converts the
 * map info through DataConverter into the coreservice LogicMapInfo type and wraps the point list
 * in a PointObj that carries paging fields. Every other list is taken as LogicMapData's getters
 * return it. PointObj is also the type of the point block in OldMapIdJsonFileData.
 */
package com.velrerix.umap.data;

import com.google.gson.annotations.SerializedName;
import com.velrerix.coreservice.robotcontrol.message.map.LogicMapInfo;
import com.velrerix.coreservice.robotcontrol.message.map.LogicMapPoint;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.QrcodePoint;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.umap.utils.DataConverter;

import java.util.List;

public class MapIdJsonFileData {

    /**
     * Paging wrapper written under the point key: the point list plus page_index, page_size and
     * total.
     */
    public static class PointObj {

        private List<LogicMapPoint> list;
        /**
         * Never set by generateByPoints, so it stays 0 for objects built there.
         */
        private int page_index;
        /**
         * Holds the default page size even when the list is null or empty.
         */
        private int page_size = UMapConst.POINT_PAGE_SIZE;
        /**
         * Count of points; it stays 0 for a null or empty list.
         */
        private int total = 0;

        /**
         * Stores the list as given, even null. Only a non-empty list sets total to its size, and
         * it writes the same default page_size again. Example: 7 points give total 7, page_size
         * POINT_PAGE_SIZE and page_index 0, while null gives total 0 and a null list.
         */
        public static PointObj generateByPoints(List<LogicMapPoint> points) {
            PointObj pointObj = new PointObj();
            pointObj.list = points;
            if (points != null && !points.isEmpty()) {
                pointObj.total = points.size();
                pointObj.page_size = UMapConst.POINT_PAGE_SIZE;
            }
            return pointObj;
        }


        public List<LogicMapPoint> getList() {
            return list;
        }

        public void setList(List<LogicMapPoint> list) {
            this.list = list;
        }

        public int getPage_index() {
            return page_index;
        }

        public void setPage_index(int page_index) {
            this.page_index = page_index;
        }

        public int getPage_size() {
            return page_size;
        }

        public void setPage_size(int page_size) {
            this.page_size = page_size;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }

    /**
     * This is the package's own MetaData (version and pallet size), unlike the UMapData.MetaData
     * that LogicMapDataInfo extends.
     */
    @SerializedName("meta_data")
    private MetaData metaData;
    @SerializedName("map")
    private LogicMapInfo logicMapInfo;
    @SerializedName("point")
    private PointObj pointObj;
    /**
     * 路线
     */
    private List<MapRoute> routes;
    /**
     * 二维码信息
     */
    @SerializedName("qr_codes")
    private List<QrcodePoint> qrCodes;
    /**
     * 虚拟轨道
     */
    @SerializedName("virtual_paths")
    private List<VirtualPathLine> tracks;
    /**
     * 虚拟墙列表
     */
    @SerializedName("virtual_walls")
    private List<VirtualWallLine> virtualWalls;
    /**
     * 虚拟区域
     */
    @SerializedName("zones")
    private List<com.velrerix.coreservice.robotcontrol.message.map.Zone> zones;

    /**
     * A null input gives null rather than an empty object. Map info is converted into the
     * coreservice LogicMapInfo type, and points go through PointObj.generateByPoints, so a null
     * point list still yields a PointObj with total 0. Metadata, routes, QR codes, tracks, walls
     * and zones are taken directly from the getters.
     */
    public static MapIdJsonFileData generateByLogicMapData(LogicMapData logicMapData) {
        if (logicMapData == null) {
            return null;
        }
        MapIdJsonFileData mapIdJsonFileData = new MapIdJsonFileData();
        mapIdJsonFileData.metaData = logicMapData.getMetaData();
        mapIdJsonFileData.logicMapInfo = DataConverter.mapInfoToLogicMapInfo(logicMapData.getMapInfo());
        mapIdJsonFileData.pointObj = PointObj.generateByPoints(logicMapData.getPoints());
        mapIdJsonFileData.routes = logicMapData.getRoutes();
        mapIdJsonFileData.qrCodes = logicMapData.getQrCodes();
        mapIdJsonFileData.routes = logicMapData.getRoutes();
        mapIdJsonFileData.tracks = logicMapData.getTracks();
        mapIdJsonFileData.virtualWalls = logicMapData.getVirtualWalls();
        mapIdJsonFileData.zones = logicMapData.getZones();
        return mapIdJsonFileData;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    public LogicMapInfo getLogicMapInfo() {
        return logicMapInfo;
    }

    public void setLogicMapInfo(LogicMapInfo logicMapInfo) {
        this.logicMapInfo = logicMapInfo;
    }

    public PointObj getPointObj() {
        return pointObj;
    }

    public void setPointObj(PointObj pointObj) {
        this.pointObj = pointObj;
    }

    public List<MapRoute> getRoutes() {
        return routes;
    }

    public void setRoutes(List<MapRoute> routes) {
        this.routes = routes;
    }

    public List<QrcodePoint> getQrCodes() {
        return qrCodes;
    }

    public void setQrCodes(List<QrcodePoint> qrCodes) {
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

    public List<com.velrerix.coreservice.robotcontrol.message.map.Zone> getZones() {
        return zones;
    }

    public void setZones(List<com.velrerix.coreservice.robotcontrol.message.map.Zone> zones) {
        this.zones = zones;
    }
}
