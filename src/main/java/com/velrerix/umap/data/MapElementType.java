/*
 * String constants naming map element types: target points and groups, anchor and QR-code points,
 * and the point, line and zone kinds of road networks, virtual walls, tracks, and slope, safe and
 * slow zones. All values are lower-case snake-case strings.
 */
package com.velrerix.umap.data;

public interface MapElementType {

    /*** 点或组 **/
    String POINT_DESTINATION = "destination";
    String POINT_CHARGE = "charge";
    String POINT_DINING = "dining";
    String POINT_RECYCLE = "recycle";
    String POINT_WELCOME = "welcome";

    /*** 定位点**/
    String POINT_ANCHOR_POINT = "anchor_point";

    /*** 二维码点**/
    String POINT_QRCODE = "qrcode";


    String GROUP = "group";


    /*** 点  **/
    // 点：路网点
    String NODE_POINT_ROAD_NETWORK = "road_network_point";
    // 点：电子墙点
    String NODE_POINT_VIRTUAL_WALL = "virtual_wall_point";
    // 点：轨迹线点
    String NODE_POINT_TRACK = "virtual_path_point";
    // 点：坡地区域点
    String NODE_POINT_SLOPE_ZONE = "slope_zone_point";
    // 点：安全域点
    String NODE_POINT_SAFE_ZONE = "safe_zone_point";
    // 点：减速域点
    String NODE_POINT_SLOW_ZONE = "slow_zone_point";

    /***线**/
    // 线：道路线
    String LINE_ROAD = "road_line";
    // 线：轨迹线
    String LINE_VIRTUAL_PATH = "virtual_path_line";
    // 线：电子墙线
    String LINE_VIRTUAL_WALL = "virtual_wall_line";
    // 线：路网线
    String LINE_ROAD_NETWORK = "road_network_line";
    // 线：坡度线
    String LINE_SLOPE_ZONE = "slope_zone_line";
    // 线：安全域线
    String LINE_SAFE_ZONE = "safe_zone_line";
    // 线：减速域线
    String LINE_SLOW_ZONE = "slow_zone_line";

    /*区域*/
    // 域：斜坡
    String ZONE_SLOPE = "slope_zone";
    // 域：安全域
    String ZONE_SAFE = "safe_zone";
    // 域：减速域
    String ZONE_SLOW = "slow_zone";
    // 域：无悬崖
    String ZONE_NO_CLIFF = "no_cliff_zone";


    /**
     * Generic line type value, separate from the specific line kinds listed above.
     */
    String LINE_UMAP = "line";
}
