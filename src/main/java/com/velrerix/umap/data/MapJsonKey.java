/*
 * String constants for key names in the map JSON. There are top-level keys for map info and
 * points, a MAPINFO set for the map record and a POINTS set for each point entry. Several values
 * match Gson names used elsewhere: map, point and list in MapIdJsonFileData, and map_name, floor,
 * map_status, map_file and map_param in LogicMapDataInfo.
 */
package com.velrerix.umap.data;

/**
 * 地图数据的key
 * 1.地图信息
 * 2.点列表
 */
public interface MapJsonKey {
    /**
     * 地图信息key
     */
    String KEY_MAP_INFO = "map";
    /**
     * 点列表key
     */
    String KEY_POINTS = "point";

    interface MAPINFO {
        /**
         * 地图名称key
         */
        String KEY_ID = "map_name";
        /**
         * "id" is kept apart from KEY_ID, which maps to "map_name".
         */
        String KEY_DB_ID = "id";
        /**
         * 地图名称key
         */
        String KEY_NAME = "nickname";

        /**
         * 地图文件名称key
         */
        String KEY_FILE_NAME = "map_file";
        /**
         * 地图属性key
         */
        String KEY_PARAM = "map_param";

        /**
         * ownerId and permanent use the plain field names found in LogicMapDataInfo.
         */
        String KEY_OWNER_ID = "ownerId";
        String KEY_FLOOR_NUM = "floor";
        String KEY_STATUS = "map_status";
        String KEY_PERMANENT = "permanent";
    }

    interface POINTS {
        /**
         * Matches PointObj's list field, which holds the point entries.
         */
        String LIST = "list";
        /**
         * 点id key
         */
        String KEY_ID = "name";

        /**
         * A point's "id" is distinct from KEY_ID, which maps to "name".
         */
        String KEY_DB_ID = "id";
        /**
         * 点类型
         */
        String KEY_TYPE = "action";
        /**
         * 点名称key
         */
        String KEY_NAME = "nickname";
        /**
         * 地图id key
         */
        String KEY_MAP_ID = "map_name";

        /**
         * 坐标 key
         */
        String KEY_X = "x";
        String KEY_Y = "y";
        String KEY_THETA = "theta";
        /**
         * 点parm key
         */
        String KEY_PARAM = "param";
        /**
         * These point keys have no Javadoc and are used as they stand.
         */
        String KEY_FLAGS = "flags";
        String KEY_GROUP_NAME = "group_name";
        String KEY_IDX = "idx";
        String KEY_MARK = "mark";
        String KEY_PERMANENT = "permanent";
    }

}
