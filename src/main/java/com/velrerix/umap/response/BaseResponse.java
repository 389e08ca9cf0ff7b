/*
 * Generic result of a map request, pairing a status code and message with the originating request
 * of type R and a payload of type T. It also carries a separate origin code and origin message, an
 * auto-upgrade flag and a map zip MD5.
 */
package com.velrerix.umap.response;

import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.request.BaseRequest;

public class BaseResponse<R extends BaseRequest,T> {
    /**
     * Starts at SUCCESS, so a response whose code is never set reports isSuccess as true.
     */
    int code = UMapCode.SUCCESS;
    protected R originRequest;
    protected T data;
    protected String message;
    protected int originCode;
    protected String originErrMsg;
    protected boolean hadAutoUpgraded;
    protected String mapZipMd5;


    /**
     * Looks only at code; message and origin code play no part.
     */
    public boolean isSuccess() {
        return code == UMapCode.SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public R getOriginRequest() {
        return originRequest;
    }

    public void setOriginRequest(R originRequest) {
        this.originRequest = originRequest;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Copies all eight fields from another response and ignores null. The request and data casts
     * are unchecked, so a payload of the wrong type only fails with ClassCastException where a
     * caller reads it as T.
     */
    public void updateByResponse(BaseResponse response){
        if(response == null){
            return;
        }

        this.code = response.getCode();
        this.message = response.getMessage();
        this.data = (T)response.getData();
        this.mapZipMd5 = response.getMapZipMd5();

        this.originCode = response.originCode;
        this.originErrMsg = response.originErrMsg;
        this.hadAutoUpgraded = response.hadAutoUpgraded;
        this.originRequest = (R) response.getOriginRequest();
    }

    public int getOriginCode() {
        return originCode;
    }

    public void setOriginCode(int originCode) {
        this.originCode = originCode;
    }

    public String getOriginErrMsg() {
        return originErrMsg;
    }

    public void setOriginErrMsg(String originErrMsg) {
        this.originErrMsg = originErrMsg;
    }

    public boolean isHadAutoUpgraded() {
        return hadAutoUpgraded;
    }

    public void setHadAutoUpgraded(boolean hadAutoUpgraded) {
        this.hadAutoUpgraded = hadAutoUpgraded;
    }

    public String getMapZipMd5() {
        return mapZipMd5;
    }

    public void setMapZipMd5(String mapZipMd5) {
        this.mapZipMd5 = mapZipMd5;
    }
}
