/*
 * Gson model of a map JSON file holding a version, cliff lines, speed-limit areas, metadata,
 * points, tag QR codes, tracks, walls, zones and way paths. It also has link and name-set fields.
 * generateByUMapData copies each list from UMapData and derives user_makers from the points
 * through MapDataUtils. It does not set version, routes, allPoints, virtual_paths, virtual_walls
 * or tag_points, so those come only from setters or parsing.
 */
package com.velrerix.umap.data;

import com.google.gson.annotations.SerializedName;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.umap.utils.MapDataUtils;

import java.util.List;

public class MapJsonFileData {

    /**
     * Starts at UMapConst.Version.DEFAULT, and generateByUMapData leaves it there.
     */
    int version = UMapConst.Version.DEFAULT;
    @SerializedName("cliff_data")
    List<UMapData.Line> cliffDatas;
    @SerializedName("limit_speed_area")
    List<UMapData.Line> limitSpeedAreas;
    /**
     * This is the nested UMapData.MetaData, not the package-level MetaData used by
     * MapIdJsonFileData.
     */
    UMapData.MetaData metadata;
    /**
     * Points live under "point" here, while allPoints uses the separate key "points".
     */
    @SerializedName("point")
    List<UMapData.Point> points;
    @SerializedName("tag_data")
    List<UMapData.QrCode> qrCodes;
    @SerializedName("virtual_path")
    List<VirtualPathLine> tracks;
    @SerializedName("virtual_wall")
    List<VirtualWallLine> virtualWalls;
    @SerializedName("zone")
    List<com.velrerix.coreservice.robotcontrol.message.map.Zone> zones;
    /**
     * transient makes Gson skip routes both when writing and when reading, so a parsed file has
     * null routes until setRoutes is called.
     */
    @SerializedName("way_path")
    List<UMapData.Line> wayPaths;
    /**
     * 不存储，不需要json化
     */
    transient List<MapRoute> routes;
    /**
     * Separate from the points list. Neither generateByUMapData nor any other code here fills it.
     */
    @SerializedName("points")
    List<MapJsonPoint> allPoints;
    /**
     * 虚拟轨道链接到一个或多个点的集合
     */
    List<MapJsonRelateId> virtual_paths;
    /**
     * 虚拟wall链接到一个或多个点的集合
     */
    List<MapJsonRelateId> virtual_walls;
    /**
     * 包含tag点的点名字集合
     */
    String[] tag_points;
    /**
     * 普通用户到点信息集合
     */
    String[] user_makers;


    /**
     * A null input gives null. user_makers is computed from the same points list that is stored in
     * points, so the two agree at build time but are not kept in step after later setPoints calls.
     */
    public static MapJsonFileData generateByUMapData(UMapData uMapData) {
        if (uMapData == null) {
            return null;
        }
        MapJsonFileData mapJsonFileData = new MapJsonFileData();
        mapJsonFileData.cliffDatas = uMapData.getCliffDatas();
        mapJsonFileData.limitSpeedAreas = uMapData.getLimitSpeedAreas();
        mapJsonFileData.metadata = uMapData.getMetadata();
        mapJsonFileData.points = uMapData.getPoints();
        mapJsonFileData.qrCodes = uMapData.getQrCodes();
        mapJsonFileData.tracks = uMapData.getTracks();
        mapJsonFileData.virtualWalls = uMapData.getVirtualWalls();
        mapJsonFileData.zones = uMapData.getZones();
        mapJsonFileData.wayPaths = uMapData.getWayPaths();
        mapJsonFileData.user_makers = MapDataUtils.uMapPointsToUserMakers(uMapData.getPoints());
        return mapJsonFileData;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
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

    public UMapData.MetaData getMetadata() {
        return metadata;
    }

    public void setMetadata(UMapData.MetaData metadata) {
        this.metadata = metadata;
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

    public List<MapJsonPoint> getAllPoints() {
        return allPoints;
    }

    public void setAllPoints(List<MapJsonPoint> allPoints) {
        this.allPoints = allPoints;
    }

    public List<MapJsonRelateId> getVirtual_paths() {
        return virtual_paths;
    }

    public void setVirtual_paths(List<MapJsonRelateId> virtual_paths) {
        this.virtual_paths = virtual_paths;
    }

    public List<MapJsonRelateId> getVirtual_walls() {
        return virtual_walls;
    }

    public void setVirtual_walls(List<MapJsonRelateId> virtual_walls) {
        this.virtual_walls = virtual_walls;
    }

    public String[] getTag_points() {
        return tag_points;
    }

    public void setTag_points(String[] tag_points) {
        this.tag_points = tag_points;
    }

    public String[] getUser_makers() {
        return user_makers;
    }

    public void setUser_makers(String[] user_makers) {
        this.user_makers = user_makers;
    }
}
