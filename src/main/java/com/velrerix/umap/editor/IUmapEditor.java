/*
 * Declares a chained writer for map data: each write method takes one kind of map content and
 * returns an editor so calls can follow one another, and apply takes a callback of the type
 * parameter.
 */
package com.velrerix.umap.editor;

import com.velrerix.coreservice.robotcontrol.message.map.LogicMapPoint;
import com.velrerix.coreservice.robotcontrol.message.map.MapInfo;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.QrcodePoint;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.coreservice.robotcontrol.message.map.Zone;
import com.velrerix.umap.callback.IUMapCallback;

import java.util.List;

public interface IUmapEditor<C extends IUMapCallback> {

    /**
     * The write methods return the raw interface, so in a chain apply accepts any IUMapCallback
     * rather than C.
     */
    IUmapEditor writeMapInfo(MapInfo mapInfo);

    IUmapEditor writePoints(List<LogicMapPoint> points);

    IUmapEditor writeZones(List<Zone> zones);

    IUmapEditor writeRoutes(List<MapRoute> routes);

    IUmapEditor writeTracks(List<VirtualPathLine> track);

    IUmapEditor writeVirtualWalls(List<VirtualWallLine> walls);

    IUmapEditor writeQrcodes(List<QrcodePoint> qrcodes);

    void apply(C callback);
}
