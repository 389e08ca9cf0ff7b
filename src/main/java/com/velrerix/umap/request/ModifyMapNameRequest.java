/*
 * Adds a new map name to the base request settings, set either through setNewMapName on the
 * request or through the Builder. Among the request builders shown, only this Builder and
 * BaseRequest.Builder can also set currentStep.
 */
package com.velrerix.umap.request;

public class ModifyMapNameRequest extends BaseRequest {

    /**
     * Private, yet the nested Builder can still assign it, since Java lets a nested class reach
     * its enclosing class's private fields.
     */
    private String newMapName;

    public String getNewMapName() {
        return newMapName;
    }

    public void setNewMapName(String newMapName) {
        this.newMapName = newMapName;
    }

    public static class Builder {
        ModifyMapNameRequest request = new ModifyMapNameRequest();

        public Builder setMapId(String mapId) {
            request.mapId = mapId;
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

        public Builder setCurrentStep(int currentStep) {
            request.currentStep = currentStep;
            return this;
        }

        public Builder setNewMapName(String newMapName) {
            request.newMapName = newMapName;
            return this;
        }

        public Builder setByRemoteClient(boolean byRemoteClient) {
            request.byRemoteClient = byRemoteClient;
            return this;
        }

        /**
         * Returns the Builder's single instance rather than a copy; newMapName stays null if never
         * set.
         */
        public ModifyMapNameRequest build() {
            return request;
        }
    }
}
