/*
 * Describes one map write: an operation type plus any of a UMapData, a LogicMapData holding
 * points, codes, routes, tracks, walls and zones, a MapFileData, and raw image rows. The nested
 * Builder fills one request instance and creates the LogicMapData and its MetaData lazily when
 * individual parts are set. Several setters also take the map id from the data they receive. build
 * then stamps the map file as version 2, optionally expands it through MapDataUtils, and
 * reconciles the request's map id with the file's external id so that each takes the other's value
 * when its own is missing.
 */
package com.velrerix.umap.request;

import android.text.TextUtils;

import com.velrerix.coreservice.robotcontrol.message.map.LogicMapPoint;
import com.velrerix.coreservice.robotcontrol.message.map.MapRoute;
import com.velrerix.coreservice.robotcontrol.message.map.QrcodePoint;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.coreservice.robotcontrol.message.map.Zone;
import com.velrerix.umap.data.LogicMapData;
import com.velrerix.umap.data.LogicMapDataInfo;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MetaData;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.utils.MapDataUtils;

import java.util.List;

public class WriteRequest extends BaseRequest {
    protected int operateType;
    protected UMapData uMapData;
    protected boolean recoverMapImage;
    protected MapFileData mapFileData;
    //原始的用作保存图片的二值化图片数据
    protected int[][] mapImageData;
    protected LogicMapData mapData;
    /**
     * Free-form value attached to the write, still replaceable after building.
     */
    protected Object extraValue;


    public int getOperateType() {
        return operateType;
    }

    public UMapData getUMapData() {
        return uMapData;
    }

    public LogicMapData getMapData() {
        return mapData;
    }

    public void setUMapData(UMapData uMapData){
        this.uMapData = uMapData;
    }

    public boolean isRecoverMapImage() {
        return recoverMapImage;
    }

    public MapFileData getMapFileData() {
        return mapFileData;
    }

    public int[][] getMapImageData() {
        return mapImageData;
    }

    public Object getExtraValue() {
        return extraValue;
    }

    public void setExtraValue(Object extraValue) {
        this.extraValue = extraValue;
    }

    public static class Builder {
        WriteRequest request = new WriteRequest();

        public Builder setMapId(String mapId) {
            request.mapId = mapId;
            return this;
        }

        public Builder setOperateType(int operateType) {
            request.operateType = operateType;
            return this;
        }

        public Builder setUMapData(UMapData uMapData) {
            request.uMapData = uMapData;
            return this;
        }

        /**
         * Replaces the whole LogicMapData, so parts set earlier through setPoints, setZones and
         * similar are dropped. A non-empty map id in its map info also overwrites any id from an
         * earlier setMapId, while a later setMapId wins again.
         */
        public Builder setMapData(LogicMapData mapData) {
            request.mapData = mapData;

            if(mapData != null){
                LogicMapDataInfo mapInfo = mapData.getMapInfo();

                if(mapInfo != null){
                    if(!TextUtils.isEmpty(mapInfo.getMapId())){
                        request.mapId = mapInfo.getMapId();
                    }
                }
            }

            return this;
        }

        private void initUMapData() {
            if (request.uMapData == null) {
                request.uMapData = new UMapData();
            }
        }

        /**
         * Creates an empty LogicMapData only when none is set yet, so the part setters below add
         * to one object whether or not setMapData was called first.
         */
        private void initLogicMapData() {
            if (request.mapData == null) {
                request.mapData = new LogicMapData();
            }
        }


        public Builder setPoints(List<LogicMapPoint> points) {
            initLogicMapData();
            request.mapData.setPoints(points);
            return this;
        }

        public Builder setQrcodes(List<QrcodePoint> points) {
            initLogicMapData();
            request.mapData.setQrCodes(points);
            return this;
        }

        public Builder setRoutes(List<MapRoute> datas) {
            initLogicMapData();
            request.mapData.setRoutes(datas);
            return this;
        }

        public Builder setTracks(List<VirtualPathLine> datas) {
            initLogicMapData();
            request.mapData.setTracks(datas);
            return this;
        }

        public Builder setVirtualWalls(List<VirtualWallLine> datas) {
            initLogicMapData();
            request.mapData.setVirtualWalls(datas);
            return this;
        }

        public Builder setZones(List<Zone> datas) {
            initLogicMapData();
            request.mapData.setZones(datas);
            return this;
        }

        public Builder setRecoverMapImage(boolean recoverMapImage) {
            request.recoverMapImage = recoverMapImage;
            return this;
        }

        public Builder setRetryTimes(int retryTimes) {
            request.retryTimes = retryTimes;
            return this;
        }

        public Builder setTimeout(long timeout) {
            request.timeout = timeout;
            return this;
        }

        /**
         * A new MetaData is seeded with V_1 in the same way setPalletSize does it, then the given
         * version overwrites that at once; an existing MetaData keeps its pallet size and only has
         * its version changed.
         */
        public Builder setVersion(int version){
            initLogicMapData();

            MetaData metaData = request.mapData.getMetaData();

            if(metaData == null){
                metaData = new MetaData();
                metaData.setVersion(UMapConst.Version.V_1);
                request.mapData.setMetaData(metaData);
            }
            metaData.setVersion(version);

            return this;
        }

        /**
         * Shares the MetaData with setVersion, so the two can be called in either order; when this
         * call creates the MetaData, its version stays V_1 unless setVersion follows.
         */
        public Builder setPalletSize(int palletSize){
            initLogicMapData();

            MetaData metaData = request.mapData.getMetaData();

            if(metaData == null){
                metaData = new MetaData();
                metaData.setVersion(UMapConst.Version.V_1);
                request.mapData.setMetaData(metaData);
            }
            metaData.setPalletSize(palletSize);

            return this;
        }

        public Builder setResponseOnUiThread(boolean responseOnUiThread) {
            request.responseOnUiThread = responseOnUiThread;
            return this;
        }

        public Builder setToPackage(String toPackage) {
            request.toPackage = toPackage;
            return this;
        }

        /**
         * A non-empty external id on the file overrides the current map id; a null or empty one
         * leaves mapId untouched, so build can later copy mapId into the file.
         */
        public Builder setMapFileData(MapFileData mapFileData) {
            request.mapFileData = mapFileData;

            if(mapFileData != null){
                if(!TextUtils.isEmpty(mapFileData.getExternalId())){
                    request.mapId = mapFileData.getExternalId();
                }
            }

            return this;
        }

        public Builder setMapImageData(int[][] mapImageData) {
            request.mapImageData = mapImageData;
            return this;
        }

        public Builder setExtraValue(Object extraValue) {
            request.extraValue = extraValue;
            return this;
        }

        public Builder setReadMd5(boolean readMd5) {
            request.readMd5 = readMd5;
            return this;
        }

        public Builder setByRemoteClient(boolean byRemoteClient) {
            request.byRemoteClient = byRemoteClient;
            return this;
        }

        /**
         * Same as build(true), so a non-null map file data is also expanded through MapDataUtils.
         */
        public WriteRequest build() {
            return build(true);
        }

        public WriteRequest build(boolean buildFullMapFileData) {
            // The version is forced to V_2 whenever a map file is present, whatever the caller set
            // on it, and this happens before the optional expansion runs.
            if(request.mapFileData != null){
                request.mapFileData.setVersion(UMapConst.Version.V_2);
            }

            if(buildFullMapFileData && request.mapFileData != null){
                MapDataUtils.buildMapDataMap(request.mapFileData);
            }

            String externalId = null;
            if(request.mapFileData != null){
                externalId = request.mapFileData.getExternalId();
            }

            // TextUtils.isEmpty treats null and empty alike. With mapId empty, mapId takes the
            // external id, which may itself be null; with mapId "m1" and an empty external id, the
            // file gets "m1"; when both are non-empty and differ, each keeps its own value.
            if(TextUtils.isEmpty(request.mapId)){
                request.mapId = externalId;
            }else{
                if(TextUtils.isEmpty(externalId)){
                    externalId = request.mapId;

                    if(request.mapFileData != null){
                        request.mapFileData.setExternalId(externalId);
                    }
                }
            }

            // Returns the builder's own instance, so calling build again reapplies these steps to
            // the same request.
            return request;
        }
    }
}
