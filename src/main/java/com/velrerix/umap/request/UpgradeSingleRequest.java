/*
 * Holds the same two flags as UpgradeRequest, with autoUploadToRobot starting true and autoFixIds
 * false, but only the inherited single mapId and no id list. Its Builder also lacks setters for
 * responseOnUiThread, toPackage and currentStep, leaving them at true, null and 0 unless set on
 * the built object.
 */
package com.velrerix.umap.request;

public class UpgradeSingleRequest extends BaseRequest {
    /** 自动上传到机器人 */
    private boolean autoUploadToRobot = true;

    /** 自动修复地图id*/
    private boolean autoFixIds;

    public boolean isAutoUploadToRobot() {
        return autoUploadToRobot;
    }

    public void setAutoUploadToRobot(boolean autoUploadToRobot) {
        this.autoUploadToRobot = autoUploadToRobot;
    }

    public boolean isAutoFixIds() {
        return autoFixIds;
    }

    public void setAutoFixIds(boolean autoFixIds) {
        this.autoFixIds = autoFixIds;
    }

    public static class Builder{

        /**
         * Each setter writes into this instance and returns the Builder, so settings can be
         * chained in any order, with later calls winning.
         */
        UpgradeSingleRequest request = new UpgradeSingleRequest();

        public Builder setMapId(String mapId) {
            request.mapId = mapId;
            return this;
        }

        public Builder setAutoUploadToRobot(boolean autoUploadToRobot) {
            request.autoUploadToRobot = autoUploadToRobot;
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

        public Builder setAutoFixIds(boolean autoFixIds) {
            request.autoFixIds = autoFixIds;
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
         * Returns that instance itself, not a copy.
         */
        public UpgradeSingleRequest build() {
            return request;
        }
    }
}
