/*
 * Holds one logic map's record on top of UMapData.MetaData. Gson reads and writes five fields
 * under the JSON keys map_name, floor, map_status, map_file and map_param. Two getters build
 * content-provider URIs for the map image and its thumbnail on first use. They take mapId, the app
 * package name and the provider authority from the UMapManager singleton, then cache the result in
 * a field. A later setMapId does not clear a URI that is already cached.
 */
package com.velrerix.umap.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.utils.MapFileUtils;

public class LogicMapDataInfo extends UMapData.MetaData {
    private int id = 0;
    /**
     * This is the value stored under map_name, and both provider URIs are built from it, so it
     * must be set before either URI getter is first called.
     */
    @SerializedName("map_name")
    private String mapId;
    String nickname;
    /**
     * Plain file path set by callers; the provider URI for the same image is cached separately in
     * mapImgProviderPath.
     */
    private String mapImgPath;
    private String mapImgProviderPath;
    private String mapThumbnailPath;
    private String mapThumbnailProviderPath;
    /**
     * Image as a 2D int grid; this class only holds it and never fills it.
     */
    private int[][] mapImgData;
    @SerializedName("floor")
    int floorNum;
    int ownerId;
    @SerializedName("map_status")
    int mapStatus;
    @SerializedName("map_file")
    String mapFile;
    @SerializedName("map_param")
    String mapParam;
    String permanent;

    /**
     * Computes the URI only while the cached value is null or empty. If UMapManager has no
     * provider authority yet, nothing is stored and the current value is returned as is, so a
     * later call retries. Once an authority exists, UMapManager's context must be non-null,
     * because its package name is read. Example: the first call with an authority stores the URI,
     * and a second call returns that same string without calling MapFileUtils.
     */
    public String getImageProviderPath() {
        if (TextUtils.isEmpty(mapImgProviderPath)) {
            String providerAuth = UMapManager.getInstance().getProviderAuth();
            if (!TextUtils.isEmpty(providerAuth)) {
                Context context = UMapManager.getInstance().getContext();
                mapImgProviderPath = MapFileUtils.getMapImageProviderUri(context, mapId, context.getPackageName(), providerAuth);
            }
        }
        return mapImgProviderPath;
    }

    /**
     * Same lazy rule as getImageProviderPath, with its own cache, so each URI is built
     * independently the first time it is asked for.
     */
    public String getThumbnailProviderPath() {
        if (TextUtils.isEmpty(mapThumbnailProviderPath)) {
            String providerAuth = UMapManager.getInstance().getProviderAuth();
            if (!TextUtils.isEmpty(providerAuth)) {
                Context context = UMapManager.getInstance().getContext();
                mapThumbnailProviderPath = MapFileUtils.getMapThumbnailProviderUri(context, mapId, context.getPackageName(), providerAuth);
            }
        }
        return mapThumbnailProviderPath;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMapImgPath() {
        return mapImgPath;
    }

    public void setMapImgPath(String mapImgPath) {
        this.mapImgPath = mapImgPath;
    }

    public String getMapThumbnailPath() {
        return mapThumbnailPath;
    }

    public void setMapThumbnailPath(String mapThumbnailPath) {
        this.mapThumbnailPath = mapThumbnailPath;
    }

    public int[][] getMapImgData() {
        return mapImgData;
    }

    public void setMapImgData(int[][] mapImgData) {
        this.mapImgData = mapImgData;
    }

    public int getFloorNum() {
        return floorNum;
    }

    public void setFloorNum(int floorNum) {
        this.floorNum = floorNum;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public int getMapStatus() {
        return mapStatus;
    }

    public void setMapStatus(int mapStatus) {
        this.mapStatus = mapStatus;
    }

    public String getMapFile() {
        return mapFile;
    }

    public void setMapFile(String mapFile) {
        this.mapFile = mapFile;
    }

    public String getMapParam() {
        return mapParam;
    }

    public void setMapParam(String mapParam) {
        this.mapParam = mapParam;
    }

    public String getPermanent() {
        return permanent;
    }

    public void setPermanent(String permanent) {
        this.permanent = permanent;
    }
}
