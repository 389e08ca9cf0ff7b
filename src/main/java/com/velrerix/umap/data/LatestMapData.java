/*
 * Holds one map's info, its point and QR-code lists with keyed lookups, and paths for the map
 * image and thumbnail. The two provider-path getters build their values lazily through
 * MapFileUtils from the singleton UMapManager's provider authority and context, keyed by
 * externalId, and cache the result.
 */
package com.velrerix.umap.data;

import android.content.Context;
import android.text.TextUtils;

import com.velrerix.umap.UMapManager;
import com.velrerix.umap.utils.MapFileUtils;

import java.util.List;
import java.util.Map;

public class LatestMapData {

    private String externalId;

    private MapInfo mapInfo;

    private List<MapJsonPoint> points;
    private List<MapJsonPoint> qrCodes;

    /**
     * Set separately from the point and QR-code lists; nothing in this class keeps the two in
     * step.
     */
    private Map<String, MapJsonPoint> pointMap;
    private Map<String, MapJsonPoint> qrCodeMap;

    private String mapImgPath;
    /**
     * Cached provider paths; they stay null until computed by their getters or set.
     */
    private String mapImgProviderPath;
    private String mapThumbnailPath;
    private String mapThumbnailProviderPath;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public MapInfo getMapInfo() {
        return mapInfo;
    }

    public void setMapInfo(MapInfo mapInfo) {
        this.mapInfo = mapInfo;
    }

    public List<MapJsonPoint> getPoints() {
        return points;
    }

    public void setPoints(List<MapJsonPoint> points) {
        this.points = points;
    }

    public List<MapJsonPoint> getQrCodes() {
        return qrCodes;
    }

    public void setQrCodes(List<MapJsonPoint> qrCodes) {
        this.qrCodes = qrCodes;
    }

    public Map<String, MapJsonPoint> getPointMap() {
        return pointMap;
    }

    public void setPointMap(Map<String, MapJsonPoint> pointMap) {
        this.pointMap = pointMap;
    }

    public Map<String, MapJsonPoint> getQrCodeMap() {
        return qrCodeMap;
    }

    public void setQrCodeMap(Map<String, MapJsonPoint> qrCodeMap) {
        this.qrCodeMap = qrCodeMap;
    }

    public String getMapImgPath() {
        return mapImgPath;
    }

    public void setMapImgPath(String mapImgPath) {
        this.mapImgPath = mapImgPath;
    }

    /**
     * Computes the path only while it is empty and an authority is available; with no authority it
     * returns the current empty value and tries again on the next call. Requires UMapManager.init
     * with a non-null context, because the context's package name is read.
     */
    public String getMapImgProviderPath() {
        if (TextUtils.isEmpty(mapImgProviderPath)) {
            String providerAuth = UMapManager.getInstance().getProviderAuth();
            if (!TextUtils.isEmpty(providerAuth)) {
                Context context = UMapManager.getInstance().getContext();
                mapImgProviderPath = MapFileUtils.getMapImageProviderUri(context, this.externalId, context.getPackageName(), providerAuth);
            }
        }
        return mapImgProviderPath;
    }

    public void setMapImgProviderPath(String mapImgProviderPath) {
        this.mapImgProviderPath = mapImgProviderPath;
    }

    public String getMapThumbnailPath() {
        return mapThumbnailPath;
    }

    public void setMapThumbnailPath(String mapThumbnailPath) {
        this.mapThumbnailPath = mapThumbnailPath;
    }

    /**
     * Same lazy, cached scheme as getMapImgProviderPath, applied to the thumbnail.
     */
    public String getMapThumbnailProviderPath() {
        if (TextUtils.isEmpty(mapThumbnailProviderPath)) {
            String providerAuth = UMapManager.getInstance().getProviderAuth();
            if (!TextUtils.isEmpty(providerAuth)) {
                Context context = UMapManager.getInstance().getContext();
                mapThumbnailProviderPath = MapFileUtils.getMapThumbnailProviderUri(context, this.externalId, context.getPackageName(), providerAuth);
            }
        }
        return mapThumbnailProviderPath;
    }

}
