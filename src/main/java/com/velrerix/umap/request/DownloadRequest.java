/*
 * Extends the base request with local and remote directory and file names plus an autoUnZip flag;
 * the field comments describe saving a downloaded file. Its Builder is separate from
 * BaseRequest.Builder. It fills a DownloadRequest created along with the Builder and can set the
 * shared base fields except currentStep, and build() returns that same object.
 */
package com.velrerix.umap.request;

public class DownloadRequest extends BaseRequest {
    /**
     * 下载下来保存的目录
     */
    protected String loadFileDir;
    /**
     * 下载下来保存的名字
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
     * Starts true. Only the Builder sets it, because the class has a getter but no setter for it,
     * so a request made without setAutoUnZip(false) keeps true.
     */
    protected boolean autoUnZip = true;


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

    public boolean isAutoUnZip() {
        return autoUnZip;
    }

    public void setLoadFileDir(String loadFileDir) {
        this.loadFileDir = loadFileDir;
    }

    public void setLoadFileName(String loadFileName) {
        this.loadFileName = loadFileName;
    }

    public void setRemoteFileDir(String remoteFileDir) {
        this.remoteFileDir = remoteFileDir;
    }

    public void setRemoteFileName(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public static class Builder {
        /**
         * Builder setters reach the protected base fields directly because both classes share a
         * package. Each setter returns this, so calls can be chained in any order, with later
         * calls overwriting earlier ones.
         */
        DownloadRequest request = new DownloadRequest();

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

        public Builder setRetryTimes(int retryTimes) {
            request.retryTimes = retryTimes;
            return this;
        }

        public Builder setTimeout(long timeout) {
            request.timeout = timeout;
            return this;
        }

        public Builder setAutoUnZip(boolean autoUnZip) {
            request.autoUnZip = autoUnZip;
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
         * Hands out the same object the setters filled. currentStep stays 0 here unless
         * setCurrentStep is called on the result.
         */
        public DownloadRequest build(){
            return request;
        }
    }
}
