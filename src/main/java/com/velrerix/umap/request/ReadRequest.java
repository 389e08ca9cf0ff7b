/*
 * Adds read options to the base request: a local directory and file name, an int readType, filters
 * on one type, several types or one id, two boolean flags about umap data, and a custom map file
 * path. Every field here starts at its Java default of 0, false or null, so an unset filter reads
 * as null. The Builder fills one ReadRequest and build() returns it. The Builder offers no setter
 * for currentStep.
 */
package com.velrerix.umap.request;

public class ReadRequest extends BaseRequest {
    /**
     * Left null unless set through the Builder; ReadRequest declares no setter for it.
     */
    protected String loadFileDir;
    protected String loadFileName;

    /**
     * 读取类型
     */
    protected int readType;

    /**
     * 只关注某一类数据
     */
    protected String targetType;
    /**
     * 只读一类数据，多个不同类型的数据的情况
     */
    protected String[] targetTypes;
    /**
     * 只关注目标id
     */
    protected String targetId;


    /**
     * 更新umap数据
     */
    protected boolean updateByUMap;

    /**
     * 只更新umap数据
     */
    protected boolean readOnlyUMapData;



    /** 自定义地图文件所在路径 */
    protected String customMapFilePath;

    public String getLoadFileDir() {
        return loadFileDir;
    }

    public String getLoadFileName() {
        return loadFileName;
    }

    public int getReadType() {
        return readType;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getTargetId() {
        return targetId;
    }

    public boolean isUpdateByUMap() {
        return updateByUMap;
    }

    public boolean isReadOnlyUMapData() {
        return readOnlyUMapData;
    }

    /**
     * Returns the array given to setTargetTypes itself, not a copy, so changes made through either
     * reference show in the other.
     */
    public String[] getTargetTypes() {
        return targetTypes;
    }

    public String getCustomMapFilePath() {
        return customMapFilePath;
    }

    public void setCustomMapFilePath(String customMapFilePath) {
        this.customMapFilePath = customMapFilePath;
    }

    public static class Builder {
        ReadRequest request = new ReadRequest();

        public Builder setMapId(String mapId) {
            request.mapId = mapId;
            return this;
        }

        public Builder setLoadFileDir(String loadFileDir) {
            request.loadFileDir = loadFileDir;
            return this;
        }

        public Builder setLoadFileName(String loadFileName) {
            request.loadFileName = loadFileName;
            return this;
        }

        public Builder setReadType(int readType) {
            request.readType = readType;
            return this;
        }

        public Builder setTargetType(String targetType) {
            request.targetType = targetType;
            return this;
        }

        /**
         * Stores the caller's array reference. targetType and targetTypes are kept independently,
         * so setting one does not clear the other.
         */
        public Builder setTargetTypes(String[] targetTypes) {
            request.targetTypes = targetTypes;
            return this;
        }

        public Builder setTargetId(String targetId) {
            request.targetId = targetId;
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

        public Builder setUpdateByUMap(boolean updateByUMap) {
            request.updateByUMap = updateByUMap;
            return this;
        }

        /**
         * Independent of setUpdateByUMap: both flags can be true at once, and nothing here checks
         * the pair.
         */
        public Builder setReadOnlyUMapData(boolean readOnlyUMapData) {
            request.readOnlyUMapData = readOnlyUMapData;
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
         * Can also be set after build() through setCustomMapFilePath on the request. It is the
         * only field declared in this class with a public setter.
         */
        public Builder setCustomMapFilePath(String customMapFilePath) {
            request.customMapFilePath = customMapFilePath;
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
         * Returns the filled instance, not a copy.
         */
        public ReadRequest build() {
            return request;
        }
    }
}
