/*
 * Declares read operations over map content. Each method takes a localPath string and returns one
 * kind of map data: the map info, lists of points, routes, QR code points, tracks, virtual walls
 * and zones, or a single point or route chosen by id.
 */
package com.velrerix.umap.reader;

import com.velrerix.coreservice.robotcontrol.message.map.LogicMapPoint;
import com.velrerix.coreservice.robotcontrol.message.map.MapInfo;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.QrcodePoint;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.coreservice.robotcontrol.message.map.Zone;

import java.util.List;

public interface IUmapReader {

    MapInfo getMapInfo(String localPath);

    List<LogicMapPoint> getPoints(String localPath);

    /**
     * Filters points by a type string. What counts as a match is left to the implementation.
     */
    List<LogicMapPoint> getPointByType(String type, String localPath);

    LogicMapPoint getPointById(String pointId, String localPath);


    List<MapRoute> getRoutes(String localPath);

    MapRoute getRoute(String routeId, String localPath);

    List<QrcodePoint> getQrcodes(String localPath) ;

    List<VirtualPathLine> getTracks(String localPath);

    List<VirtualWallLine> getVirtualWalls(String localPath);

    List<Zone> getZones(String localPath);
}
