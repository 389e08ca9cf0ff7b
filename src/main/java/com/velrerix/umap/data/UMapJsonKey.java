/*
 * Constant string keys for a map JSON document: one for metadata, one for map data, and one per
 * kind of element collection.
 */
package com.velrerix.umap.data;

public interface UMapJsonKey {

    String KEY_METADATA = "metadata";

    String KEY_MAPDATA = "mapdata";
    String KEY_POINTS = "point";
    String KEY_ROUTES = "routes";
    String KEY_ZONES = "zone";
    String KEY_TRACKS = "virtual_path";
    String KEY_VIRTUAL_WALLS = "virtual_wall";
    String KEY_QRCODES = "tag_data";


    String KEY_CLIFF_DATAS = "cliff_data";
    String KEY_LIMIT_SPEED_AREAS = "limit_speed_area";
    String KEY_WAY_PATHS = "way_path";
}
