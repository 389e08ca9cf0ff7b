/*
 * Carries the settings common to the map request classes in this package, with a fluent Builder
 * that writes straight into one request object. The Builder creates its request when the Builder
 * itself is constructed. Each setter changes that object and returns the Builder for chaining, and
 * build() hands back the same object rather than a copy. Defaults are retryTimes from
 * UMapConst.RETRY_TIMES and responseOnUiThread true; every other field is zero, false or null.
 */
package com.velrerix.umap.request;

import com.velrerix.umap.data.UMapConst;

public class BaseRequest {
    protected String mapId;

    /**
     * Starts at UMapConst.RETRY_TIMES, so a request built without setRetryTimes keeps that
     * constant instead of 0.
     */
    protected int retryTimes = UMapConst.RETRY_TIMES;
    protected long timeout;

    /**
     * 返回在什么线程
     */
    protected boolean responseOnUiThread = true;
    /**
     * 回给谁
     */
    protected String toPackage;
    protected int currentStep;
    protected boolean readMd5;
    /** 标识请求是由 RemoteClient 发起的 */
    protected boolean byRemoteClient;

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isResponseOnUiThread() {
        return responseOnUiThread;
    }

    public void setResponseOnUiThread(boolean responseOnUiThread) {
        this.responseOnUiThread = responseOnUiThread;
    }

    public String getToPackage() {
        return toPackage;
    }

    public void setToPackage(String toPackage) {
        this.toPackage = toPackage;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public boolean isReadMd5() {
        return readMd5;
    }

    public void setReadMd5(boolean readMd5) {
        this.readMd5 = readMd5;
    }

    public boolean isByRemoteClient() {
        return byRemoteClient;
    }

    public void setByRemoteClient(boolean byRemoteClient) {
        this.byRemoteClient = byRemoteClient;
    }

    public static class Builder {

        /**
         * Initialized through newRequest() while the Builder is being constructed. A subclass that
         * overrides newRequest therefore runs its override before its own fields are initialized,
         * and the override must not rely on them.
         */
        protected BaseRequest request = newRequest();

        protected BaseRequest newRequest() {
            return new BaseRequest();
        }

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

        public Builder setCurrentStep(int currentStep) {
            request.currentStep = currentStep;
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
         * Returns the instance the setters have been filling, not a copy. Calling a setter after
         * build() changes the request already handed out, and calling build() twice yields the
         * same object.
         */
        public BaseRequest build(){
            return request;
        }
    }
}
