/*
 * Holds one map as read from its id-named JSON: map-level id, version, extras and info, five
 * element lists, transient lookup maps, and image paths whose provider URIs are built lazily from
 * the manager singleton. fixIds and externalIdNullExists walk the five lists through elementLists,
 * skip null lists and null entries, and hand each element to its own Element method, so deeper
 * nesting such as a group's own points is reached only through that element's override. fixIds
 * never fills the map's own externalId, so an empty one still makes externalIdNullExists return
 * true afterwards.
 */
package com.velrerix.umap.data;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.velrerix.umap.UMapManager;
import com.velrerix.umap.utils.MapFileUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Gson model of "<mapId>.json". The field names are the keys MapIdJsonFileWriter writes; the
 * lookup maps are keyed by external id, built after reading and never written.
 */
public class MapFileData implements Cloneable {

    private String robotMapId;
    private String externalId;
    private int version;
    private Extras extras;
    private long modifyTime;
    private MapInfo mapInfo;
    private List<Group> groupList;
    private List<Point> pointList;
    private List<Path> pathList;
    private List<Line> lineList;
    private List<Zone> zoneList;

    /**
     * Gson skips transient fields, so these maps are null right after fromJson until something
     * sets them, and they never appear in the written JSON.
     */
    private transient Map<String, Point> pointMap;
    private transient Map<String, Group> groupMap;
    private transient Map<String, Line> lineMap;

    /**
     * Unlike the lookup maps, these path fields are not transient, so Gson reads and writes them
     * together with the map content.
     */
    private String mapImgPath;
    private String mapImgProviderPath;
    private String mapThumbnailPath;
    private String mapThumbnailProviderPath;
    private String mapMd5;

    public String getRobotMapId() {
        return robotMapId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public MapInfo getMapInfo() {
        return mapInfo;
    }

    public void setMapInfo(MapInfo mapInfo) {
        this.mapInfo = mapInfo;
    }

    public List<Group> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<Group> groupList) {
        this.groupList = groupList;
    }

    public List<Point> getPointList() {
        return pointList;
    }

    public void setPointList(List<Point> pointList) {
        this.pointList = pointList;
    }

    public List<Path> getPathList() {
        return pathList;
    }

    public void setPathList(List<Path> pathList) {
        this.pathList = pathList;
    }

    public List<Line> getLineList() {
        return lineList;
    }

    public List<Zone> getZoneList() {
        return zoneList;
    }

    public void setZoneList(List<Zone> zoneList) {
        this.zoneList = zoneList;
    }

    public Map<String, Point> getPointMap() {
        return pointMap;
    }

    public void setPointMap(Map<String, Point> pointMap) {
        this.pointMap = pointMap;
    }

    public Map<String, Group> getGroupMap() {
        return groupMap;
    }

    public void setGroupMap(Map<String, Group> groupMap) {
        this.groupMap = groupMap;
    }

    public Map<String, Line> getLineMap() {
        return lineMap;
    }

    public void setLineMap(Map<String, Line> lineMap) {
        this.lineMap = lineMap;
    }

    public String getMapImgPath() {
        return mapImgPath;
    }

    public void setMapImgPath(String mapImgPath) {
        this.mapImgPath = mapImgPath;
    }

    public void setMapThumbnailPath(String mapThumbnailPath) {
        this.mapThumbnailPath = mapThumbnailPath;
    }

    public void setMapMd5(String mapMd5) {
        this.mapMd5 = mapMd5;
    }

    /**
     * Built from externalId and the provider auth on first use and cached, as LatestMapData does.
     */
    public String getMapImgProviderPath() {
        // The cache test is on emptiness, so an empty string counts as not yet built, just like
        // null.
        if (TextUtils.isEmpty(mapImgProviderPath)) {
            String providerAuth = UMapManager.getInstance().getProviderAuth();
            // With no provider authority set, nothing is cached and null comes back; the next call
            // tries again.
            if (!TextUtils.isEmpty(providerAuth)) {
                Context context = UMapManager.getInstance().getContext();
                // Built from externalId rather than robotMapId, and never rebuilt once set, so
                // calling setExternalId later leaves the old URI in place.
                mapImgProviderPath = MapFileUtils.getMapImageProviderUri(context, this.externalId, context.getPackageName(), providerAuth);
            }
        }
        return mapImgProviderPath;
    }

    public String getMapThumbnailProviderPath() {
        // Same lazy rule as the image URI: built once from externalId when the authority is set,
        // null and retried when it is not.
        if (TextUtils.isEmpty(mapThumbnailProviderPath)) {
            String providerAuth = UMapManager.getInstance().getProviderAuth();
            if (!TextUtils.isEmpty(providerAuth)) {
                Context context = UMapManager.getInstance().getContext();
                mapThumbnailProviderPath = MapFileUtils.getMapThumbnailProviderUri(context, this.externalId, context.getPackageName(), providerAuth);
            }
        }
        return mapThumbnailProviderPath;
    }

    /**
     * Fixes the ids of every non-null element of every list.
     */
    public void fixIds() {
        // The lists come from elementLists, so a list that is null, for example because its key
        // was absent from the JSON, is simply skipped.
        for (List<? extends Element> list : elementLists()) {
            if (list == null) {
                continue;
            }
            for (Element item : list) {
                if (item != null) {
                    item.fixIds();
                }
            }
        }
    }

    /**
     * True if the map itself or any non-null element lacks an external id.
     */
    public boolean externalIdNullExists() {
        // The map-level id is checked first. An empty one answers true before any element is
        // looked at.
        if (TextUtils.isEmpty(externalId)) {
            return true;
        }
        for (List<? extends Element> list : elementLists()) {
            if (list == null) {
                continue;
            }
            for (Element item : list) {
                // Stops at the first element that lacks an external id, in the order groups,
                // points, paths, lines, zones.
                if (item != null && item.externalIdNullExists()) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<List<? extends Element>> elementLists() {
        // The lists are read at call time. A list assigned afterwards is not seen by a walk that
        // is already running.
        return Arrays.asList(groupList, pointList, pathList, lineList, zoneList);
    }

    /**
     * Object.clone is shallow: the copy shares mapInfo, extras and every list with the original.
     */
    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The transient maps and the cached provider paths are copied as references too, so
        // changing an element through the clone changes the original.
        return super.clone();
    }

    public static class Extras {
        /**
         * Gson builds Extras with its no-argument constructor, so this initializer runs and "{}"
         * leaves the default in place. The tests expect that default to be 32.
         */
        private int palletSize = UMapConst.PalletSize.DEFAULT;

        public int getPalletSize() {
            return palletSize;
        }

        public void setPalletSize(int palletSize) {
            this.palletSize = palletSize;
        }
    }
}
