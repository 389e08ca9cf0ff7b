/*
 * Carries the parameters of a single upload: the local source directory and file, the remote
 * target directory and name, the owner, the flags and the per-step state, on top of the fields
 * inherited from BaseRequest. Callers fill it through the nested Builder, which writes straight
 * into one request instance and hands that same instance back from build. Only the current-step
 * object and the cloud-downloaded map path have setters on the request itself, so those are the
 * fields that can change after building.
 */
package com.velrerix.umap.request;

public class UploadRequest extends BaseRequest {
    protected String loadFileDir;
    protected String loadFileName;
    protected String remoteFileDir;
    protected String remoteFileName;
    /**
     * Defaults to true, so a request keeps this on unless setZipDirAndUpload(false) is called;
     * ownerId and usingMap default to 0 and false.
     */
    protected boolean zipDirAndUpload = true;

    protected int ownerId;

    protected boolean usingMap;

    protected String cloudDownloadedMapFilePath;

    /**
     * Untyped slot for whatever object the current step needs; nothing here checks its type, so
     * readers must cast it back to what the writer stored.
     */
    protected Object currStepObj;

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

    public Object getCurrStepObj() {
        return currStepObj;
    }

    public void setCurrStepObj(Object currStepObj) {
        this.currStepObj = currStepObj;
    }

    public String getCloudDownloadedMapFilePath() {
        return cloudDownloadedMapFilePath;
    }

    public void setCloudDownloadedMapFilePath(String cloudDownloadedMapFilePath) {
        this.cloudDownloadedMapFilePath = cloudDownloadedMapFilePath;
    }

    public static class Builder {
        /**
         * Created once with the builder, so every call to build returns this same object, and
         * setter calls made after build still change the request already handed out.
         */
        UploadRequest request = new UploadRequest();

        /**
         * Writes the mapId field inherited from BaseRequest; the retry, timeout, UI-thread,
         * package, step, MD5 and remote-client setters below likewise fill inherited fields.
         */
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

        public Builder setCurrentStep(int currentStep) {
            request.currentStep = currentStep;
            return this;
        }

        public Builder setCloudDownloadedMapFilePath(String cloudDownloadedMapFilePath) {
            request.cloudDownloadedMapFilePath = cloudDownloadedMapFilePath;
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

        public UploadRequest build() {
            return request;
        }


    }
}
