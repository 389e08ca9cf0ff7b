/*
 * Describes an upload to the robot on top of the base request settings: a local directory and file
 * name, a remote directory and file name, a zip flag that starts true, an ownerId and a usingMap
 * flag. The class exposes getters only, so outside this package these values can be set only
 * through its Builder. That Builder writes into a single instance and returns it from build().
 */
package com.velrerix.umap.request;

public class FullUploadToRobotRequest extends BaseRequest {

    /**
     * 上传文件目录
     */
    protected String loadFileDir;

    /**
     * 上传文件名字
     */
    protected String loadFileName;
    /**
     * 远程文件目录
     */
    protected String remoteFileDir;
    /**
     * 远程文件名字
     */
    protected String remoteFileName;
    /**
     * 默认会压缩目录
     */
    protected boolean zipDirAndUpload = true;
    /**
     * Left at 0 when the Builder's setOwnerId is not called; no other value is substituted.
     */
    protected int ownerId;

    /**
     * 是否在使用地图
     */
    protected boolean usingMap;

    public String getLoadFileDir() {
        return loadFileDir;
    }

    public String getLoadFileName() {
        return loadFileName;
    }

    public String getRemoteFileDir() {
        return remoteFileDir;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public boolean isZipDirAndUpload() {
        return zipDirAndUpload;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public boolean isUsingMap() {
        return usingMap;
    }

    public static class Builder {
        /**
         * Created along with the Builder. The Builder has no setter for currentStep, so that base
         * field stays 0 unless it is set on the built object.
         */
        FullUploadToRobotRequest request = new FullUploadToRobotRequest();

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

        public Builder setRemoteFileDir(String remoteFileDir) {
            request.remoteFileDir = remoteFileDir;
            return this;
        }

        public Builder setRemoteFileName(String remoteFileName) {
            request.remoteFileName = remoteFileName;
            return this;
        }

        /**
         * Overrides the default of true. Any value set here is kept as is, with no check against
         * the directory or file name fields.
         */
        public Builder setZipDirAndUpload(boolean zipDirAndUpload) {
            request.zipDirAndUpload = zipDirAndUpload;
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

        public Builder setOwnerId(int ownerId) {
            request.ownerId = ownerId;
            return this;
        }

        public Builder setUsingMap(boolean usingMap) {
            request.usingMap = usingMap;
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

        public Builder setReadMd5(boolean readMd5) {
            request.readMd5 = readMd5;
            return this;
        }

        public Builder setByRemoteClient(boolean byRemoteClient) {
            request.byRemoteClient = byRemoteClient;
            return this;
        }

        /**
         * Returns the same object the setters filled, not a copy, so later Builder calls still
         * change it.
         */
        public FullUploadToRobotRequest build() {
            return request;
        }
    }
}
