/*
 * Indexes and filters map data held in MapFileData and in lists of Point, Path, Line, Group and
 * Zone objects. The buildXxxMap methods key items by external id. The getXxxByType methods keep
 * items whose content list holds an ElementContent with a matching code. The buildFull and getFull
 * methods replace each element reference in a point list with the Point of the same id, changing
 * the passed objects in place. Callers that already hold an id-to-Point map can pass it to the Map
 * overloads so it is not rebuilt, and most methods return null, or the input unchanged, on null or
 * empty input.
 */
package com.velrerix.umap.utils;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.velrerix.umap.data.Element;
import com.velrerix.umap.data.ElementContent;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.Line;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.PointContentItem;
import com.velrerix.umap.data.RoadNetowrk;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.data.Zone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 地图数据构建类
 *
 */
public class MapDataUtils {

    /**
     * 构建地图数据中的集合数据
     *
     * @param mapData
     */
    public static void buildMapDataMap(MapFileData mapData) {

        // A null file leaves nothing to index; each of the three lists below is handled on its
        // own, so a null list just leaves its map unset.
        if (mapData == null) {
            return;
        }

        List<Point> pointList = mapData.getPointList();
        if (pointList != null) {
            Map<String, Point> pointMap = new ArrayMap<>(pointList.size());
            for (Point point : pointList) {
                if (point == null) {
                    continue;
                }
                // The key is the external id; if two points share an id, the later one in the list
                // replaces the earlier, and null points are skipped rather than stored.
                pointMap.put(point.getExternalId(), point);
            }
            mapData.setPointMap(pointMap);
        }

        List<Group> groups = mapData.getGroupList();
        if (groups != null) {

            Map<String, Group> groupMap = new ArrayMap<>(groups.size());
            for (Group group : groups) {
                if (group == null) {
                    continue;
                }
                groupMap.put(group.getExternalId(), group);
            }
            mapData.setGroupMap(groupMap);
        }

        List<Line> lineList = mapData.getLineList();
        if (lineList != null) {

            // Lines follow the same pattern, and this map holds Line objects and is stored through
            // setLineMap.
            Map<String, Line> pathMap = new ArrayMap<>(lineList.size());
            for (Line line : lineList) {
                if (line == null) {
                    continue;
                }
                pathMap.put(line.getExternalId(), line);
            }
            mapData.setLineMap(pathMap);
        }
    }

    /**
     * 构建Path集合数据
     *
     * @param paths 路径集合
     */
    public static Map<String, Path> buildPathMap(List<Path> paths) {

        // Returns null when the list is null but an empty map for an empty list; as above, a
        // repeated id keeps the last path.
        Map<String, Path> pathMap = null;
        if (paths != null) {
            pathMap = new ArrayMap<>(paths.size());
            for (Path path : paths) {
                if (path == null) {
                    continue;
                }
                pathMap.put(path.getExternalId(), path);
            }
        }
        return pathMap;
    }

    /**
     * 构建Zone集合数据
     *
     * @param zones
     * @return
     */
    public static Map<String, Zone> buildZoneMap(List<Zone> zones) {

        Map<String, Zone> zoneMap = null;
        if (zones != null) {

            // Same keying as buildPathMap: null zones are skipped and a later zone with a repeated
            // id wins.
            zoneMap = new ArrayMap<>(zones.size());
            for (Zone zone : zones) {
                if (zone == null) {
                    continue;
                }
                zoneMap.put(zone.getExternalId(), zone);
            }
        }
        return zoneMap;
    }

    /**
     * 查询指定类型的点位
     *
     * @param type   类型
     * @param points 全部点数据
     * @return
     */
    public static List<Point> getPointByType(String type, List<Point> points) {

        // A blank type and an empty point list both give null, so callers must tell null apart
        // from an empty list, which means that no point matched.
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        if (points == null || points.isEmpty()) {
            return null;
        }
        List<Point> newPoints = new ArrayList<>();
        for (Point item : points) {
            if (item == null) {
                continue;
            }
            List<ElementContent> contents = item.getContentList();
            if (contents != null) {
                for (ElementContent itemContent : contents) {
                    if (itemContent == null) {
                        continue;
                    }

                    // There is no break after a match, so a point whose contents carry the code
                    // twice is added twice; the result keeps input order.
                    if (type.equals(itemContent.getCode())) {
                        newPoints.add(item);
                    }
                }
            }
        }
        return newPoints;
    }

    /**
     * 查询指定类型的点位
     *
     * @param type
     * @param points
     * @return
     */
    public static List<Point> getPointByTypes(String[] type, List<Point> points) {

        if (type == null || type.length < 1) {
            return null;
        }

        if (points == null || points.isEmpty()) {
            return null;
        }
        List<Point> newPoints = new ArrayList<>();
        for (Point item : points) {
            if (item == null) {
                continue;
            }
            List<ElementContent> contents = item.getContentList();
            if (contents != null) {
                for (ElementContent itemContent : contents) {
                    if (itemContent == null) {
                        continue;
                    }

                    // Each content is tested against every type, so a point is added once per
                    // matching content and type pair; for types {"a", "a"} and one content coded
                    // "a", the point appears twice. Blank entries are skipped, and an array of
                    // only blanks gives an empty list, not null.
                    for (String newType : type) {
                        if (TextUtils.isEmpty(newType)) {
                            continue;
                        }

                        if (newType.equals(itemContent.getCode())) {
                            newPoints.add(item);
                        }
                    }
                }
            }
        }
        return newPoints;
    }

    /**
     * 根据地图类型显示分区
     *
     * @param type
     * @return
     */
    public static List<Group> getGroupByPointType(String type, List<Point> points, List<Group> datas) {
        // Any null list or a blank type gives null; the check below only adds the empty-points
        // case.
        if (TextUtils.isEmpty(type) || points == null || datas == null) {
            return null;
        }

        if (points == null || points.isEmpty()) {
            return null;
        }
        List<Group> newDatas = new ArrayList<>();
        for (Point item : points) {
            if (item == null) {
                continue;
            }
            List<ElementContent> contents = item.getContentList();
            if (contents != null) {
                for (ElementContent itemContent : contents) {
                    if (itemContent == null) {
                        continue;
                    }
                    if (type.equals(itemContent.getCode())) {
                        // For each matching content, every group whose point list references this
                        // point's id is appended, so a group reached from two matching points, or
                        // from one point matched twice, appears more than once.
                        List<Group> items = getGroupByPointId(item.getExternalId(), datas);
                        if (items == null || items.isEmpty()) {
                            continue;
                        }
                        newDatas.addAll(items);
                    }
                }
            }
        }
        return newDatas;
    }

    /**
     * 根据点ID，立柱分区
     *
     * @param pointId
     * @param group
     * @return
     */
    public static List<Group> getGroupByPointId(String pointId, List<Group> group) {

        if (TextUtils.isEmpty(pointId)) {
            return null;
        }

        // Membership is read from each group's point list by external id; a blank id or an empty
        // group list gives null.
        if (group == null || group.isEmpty()) {
            return null;
        }

        List<Group> newDatas = new ArrayList<>();
        for (Group item : group) {
            if (item == null) {
                continue;
            }
            List<Element> contents = item.getPointList();
            if (contents != null) {
                for (Element itemContent : contents) {
                    if (itemContent == null) {
                        continue;
                    }
                    // A group listing the same point id twice is added twice.
                    if (pointId.equals(itemContent.getExternalId())) {
                        newDatas.add(item);
                    }
                }
            }
        }

        return newDatas;
    }

    /**
     * 根据点位ID查询点位数据
     *
     * @param pointId 点位ID
     * @param points  全部点数据
     * @return
     */
    public static Point getPointById(String pointId, List<Point> points) {

        if (TextUtils.isEmpty(pointId)) {
            return null;
        }

        if (points == null || points.isEmpty()) {
            return null;
        }

        // Linear scan that returns the first point with the id, or null; for repeated lookups the
        // maps built by buildMapDataMap avoid rescanning.
        for (Point item : points) {
            if (item == null) {
                continue;
            }
            if (pointId.equals(item.getExternalId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * 根据路径ID查询路径数据
     *
     * @param id     路径ID
     * @param routes 全部路径数据
     * @return
     */
    public static Path getPathById(String id, List<Path> routes) {

        if (TextUtils.isEmpty(id)) {
            return null;
        }

        if (routes == null || routes.isEmpty()) {
            return null;
        }

        // Same first-match linear search as getPointById, over paths.
        for (Path item : routes) {
            if (item == null) {
                continue;
            }
            if (id.equals(item.getExternalId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * 查询指定类型的路径
     *
     * @param type 类型
     * @return
     */
    public static List<Path> getPathByType(String type, List<Path> paths) {

        if (TextUtils.isEmpty(type)) {
            return null;
        }

        if (paths == null || paths.isEmpty()) {
            return null;
        }
        List<Path> newPoints = new ArrayList<>();
        for (Path item : paths) {
            if (item == null) {
                continue;
            }
            List<ElementContent> contents = item.getContentList();
            if (contents != null) {
                for (ElementContent itemContent : contents) {
                    if (itemContent == null) {
                        continue;
                    }

                    // As in getPointByType, a path is added once per matching content.
                    if (type.equals(itemContent.getCode())) {
                        newPoints.add(item);
                    }
                }
            }
        }
        return newPoints;
    }

    /**
     * 构建完整的路由数据
     *
     * @param pointElements
     * @param points
     */
    public static List<Path> buildFullRoutes(List<Path> pointElements, List<Point> points) {

        if (pointElements == null || pointElements.isEmpty()) {
            return pointElements;
        }

        if (points == null || points.isEmpty()) {
            return pointElements;
        }

        // Points with a blank id are left out of the lookup, so route entries that carry such ids
        // are dropped below.
        Map<String, Point> maps = new ArrayMap<>(points.size());
        for (Point item : points) {
            if (item == null) {
                continue;
            }

            String externalId = item.getExternalId();
            if (TextUtils.isEmpty(externalId)) {
                continue;
            }
            maps.put(externalId, item);
        }

        List<Element> route = null;
        for (Path item : pointElements) {
            if (item == null) {
                continue;
            }

            List<Element> itemRoute = item.getPointList();
            if (itemRoute == null || itemRoute.isEmpty()) {
                // A path with a null or empty point list has it set to null, so an empty list
                // becomes null.
                route = null;
            } else {

                // Each entry is replaced by the full Point with the same external id, and null or
                // unresolved entries are dropped, so the list can shrink: [A, X, B] where X has no
                // point gives [pointA, pointB]. Storing Points in a List<Element> relies on Point
                // being a subtype of Element.
                route = new ArrayList<>(itemRoute.size());
                for (Element itemRt : itemRoute) {
                    if (itemRt == null) {
                        continue;
                    }

                    Point itemPoint = maps.get(itemRt.getExternalId());

                    if (itemPoint == null) {
                        continue;
                    }
                    route.add(itemPoint);
                }
            }
            // The path is changed in place, and the same list object is returned to the caller.
            item.setPointList(route);
        }

        return pointElements;
    }

    /**
     * 构建完整的路由数据
     *
     * @param element
     * @param points
     */
    public static Path buildFullRoute(Path element, List<Point> points) {

        if (element == null) {
            return element;
        }

        if (points == null || points.isEmpty()) {
            return element;
        }

        // Unlike buildFullRoutes, points with a blank id are still put in this map.
        Map<String, Point> maps = new ArrayMap<>(points.size());
        for (Point item : points) {
            if (item == null) {
                continue;
            }
            maps.put(item.getExternalId(), item);
        }

        List<Element> route = null;
        List<Element> itemRoute = element.getPointList();
        // Same resolving as buildFullRoutes for one path; an empty point list also becomes null
        // here.
        if (itemRoute == null || itemRoute.isEmpty()) {
            route = null;
        } else {

            route = new ArrayList<>(itemRoute.size());
            for (Element itemRt : itemRoute) {
                if (itemRt == null) {
                    continue;
                }

                Point itemPoint = maps.get(itemRt.getExternalId());

                if (itemPoint == null) {
                    continue;
                }
                route.add(itemPoint);
            }
        }
        element.setPointList(route);

        return element;
    }

    /**
     * 构建完整的路由数据
     *
     * @param element
     * @param points
     */
    public static Path buildFullPath(Path element, List<Point> points) {

        if (element == null) {
            return element;
        }

        if (points == null || points.isEmpty()) {
            return element;
        }

        Map<String, Point> maps = new ArrayMap<>(points.size());
        for (Point item : points) {

            if (item == null) {
                continue;
            }
            maps.put(item.getExternalId(), item);
        }

        // Builds the id map once and delegates to the Map overload, which does the resolving.
        return buildFullPath(element, maps);
    }

    /**
     * 构建完整的路由数据
     *
     * @param element
     * @param maps
     */
    public static Path buildFullPath(Path element, Map<String, Point> maps) {

        if (element == null) {
            return element;
        }

        // An empty map leaves the path untouched rather than clearing its point list.
        if (maps == null || maps.isEmpty()) {
            return element;
        }

        List<Element> itemRoute = element.getPointList();
        List<Element> route = null;

        if (itemRoute == null || itemRoute.isEmpty()) {
            route = null;
        } else {

            route = new ArrayList<>(itemRoute.size());
            for (Element itemRt : itemRoute) {
                if (itemRt == null) {
                    continue;
                }

                Point itemPoint = maps.get(itemRt.getExternalId());

                if (itemPoint == null) {
                    continue;
                }
                route.add(itemPoint);
            }
        }
        element.setPointList(route);

        return element;
    }


    /**
     * 构建完整的路由数据
     *
     * @param pointElements
     * @param points
     */
    public static List<Path> buildFullPaths(List<Path> pointElements, List<Point> points) {

        if (pointElements == null || pointElements.isEmpty()) {
            return pointElements;
        }

        if (points == null || points.isEmpty()) {
            return pointElements;
        }

        Map<String, Point> maps = new ArrayMap<>(points.size());
        for (Point item : points) {
            if (item == null) {
                continue;
            }

            String externalId = item.getExternalId();
            if (TextUtils.isEmpty(externalId)) {
                continue;
            }
            maps.put(externalId, item);
        }
        // Blank ids are filtered out before delegating, as in buildFullRoutes.
        return buildFullPaths(pointElements, maps);
    }


    /**
     * 构建完整的路由数据
     *
     * @param paths
     * @param maps
     */
    public static List<Path> buildFullPaths(List<Path> paths, Map<String, Point> maps) {

        if (paths == null || paths.isEmpty()) {
            return paths;
        }

        if (maps == null || maps.isEmpty()) {
            return paths;
        }

        List<Element> route = null;
        for (Path item : paths) {
            if (item == null) {
                continue;
            }

            List<Element> itemRoute = item.getPointList();
            if (itemRoute == null || itemRoute.isEmpty()) {
                // Unlike buildFullRoutes, a null or empty point list is stored back as it was, so
                // an empty list stays empty instead of turning into null.
                route = itemRoute;
            } else {

                route = new ArrayList<>(itemRoute.size());
                for (Element itemRt : itemRoute) {
                    if (itemRt == null) {
                        continue;
                    }

                    Point itemPoint = maps.get(itemRt.getExternalId());

                    if (itemPoint == null) {
                        continue;
                    }
                    route.add(itemPoint);
                }
            }
            item.setPointList(route);
        }

        return paths;
    }

    /**
     * 构建完整的Zone数据
     *
     * @param zones
     * @param maps
     */
    public static List<Zone> buildFullZones(List<Zone> zones, Map<String, Point> maps) {

        if (zones == null || zones.isEmpty()) {
            return zones;
        }

        if (maps == null || maps.isEmpty()) {
            return zones;
        }

        List<Element> route = null;
        for (Zone item : zones) {
            if (item == null) {
                continue;
            }

            List<Element> itemRoute = item.getPointList();
            if (itemRoute == null || itemRoute.isEmpty()) {
                // Zones use the same rule: empty lists are kept, and other lists are rebuilt from
                // resolved Points with unresolved entries dropped.
                route = itemRoute;
            } else {

                route = new ArrayList<>(itemRoute.size());
                for (Element itemRt : itemRoute) {
                    if (itemRt == null) {
                        continue;
                    }

                    Point itemPoint = maps.get(itemRt.getExternalId());

                    if (itemPoint == null) {
                        continue;
                    }
                    route.add(itemPoint);
                }
            }
            item.setPointList(route);
        }

        return zones;
    }

    /**
     * 获取指定类型的道路网数据
     *
     * @param type
     * @return
     */
    public static List<Line> getLinesByType(String type, List<Line> paths, Map<String, Point> pointMap) {

        if (TextUtils.isEmpty(type)) {
            return null;
        }

        if (paths == null || paths.isEmpty()) {
            return null;
        }

        // All three inputs must be present; a null or empty pointMap gives null.
        if (pointMap == null || pointMap.isEmpty()) {
            return null;
        }

        List<Line> newLines = new ArrayList<>();
        for (Line item : paths) {
            if (item == null) {
                continue;
            }
            List<ElementContent> contentList = item.getContentList();

            if (contentList == null || contentList.isEmpty()) {
                continue;
            }

            for (ElementContent itemContent : contentList) {
                if (itemContent == null) {
                    continue;
                }

                if (type.equals(itemContent.getCode())) {
                    // A line is added once per matching content, in input order.
                    newLines.add(item);
                }

            }
        }
        return newLines;
    }


    /**
     * 获取道路网络的线条和点数据
     *
     * @param paths
     * @param pointMap
     * @return
     */
    public static RoadNetowrk getRoadNetworks(List<Line> paths, Map<String, Point> pointMap) {

        if (paths == null || paths.isEmpty()) {
            return null;
        }

        if (pointMap == null || pointMap.isEmpty()) {
            return null;
        }

        RoadNetowrk roadNetowrk = new RoadNetowrk();
        List<Line> newLines = new ArrayList<>();
        List<Point> points = new ArrayList<>();
        for (Line item : paths) {
            if (item == null) {
                continue;
            }
            List<ElementContent> contentList = item.getContentList();

            if (contentList == null || contentList.isEmpty()) {
                continue;
            }

            for (ElementContent itemContent : contentList) {
                if (itemContent == null) {
                    continue;
                }

                // Only contents coded road_network_line count, and only when both endpoint ids are
                // set and both are found in pointMap; otherwise that content is skipped.
                if ("road_network_line".equals(itemContent.getCode())) {

                    String pointStartId = item.getExternalStartPointId();
                    String pointEndId = item.getExternalEndPointId();
                    if (TextUtils.isEmpty(pointStartId) || TextUtils.isEmpty(pointEndId)) {
                        continue;
                    }
                    Point pointStart = pointMap.get(pointStartId);
                    Point pointEnd = pointMap.get(pointEndId);
                    if (pointStart == null || pointEnd == null) {
                        continue;
                    }

                    // Endpoints are appended per accepted line with no deduplication, so lines A-B
                    // and B-C give points [A, B, B, C], and a line carrying the code twice is
                    // added twice together with its endpoints.
                    points.add(pointStart);
                    points.add(pointEnd);
                    newLines.add(item);
                }

            }
        }
        // Non-empty inputs always yield a network object, whose lists are empty when no line
        // qualifies.
        roadNetowrk.setLines(newLines);
        roadNetowrk.setPoints(points);
        return roadNetowrk;
    }


    /**
     * 获取指定类型的道路网数据
     *
     * @param type
     * @return
     */
    public static List<Line> buildFullRoadNetworks(String type, List<Line> paths, Map<String, Point> pointMap) {

        // Same checks and code filter as getLinesByType, returning the matching lines in input
        // order.
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        if (paths == null || paths.isEmpty()) {
            return null;
        }

        if (pointMap == null || pointMap.isEmpty()) {
            return null;
        }

        List<Line> newLines = new ArrayList<>();
        for (Line item : paths) {
            if (item == null) {
                continue;
            }
            List<ElementContent> contentList = item.getContentList();

            if (contentList == null || contentList.isEmpty()) {
                continue;
            }

            for (ElementContent itemContent : contentList) {
                if (itemContent == null) {
                    continue;
                }

                if (type.equals(itemContent.getCode())) {

                    newLines.add(item);
                }

            }
        }
        return newLines;
    }


    /**
     * 获取点位的原始坐标
     *
     * @param point
     * @param code
     * @param gson
     * @return
     */
    public static PointContentItem.OriginCoordinate getPointOriginCoordinate(Point point, String code, Gson gson) {


        if (point == null) {
            return null;
        }

        // A null Gson is replaced by a new instance, so callers may pass null.
        if (gson == null) {
            gson = new Gson();
        }

        List<ElementContent> elementContents = point.getContentList();
        if (elementContents != null) {
            for (ElementContent item : elementContents) {
                if (item == null) {
                    continue;
                }

                String content = item.getContent();
                String itemCode = item.getCode();
                // With a blank code every content is a candidate; otherwise only contents whose
                // code equals it are parsed.
                if (!TextUtils.isEmpty(code)) {

                    if (!TextUtils.equals(code, itemCode)) {
                        continue;
                    }
                }

                if (TextUtils.isEmpty(content)) {
                    continue;
                }

                try {

                    // The first content that parses decides the result: its origin coordinate is
                    // returned even if null, and later contents are not tried. A parse error, or a
                    // null parse result that makes the getter throw, is printed and the loop moves
                    // on to the next content.
                    PointContentItem pointContentItem = gson.fromJson(content, PointContentItem.class);
                    PointContentItem.OriginCoordinate originCoordinate = pointContentItem.getOriginCoordinate();
                    return originCoordinate;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        // Reached when no content qualifies or every parse failed.
        return null;
    }

    /**
     * 构建完整的分区点位数据
     */
    public static List<Group> getFullGroups(List<Group> types, Map<String, Point> maps) {

        if (types == null || types.isEmpty()) {
            return types;
        }

        if (maps == null || maps.isEmpty()) {
            return types;
        }

        List<Element> route = null;
        for (Group item : types) {
            if (item == null) {
                continue;
            }

            List<Element> itemRoute = item.getPointList();
            // Groups with a null or empty point list are left as they are; in the rebuilt list,
            // entries with a blank id or no matching point are dropped.
            if (itemRoute != null && !itemRoute.isEmpty()) {

                int size = itemRoute.size();
                route = new ArrayList<>(size);
                Element itemRt;
                String externalId;
                Point point;
                for (int index = 0; index < size; index++) {
                    itemRt = itemRoute.get(index);
                    if (itemRt == null) {
                        continue;
                    }

                    externalId = itemRt.getExternalId();
                    if (TextUtils.isEmpty(externalId)) {
                        continue;
                    }

                    point = maps.get(externalId);
                    if (point == null) {
                        continue;
                    }
                    route.add(point);
                }
                item.setPointList(route);
            }
        }

        return types;
    }

    /**
     * 将点位集合转换为ID数组
     */
    public static String[] uMapPointsToUserMakers(List<UMapData.Point> points) {

        // A null or empty list gives null rather than an empty array.
        int size = points == null ? 0 : points.size();
        if (size < 1) {
            return null;
        }

        String[] userMakers = new String[size];
        UMapData.Point item;
        for (int index = 0; index < size; index++) {
            item = points.get(index);
            // The array keeps the list's length and order, so a null point yields a null slot at
            // the same index instead of being skipped.
            userMakers[index] = item == null ? null : item.getId();
        }
        return userMakers;
    }


    /**
     * 将点位集合转换为ID数组
     */
    public static String[] pointsToUserMakers(List<Point> points) {

        int size = points == null ? 0 : points.size();
        if (size < 1) {
            return null;
        }

        String[] userMakers = new String[size];
        Point item;
        for (int index = 0; index < size; index++) {
            item = points.get(index);
            // Same as uMapPointsToUserMakers, but reads each Point's external id.
            userMakers[index] = item == null ? null : item.getExternalId();
        }
        return userMakers;
    }
}
