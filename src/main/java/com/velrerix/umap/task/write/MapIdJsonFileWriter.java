/*
 * Saves a map as JSON text in mapDir/<mapId>.json. write checks its inputs, creates the directory
 * and file if they are missing, converts the MapFileData through mapFileDataToJsonStr, and only
 * then opens and writes the file. The conversion builds a single org.json tree: top-level fields,
 * extras and mapInfo, one array per element list from per-type builders, and the legacy "map" and
 * "point" sections. The builders skip null entries and drop single items that throw, so one bad
 * element does not fail the whole map. Any other failure makes write return false and log the
 * cause.
 */
package com.velrerix.umap.task.write;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.StreamUtils;
import com.velrerix.umap.data.Element;
import com.velrerix.umap.data.ElementContent;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.Line;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.data.Zone;
import com.velrerix.umap.request.WriteRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基于地图id保存jSon格式地图文件（地图文件名：mapId.json）
 */

public class MapIdJsonFileWriter implements IMapFileWriter {

    static final String TAG = "MapIdJsonFileWriter";

    /**
     * Returns true only after the whole text has been written and flushed; every other path
     * returns false. All input checks run before any disk access, so a null directory, request or
     * map data, or an empty id, leaves the file system untouched.
     */
    @Override
    public boolean write(File mapDir, WriteRequest request) {
        if (mapDir == null || request == null) {
            LogUtils.d("UMapManager", " MapIdJsonFileWriter write: map dir is null or request is null");
            return false;
        }

        MapFileData mapData = request.getMapFileData();
        if (mapData == null) {
            LogUtils.d("UMapManager", " MapIdJsonFileWriter write: mapData is null");
            return false;
        }

        String mapId = request.getMapId();
        // TextUtils.isEmpty treats null and "" alike, so both are rejected here.
        if (TextUtils.isEmpty(mapId)) {
            LogUtils.d("UMapManager", " MapIdJsonFileWriter write: mapId is null");
            return false;
        }

        // The result of mkdirs is not checked; if the directory cannot be made, the failure shows
        // up when the file is created or opened below.
        if (!mapDir.exists()) {
            mapDir.mkdirs();
        }

        // The file name is the id plus ".json", so id "floor3" gives mapDir/floor3.json. An
        // existing file with that name is overwritten, not appended to.
        File file = new File(mapDir, mapId + ".json");
        // Creating the empty file first means an unwritable directory is reported with its own log
        // message before any conversion work is done.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                LogUtils.d("UMapManager", " MapIdJsonFileWriter write: create image file fail");
                return false;
            }
        }

        // Both writers are declared outside the try so the finally block can reach them; they are
        // still null if a failure happens before the file is opened.
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        new GsonBuilder().serializeNulls().setPrettyPrinting().create();
        try {
            // The data is converted before FileWriter opens, and so truncates, the file, so a
            // failed conversion leaves the old content in place.
            String jsonStr = mapFileDataToJsonStr(mapData);
            // The conversion returns null when an exception escapes the per-item catches, for
            // example a NaN in the origin array, which JSONArray.put(double) rejects. The empty
            // check turns this into false while the file keeps its old content.
            if (TextUtils.isEmpty(jsonStr)) {
                LogUtils.d("UMapManager", " MapIdJsonFileWriter write: mapFileDataToJsonStr fail");
                return false;
            }
            fileWriter = new FileWriter(file);
            bufferedWriter =  new BufferedWriter(fileWriter);
            // The text is flushed here, so a storage error is reported instead of being dropped
            // by the close in the finally block.
            bufferedWriter.write(jsonStr);
            bufferedWriter.flush();
            LogUtils.d("UMapManager", " MapIdJsonFileWriter write: write success");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.d("UMapManager", " MapIdJsonFileWriter write: write fail with exception: " + e.getMessage());
            return false;
        } finally {
            // Closing the BufferedWriter also closes the FileWriter it wraps, so the second call
            // acts on a writer that is already closed.
            StreamUtils.closeStream(bufferedWriter);
            StreamUtils.closeStream(fileWriter);
        }
    }

    /**
     * Builds the tree in a fixed key order and returns it as compact text from
     * JSONObject.toString. It returns null for null input or for any exception the item builders
     * do not catch. Because values go through org.json, a null value removes its key instead of
     * writing JSON null; a null getExternalId(), for instance, leaves no "externalId" key at all.
     */
    private String mapFileDataToJsonStr(MapFileData mapData) {
        if (mapData == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("robotMapId", mapData.getRobotMapId());
            jsonObject.put("externalId", mapData.getExternalId());
            jsonObject.put("version", mapData.getVersion());

            MapFileData.Extras extras = mapData.getExtras();
            JSONObject extrasObj = new JSONObject();
            // Missing extras still produce an extras object, filled with
            // UMapConst.PalletSize.DEFAULT.
            if (extras == null) {
                extrasObj.put("palletSize", UMapConst.PalletSize.DEFAULT);
            } else {
                extrasObj.put("palletSize", extras.getPalletSize());
            }
            jsonObject.put("extras", extrasObj);
            jsonObject.put("modifyTime", mapData.getModifyTime());

            // The "mapInfo" key is written even when mapInfo is null, as an empty object {},
            // because the object itself is never null.
            JSONObject mapInfoObj = new JSONObject();
            MapInfo mapInfo = mapData.getMapInfo();
            if (mapInfo != null) {
                mapInfoObj.put("width", mapInfo.getWidth());
                mapInfoObj.put("height", mapInfo.getHeight());
                mapInfoObj.put("resolution", mapInfo.getResolution());

                // A null origin gives an empty array [] rather than a missing key. Each value goes
                // through JSONArray.put(double), which throws for NaN or infinity and so fails the
                // whole conversion.
                JSONArray originObj = new JSONArray();
                double[] origin = mapInfo.getOrigin();
                if (origin != null) {
                    for (int i = 0; i < origin.length; i++) {
                        originObj.put(origin[i]);
                    }
                }
                mapInfoObj.put("origin", originObj);
                mapInfoObj.put("mapName", mapInfo.getMapName());
                mapInfoObj.put("ownerId", mapInfo.getOwnerId());
                mapInfoObj.put("floorNum", mapInfo.getFloorNum());
                mapInfoObj.put("floorName", mapInfo.getFloorName());
            }
            jsonObject.put("mapInfo", mapInfoObj);
            // Each list builder returns null for a null or empty list, which removes the key. An
            // empty point list therefore leaves no "pointList" key rather than writing [].
            jsonObject.put("groupList", buildGroupJsonArray(mapData.getGroupList()));
            jsonObject.put("pointList", buildPointJsonArray(mapData.getPointList()));
            jsonObject.put("pathList", buildPathJsonArray(mapData.getPathList()));
            jsonObject.put("lineList", buildLineJsonArray(mapData.getLineList()));
            jsonObject.put("zoneList", buildZoneJsonArray(mapData.getZoneList()));

            //兼容旧版本格式
            jsonObject.put("map", buildOldVersionMapInfo(mapData.getExternalId(), mapInfo));
            jsonObject.put("point", buildOldPointsJson(mapData.getExternalId(),
                    mapData.getPointList(), mapData.getGroupMap()));
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    /**
     * Writes the groups in list order, each with its member point references from
     * buildPointListJsonArray. A group whose fields throw is left out and the loop continues.
     * Input [g1, null, g2] gives two objects; a list holding only nulls gives an empty array, not
     * null.
     */
    private JSONArray buildGroupJsonArray(List<Group> groups) {
        if (groups == null || groups.isEmpty()) {
            return null;
        }

        JSONArray groupArray = new JSONArray();
        Group group;
        for (int i = 0, l = groups.size(); i < l; i++) {
            group = groups.get(i);
            if (group == null) {
                continue;
            }
            JSONObject groupObj = new JSONObject();
            try {
                groupObj.put("id", group.getId());
                groupObj.put("externalId", group.getExternalId());
                groupObj.put("tempId", group.getTempId());
                groupObj.put("name", group.getName());

                groupObj.put("pointList", buildPointListJsonArray(group.getPointList()));
                groupArray.put(groupObj);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return groupArray;
    }

    /**
     * Writes each point's ids, group ids in three forms, attitude, position and contents. An
     * exception from one point, such as a JSONException for an infinite coordinate from
     * put(String, double), drops only that point.
     */
    private JSONArray buildPointJsonArray(List<Point> datas) {
        if (datas == null || datas.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        Point data;
        for (int i = 0, l = datas.size(); i < l; i++) {
            data = datas.get(i);
            if (data == null) {
                continue;
            }
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("id", data.getId());
                dataObj.put("externalId", data.getExternalId());
                dataObj.put("tempId", data.getTempId());
                dataObj.put("name", data.getName());
                dataObj.put("groupId", data.getGroupId());
                dataObj.put("externalGroupId", data.getExternalGroupId());
                dataObj.put("tempGroupId", data.getTempGroupId());

                // A missing attitude is written as pitch, roll and yaw all 0.0, so on reading it
                // cannot be told apart from a real zero attitude.
                Point.Attitude attitude = data.getAttitude();
                JSONObject attitudeObj = new JSONObject();
                double pitch = 0d;
                double roll = 0d;
                double yaw = 0d;
                if (attitude != null) {
                    pitch = attitude.getPitch();
                    roll = attitude.getRoll();
                    yaw = attitude.getYaw();
                }
                attitudeObj.put("pitch", pitch);
                attitudeObj.put("roll", roll);
                attitudeObj.put("yaw", yaw);
                dataObj.put("attitude", attitudeObj);

                // A missing position is likewise written as x, y and z all 0.0, placing the point
                // at the map origin.
                Point.Position position = data.getPosition();
                JSONObject positionObj = new JSONObject();
                double x = 0d;
                double y = 0d;
                double z = 0d;
                if (position != null) {
                    x = position.getX();
                    y = position.getY();
                    z = position.getZ();
                }
                positionObj.put("x", x);
                positionObj.put("y", y);
                positionObj.put("z", z);
                dataObj.put("position", positionObj);
                dataObj.put("contentList", buildContentListJsonArray(data.getContentList()));
                jsonArray.put(dataObj);
            }  catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * A path is written as its ordered list of point references plus its contents; the list order
     * is kept as given.
     */
    private JSONArray buildPathJsonArray(List<Path> datas) {
        if (datas == null || datas.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        Path data;
        for (int i = 0, l = datas.size(); i < l; i++) {
            data = datas.get(i);
            if (data == null) {
                continue;
            }
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("id", data.getId());
                dataObj.put("externalId", data.getExternalId());
                dataObj.put("tempId", data.getTempId());
                dataObj.put("name", data.getName());
                dataObj.put("pointList", buildPointListJsonArray(data.getPointList()));
                dataObj.put("contentList", buildContentListJsonArray(data.getContentList()));
                jsonArray.put(dataObj);
            }  catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * Writes each line's endpoint ids in plain, external and temp form, together with the
     * bidirectional flag and the orientation, passed through unchanged.
     */
    private JSONArray buildLineJsonArray(List<Line> datas) {
        if (datas == null || datas.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        Line data;
        for (int i = 0, l = datas.size(); i < l; i++) {
            data = datas.get(i);
            if (data == null) {
                continue;
            }
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("id", data.getId());
                dataObj.put("externalId", data.getExternalId());
                dataObj.put("tempId", data.getTempId());
                dataObj.put("name", data.getName());
                dataObj.put("externalStartPointId", data.getExternalStartPointId());
                dataObj.put("externalEndPointId", data.getExternalEndPointId());
                dataObj.put("tempStartPointId", data.getTempStartPointId());
                dataObj.put("tempEndPointId", data.getTempEndPointId());
                dataObj.put("startPointId", data.getStartPointId());
                dataObj.put("endPointId", data.getEndPointId());
                dataObj.put("bidirectional", data.getBidirectional());
                dataObj.put("orientation", data.getOrientation());
                dataObj.put("contentList", buildContentListJsonArray(data.getContentList()));
                jsonArray.put(dataObj);
            }  catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * A zone carries two reference arrays, pointList and edgeList, built by methods that give the
     * same output shape, plus its contents.
     */
    private JSONArray buildZoneJsonArray(List<Zone> datas) {
        if (datas == null || datas.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        Zone data;
        for (int i = 0, l = datas.size(); i < l; i++) {
            data = datas.get(i);
            if (data == null) {
                continue;
            }
            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("id", data.getId());
                dataObj.put("externalId", data.getExternalId());
                dataObj.put("tempId", data.getTempId());
                dataObj.put("name", data.getName());
                dataObj.put("pointList", buildPointListJsonArray(data.getPointList()));
                dataObj.put("edgeList", buildEdgeListJsonArray(data.getEdgeList()));
                dataObj.put("contentList", buildContentListJsonArray(data.getContentList()));
                jsonArray.put(dataObj);
            }  catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * Writes only the id, externalId and tempId of each referenced element, not its coordinates,
     * so the full record has to be looked up in the top-level pointList.
     */
    private JSONArray buildPointListJsonArray(List<Element> pointList) {
        if (pointList == null || pointList.isEmpty()) {
            return null;
        }

        JSONArray pointArray = new JSONArray();
        Element element;
        for (int i = 0, len = pointList.size(); i < len; i++) {
            element = pointList.get(i);
            if (element == null) {
                continue;
            }
            JSONObject elementObj = new JSONObject();
            try {
                elementObj.put("id", element.getId());
                elementObj.put("externalId", element.getExternalId());
                elementObj.put("tempId", element.getTempId());
                pointArray.put(elementObj);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return pointArray;
    }

    /**
     * Produces the same {id, externalId, tempId} shape as buildPointListJsonArray and is used for
     * zone edges.
     */
    private JSONArray buildEdgeListJsonArray(List<Element> pointList) {
        if (pointList == null || pointList.isEmpty()) {
            return null;
        }

        JSONArray pointArray = new JSONArray();
        Element element;
        for (int i = 0, len = pointList.size(); i < len; i++) {
            element = pointList.get(i);
            if (element == null) {
                continue;
            }
            JSONObject elementObj = new JSONObject();
            try {
                elementObj.put("id", element.getId());
                elementObj.put("externalId", element.getExternalId());
                elementObj.put("tempId", element.getTempId());
                pointArray.put(elementObj);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return pointArray;
    }

    /**
     * Writes code, content and robotModelType for each entry. The code values are what
     * buildOldPointsJson later scans to pick a legacy point type.
     */
    private JSONArray buildContentListJsonArray(List<ElementContent> datas) {
        if (datas == null || datas.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        ElementContent item;
        for (int i = 0, len = datas.size(); i < len; i++) {
            item = datas.get(i);
            if (item == null) {
                continue;
            }
            JSONObject itemObj = new JSONObject();
            try {
                itemObj.put("code", item.getCode());
                itemObj.put("content", item.getContent());
                itemObj.put("robotModelType", item.getRobotModelType());
                jsonArray.put(itemObj);
            }  catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return jsonArray;
    }

    /**
     * Returns null for a null mapInfo, which drops the "map" key. With mapId "A1" and map name
     * "Lobby", both map_file and map_name become "A1" and nickname becomes "Lobby". The "floor"
     * key gets the owner id, the same value as "ownerId". id and map_status are fixed at 0.
     */
    private JSONObject buildOldVersionMapInfo(String mapId, MapInfo mapInfo) {
        if (mapInfo == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("floor", mapInfo.getOwnerId());
            jsonObject.put("id", 0);
            jsonObject.put("map_file", mapId);
            jsonObject.put("map_name", mapId);
            // Putting null removes the key, so "map_param" and "permanent" never appear in the
            // output.
            jsonObject.put("map_param", null);
            jsonObject.put("map_status", 0);
            jsonObject.put("nickname", mapInfo.getMapName());
            jsonObject.put("ownerId", mapInfo.getOwnerId());
            jsonObject.put("permanent", null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * A null point list returns null and removes the "point" key, while an empty list yields
     * {"list":[]}. Only points that carry one of the six recognised content codes are written; all
     * other points are left out.
     */
    private JSONObject buildOldPointsJson(String mapId, List<Point> points, Map<String, Group> groupMap) {
        if (points == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        Point data;
        String type;
        double x, y;
        String groupName;
        int l = points.size();
        // Computed once, so that for a null or empty map the per-point lookup is skipped and
        // group_name stays null.
        boolean groupMapEnable = groupMap != null && !groupMap.isEmpty();
        for (int i = 0; i < l; i++) {
            data = points.get(i);
            if (data == null) {
                continue;
            }
            type = null;
            List<ElementContent> contentList = data.getContentList();
            if (contentList == null || contentList.isEmpty()) {
                // Points without any content can never match a recognised code, so they are
                // skipped before the scan.
                continue;
            }
            // the last matching content code decides the point type
            for (ElementContent elementContent : contentList) {
                if (elementContent == null) {
                    continue;
                }
                String code = elementContent.getCode();
                if (TextUtils.isEmpty(code)) {
                    continue;
                }
                // With codes ["charge", "audio", "dining"], "audio" is ignored and the type ends
                // up as "dining".
                switch (code) {
                    case "destination":
                    case "charge":
                    case "dining":
                    case "recycle":
                    case "welcome":
                    case "anchor_point":
                        type = elementContent.getCode();
                        break;
                }
            }
            // Points that have content but no recognised code are left out of the legacy list.
            if (TextUtils.isEmpty(type)) {
                continue;
            }

            Group group = null;
            groupName = null;
            if (groupMapEnable) {
                // The lookup uses the point's external group id, not getGroupId(). If nothing
                // matches, groupName stays null, and its put below removes the "group_name" key.
                group = groupMap.get(data.getExternalGroupId());
                if (group != null) {
                    groupName = group.getName();
                }
            }

            JSONObject dataObj = new JSONObject();
            try {
                // flags and idx are fixed at 0 and mark is "". The legacy name is the external id
                // and the nickname is the display name; "param" and "permanent" are put as null
                // and so are absent.
                dataObj.put("action", type);
                dataObj.put("flags", 0);
                dataObj.put("group_name", groupName);
                dataObj.put("idx", 0);
                dataObj.put("map_name", mapId);
                dataObj.put("mark", "");
                dataObj.put("name", data.getExternalId());
                dataObj.put("nickname", data.getName());
                dataObj.put("param", null);
                dataObj.put("permanent", null);

                // Legacy points are planar. theta is the attitude yaw, and the position's z is not
                // written.
                Point.Position position = data.getPosition();
                x = 0d;
                y = 0d;
                double theta = 0d;
                if (position != null) {
                    x = position.getX();
                    y = position.getY();
                }
                Point.Attitude attitude = data.getAttitude();
                if (attitude != null) {
                    theta = attitude.getYaw();
                }
                // A non-finite coordinate or yaw makes put throw, and the catch below drops only
                // this point.
                dataObj.put("x", x);
                dataObj.put("y", y);
                dataObj.put("theta", theta);
                jsonArray.put(dataObj);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        try {
            // The array is wrapped in an object under "list" to match the old layout.
            jsonObject.put("list", jsonArray);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
