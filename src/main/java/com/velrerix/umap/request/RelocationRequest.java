/*
 * Carries three floats, x, y and theta, along with the base request settings. Each can be set on
 * the request itself or through the Builder. All three start at 0, so any value left unset reads
 * as 0.
 */
package com.velrerix.umap.request;

public class RelocationRequest extends BaseRequest {
    protected float x;
    protected float y;
    protected float theta;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getTheta() {
        return theta;
    }

    public void setTheta(float theta) {
        this.theta = theta;
    }

    public static class Builder {

        /**
         * The Builder writes into this one instance. It has no setter for currentStep, so that
         * base field stays 0 unless it is set on the built object.
         */
        RelocationRequest request = new RelocationRequest();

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

        public Builder setByRemoteClient(boolean byRemoteClient) {
            request.byRemoteClient = byRemoteClient;
            return this;
        }

        public Builder setX(float x) {
            request.x = x;
            return this;
        }

        public Builder setY(float y) {
            request.y = y;
            return this;
        }

        public Builder setTheta(float theta) {
            request.theta = theta;
            return this;
        }

        /**
         * Returns that instance itself, so Builder calls made after build() still change it.
         */
        public RelocationRequest build() {
            return request;
        }

    }
}
