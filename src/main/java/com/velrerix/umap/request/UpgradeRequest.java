/*
 * Adds a list of map ids and two flags to the base request, with autoUploadToRobot starting true
 * and autoFixIds false. The Builder can set both the inherited single mapId and the mapIds list.
 * It has no setters for responseOnUiThread, toPackage or currentStep, so those keep their defaults
 * of true, null and 0 unless set on the built request.
 */
package com.velrerix.umap.request;

import java.util.List;

public class UpgradeRequest extends BaseRequest {
    /**
     * Package-private and with no initializer, so it is null until set. The list passed in is
     * stored by reference, not copied.
     */
    List<String> mapIds;
    /** 自动上传到机器人 */
    private boolean autoUploadToRobot = true;

    /** 自动修复地图id*/
    private boolean autoFixIds;

    public List<String> getMapIds() {
        return mapIds;
    }

    public void setMapIds(List<String> mapIds) {
        this.mapIds = mapIds;
    }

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

        UpgradeRequest request = new UpgradeRequest();

        public Builder setMapId(String mapId) {
            request.mapId = mapId;
            return this;
        }

        public Builder setMapIds(List<String> mapIds) {
            request.mapIds = mapIds;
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
         * Pass false to change the default of true.
         */
        public Builder setAutoUploadToRobot(boolean autoUploadToRobot) {
            request.autoUploadToRobot = autoUploadToRobot;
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
         * Returns the one instance the setters filled.
         */
        public UpgradeRequest build() {
            return request;
        }
    }
}
