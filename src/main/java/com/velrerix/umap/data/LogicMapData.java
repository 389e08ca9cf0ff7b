/*
 * Gson-mapped container for a logic map: metadata, map info, a mapFilesMd5 string, and lists of
 * points, QR-code points, zones, routes, tracks and virtual walls, all of core service message
 * types. Gson reads the metadata from the "meta_data" key and the other fields by their own names.
 */
package com.velrerix.umap.data;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.velrerix.coreservice.robotcontrol.message.map.LogicMapPoint;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.QrcodePoint;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;

import java.util.List;

public class LogicMapData implements Cloneable {

    @SerializedName("meta_data")
    private MetaData metaData;
    /**
     * Package-private rather than private, so classes in this package can read and set it
     * directly; Gson still maps it by the name mapInfo.
     */
    LogicMapDataInfo mapInfo;

    private String mapFilesMd5;

    private List<LogicMapPoint> points;
    private List<QrcodePoint> qrCodes;

    private List<com.velrerix.coreservice.robotcontrol.message.map.Zone> zones;

    private List<MapRoute> routes;
    private List<VirtualPathLine> tracks;
    private List<VirtualWallLine> virtualWalls;


    public LogicMapDataInfo getMapInfo() {
        return mapInfo;
    }

    public void setMapInfo(LogicMapDataInfo mapInfo) {
        this.mapInfo = mapInfo;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    public List<LogicMapPoint> getPoints() {
        return points;
    }

    public void setPoints(List<LogicMapPoint> points) {
        this.points = points;
    }

    public List<QrcodePoint> getQrCodes() {
        return qrCodes;
    }

    public void setQrCodes(List<QrcodePoint> qrCodes) {
        this.qrCodes = qrCodes;
    }

    public List<MapRoute> getRoutes() {
        return routes;
    }

    public void setRoutes(List<MapRoute> routes) {
        this.routes = routes;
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


    public String getMapFilesMd5() {
        return mapFilesMd5;
    }

    public void setMapFilesMd5(String mapFilesMd5) {
        this.mapFilesMd5 = mapFilesMd5;
    }

    /**
     * Shallow copy from Object.clone: the clone shares the same list and metadata objects, so
     * changing a list's contents is seen by both. It does not throw in practice, because the class
     * implements Cloneable.
     */
    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
